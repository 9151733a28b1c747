package unnamed;

/**
 * A message class's field layout as its dynamic method hands it over: the default instance,
 * the encoded layout string and the objects it refers to. The flags come from the layout's first
 * character; bit 1 marks proto2, bit 2 the message-set wire format.
 */
public final class RawMessageInfo {
    public final w60 message;
    public final String info;
    public final Object[] objects;
    public final int d;

    public RawMessageInfo(w60 defaultInstance, String info, Object[] objects) {
        this.message = defaultInstance;
        this.info = info;
        this.objects = objects;
        this.d = info.isEmpty() ? 0 : info.charAt(0);
    }

    /** The syntax: 1 for proto2, 2 for proto3. */
    public int a() {
        return (d & 1) == 1 ? 1 : 2;
    }
}
