/*
 * Builds a horizontal toolbar row in code. It holds an action button on the left, a bold
 * single-line label, and a horizontally scrolling strip that takes the remaining width. Once the
 * constructor has added these three, later addView(View) and addView(View, LayoutParams) calls go
 * into the strip, so callers add chips as if the row were a plain LinearLayout. On each pass,
 * onMeasure caps the label's width so the label shrinks before the button or the chips do. When
 * chips are visible, the label still keeps at least 40% of the width left after the button.
 */
package unnamed;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class SplitActionRow extends LinearLayout {
    public final Button actionButton;
    public final TextView labelView;
    public final LinearLayout chipsRow;
    /**
     * This stays false while the superclass constructor and the constructor body run, so the three
     * built-in children attach to the row itself.
     */
    public final boolean useChipsRow;

    public SplitActionRow(ForgeBaseActivity activity, CharSequence label) {
        super(activity);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(0xFF14171B);
        setMinimumHeight(activity.dp(56));
        setPadding(0, 0, activity.dp(4), 0);

        Button action = new Button(activity);
        action.setText(TuneUtil.getStringOrFallback(activity, 595));
        action.setAllCaps(false);
        action.setTextSize(17f);
        action.setTextColor(0xFFE8EAED);
        action.setBackground(ForgeBaseActivity.buildButtonBackground(activity, 0x22FFFFFF));
        action.setPadding(activity.dp(18), 0, activity.dp(18), 0);
        action.setMinHeight(activity.dp(48));
        action.setOnClickListener(new ActionClickListener(11, activity));
        actionButton = action;
        // -2 and -1 are WRAP_CONTENT and MATCH_PARENT, so the button is as wide as its text and as
        // tall as the row.
        addView(action, new LinearLayout.LayoutParams(-2, -1));

        labelView = new TextView(activity);
        labelView.setText(label);
        labelView.setTextColor(0xFFE8EAED);
        labelView.setTextSize(16f);
        labelView.setTypeface(Typeface.DEFAULT_BOLD);
        labelView.setSingleLine(true);
        labelView.setEllipsize(TextUtils.TruncateAt.END);
        labelView.setPadding(activity.dp(14), 0, activity.dp(8), 0);
        addView(labelView, new LinearLayout.LayoutParams(-2, -2));

        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setHorizontalFadingEdgeEnabled(true);
        LinearLayout chips = new LinearLayout(activity);
        chips.setOrientation(LinearLayout.HORIZONTAL);
        // With fillViewport, a chip row shorter than the strip stretches across it and the END
        // gravity pushes the chips to the right.
        chips.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        scroll.addView(chips, new FrameLayout.LayoutParams(-2, -1));
        chipsRow = chips;
        // Zero width with weight 1 gives the scroll view all the width left after the button and
        // the label.
        addView(scroll, new LinearLayout.LayoutParams(0, -1, 1));

        // From here on, added views go into the scrolling chips row
        useChipsRow = true;
    }

    @Override
    public final void addView(View child) {
        if (useChipsRow) chipsRow.addView(child);
        else super.addView(child);
    }

    @Override
    public final void addView(View child, ViewGroup.LayoutParams params) {
        if (useChipsRow) chipsRow.addView(child, params);
        else super.addView(child, params);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Only a bounded, non-zero width can be shared out; otherwise the label keeps its previous
        // limit.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED && width > 0) {
            int unspec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            // The button is measured unconstrained to learn its natural width.
            actionButton.measure(unspec, unspec);

            boolean hasItems = false;
            int i = 0;
            // The loop stops at the first chip that is not GONE.
            while (i < chipsRow.getChildCount() && !hasItems) {
                if (chipsRow.getChildAt(i).getVisibility() != View.GONE) {
                    hasItems = true;
                }
                i++;
            }

            int labelWidth = width - getPaddingLeft() - getPaddingRight() - actionButton.getMeasuredWidth();
            if (hasItems) {
                chipsRow.measure(unspec, unspec);
                // For example, with 300 px left after the button and padding, and chips 250 px
                // wide, the limit is max(50, 120) = 120, so the label keeps 120 px and the chips
                // scroll.
                labelWidth = Math.max(labelWidth - chipsRow.getMeasuredWidth(), (int) (labelWidth * 0.4f));
            }

            labelWidth = Math.max(0, labelWidth);
            // setMaxWidth is called only when the value changes, because it requests a new layout.
            if (labelView.getMaxWidth() != labelWidth) {
                labelView.setMaxWidth(labelWidth);
            }
        }
        // The superclass then lays out the children using the updated label limit.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
