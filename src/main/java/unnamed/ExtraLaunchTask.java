/*
 * Runs one deferred menu action chosen by px against the owning MenuBuilder. Kinds 0 and 1 start a
 * viewer activity through the owner's session, passing re as an intent extra; any other kind shows
 * re as a long toast.
 */
package unnamed;

import android.content.Intent;
import android.widget.Toast;

import cc.mibevo.dashforge.SettingsViewerActivity;
import cc.mibevo.dashforge.TableViewerActivity;

/** Deferred menu action: 0 opens a settings group, 1 opens a table, anything else shows the text as a toast. */
public final class ExtraLaunchTask implements Runnable {
    public final int px;
    public final MenuBuilder module;
    public final String re;

    public ExtraLaunchTask(MenuBuilder owner, String param, int kind) {
        this.px = kind;
        this.module = owner;
        this.re = param;
    }

    @Override public final void run() {
        String settingsGroup;
        switch (ExtraLaunchTask.this.px) {
            default:
                // Every kind other than 0 or 1 lands here, so re is treated as message text rather
                // than a key.
                Toast.makeText(module.activity, re, Toast.LENGTH_LONG).show();
                return;
            case 0:
                settingsGroup = re;
                // The settings viewer reads re under the "group" key, while the table viewer in
                // case 1 receives it under "open".
                module.session.launchActivity(new Intent(module.activity, SettingsViewerActivity.class).putExtra("group", settingsGroup));
                break;
            case 1:
                module.session.launchActivity(new Intent(module.activity, TableViewerActivity.class).putExtra("open", re));
                break;
        }
    }
}
