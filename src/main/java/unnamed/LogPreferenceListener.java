/*
 * Saves a checkbox's checked state to the private "dashforge" shared preferences on each click,
 * with mode choosing which boolean key is written.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import cc.mibevo.dashforge.LogChannelsActivity;

/** Enregistre l'etat d'une case des reglages journal
 *  (mode 0 : evenements, sinon noms standard). */
public final class LogPreferenceListener implements View.OnClickListener {
	public final LogChannelsActivity activity;
	public final CheckBox checkBox;
	public final int mode;

	public LogPreferenceListener(final LogChannelsActivity activity,
			final CheckBox checkBox, final int mode) {
		this.mode = mode;
		this.activity = activity;
		this.checkBox = checkBox;
	}

	@Override
	public final void onClick(final View view) {
		// Only mode 0 writes logEvents; every other value, negatives included, writes logStdNames.
		switch (mode) {
		case 0:
			// apply() queues the write without blocking the click handler.
			activity.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit()
					.putBoolean("logEvents", checkBox.isChecked()).apply();
			break;
		default:
			activity.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit()
					.putBoolean("logStdNames", checkBox.isChecked()).apply();
			break;
		}
	}
}
