package unnamed;

public final class ByteDelegate implements BytesConsumer {
    public final int index;
    public final ByteConsumer delegate;

    public ByteDelegate(ByteConsumer provider, int id) {
        this.index = id;
        this.delegate = provider;
    }

    @Override
    public void consume(byte[] bArr) {
        int index = this.index;
        ByteConsumer delegate = this.delegate;
        switch (index) {
            // Index 0 requires the delegate to be a PreferredMode and calls its own accept. Other
            // indexes use the ByteConsumer accept.
            case 0 :
                ((PreferredMode) delegate).accept(bArr);
                break;
            default :
                delegate.accept(bArr);
                break;
        }
    }
}
