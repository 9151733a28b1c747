package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes protocol buffer wire data to a stream: tags, varints, little-endian fixed-width values
 * and raw bytes. The size helpers give how many bytes a varint takes.
 */
public final class CodedOutputStream {
    public final OutputStream out;
    /** The message writer that writes through this stream. */
    public MultiCallback2 writer;

    public CodedOutputStream(OutputStream out) {
        this.out = out;
    }

    public static int computeUInt32SizeNoTag(int value) {
        if ((value & (~0 << 7)) == 0) return 1;
        if ((value & (~0 << 14)) == 0) return 2;
        if ((value & (~0 << 21)) == 0) return 3;
        if ((value & (~0 << 28)) == 0) return 4;
        return 5;
    }

    public static int computeUInt64SizeNoTag(long value) {
        int size = 1;
        while ((value & ~0x7FL) != 0) {
            value >>>= 7;
            size++;
        }
        return size;
    }

    public void write(byte[] bytes, int offset, int length) throws ProtoWriteException {
        try {
            out.write(bytes, offset, length);
        } catch (IOException e) {
            throw new ProtoWriteException(e);
        }
    }

    public void writeByte(int value) throws ProtoWriteException {
        try {
            out.write(value);
        } catch (IOException e) {
            throw new ProtoWriteException(e);
        }
    }

    public void writeUInt32NoTag(int value) throws ProtoWriteException {
        writeUInt64NoTag(value & 0xFFFFFFFFL);
    }

    public void writeVarint(int value) throws ProtoWriteException {
        writeUInt32NoTag(value);
    }

    public void writeUInt64NoTag(long value) throws ProtoWriteException {
        while ((value & ~0x7FL) != 0) {
            writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte((int) value);
    }

    public void writeTag(int fieldNumber, int wireType) throws ProtoWriteException {
        writeUInt32NoTag(fieldNumber << 3 | wireType);
    }

    public void writeUInt64(int fieldNumber, long value) throws ProtoWriteException {
        writeTag(fieldNumber, 0);
        writeUInt64NoTag(value);
    }

    public void writeFixed32(int fieldNumber, int value) throws ProtoWriteException {
        writeTag(fieldNumber, 5);
        for (int i = 0; i < 4; i++) {
            writeByte((value >>> (8 * i)) & 0xFF);
        }
    }

    public void writeFixed64(int fieldNumber, long value) throws ProtoWriteException {
        writeTag(fieldNumber, 1);
        for (int i = 0; i < 8; i++) {
            writeByte((int) (value >>> (8 * i)) & 0xFF);
        }
    }
}
