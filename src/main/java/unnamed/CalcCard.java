/*
 * Builds the vertical card view for one SpecGroup: a bold title and value header, an optional note
 * line, a divider, one three-cell row per item, an optional extra row, and a footnote at the
 * bottom. Each row comes from a CalcRowFactory, which is given a three-slot TextView array along
 * with the row's label. The public fields expose the value view, the per-item row layouts with
 * their cell arrays, and the extra row to whoever holds the card.
 */
package unnamed;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.mibevo.dashforge.CalcsActivity;

import java.util.ArrayList;

public final class CalcCard {
    /**
     * One entry per item of the group, in item order; rowViews holds the matching three-cell
     * TextView array at the same index.
     */
    public final ArrayList rowLayouts;
    public final ArrayList rowViews;
    /**
     * Cells of the extra row; both extraViews and extraRow stay null when the group is not
     * visible.
     */
    public final TextView[] extraViews;
    public final LinearLayout extraRow;
    public final LinearLayout container;
    public final CalcsActivity activity;
    public final TextView valueView;
    public final TextView footnote;

    public CalcCard(CalcsActivity calcsActivity, SpecGroup specGroup) {
        this.activity = calcsActivity;
        this.rowLayouts = new ArrayList();
        this.rowViews = new ArrayList();
        CalcRowFactory rowFactory = new CalcRowFactory(calcsActivity);
        this.container = new LinearLayout(calcsActivity);
        this.container.setOrientation(1);
        int cardStyle = CalcsActivity.cardStyle;
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(calcsActivity.dp(8.0f));
        gradientDrawable.setColor(-14999514);
        this.container.setBackground(gradientDrawable);
        this.container.setPadding(calcsActivity.dp(12.0f), calcsActivity.dp(10.0f), calcsActivity.dp(12.0f), calcsActivity.dp(10.0f));
        LinearLayout linearLayout = new LinearLayout(calcsActivity);
        // Gravity 16 is CENTER_VERTICAL, so the title and value line up vertically within the
        // header.
        linearLayout.setGravity(16);
        TextView textView = new TextView(calcsActivity);
        textView.setText(TuneUtil.getStringOrFallback(calcsActivity, specGroup.rowIndex));
        textView.setTextColor(-16121);
        textView.setTextSize(17.0f);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        // Zero width with weight 1 gives the title all the width the value view leaves, which
        // pushes the value to the end of the line.
        linearLayout.addView(textView, new LinearLayout.LayoutParams(0, -2, 1.0f));
        this.valueView = new TextView(calcsActivity);
        this.valueView.setTextColor(-1512723);
        this.valueView.setTextSize(17.0f);
        this.valueView.setTypeface(Typeface.DEFAULT_BOLD);
        // 8388613 is Gravity.END, so the value text aligns to the end side.
        this.valueView.setGravity(8388613);
        linearLayout.addView(this.valueView);
        this.container.addView(linearLayout);
        int noteKey = specGroup.columnIndex;
        // A columnIndex of 0 means no note line is added under the header.
        if (noteKey != 0) {
            TextView textView2 = new TextView(calcsActivity);
            textView2.setText(TuneUtil.getStringOrFallback(calcsActivity, noteKey));
            textView2.setTextColor(-6643546);
            textView2.setTextSize(12.0f);
            textView2.setGravity(8388613);
            this.container.addView(textView2);
        }
        View view = new View(calcsActivity);
        view.setBackgroundColor(587202559);
        // -1 is MATCH_PARENT, giving a full-width divider one dp tall.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, calcsActivity.dp(1.0f));
        layoutParams.topMargin = calcsActivity.dp(6.0f);
        layoutParams.bottomMargin = calcsActivity.dp(4.0f);
        this.container.addView(view, layoutParams);
        LinearLayout linearLayout2 = null;
        TextView[] textViewArr = null;
        for (Object item : specGroup.items) {
            ItemSpec itemSpec = (ItemSpec) item;
            // For a visible group, the extra row is added once, just before the first item whose
            // registry is CalcStep.VALUE.
            if (specGroup.visible && linearLayout2 == null && itemSpec.registry == CalcStep.VALUE) {
                textViewArr = new TextView[3];
                linearLayout2 = rowFactory.createRow(textViewArr, TuneUtil.getStringOrFallback(calcsActivity, 1425));
                this.container.addView(linearLayout2);
            }
            TextView[] textViewArr2 = new TextView[3];
            LinearLayout createRow = rowFactory.createRow(textViewArr2, TuneUtil.getStringOrFallback(calcsActivity, itemSpec.kind));
            this.container.addView(createRow);
            this.rowLayouts.add(createRow);
            this.rowViews.add(textViewArr2);
        }
        // If no item has registry CalcStep.VALUE, or items is empty, the extra row goes after all
        // item rows instead. For example, items A, VALUE, B give rows A, extra, VALUE, B, while
        // items A, B give rows A, B, extra.
        if (specGroup.visible && linearLayout2 == null) {
            textViewArr = new TextView[3];
            linearLayout2 = rowFactory.createRow(textViewArr, TuneUtil.getStringOrFallback(calcsActivity, 1425));
            this.container.addView(linearLayout2);
        }
        this.extraRow = linearLayout2;
        this.extraViews = textViewArr;
        // The footnote is added last, so it sits below every row.
        this.footnote = new TextView(calcsActivity);
        this.footnote.setText(TuneUtil.getStringOrFallback(calcsActivity, 1356));
        this.footnote.setTextColor(-9735816);
        this.footnote.setTextSize(13.0f);
        this.footnote.setPadding(0, calcsActivity.dp(6.0f), 0, 0);
        this.container.addView(this.footnote);
    }
}
