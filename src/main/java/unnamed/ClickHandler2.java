/*
 * Dispatches one click to one of five actions chosen by kind, casting target to the type that
 * action needs. The actions are a color editor dialog for ColorsActivity, popping a
 * MenuController's level and title stacks, picking a step in SetupActivity, switching the active
 * trip in TripActivity, or writing index into an EditText. kind, target and index are fixed at
 * construction. In the color dialog, one three-element rgb array is the state shared by the swatch
 * handlers, the slider listeners, the refresh task and the confirm listener.
 */
package unnamed;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cc.mibevo.dashforge.ColorsActivity;
import cc.mibevo.dashforge.SetupActivity;
import cc.mibevo.dashforge.TripActivity;

import java.util.ArrayList;

public final class ClickHandler2 implements android.view.View.OnClickListener {

    /**
     * Selects the branch in onClick: 0 to 3 pick a specific action and any other value falls to
     * the EditText branch; target must match that branch's type or the cast throws
     * ClassCastException.
     */
    public final int kind;
    public final Object target;
    /**
     * Its meaning depends on kind: a color slot, a menu depth, a setup step, a trip choice, or the
     * number written into the EditText.
     */
    public final int index;

    public ClickHandler2(Object target, int index, int kind) {
        this.kind = kind;
        this.target = target;
        this.index = index;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                final ColorsActivity activity = (ColorsActivity) target;
                final int idx = index;
                int cc = ColorsActivity.colorCount;
                // Indices at or past colorCount reuse the label of idx % colorCount but pick
                // string 1023 instead of 1022; e.g. with colorCount 5, idx 7 uses label 2 and id
                // 1023.
                final String title = TuneUtil.formatText(activity, idx < cc ? 1022 : 1023,
                        TuneUtil.getStringOrFallback(activity,
                                ColorsActivity.colorLabelIds[idx % cc]));

                // rgb is the only mutable color state for this dialog; every listener below gets
                // this same array, so a change made by one is seen by the others and by the
                // confirm button.
                final int[] rgb = new int[3];
                int seed = activity.colorFor(idx);
                MultiCallback callback = new MultiCallback(3, this);
                rgb[0] = Color.red(seed);
                rgb[1] = Color.green(seed);
                rgb[2] = Color.blue(seed);
                // Filled by the R/G/B loop further down. The swatch listeners get this array
                // before it is populated, but it is the same object, so they see the sliders once
                // that loop has run, which is before the dialog can be shown.
                final SeekBar[] sliders = new SeekBar[3];

                final LinearLayout box = new LinearLayout(activity);
                box.setOrientation(LinearLayout.VERTICAL);
                box.setPadding(activity.dp(16), activity.dp(16), activity.dp(16), 0);

                final View preview = new View(activity);
                preview.setLayoutParams(new LinearLayout.LayoutParams(-1, activity.dp(48)));
                box.addView(preview);

                final TextView hex = new TextView(activity);
                hex.setTextColor(0xFF9AA0A6);
                hex.setPadding(0, activity.dp(6), 0, activity.dp(6));
                box.addView(hex);

                final TaskRunnable refresh = new TaskRunnable(rgb, preview, hex, 3);

                final int[] swatches = new int[]{
                        0xFFFFFFFF, 0xFF000000, 0xFFE53935, 0xFFFF2D55,
                        0xFFFFB300, 0xFF3DDC84, 0xFF00E5FF, 0xFF2979FF, 0xFFC8CCD2
                };
                LinearLayout pal = new LinearLayout(activity);
                pal.setOrientation(LinearLayout.HORIZONTAL);
                pal.setPadding(0, 0, 0, activity.dp(8));
                for (int swatch : swatches) {
                    View sw = new View(activity);
                    LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, activity.dp(30), 1);
                    sp.rightMargin = activity.dp(3);
                    sw.setLayoutParams(sp);
                    sw.setBackgroundColor(swatch);
                    sw.setOnClickListener(new ClickHandler3(rgb, swatch, sliders, refresh));
                    pal.addView(sw);
                }
                box.addView(pal);

                String[] letters = {"R", "G", "B"};
                int[] cols = {0xFFE53935, 0xFF3DDC84, 0xFF2979FF};
                for (int c = 0; c < 3; c++) {
                    LinearLayout row = new LinearLayout(activity);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    TextView lbl = new TextView(activity);
                    lbl.setText(letters[c]);
                    lbl.setTextColor(cols[c]);
                    lbl.setTypeface(lbl.getTypeface(), android.graphics.Typeface.BOLD);
                    lbl.setLayoutParams(new LinearLayout.LayoutParams(activity.dp(22), -2));
                    row.addView(lbl);
                    SeekBar sb = new SeekBar(activity);
                    sb.setMax(255);
                    // Each slider starts at the seed color's channel value, in the 0 to 255 range
                    // that setMax allows.
                    sb.setProgress(rgb[c]);
                    sb.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
                    sb.setOnSeekBarChangeListener(new SliderListener(rgb, c, refresh));
                    sliders[c] = sb;
                    row.addView(sb);
                    box.addView(row);
                }

                // Runs the refresh task once with the seed values, before the dialog is shown and
                // before any slider or swatch has changed rgb.
                refresh.run();

                // The negative button has no listener, so AlertDialog just dismisses and the
                // edited rgb is not passed on.
                AlertDialog.Builder b = new AlertDialog.Builder(activity)
                        .setTitle(title).setView(box)
                        .setPositiveButton(TuneUtil.getStringOrFallback(activity, 10),
                                new DialogClickListener2(3, callback, rgb, false))
                        .setNegativeButton(TuneUtil.getStringOrFallback(activity, 11), null);
                b.show();
                break;
            }
            case 1: {
                MenuController mc = (MenuController) target;
                ArrayList<String> titles = mc.titleStack;
                ArrayList<Integer> levels = mc.levelStack;
                // Pops one level per pass, trimming the title stack with it, until the level stack
                // holds index entries, then shows the last level popped; e.g. levels [0, 3, 7]
                // with index 1 pops 7, then 3, and shows level 3. If the stack already holds index
                // or fewer entries, nothing happens.
                while (levels.size() > index) {
                    int parent = levels.remove(levels.size() - 1);
                    if (!titles.isEmpty()) titles.remove(titles.size() - 1);
                    if (levels.size() == index) {
                        mc.showLevel(parent);
                        return;
                    }
                }
                break;
            }
            case 2: {
                SetupActivity act = (SetupActivity) target;
                // Clicks are ignored while a runner exists or busy is set, and for any step after
                // the current one.
                if (act.runner != null || act.busy) return;
                int step = act.currentStep();
                if (index > step) return;
                // Tapping the current step clears the selection to -1 and an earlier step selects
                // it; e.g. with current step 3, index 3 gives -1, index 1 gives 1, and index 4 was
                // rejected above.
                act.selectedStep = index == step ? -1 : index;
                act.render();
                break;
            }
            case 3: {
                TripActivity act = (TripActivity) target;
                TripFuelTracker store = act.tripStore;
                // Only index 1 picks trip 1; any other index maps to trip 0.
                int mode = index == 1 ? 1 : 0;
                // Switching to another trip drops the cached value
                if (mode != store.activeTrip) store.avgEconomy = Double.NaN;
                store.activeTrip = mode;
                // The new active trip is saved before the display is updated.
                store.saveTrips(false);
                act.updateDisplay();
                break;
            }
            default:
                ((EditText) target).setText(String.valueOf(index));
                break;
        }
    }
}
