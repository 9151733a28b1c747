package unnamed;

public final class DeviceInfoBuilder extends GeneratedMessageBuilder {

    public DeviceInfoBuilder(k70 origin) {
        super(origin);
    }

    /** Sets the duration of the job that the logged event belongs to, in ms. */
    public final void setDuration(long durationMillis) {
        // Runs before every change to the message.
        this.copyOnWrite();
        DeviceInfo.setElapsedMillis((DeviceInfo) this.instance, durationMillis);
    }
}
