/*
 * Click handler for three navigation buttons, chosen by mode, that reads its collaborators from a
 * shared Owner. Mode 0 dismisses the owner's dialog and stops navigation on the gesture listener's
 * activity. Mode 1 only dismisses the dialog. Any other mode opens a text-to-speech voice picker.
 * The picker lists installed voices sorted for the current language and checks the one saved under
 * the navVoiceName preference. If the engine is not ready or no voice is usable, it shows a toast
 * and opens the TTS settings screen instead.
 */
package unnamed;

import android.content.Context;
import android.app.AlertDialog;
import android.app.Dialog;
import android.speech.tts.Voice;
import android.view.View;
import android.widget.Toast;

import cc.mibevo.dashforge.NavActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

public final class NavClickListener implements View.OnClickListener {
    public final int mode;
    public final Owner owner;

    public NavClickListener(Owner owner, int index) {
        this.mode = index;
        this.owner = owner;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.mode;
        Owner a = this.owner;
        switch (i) {
            case 0:
                ((Dialog) a.dialog).dismiss();
                NavActivity navActivity2 = ((NavGestureListener) a.gesture).activity;
                navActivity2.stopNavigation();
                return;
            case 1:
                ((Dialog) a.dialog).dismiss();
                return;
            default:
                VoiceGuidance voiceGuideanceImpl = (VoiceGuidance) a.voice;
                // Both the ready flag and a non-null engine are required before getVoices is
                // called.
                if (voiceGuideanceImpl.ttsReady && voiceGuideanceImpl.tts != null) {
                    ArrayList<Voice> installed = new ArrayList<>();
                    try {
                        Set<Voice> set = voiceGuideanceImpl.tts.getVoices();
                        if (set != null) {
                            Iterator<Voice> iterator = set.iterator();
                            while (iterator.hasNext()) {
                                Voice voice = iterator.next();
                                if (voice != null) {
                                    Set<String> hs = voice.getFeatures();
                                    // Voices with null features count as installed; among non-null
                                    // voices, only an explicit notInstalled feature excludes one.
                                    if (hs == null || !hs.contains("notInstalled")) {
                                        installed.add(voice);
                                    }
                                }
                            }
                        }
                    } catch (Throwable th) {
                        // voices could not be listed; treated as none installed
                    }
                    // An empty list sends the user to TTS settings with a long toast. This covers
                    // no voices, a null set, or an exception thrown before any voice was added.
                    if (installed.isEmpty()) {
                        NavActivity navActivity3 = voiceGuideanceImpl.navActivity;
                        Toast.makeText(navActivity3, TuneUtil.getStringOrFallback(navActivity3, 2488), Toast.LENGTH_LONG).show();
                        voiceGuideanceImpl.openTtsSettings();
                    } else {
                        String language = LocaleManager.normalizeLanguage(LocaleManager.currentLocale);
                        Collections.sort(installed, new VoiceComparator(voiceGuideanceImpl, language));
                        Voice[] voices = (Voice[]) installed.toArray(new Voice[0]);
                        String[] items = new String[voices.length];
                        // -1 leaves every item unchecked when no voice matches the saved name, and
                        // with duplicate names the last match wins. Example: a saved name equal to
                        // voices[2].getName() gives 2.
                        int selectedItem = -1;
                        String preferredVoiceName = voiceGuideanceImpl.navActivity.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getString("navVoiceName", "");
                        for (int i2 = 0; i2 < voices.length; i2++) {
                            items[i2] = voiceGuideanceImpl.describeVoice(voices[i2]);
                            if (voices[i2].getName().equals(preferredVoiceName)) {
                                selectedItem = i2;
                            }
                        }
                        // DialogClickListener2 handles item choice and receives the same sorted
                        // voices array the labels were built from, so item positions line up. The
                        // positive button only closes the dialog.
                        new AlertDialog.Builder(voiceGuideanceImpl.navActivity).setTitle(TuneUtil.getStringOrFallback(voiceGuideanceImpl.navActivity, 2489)).setSingleChoiceItems(items, selectedItem, new DialogClickListener2(15, voiceGuideanceImpl, voices)).setPositiveButton(TuneUtil.getStringOrFallback(voiceGuideanceImpl.navActivity, 2385), null).setNeutralButton(TuneUtil.getStringOrFallback(voiceGuideanceImpl.navActivity, 2491), new DialogActionListener(4, voiceGuideanceImpl)).show();
                    }
                } else {
                    NavActivity navActivity4 = voiceGuideanceImpl.navActivity;
                    Toast.makeText(navActivity4, TuneUtil.getStringOrFallback(navActivity4, 2487), Toast.LENGTH_SHORT).show();
                    voiceGuideanceImpl.openTtsSettings();
                }
                return;
        }
    }
}
