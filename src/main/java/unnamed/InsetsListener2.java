/*
 * Recomputes the inset array on each insets dispatch. When it differs from the last array, the new
 * array is stored on the FloatingBadge held by holder, and the label gets fresh layout params if
 * it has a parent.
 */
package unnamed;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import java.util.Arrays;

public final class InsetsListener2 implements View.OnApplyWindowInsetsListener {

    public final MultiCallback holder;

    public int[] lastInsets;

    public InsetsListener2(boolean consumeCutout, MultiCallback holder) {
        this.consumeCutout = consumeCutout;
        this.holder = holder;
    }

    public final boolean consumeCutout;

    @Override
    public final WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        // Cutout handling applies only when consumeCutout is set, the device runs API 35 or later
        // and the app targets at least 35.
        boolean targetsCutout =
                consumeCutout
                        && Build.VERSION.SDK_INT >= 35 && PermissionHelper.targetsAtLeast(v.getContext(), 35);
        int[] currentInsets = DashPrefs.getInsetsArray(insets, consumeCutout, targetsCutout);
        // The first dispatch always applies, since lastInsets starts null.
        if (lastInsets == null || !Arrays.equals(lastInsets, currentInsets)) {
            lastInsets = currentInsets;
            FloatingBadge badge = (FloatingBadge) holder.owner;
            badge.insets = currentInsets;
            if (badge.label != null
                    && badge.label.getParent() != null) {
                badge.label.setLayoutParams(badge.buildLayoutParams());
            }
        }
        return insets;
    }
}
