package unnamed;

// An immutable pair of an int and a string.
public final class IntStringPair {
    public final int code;
    public final String text;

    /**
     * Neither value is checked; text is kept exactly as passed.
     */
    public IntStringPair(int code, String text) {
        this.text = text;
        this.code = code;
    }
}
