/*
 * Builds the three-column rows of the calculations screen and feeds incoming data to it. onData
 * and onEnd store the latest bytes and their capture time on the activity, then ask it to
 * re-render. While the display is frozen on a snapshot, they only refresh the frozen state.
 */
package unnamed;

import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.mibevo.dashforge.CalcsActivity;

public final class CalcRowFactory implements DataCallback2 {
    public final CalcsActivity activity;

    public CalcRowFactory(CalcsActivity activity) {
        this.activity = activity;
    }

    /**
     * Fills views with the dot, name and value TextViews in slots 0, 1 and 2, so the caller must
     * pass an array of at least three. The value -2 is LayoutParams.WRAP_CONTENT.
     */
    public LinearLayout createRow(TextView[] views, String text) {
        CalcsActivity c = this.activity;
        LinearLayout layout = new LinearLayout(c);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(0, c.dp(3.0f), 0, c.dp(3.0f));
        TextView dot = new TextView(c);
        views[0] = dot;
        dot.setTextSize(15.0f);
        dot.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(c.dp(22.0f), -2);
        layout.addView(dot, dotParams);
        TextView name = new TextView(c);
        views[1] = name;
        name.setTextSize(14.0f);
        name.setText(text);
        // Width 0 with weight 1 lets the name take all the width left after the 22 dp dot and the
        // value column.
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        layout.addView(name, nameParams);
        TextView value = new TextView(c);
        views[2] = value;
        value.setTextSize(14.0f);
        value.setGravity(Gravity.END);
        value.setTypeface(Typeface.MONOSPACE);
        LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(-2, -2);
        valueParams.leftMargin = c.dp(8.0f);
        layout.addView(value, valueParams);
        return layout;
    }

    @Override
    public void onData(byte[] bytes, long elapsedMillis) {
        CalcsActivity c = this.activity;
        // When frozen with a saved snapshot, new data is ignored. When frozen with no snapshot
        // yet, control falls through so the first reading is still captured.
        if (c.frozen) {
            if (c.lastData != null) {
                c.refreshFrozenState();
                return;
            }
        }
        c.lastData = bytes;
        // Back-dates the timestamp by the reported age: now at 10,000 ms with elapsedMillis 250
        // gives 9,750.
        c.lastDataTime = System.currentTimeMillis() - elapsedMillis;
        c.renderValues();
    }

    @Override
    public void onEnd() {
        CalcsActivity c = this.activity;
        if (c.frozen) {
            if (c.lastData != null) {
                c.refreshFrozenState();
                return;
            }
        }
        c.lastData = null;
        c.renderValues();
    }
}
