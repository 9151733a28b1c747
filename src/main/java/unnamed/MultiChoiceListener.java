/*
 * Copies each checkbox change in a multi-choice dialog into the shared array at the tapped item's
 * position; all four variants do the same thing.
 */
package unnamed;

import android.content.DialogInterface;

public final class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
	public final int variant;
	/**
	 * Indexed by item position, so it must be at least as long as the dialog's item list.
	 */
	public final boolean[] checked;

	public MultiChoiceListener(boolean[] checked, int variant) {
		this.variant = variant;
		this.checked = checked;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which, boolean isChecked)
	{
		int variant = this.variant;
		boolean[] checked = this.checked;
		switch(variant) {
		case 0:
			{
				checked[which] = isChecked;
				return;
			}
		case 1:
			{
				checked[which] = isChecked;
				return;
			}
		case 2:
			{
				checked[which] = isChecked;
				return;
			}
		default:
			{
				checked[which] = isChecked;
				return;
			}
		}
	}
}
