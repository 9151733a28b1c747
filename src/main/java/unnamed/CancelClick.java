package unnamed;

import android.content.DialogInterface;

/**
 * Cancel in RamHold's question before pages open while another page is held: the pages stay
 * closed, which is logged, and cancel runs when given. Mode 0 is the question about a page with
 * output-test settings, mode 1 the burn-or-discard question.
 */
public final class CancelClick implements DialogInterface.OnClickListener {
    public final int[] pages;
    public final int held;
    public final Runnable cancel;
    public final int mode;

    public CancelClick(int[] pages, int held, Runnable cancel, int mode) {
        this.pages = pages;
        this.held = held;
        this.cancel = cancel;
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        DiagnosticLog.log("PAGE", "page(s) " + RamHold.joinPages(pages) + " not opened: page 0x" + RamHold.b2h(held)
                + (mode == 0 ? " holds output-test settings" : " holds unburned writes"));
        if (cancel != null) {
            cancel.run();
        }
    }
}
