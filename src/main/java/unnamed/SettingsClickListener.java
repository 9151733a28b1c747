/*
 * Handles two buttons of the settings viewer, chosen by mode. Mode 0 toggles edit mode on the
 * activity, checking BurnHelper.isBurnAllowed only when switching it on. Other modes review the
 * pending changes. If there are any, they ask for confirmation before running SettingsTask with
 * selector 0.
 */
package unnamed;

import android.view.View;

import cc.mibevo.dashforge.SettingsViewerActivity;

import java.util.AbstractCollection;
import java.util.regex.Pattern;

public final class SettingsClickListener implements View.OnClickListener {
    public final int mode;
    public final SettingsViewerActivity owner;

    public SettingsClickListener(SettingsViewerActivity activity, int mode) {
        this.mode = mode;
        this.owner = activity;
    }

    @Override
    public final void onClick(View view) {
        int mode = this.mode;
        SettingsViewerActivity owner = this.owner;
        switch (mode) {
            case 0: {
                // Leaving edit mode is never blocked. Entering it needs isBurnAllowed; otherwise
                // startTuning is called and the mode stays unchanged.
                if (owner.editable || BurnHelper.isBurnAllowed(owner, owner.database, TuneMode.TUNE)) {
                    boolean editable = owner.editable;
                    owner.editable = !editable;
                    // editable still holds the old value here. String 3563 is shown after
                    // switching on and tuneLabel after switching off, while the colour follows the
                    // new state.
                    owner.tuneButton.setText(!editable ? TuneUtil.getStringOrFallback(owner, 3563) : BurnHelper.tuneLabel(owner));
                    owner.tuneButton.setTextColor(owner.editable ? -1522086 : -7686920);
                    // With a group open, its rows are redrawn in the new mode; with none open,
                    // leaving edit mode returns to the group list.
                    if (owner.currentGroup != null) {
                        owner.renderGroupRows();
                    } else if (!owner.editable) {
                        owner.showGroupList();
                    }
                } else {
                    BurnHelper.startTuning(owner, owner.database);
                }
                return;
            }
            default: {
                Pattern pattern = SettingsViewerActivity.IDENTIFIER_PATTERN;
                // Nothing happens when warnIfEditsPending returns true.
                if (!owner.warnIfEditsPending()) {
                    if (owner.pendingChanges.isEmpty()) {
                        // The message, the dialog text and the button label each pick one of two
                        // strings, depending on whether TuneController2 is active. The plural form
                        // follows the number of pending changes.
                        owner.showMessage(TuneUtil.getStringOrFallback(owner, TuneController2.isActive() ? 3567 : 3568));
                    } else {
                        boolean active = TuneController2.isActive();
                        AbstractCollection pending = owner.pendingChanges;
                        BurnHelper.showConfirmDialog(owner,
                                active
                                        ? TuneUtil.formatPlural(owner, 3593, pending.size(), Integer.valueOf(owner.pendingChanges.size()))
                                        : TuneUtil.formatPlural(owner, 3594, pending.size(), Integer.valueOf(owner.pendingChanges.size())),
                                TuneController2.isActive()
                                        ? TuneUtil.getStringOrFallback(owner, 3569)
                                        : TuneUtil.getStringOrFallback(owner, 3595),
                                new SettingsTask(owner, 0));
                    }
                }
                return;
            }
        }
    }
}
