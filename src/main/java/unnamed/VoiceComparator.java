package unnamed;

import android.speech.tts.Voice;

import java.util.Comparator;

/**
 * Orders installed TTS voices for the voice picker: voices of the app's language first, then
 * voices that work offline, then by name.
 */
public final class VoiceComparator implements Comparator {
    public final VoiceGuidance guidance;
    public final String language;

    public VoiceComparator(VoiceGuidance guidance, String language) {
        this.guidance = guidance;
        this.language = language;
    }

    @Override
    public int compare(Object o1, Object o2) {
        Voice a = (Voice) o1, b = (Voice) o2;
        boolean la = language.equals(LocaleManager.normalizeLanguage(a.getLocale()));
        boolean lb = language.equals(LocaleManager.normalizeLanguage(b.getLocale()));
        if (la != lb) return la ? -1 : 1;
        boolean na = a.isNetworkConnectionRequired(), nb = b.isNetworkConnectionRequired();
        if (na != nb) return na ? 1 : -1;
        return a.getName().compareTo(b.getName());
    }
}
