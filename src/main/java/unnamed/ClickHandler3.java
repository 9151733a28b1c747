/*
 * Packs two unrelated click actions into one listener. Each constructor loads its arguments into
 * the same generic fields and fixes kind, and onClick casts those fields back according to kind.
 * Kind 1 routes the dialog's outcome through a TaskDispatcher that holds this handler.
 */
package unnamed;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.SeekBar;

import cc.mibevo.dashforge.WarningsActivity;

// Shared click handler: kind 0 applies a colour to the RGB sliders and runs the
// update body; kind 1 shows a confirmation dialog for a warning rule.
public final class ClickHandler3 implements View.OnClickListener {
    /**
     * The meaning of target, payload, color and extra depends on kind, so build a handler only
     * through its matching constructor.
     */
    public final Object target, payload;
    public final int color;
    public final Object extra;
    public final int kind;

    public ClickHandler3(int[] rgb, int initialColor, SeekBar[] bars, TaskRunnable body) {
        kind = 0; payload = rgb; color = initialColor; extra = bars; target = body;
    }

    public ClickHandler3(WarningsActivity activity, WarningRule rule, int index, AlertDialog dlg) {
        kind = 1; target = activity; payload = rule; color = index; extra = dlg;
    }

    @Override public void onClick(View v) {
        switch (kind) {
        case 0: {
            int[] rgb = (int[]) payload; int c = color; SeekBar[] bars = (SeekBar[]) extra;
            // Example: 0xFFFF3366 gives rgb = {255, 51, 102}. The array and the bars are both set
            // before the body runs, so the body sees them in step.
            rgb[0] = Color.red(c); rgb[1] = Color.green(c); rgb[2] = Color.blue(c);
            bars[0].setProgress(rgb[0]); bars[1].setProgress(rgb[1]); bars[2].setProgress(rgb[2]);
            ((TaskRunnable) target).run();
            break;
        }
        default: {
            WarningRule rule = (WarningRule) payload;
            // The rule's message stands in for an empty name.
            String headline = rule.name.isEmpty() ? rule.message : rule.name;
            ((WarningsActivity) target).showConfirmWithCancel(TuneUtil.formatText(((WarningsActivity) target), 2778, headline),
                    TuneUtil.getStringOrFallback(((WarningsActivity) target), 2779),
                    TuneUtil.getStringOrFallback(((WarningsActivity) target), 2777), new TaskDispatcher(12, this));
            break;
        }
        }
    }
}
