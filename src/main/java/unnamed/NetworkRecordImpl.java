package unnamed;

/** The network type and mobile subtype an event was logged on, as NetworkInfoEncoder writes them. */
public final class NetworkRecordImpl extends NetworkRecord {
    public final Integer networkType;
    public final Integer mobileSubtype;

    public NetworkRecordImpl(Integer networkType, Integer mobileSubtype) {
        this.networkType = networkType;
        this.mobileSubtype = mobileSubtype;
    }
}
