/*
 * Passes a value through a `PacketField`'s `encode` and then `decode`, giving the value as it
 * reads back after encoding.
 */
package unnamed;

public final class DoubleMapper {
    public final PacketField converter;
    public final int mode;

    public DoubleMapper(PacketField converter, int mode) {
        this.mode = mode;
        this.converter = converter;
    }

    /**
     * Every mode takes the same encode-then-decode path, so `mode` does not change the result.
     */
    public final double apply(double value) {
        switch (this.mode) {
            case 0: {
                PacketField converter = this.converter;
                double encoded = converter.encode(value);
                double decoded = converter.decode(encoded);
                return decoded;
            }
            case 1: {
                PacketField converter = this.converter;
                double encoded = converter.encode(value);
                double decoded = converter.decode(encoded);
                return decoded;
            }
            default: {
                PacketField converter = this.converter;
                double encoded = converter.encode(value);
                double decoded = converter.decode(encoded);
                return decoded;
            }
        }
    }
}
