/*
 * Controls the audio around spoken navigation prompts. applyAudioAttributes maps the
 * "navVoiceStream" preference to a TTS audio usage and a matching stream. Before speech, duckAudio
 * requests audio focus and may set the music stream to zero, with unmuteTask posted 15000 ms
 * later. unmuteRadio restores the saved volume and cancels that task, and release also abandons
 * focus. While audioManager is null, the focus and mute steps do nothing, and errors from
 * AudioManager are swallowed.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.widget.Toast;

import cc.mibevo.dashforge.NavActivity;

public final class VoiceGuidance {
    public VoiceGuidance(NavActivity act, Handler uiHandler) {
        this.navActivity = act;
        this.handler = uiHandler;
    }
    public final NavActivity navActivity;
    public final Handler handler;

    /**
     * -1 means no volume is saved; unmuteRadio restores only values of 0 or more.
     */
    public int savedMediaVolume = -1;
    public int voiceStream = 4;

    /**
     * Stays true while duckAudio holds music at zero. This stops a second duck from saving that
     * zero as the original volume.
     */
    public boolean radioMuted;

    public final BackgroundTask5 unmuteTask = new BackgroundTask5(18, this);

    public final AudioFocusListener focusListener = new AudioFocusListener(1);

    public AudioManager audioManager;

    public TextToSpeech tts;
    public boolean ttsReady;

    public final void release() {
        // Restores music volume before giving up audio focus.
        unmuteRadio();
        AudioManager audio = this.audioManager;
        if (audio != null) {
            try {
                audio.abandonAudioFocus(focusListener);
            } catch (Throwable ignored) {
            }
        }
    }

    public final void applyAudioAttributes() {
        // Choice 0 maps to media usage on the music stream, 2 to notification, and any other
        // value, including the default 1, to alarm.
        int choice = navActivity.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getInt("navVoiceStream", 1);
        int usage;
        if (choice != 0) {
            if (choice != 2) {
                usage = 4;
                voiceStream = 4;
            } else {
                usage = 5;
                voiceStream = 5;
            }
        } else {
            voiceStream = 3;
            usage = 1;
        }
        TextToSpeech textToSpeech = tts;
        if (textToSpeech != null) {
            try {
                // Content type 1 is speech. While tts is null, only voiceStream changes.
                textToSpeech.setAudioAttributes(new AudioAttributes.Builder().setUsage(usage).setContentType(1).build());
            } catch (Throwable ignored) {
            }
        }
    }

    public final String describeVoice(Voice voice) {
        // A quality of 400 or more, Android's high quality, gets a star.
        return voice.getLocale().getDisplayName() + (voice.getQuality() >= 400 ? " \u2605" : "")
                + (voice.isNetworkConnectionRequired() ? TuneUtil.get(navActivity, 2492) : "") + "  \u00b7  " + voice.getName();
    }

    public final void openTtsSettings() {
        Activity activity = this.navActivity;
        try {
            Intent intent = new Intent("com.android.settings.TTS_SETTINGS");
            // 268435456 is FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(268435456);
            activity.startActivity(intent);
        } catch (Throwable ignored) {
            // If the settings screen cannot be started, a toast is shown instead.
            Toast.makeText(activity, TuneUtil.get(activity, 2493), Toast.LENGTH_LONG).show();
        }
    }

    public final void duckAudio() {
        Context context = this.navActivity;
        AudioManager audio = audioManager;
        if (audio == null) return;
        try {
            // Requests focus on the music stream (3): full gain (1) when navDuckStrong is set,
            // otherwise transient gain (2).
            audio.requestAudioFocus(focusListener, 3,
                    context.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("navDuckStrong", false) ? 1 : 2);
        } catch (Throwable ignored) {
        }
        // Music stream is only silenced when the voice does not play on it
        if (context.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("navMuteRadio", true) && voiceStream != 3) {
            BackgroundTask5 unmute = unmuteTask;
            Handler uiHandler = handler;
            AudioManager media = audioManager;
            // Skips the mute if music is already muted, so the saved volume stays the one from
            // before the first mute.
            if (media != null && !radioMuted) {
                try {
                    savedMediaVolume = media.getStreamVolume(3);
                    audioManager.setStreamVolume(3, 0, 0);
                    radioMuted = true;
                    // Removes any pending unmute before posting, so only one is queued and music
                    // returns 15000 ms after the latest mute unless unmuteRadio runs first.
                    uiHandler.removeCallbacks(unmute);
                    uiHandler.postDelayed(unmute, 15000L);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    public final void unmuteRadio() {
        if (audioManager != null && radioMuted) {
            // State is reset before the volume is restored, so a failing setStreamVolume still
            // leaves the flag, the task and the saved volume cleared.
            radioMuted = false;
            handler.removeCallbacks(unmuteTask);
            try {
                int volume = this.savedMediaVolume;
                if (volume >= 0) {
                    audioManager.setStreamVolume(3, volume, 0);
                }
            } catch (Throwable ignored) {
            }
            savedMediaVolume = -1;
        }
    }
}
