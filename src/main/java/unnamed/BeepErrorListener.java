/*
 * Recovers from a failed warning sound by dropping the owner's player and showing the warning
 * through the owner's callback instead.
 */
package unnamed;

import android.media.MediaPlayer;

// Falls back to a beep when the sound player reports an error
public final class BeepErrorListener implements MediaPlayer.OnErrorListener {
    public final WarningSound owner;

    public BeepErrorListener(WarningSound owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        WarningSound o = this.owner;
        // Errors from a player the owner no longer holds are swallowed, leaving the owner
        // untouched.
        if ((MediaPlayer) o.player != mp)
            return true;
        DiagnosticLog.log("WARN", "sound play failed (" + what + "/" + extra + "), beeping instead");
        try {
            mp.release();
        } catch (Throwable ignored) {
        }
        o.player = null;
        ((MultiCallback2) o.callback).showWarning();
        o.finish();
        // Returning true marks the error handled, so MediaPlayer does not go on to call its
        // completion listener.
        return true;
    }
}
