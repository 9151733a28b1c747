package unnamed;

public @interface Protobuf {
    IntEncoding intEncoding() default IntEncoding.DEFAULT;

    int tag();

    /** How an integer field is written: as a varint, ZigZag varint, or fixed width. */
    enum IntEncoding { DEFAULT, SIGNED, FIXED }
}
