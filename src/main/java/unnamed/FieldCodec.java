/*
 * Operations a codec supplies for a message type: clearing, checking, merging, parsing, writing,
 * comparing, hashing, sizing and creating messages.
 */
package unnamed;

public interface FieldCodec {
    void clearField(Object message);

    boolean isInitialized(Object message);

    void mergeFrom(Object message, Object other);

    void parseFrom(Object message, byte[] data, int offset, int limit, jw state) throws DataException2;

    void writeTo(Object message, MultiCallback2 writer) throws ProtoWriteException;

    boolean isSameMessage(k70 first, k70 second);

    int hashCode(k70 message);

    int sizeOf(w60 message);

    k70 newMessage();
}
