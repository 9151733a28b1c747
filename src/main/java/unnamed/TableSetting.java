/*
 * Binds one named setting, from the table list of the signature stored in preferences, to its ECU
 * configuration and page, then reads and writes that setting's bytes. forSetting resolves the
 * setting, and the read helpers decode a byte buffer at element positions. writeValue splices a
 * bit field into an existing word, while writeCellAsync and scanTable hand byte transfers to
 * MemoryBlockReader with the stored page index and offsets.
 */
package unnamed;

import android.content.Context;

import java.util.Iterator;
import java.util.List;

public final class TableSetting {
    public final PacketField setting;
    /** The same field, under the name the auto-tune callbacks use. */
    public final PacketField field;
    /** The same field, under the name the auto-tune write (TaskDispatcher.runTune) uses. */
    public final PacketField packet;
    public final EcuConfig table;
    public final int index;
    public TuneMode mode = TuneMode.TUNE;

    public TableSetting(PacketField packetField, EcuConfig ecuConfig, int i) {
        this.setting = packetField;
        this.field = packetField;
        this.packet = packetField;
        this.table = ecuConfig;
        this.index = i;
    }

    /**
     * Returns the first setting whose name matches exactly, or null when there is no
     * configuration, no table list, no match, a negative page code or any exception on the way.
     */
    public static TableSetting forSetting(Context context, String name) {
        String signatureFromPrefs = TuneUtil.getSignatureFromPrefs(context);
        try {
            EcuConfig ecuConfig = SignatureVerifier.resolveDescriptor(context, signatureFromPrefs).database;
            if (ecuConfig != null) {
                List tableList = ConfigValues.getTableList(context, signatureFromPrefs);
                if (tableList != null) {
                    Iterator it = tableList.iterator();
                    while (it.hasNext()) {
                        PacketField packetField = (PacketField) it.next();
                        if (!name.equals(packetField.name)) {
                            continue;
                        }
                        int pageCode = EcuConfig.pageCode(ecuConfig, packetField.unusedInt);
                        if (pageCode < 0) {
                            return null;
                        }
                        return new TableSetting(packetField, ecuConfig, pageCode);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    public int byteSize() {
        return ConfigValues.sizeOfDataType(this.setting.encoding);
    }

    /**
     * Unit "array" takes its count from category via clampedCount; any other unit counts as one
     * element.
     */
    public int elementCount() {
        return "array".equals(this.setting.unit) ? ConfigValues.clampedCount(this.setting.category) : 1;
    }

    /**
     * Element i starts at byteSize * i in the buffer, so a 2-byte encoding puts element 3 at
     * offset 6; this matches buffers from scanTable, which start at the setting's byteOffset.
     */
    public long readBits(int i, byte[] bArr) {
        return ConfigValues.readPackedValue(bArr, byteSize() * i, this.setting.encoding);
    }

    public double readNumber(int i, byte[] bArr) {
        return this.setting.decode(readBits(i, bArr));
    }

    /**
     * Extracts the bit field from element 0: with bitShift 2 and a mask of 3, raw bits 0b1101 give
     * (13 >> 2) & 3 = 3.
     */
    public int readValue(byte[] bArr) {
        return (int) ((readBits(0, bArr) >> this.setting.bitShift) & this.setting.mask());
    }

    public boolean isVisible(Context context) {
        return BurnHelper.isBurnAllowed(context, this.table, this.mode);
    }

    /**
     * Writes only when isVisible allows it and the setting is a bit field or has a static scale;
     * otherwise the consumer gets null straight away. The target offset is byteOffset + byteSize *
     * i on page index.
     */
    public void writeCellAsync(Context context, int i, byte[] bArr, ByteConsumer byteConsumer) {
        if (isVisible(context) && ("bits".equals(this.setting.unit) || this.setting.isStaticScale())) {
            MemoryBlockReader.writeBytes(context, this.table, this.mode, this.setting.unusedInt, this.index, this.setting.byteOffset + (byteSize() * i), bArr, new ResultHandler(0, this, byteConsumer, TuneController2.isActive()));
            return;
        }
        byteConsumer.accept(null);
    }

    /**
     * Matches against the enum labels without regard to case; returns -1 when there are no labels
     * or none matches.
     */
    public int indexOfOption(String str) {
        if (this.setting.enumLabels != null) {
            for (int i = 0; i < this.setting.enumLabels.length; i++) {
                if (str.equalsIgnoreCase(this.setting.enumLabels[i])) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

    public String formatValue(Context context) {
        return BurnHelper.burnStatusText(context, this.table, this.mode);
    }

    public String optionLabel(int i) {
        String label = this.setting.enumLabel(i);
        return label != null ? label : String.valueOf(i);
    }

    /**
     * Reads the whole setting, every element, as one block of elementCount * byteSize bytes
     * starting at byteOffset on the stored page.
     */
    public void scanTable(ByteConsumer byteConsumer) {
        MemoryBlockReader.readBlock(this.index, this.setting.byteOffset, elementCount() * byteSize(), new ByteDelegate(byteConsumer, 1));
    }

    /**
     * i is masked before shifting, so excess high bits are dropped: with mask 3 and shift 2, i = 5
     * writes 1, and a word of 240 becomes (1 << 2) | (240 & ~12) = 244.
     */
    public byte[] writeValue(int i, byte[] bArr) {
        long bits = readBits(0, bArr);
        long mask = this.setting.mask();
        int shift = this.setting.bitShift;
        // Replace only the bits of this field, keep the rest of the word
        return this.setting.toBytes(((mask & i) << shift) | (bits & ~(mask << shift)));
    }

    // The same reads under the names other callers use.
    public static TableSetting find(Context context, String name) { return forSetting(context, name); }
    public double valueAt(int i, byte[] bArr) { return readNumber(i, bArr); }
    public int size() { return elementCount(); }
    public int getSize() { return elementCount(); }
    public int itemSize() { return byteSize(); }
    public int optionFromBytes(byte[] bArr) { return readValue(bArr); }
    public int decode(byte[] bArr) { return readValue(bArr); }
    public void readAsync(ByteConsumer byteConsumer) { scanTable(byteConsumer); }
    public void enqueue(ByteConsumer byteConsumer) { scanTable(byteConsumer); }
    public void submit(ByteConsumer byteConsumer) { scanTable(byteConsumer); }
    public void post(ByteConsumer byteConsumer) { scanTable(byteConsumer); }
    public void read(ByteConsumer byteConsumer) { scanTable(byteConsumer); }
    public boolean hasTolerance(Context context) { return isVisible(context); }
    public double decode(int i, byte[] bArr) { return readNumber(i, bArr); }
}
