package unnamed;

import android.os.Parcel;
import android.util.SparseIntArray;

/**
 * Concrete {@link ParcelCodec} over a real {@link Parcel}.
 *
 * <p>Each field is written as its length, its id and then its data, so a reader
 * can skip forward from field to field. {@link #position} persists across
 * {@link #seekField} calls, so walking a level's fields in order costs a single pass.
 */
public final class ParcelSection extends ParcelCodec {

    public final Parcel parcel;
    public final int start;
    public final int end;

    /** Start of the next field to read; {@link #currentKey} is the id of the field last read. */
    public int position;
    public int currentKey = -1;
    public final String indent;

    public ParcelSection(Parcel parcel) {
        // Covers the parcel from its current position to the end of its data.
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new IndexedMap(), new IndexedMap(), new IndexedMap());
    }

    public ParcelSection(Parcel parcel, int start, int end, String indent, IndexedMap first, IndexedMap second,
            IndexedMap third) {
        super(first, second, third);
        this.parcel = parcel;
        this.start = start;
        this.end = end;
        this.position = start;
        this.indent = indent;
    }

    @Override
    public final ParcelSection createChild() {
        int absoluteStart = parcel.dataPosition();
        // A child ends where the next field starts. Before any field is read (position == start),
        // it ends at this section's end.
        int innerEnd = position == start ? end : position;
        String indent = Utils.appendTwoTo(new StringBuilder(), this.indent, "  ");
        return new ParcelSection(parcel, absoluteStart, innerEnd, indent, methodCache, accessorCache, classCache);
    }

    /** Reads forward until the field with the given id is found; ids are compared as strings. */
    @Override
    public final boolean seekField(int fieldId) {
        while (position < end) {
            if (currentKey == fieldId) {
                return true;
            }
            // Ids must be written in ascending string order, so 10 comes before 9. Once the last
            // id read sorts after the target, the field is absent and nothing more is consumed.
            if (String.valueOf(currentKey).compareTo(String.valueOf(fieldId)) > 0) {
                return false;
            }
            parcel.setDataPosition(position);
            int size = parcel.readInt();
            currentKey = parcel.readInt();
            // The stored length counts from its own int, header included, so this lands on the
            // next field's length. A length still 0 marks the last field, which runs to the end.
            position += size > 0 ? size : end - position;
        }
        return currentKey == fieldId;
    }

    /** Start position of each written field, whose length prefix is written
     *  as 0 and patched once the next field starts. */
    public final SparseIntArray sectionStarts = new SparseIntArray();
    public int openKey = -1;

    @Override
    public final void startField(int key) {
        // Jumps back to patch the open field's length, then restores the position so writing
        // continues at the end.
        if (openKey >= 0) {
            int patchAt = sectionStarts.get(openKey);
            int here = parcel.dataPosition();
            parcel.setDataPosition(patchAt);
            parcel.writeInt(here - patchAt);
            parcel.setDataPosition(here);
        }
        openKey = key;
        // A repeated key replaces the earlier start, so only its last occurrence can be patched.
        sectionStarts.put(key, parcel.dataPosition());
        parcel.writeInt(0); // length placeholder, patched later
        parcel.writeInt(key);
    }
}
