/*
 * Handles the two navigation audio settings buttons, chosen by action code. Code 0 cycles the
 * "navVoiceStream" preference through 0, 1 and 2, then has the voice object reapply its audio
 * attributes. Any other code flips the "navDuckStrong" flag. Both branches relabel the clicked
 * button to show the new value and speak a confirmation through the gesture listener's activity.
 * The owner supplies the activity, voice and gestures objects.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public final class SettingsButtonListener implements View.OnClickListener {
    public final int action;
    public final Owner owner;
    public final Button button;

    public SettingsButtonListener(Owner owner, Button button, int i) {
        this.action = i;
        this.owner = owner;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        Activity navigation = (Activity) this.owner.activity;
        TextView resultCountLabel = this.button;
        switch (action) {
            case 0:
                Activity activity = navigation;
                // The stored value defaults to 1, so the first press gives 2, then 0, then 1
                // again.
                int nextLabelIdx = (activity.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getInt("navVoiceStream", 1) + 1) % 3;
                // The new value is written before applyAudioAttributes runs.
                activity.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putInt("navVoiceStream", nextLabelIdx).apply();
                ((VoiceGuidance) this.owner.voice).applyAudioAttributes();
                // Value 0 shows string 2494, value 2 shows 2495 and value 1 shows 2496.
                int textRes = nextLabelIdx == 0 ? 2494 : nextLabelIdx == 2 ? 2495 : 2496;
                resultCountLabel.setText(TuneUtil.getStringOrFallback(activity, textRes));
                NavGestureListener navigation2 = (NavGestureListener) this.owner.gesture;
                navigation2.activity.speak(TuneUtil.getStringOrFallback(activity, 775));
                return;
            default:
                Activity activity2 = navigation;
                // The flag defaults to false, so the first press stores true.
                boolean on = (activity2.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("navDuckStrong", false) ? false : true);
                activity2.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putBoolean("navDuckStrong", on).apply();
                Context activity3 = ((VoiceGuidance) this.owner.voice).navActivity;
                // The label is read back from preferences through the voice object's navActivity
                // context rather than taken from the local value.
                resultCountLabel.setText(TuneUtil.getStringOrFallback(activity3, activity3.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("navDuckStrong", false) ? 2497 : 2498));
                NavGestureListener navigation3 = (NavGestureListener) this.owner.gesture;
                navigation3.activity.speak(TuneUtil.getStringOrFallback(activity2, 775));
                return;
        }
    }
}
