package unnamed;

public interface MessageCodec {
    void clearField(Object message);

    boolean isInitialized(Object message);

    void mergeFrom(Object message, Object other);

    void parseFrom(Object message, byte[] data, int offset, int limit, ParseState state) throws InvalidDataException;

    void writeTo(Object message, MessageWriter writer) throws WriteException;

    boolean isSameMessage(LiteMessage first, LiteMessage second);

    int hashCode(LiteMessage message);

    int sizeOf(BaseMessage message);

    LiteMessage newMessage();
}
