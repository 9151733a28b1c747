package unnamed;

/**
 * A kind-tagged pair of values. As kind 24 it takes the ECU's reply to one block write
 * (MemoryBlockReader.validateAndWrite): a reply marks tag, a one-element boolean[], as acked, and
 * an error leaves its text in value, a one-element String[]; PageWriteVerifier reads both after
 * the read-back.
 */
public final class TaggedPair implements BaseListener2 {
    public final int kind;
    public final Object tag;
    public final Object value;

    public TaggedPair(int kind, Object tag, Object value) {
        this.kind = kind;
        this.tag = tag;
        this.value = value;
    }

    @Override
    public void onData(byte[] data) {
        if (kind == 24) ((boolean[]) tag)[0] = true;
    }

    @Override
    public void onError(String message) {
        if (kind == 24) ((String[]) value)[0] = message;
    }
}
