/*
 * When a dialog is dismissed, finishes the FileInActivity unless skipFinish[0] is set; the two
 * variants behave identically.
 */
package unnamed;

import android.content.DialogInterface;

import cc.mibevo.dashforge.FileInActivity;

public final class FinishOnDismissListener implements DialogInterface.OnDismissListener {
	public final int variant;
	public final FileInActivity activity;
	/**
	 * One-element array shared with the code that built the dialog, so the flag can still be set
	 * after this listener exists; it is only read at dismiss time.
	 */
	public final boolean[] skipFinish;

	public FinishOnDismissListener(FileInActivity activity, boolean[] skipFinish, int variant) {
		this.variant = variant;
		this.activity = activity;
		this.skipFinish = skipFinish;
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		int variant = this.variant;
		FileInActivity activity = this.activity;
		boolean[] skipFinish = this.skipFinish;
		switch (variant) {
		case 0:
			{
				if (!skipFinish[0])
					activity.finish();
				return;
			}
		default:
			{
				if (!skipFinish[0])
					activity.finish();
				return;
			}
		}
	}
}
