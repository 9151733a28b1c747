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

    /**
     * As the VE auto-tune preparation: first the car's signature, second the callback that gets the
     * session (RetryingResultCallback), third the VeAutoTuneActivity, fourth its VE, rpm and load
     * tables, fifth the car's descriptor and sixth the user's option. The checks before the tables
     * are read report here: an error ends the preparation, else the reading starts.
     */
    public void report(String error, boolean flag, int code, String label) {
        if (error != null) {
            ((EventCallback) second).onEvent(null, error);
            return;
        }
        new AutoTuneStartTask(this, new java.util.concurrent.atomic.AtomicBoolean(), flag, code, label).run();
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
