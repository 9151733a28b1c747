package unnamed;

/**
 * The live tuning (coach) frame a HUD phone takes from the head unit (packet type 67): its flags
 * (bit 0 set for a frame worth showing), two 32-bit words and a 16-bit value, an optional marker
 * cell (127/127 for none) and two rows of 25 cell values.
 */
public final class HudStatus {
    public int flags;
    public int firstWord;
    public int secondWord;
    public int halfWord;
    public boolean hasMarker;
    public int markerX;
    public int markerY;
    public final int[] firstValues = new int[25];
    public final int[] secondValues = new int[25];
}
