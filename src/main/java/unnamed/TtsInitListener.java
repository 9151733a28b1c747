package unnamed;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.Locale;

/**
 * TTS engine init verdict. Loads the user's language with an English fallback, applies audio attributes,
 * attaches the progress listener and the saved voice, and posts a notice when the language is missing,
 * when English is used instead, or when the engine failed to start.
 */
public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final VoiceGuidance owner;

    public TtsInitListener(VoiceGuidance owner) {
        this.owner = owner;
    }

    @Override
    public final void onInit(int status) {
        DiagnosticLog.log("NAV", "TTS init status=" + status);
        if (status == TextToSpeech.SUCCESS) {
            // Stays -99 when the first setLanguage throws, and is logged as such.
            int result = -99;
            boolean english = false; // fell back to English
            try {
                result = owner.tts.setLanguage(LocaleManager.currentLocale);
                String tag = LocaleManager.normalizeLanguage(LocaleManager.currentLocale);

                // Older language codes some engines use instead:
                Locale legacy;
                if (tag.equals("nb")) legacy = new Locale("no");                 // Norwegian Bokmål
                else if (tag.equals("fil")) legacy = new Locale("tl");                 // Filipino
                else legacy = null;
                // A negative result means missing data or unsupported; the older code is tried
                // only after the primary one fails.
                if (result < 0 && legacy != null) {
                    result = owner.tts.setLanguage(legacy);
                }
                // Skipped when the wanted locale already is US English, since retrying it changes
                // nothing.
                if (result < 0 && !Locale.US.equals(LocaleManager.currentLocale)) {                   // fall back to English
                    result = owner.tts.setLanguage(Locale.US);
                    // True only when the English fallback actually succeeded.
                    english = (result >= 0);
                }
            } catch (Throwable e) {
                Utils.logThrowable(e, new StringBuilder("setLanguage: "), "NAV");
            }
            LocaleManager.ready = english;
            DiagnosticLog.log("NAV", "TTS lang=" + result + " (0=avail, -1=missing-data, -2=unsupported)");
            owner.applyAudioAttributes();
            try {
                owner.tts.setOnUtteranceProgressListener(new TtsProgressListener(this));
            } catch (Throwable ignore) {
            }
            // Set even when no language loaded; the engine itself started.
            owner.ttsReady = true;
            String name = owner.navActivity.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getString("navVoiceName", "");
            // An empty name keeps the engine's default voice; the first exact name match is used.
            if (owner.tts != null && !name.isEmpty()) {
                try {
                    // Any throw while listing or setting voices leaves the current voice.
                    for (Voice v : owner.tts.getVoices()) {
                        if (!name.equals(v.getName())) continue;
                        owner.tts.setVoice(v);
                        break;
                    }
                } catch (Throwable ignore) {
                }
            }

            // Still failing after every fallback, including a wanted US locale that failed, gets
            // this notice instead of the English one.
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                String msg = TuneUtil.getStringOrFallback(owner.navActivity, 2485);
                owner.handler.post(new BackgroundTask7(17, owner, msg));
            } else if (english) {
                // Voice prompts fell back to English: tell the user which language was wanted.
                Context ctx = owner.navActivity;
                String sysLang = LocaleManager.getSavedLanguage(ctx);
                // With no saved language, fallback string 2 names it instead of the stored
                // langName.
                String langName = sysLang.isEmpty() ? TuneUtil.getStringOrFallback(ctx, 2) :
                        ctx.getSharedPreferences("dashforge", Context.MODE_PRIVATE)
                                .getString("langName", sysLang);
                String msg = TuneUtil.formatText(ctx, 2484, langName);
                owner.handler.post(new BackgroundTask7(17, owner, msg));
            }
        } else {
            // Engine init failed.
            String msg = TuneUtil.getStringOrFallback(owner.navActivity, 2486);
            owner.handler.post(new BackgroundTask7(17, owner, msg));
        }
    }
}
