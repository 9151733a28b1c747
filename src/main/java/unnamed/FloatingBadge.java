/*
 * Holds the state of a small badge shown over an activity: its label, visibility flags, inset
 * sizes and a hide task posted on a main-thread handler. buildLayoutParams places the badge in a
 * FrameLayout. hide cancels any pending hide task before setting the label gone.
 */
package unnamed;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class FloatingBadge {
    public final Activity activity;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public FloatingBadge(Activity activity) {
        this.activity = activity;
    }

    public final BackgroundTask5 hideTask = new BackgroundTask5(7, this);
    public TextView label;
    public boolean pending;
    public boolean visible;
    /**
     * Index 2 is read as the right inset and index 3 as the bottom inset; indices 0 and 1 are not
     * read here.
     */
    public int[] insets = new int[4];
    public int extraBottom;

    /** Anchors the badge at the bottom-right corner, clear of the right and
     *  bottom insets plus extraBottom. */
    public final FrameLayout.LayoutParams buildLayoutParams() {
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        final int margin = TuneUtil.dpToPixels(activity.getResources(), 8.0F);
        lp.rightMargin = margin + insets[2];
        // Example: if 8 dp comes to 24 px, with extraBottom 10 and a bottom inset of 48, the
        // bottom margin is 24 + 10 + 48 = 82 px.
        lp.bottomMargin = margin + extraBottom + insets[3];
        return lp;
    }

    public final void hide() {
        visible = false;
        // Removing the callback keeps a queued hide task from running after an explicit hide.
        handler.removeCallbacks(hideTask);
        if (label != null) label.setVisibility(View.GONE);
    }
}
