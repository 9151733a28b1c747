/*
 * Starts playback once preparation ends, only if the host still holds this same player; any
 * failure from start is ignored.
 */
package unnamed;

import android.media.MediaPlayer;

public final class PlayerStartListener implements MediaPlayer.OnPreparedListener {
    public final WarningSound host;
    public PlayerStartListener(WarningSound h) { host = h; }
    @Override public void onPrepared(MediaPlayer player) {
        if (host.player == player) {
            try { player.start(); } catch (Throwable ignored) {}
        }
    }
}
