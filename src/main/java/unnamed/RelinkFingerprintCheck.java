/*
 * Runs on the read-back of a held page after a relink and decides whether the page still holds
 * what was written there. The response is placed into a buffer of the page's length, compared
 * against the fingerprint map, and the outcome is logged.
 */
package unnamed;

import java.util.Map;

/**
 * Checks, after a relink, that the held page still holds the bytes written to it, and logs
 * whether the car fingerprint from the last link is kept.
 */
public final class RelinkFingerprintCheck implements BytesConsumer {

    public final int pageId;
    public final int length;
    public final int offset;
    public final Map fingerprint;

    public RelinkFingerprintCheck(int pageId, int length, int offset, Map fingerprint) {
        this.pageId = pageId;
        this.length = length;
        this.offset = offset;
        this.fingerprint = fingerprint;
    }

    @Override
    public final void consume(byte[] response) {
        // Responses for a page other than the currently held one are ignored.
        if (response == null) return;
        if (RamHold.currentHeldPage() != this.pageId) return;

        byte[] had = new byte[this.length];
        // Bytes land at offset and stop at the buffer's end; bytes before offset stay zero.
        System.arraycopy(response, 0, had, this.offset, Math.min(response.length, this.length - this.offset));

        int bad = BurnHelper.countMismatches(this.fingerprint, had, null);
        if (bad == 0) {
        	// The pending flag is cleared once, so the kept-fingerprint message is logged only on
        	// the first clean check.
        	if (Flags.keepFingerprint) {
        		Flags.keepFingerprint = false;
        		
        		DiagnosticLog.log("ENT", "car fingerprint kept across the relink: the ECU still holds the unburned page");        		
        	}
        } else {
            DiagnosticLog.log("PAGE", "page 0x" + RamHold.b2h(this.pageId) + " kept across the relink no longer holds " + bad + " byte(s) written to it: the car fingerprint from the last link isn't kept");
        }
    }
}
