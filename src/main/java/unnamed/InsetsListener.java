package unnamed;

import android.view.View;
import android.view.WindowInsets;

/**
 * Keeps a view's own padding and adds the system bar, cutout and keyboard insets to it: only at
 * the bottom when bottomOnly is set (a title bar covers the top), else on every side.
 */
public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    public final boolean bottomOnly;
    public final int left, top, right, bottom;

    public InsetsListener(boolean bottomOnly, int left, int top, int right, int bottom) {
        this.bottomOnly = bottomOnly;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        int[] in = DashPrefs.getInsetsArray(insets, true, true);
        if (bottomOnly) {
            v.setPadding(left, top, right, bottom + in[3]);
        } else {
            v.setPadding(left + in[0], top + in[1], right + in[2], bottom + in[3]);
        }
        return insets;
    }
}
