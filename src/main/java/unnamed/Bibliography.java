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
}
