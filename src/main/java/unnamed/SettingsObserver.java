package unnamed;

import android.database.ContentObserver;
import android.os.Handler;

import cc.mibevo.dashforge.NavActivity;

// Content observer: kind 0 re-applies a Reloader's current value,
// kind 1 re-applies NavActivity's accent colour and theme.
public final class SettingsObserver extends ContentObserver {
    public final int kind;
    public final Object owner;

    /**
     * Kind 0 needs a Reloader owner; any other kind needs a NavActivity, or onChange fails
     * the cast.
     */
    public SettingsObserver(Object owner, Handler handler, int kind) {
        super(handler);
        this.kind = kind; this.owner = owner;
    }

    /**
     * The self flag is ignored; every change re-applies.
     */
    @Override public void onChange(boolean self) {
        switch (kind) {
        case 0: Reloader r = (Reloader) owner; r.apply(r.readState()); break;
        default:
            NavActivity na = (NavActivity) owner;
            // The accent colour is applied before the theme.
            na.applyAccentColor(); na.applyTheme(); break;
        }
    }
}
