package unnamed;

/**
 * Six slots that one step fills and the next reads. For an MSQ written by TuneUtil.buildMsqXml:
 * first the signature, second the firmware info, third the author, fourth the tune comment,
 * fifth the pcVariables and sixth the settings.
 */
public final class Bibliography {
    public Object first;
    public Object second;
    public Object third;
    public Object fourth;
    public Object fifth;
    public Object sixth;

    public Bibliography() {
    }

    // Leaves every slot unset, like the no-argument form.
    public Bibliography(int unused) {
    }

    // As the builder of an EventInternal: the event's fields until build() checks and copies them.
    public String transportName;
    public Integer code;
    public EncodedPayload encodedPayload;
    public Long eventMillis;
    public Long uptimeMillis;
    public java.util.HashMap autoMetadata;

    public EventInternal build() {
        String missing = "";
        if (transportName == null) missing += " transportName";
        if (encodedPayload == null) missing += " encodedPayload";
        if (eventMillis == null) missing += " eventMillis";
        if (uptimeMillis == null) missing += " uptimeMillis";
        if (autoMetadata == null) missing += " autoMetadata";
        if (!missing.isEmpty()) {
            throw new IllegalStateException("Missing required properties:" + missing);
        }
        return new EventInternal(transportName, code, encodedPayload, eventMillis, uptimeMillis, autoMetadata);
    }
}
