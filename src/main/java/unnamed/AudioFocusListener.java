/*
 * Listens for AudioManager focus changes; each listener holds an integer kind fixed at
 * construction, which the focus callback reads on every change.
 */
package unnamed;

import android.media.AudioManager;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final int kind;

    public AudioFocusListener(int i) {
        this.kind = i;
    }

    private final void applyFocusGain(int i) {
    }

    private final void applyFocusLoss(int i) {
    }

    @Override // android.media.AudioManager.OnAudioFocusChangeListener
    public final void onAudioFocusChange(int i) {
        int kind = this.kind;
    }
}
