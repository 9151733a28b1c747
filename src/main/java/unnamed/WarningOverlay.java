package unnamed;

import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import cc.mibevo.dashforge.DashActivity;

/**
 * The full-screen warning over the dashboard. DashActivity builds its views and shows the chosen
 * rule; the dismiss button acknowledges the rule (or snoozes it when the rule says so), a long
 * press snoozes it, and blinkTask (TaskDispatcher kind 11) flashes it while lit alternates.
 */
public final class WarningOverlay {
    public final DashActivity activity;
    public final Handler handler;
    public final WarningState state;
    public final WarningSound sound;
    public final TaskDispatcher blinkTask = new TaskDispatcher(11, this);
    public FrameLayout overlay;
    public TextView title;
    public Button dismissButton;
    public String shownLabel;
    public int shownBackground;
    public int shownForeground;
    public boolean visible;
    public boolean lit;

    public WarningOverlay(DashActivity activity, Handler handler, WarningState state) {
        this.activity = activity;
        this.handler = handler;
        this.state = state;
        this.sound = new WarningSound(handler, activity);
    }

    public final void hide() {
        handler.removeCallbacks(blinkTask);
        sound.stop();
        shownLabel = null;
        visible = false;
        if (overlay != null) {
            overlay.setAlpha(1.0f);
            overlay.setVisibility(View.GONE);
        }
    }

    /** Dismiss button: a rule with dismissMode 1 is snoozed, any other is acknowledged. */
    public static void dismiss(WarningOverlay o) {
        WarningRule rule = o.shownRule();
        if (rule != null) {
            if (rule.dismissMode == 1) {
                o.shownTiming().snoozedUntil = SystemClock.elapsedRealtime() + rule.snoozeSecs * 1000L;
            } else {
                o.shownTiming().acknowledged = true;
            }
        }
        o.hide();
    }

    /** Long press: snoozes the shown rule for its snoozeSecs, whatever its dismiss mode. */
    public static void snooze(WarningOverlay o) {
        WarningRule rule = o.shownRule();
        if (rule != null) {
            o.shownTiming().snoozedUntil = SystemClock.elapsedRealtime() + rule.snoozeSecs * 1000L;
        }
        o.hide();
    }

    public final WarningRule shownRule() {
        int i = state.activeIndex;
        if (i < 0 || state.states == null || i >= state.rules.size() || i >= state.states.size()) return null;
        return (WarningRule) state.rules.get(i);
    }

    public final TimingState shownTiming() {
        return (TimingState) state.states.get(state.activeIndex);
    }
}
