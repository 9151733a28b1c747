/*
 * Logs text-to-speech progress. On completion or error it posts a DeferredAction to the handler
 * reached through owner.owner, with 0 for done and 1 for error, so the follow-up runs on that
 * handler's thread.
 */
package unnamed;

import android.speech.tts.UtteranceProgressListener;

public final class TtsProgressListener extends UtteranceProgressListener {
    public final TtsInitListener owner;

    @Override
    public final void onError(String utteranceId) {
        DiagnosticLog.log("NAV", "TTS utterance error");
        owner.owner.handler.post(new DeferredAction(this, 1));
    }

    @Override
    public final void onStart(String utteranceId) {
        DiagnosticLog.log("NAV", "TTS speaking");
    }

    public TtsProgressListener(TtsInitListener owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onDone(String utteranceId) {
        this.owner.owner.handler.post(new DeferredAction(this, 0));
    }
}
