/*
 * Holds one value taken from an ItemSpec, starting as NaN with empty text and label, and decides
 * editability from its CalcStep kind.
 */
package unnamed;

public final class EditableField {
    public final ItemSpec source;
    public CalcStep kind;
    public boolean dirty;
    public String text;
    public String label;
    public double value;

    public EditableField(ItemSpec source) {
        this.value = Double.NaN;
        this.text = "";
        this.label = "";
        this.source = source;
        this.kind = source.registry;
    }

    /**
     * BASE, VALUE and SUBTOTAL are never editable; other kinds stay editable until dirty is set.
     */
    public final boolean isEditable() {
        switch (this.kind) {
            case BASE:
            case VALUE:
            case SUBTOTAL:
                return false;
            default:
                return !this.dirty;
        }
    }
}
