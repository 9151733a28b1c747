/*
 * Writes a long or an object under a FieldDescriptor2, each call returning a ValueWriter.
 */
package unnamed;

import java.io.IOException;

public interface ValueWriter {
    ValueWriter writeLong(FieldDescriptor2 fieldDescriptor, long value) throws IOException;

    ValueWriter writeObject(FieldDescriptor2 fieldDescriptor, Object obj) throws IOException;
}
