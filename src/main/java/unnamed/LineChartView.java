/*
 * Draws a float series as a line chart with a y axis that includes zero, five grid lines, a label
 * for each point, an optional selected band and a vertical cursor, and lets the user edit points
 * by touch. onDraw and onTouchEvent compute the same padded layout and call computeRange. The
 * pressed flag freezes that range for the length of a gesture, so a dragged point maps against a
 * stable scale. A drag writes into the values array and reports through dragListener on release; a
 * tap without a drag goes to tapListener's activity, which opens an edit dialog.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;

import cc.mibevo.dashforge.TableViewerActivity;

import java.util.Locale;

public class LineChartView extends View {
    /**
     * Optional x values, read per index up to pointCount; when null the index itself is the label.
     */
    public float[] xLabels;
    public float[] values;
    public int pointCount;
    public String title;
    public String footnote;
    public float minValue;
    public float maxValue;
    /**
     * Optional per-point flags that change a point's colour unless that point is selected.
     */
    public boolean[] highlights;
    /**
     * Only when true do move events change values; otherwise a press only selects a point and a
     * release counts as a tap.
     */
    public boolean draggable;
    public int decimalPlaces;
    /**
     * True from a touch-down until up or cancel; while set, computeRange returns early so the y
     * range stays fixed.
     */
    public boolean pressed;

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Index of the point drawn with a band behind it and a larger dot; -1 for none, and it stays
     * set after the finger lifts.
     */
    public int selectedIndex = -1;
    /**
     * Cursor in point-index units, so a fractional value falls between points; any negative value
     * hides it and -1 is the cleared state.
     */
    public float cursorPosition = -1.0f;

    /**
     * Point under the current gesture, or -1 outside a gesture.
     */
    public int pressedIndex = -1;
    public boolean dragging;
    public float touchStartX;
    public float touchStartY;
    /**
     * Value of the pressed point at touch-down; it is restored on cancel and passed as the old
     * value when a drag is committed.
     */
    public float originalValue;
    /**
     * System touch slop in pixels, read on the first move and cached; -1 means not yet read.
     */
    public int touchSlop = -1;

    public TableViewerUpdater dragListener;
    public TableViewerUpdater tapListener;

    public LineChartView(Context context) {
        super(context);
    }

    /**
     * Redraws only when a cursor was actually showing.
     */
    public final void clearCursor() {
        if (this.cursorPosition != -1.0f) {
            this.cursorPosition = -1.0f;
            invalidate();
        }
    }

    public final void setData(float[] xLabels, float[] values, boolean[] highlights) {
        this.xLabels = xLabels;
        this.values = values;
        this.highlights = highlights;
        // pointCount follows values alone; xLabels and highlights are indexed by the same counter.
        this.pointCount = (values == null) ? 0 : values.length;
        invalidate();
    }

    public final void computeRange() {
        // keep the range fixed while a point is pressed
        if (this.pressed) {
            return;
        }
        // Falls back to a 0 to 1 range when there is no data.
        this.minValue = 0.0f;
        this.maxValue = 1.0f;
        if (this.values == null) {
            return;
        }
        float min = 0.0f;
        float max = 0.0f;
        boolean first = true;
        for (int i = 0; i < this.pointCount; i++) {
            float v = this.values[i];
            if (first) {
                min = v;
                max = v;
                first = false;
            } else {
                if (v < min) min = v;
                if (v > max) max = v;
            }
        }
        // Clamping min down to zero keeps a zero baseline in view for positive data, and a flat
        // series still gets a unit span. Another 12% of the span is added above the top. Example:
        // values 2 and 5 give min 0, max 5, pad 0.6 and a range of 0 to 5.6; all zeros give 0 to
        // 1.12.
        if (min > 0.0f) min = 0.0f;
        if (max <= min) max = min + 1.0f;
        float pad = (max - min) * 0.12f;
        this.minValue = min;
        this.maxValue = max + pad;
    }

    public final float dp(float v) {
        return TuneUtil.dpToPixelsFloat(getResources(), v);
    }

    /**
     * Locale.US keeps a period as the decimal point on any device; zero or negative decimalPlaces
     * gives whole numbers, e.g. 3.6 prints as 4.
     */
    public final String formatValue(float v) {
        if (this.decimalPlaces <= 0) {
            return String.format(Locale.US, "%.0f", v);
        }
        return String.format(Locale.US, "%." + this.decimalPlaces + "f", v);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        final int bgColor = -16118770;
        final int gridColor = -14999772;
        final int axisTextColor = -7696231;
        final int defaultTextColor = -4603705;
        final int highlightBg = 587202559;
        final int cursorColor = -16718337;
        final int lineColor = -12723068;
        final int pointDefaultColor = -12723068;
        final int pointHighlightColor = -16121;
        final int pointSelectedColor = -1;
        final int titleColor = -9735816;

        canvas.drawColor(bgColor);
        if (this.values == null || this.pointCount == 0) {
            return;
        }

        // Recomputed each frame so the scale follows edits, unless a gesture has frozen it.
        computeRange();

        // These paddings and the step must match onTouchEvent exactly, or touches map to the wrong
        // point and value.
        float leftPad = dp(56);
        float topPad = dp(18);
        float rightPad = dp(12);
        float bottomPad = dp(34);
        float chartWidth = getWidth() - leftPad - rightPad;
        float chartHeight = getHeight() - topPad - bottomPad;
        // With a single point the step is the full width, but that point still sits at leftPad
        // because its index is zero.
        float stepX = (this.pointCount > 1) ? (chartWidth / (this.pointCount - 1)) : chartWidth;

        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(dp(1));
        this.paint.setTextAlign(Paint.Align.RIGHT);

        // Five grid lines at 0, 25, 50, 75 and 100% of the range, each labelled at the left; the
        // style switches to fill for the text and back to stroke for the next line.
        for (int i = 0; i <= 4; i++) {
            float v = this.minValue + (this.maxValue - this.minValue) * i / 4.0f;
            float y = topPad + chartHeight - (v - this.minValue) / (this.maxValue - this.minValue) * chartHeight;
            this.paint.setColor(gridColor);
            canvas.drawLine(leftPad, y, leftPad + chartWidth, y, this.paint);
            this.paint.setStyle(Paint.Style.FILL);
            this.paint.setColor(axisTextColor);
            this.paint.setTextSize(dp(13));
            canvas.drawText(formatValue(v), leftPad - dp(5), y + dp(4), this.paint);
            this.paint.setStyle(Paint.Style.STROKE);
        }

        // The band spans half a step either side of the selected point.
        if (this.selectedIndex >= 0 && this.selectedIndex < this.pointCount) {
            float x = leftPad + this.selectedIndex * stepX;
            this.paint.setStyle(Paint.Style.FILL);
            this.paint.setColor(highlightBg);
            canvas.drawRect(x - stepX / 2, topPad, x + stepX / 2, topPad + chartHeight, this.paint);
        }

        if (this.cursorPosition >= 0.0f && this.pointCount > 0) {
            float x = leftPad + this.cursorPosition * stepX;
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setStrokeWidth(dp(2));
            this.paint.setColor(cursorColor);
            canvas.drawLine(x, topPad, x, topPad + chartHeight, this.paint);
        }

        Path path = new Path();
        for (int i = 0; i < this.pointCount; i++) {
            float x = leftPad + i * stepX;
            // minValue maps to the chart bottom and maxValue to the top.
            float y = topPad + chartHeight - (this.values[i] - this.minValue) / (this.maxValue - this.minValue) * chartHeight;
            if (i == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(dp(2));
        this.paint.setColor(lineColor);
        canvas.drawPath(path, this.paint);

        this.paint.setTextAlign(Paint.Align.CENTER);

        for (int i = 0; i < this.pointCount; i++) {
            float x = leftPad + i * stepX;
            float y = topPad + chartHeight - (this.values[i] - this.minValue) / (this.maxValue - this.minValue) * chartHeight;
            boolean isHighlighted = this.highlights != null && this.highlights[i];

            this.paint.setStyle(Paint.Style.FILL);
            int color = pointDefaultColor;
            // Selection takes priority over a highlight; the selected point also gets a larger
            // dot, and its value label takes the same colour.
            if (i == this.selectedIndex) {
                color = pointSelectedColor;
            } else if (isHighlighted) {
                color = pointHighlightColor;
            }
            this.paint.setColor(color);
            canvas.drawCircle(x, y, dp((i == this.selectedIndex) ? 6 : 4), this.paint);

            this.paint.setColor((i == this.selectedIndex) ? pointSelectedColor : defaultTextColor);
            this.paint.setTextSize(dp(12));
            canvas.drawText(formatValue(this.values[i]), x, y - dp(9), this.paint);

            // With more than eight points only even indices get an x label, so the labels don't
            // crowd.
            if (this.pointCount <= 8 || i % 2 == 0) {
                this.paint.setColor(axisTextColor);
                this.paint.setTextSize(dp(12));
                float xLabel = (this.xLabels != null) ? this.xLabels[i] : i;
                // Whole x values print without decimals and others with one, e.g. 2500 prints as
                // "2500" and 2.5 as "2.5".
                String text = (xLabel == Math.rint(xLabel))
                        ? String.format(Locale.US, "%.0f", xLabel)
                        : String.format(Locale.US, "%.1f", xLabel);
                canvas.drawText(text, x, getHeight() - dp(10), this.paint);
            }
        }

        this.paint.setColor(titleColor);
        this.paint.setTextSize(dp(11));
        this.paint.setTextAlign(Paint.Align.LEFT);
        // A null title or footnote draws an empty string; the footnote shares the x-label baseline
        // at the right edge.
        String titleText = (this.title != null) ? this.title : "";
        canvas.drawText(titleText, leftPad, topPad - dp(4), this.paint);

        this.paint.setTextAlign(Paint.Align.RIGHT);
        String footText = (this.footnote != null) ? this.footnote : "";
        canvas.drawText(footText, getWidth() - rightPad, getHeight() - dp(10), this.paint);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent e) {
        // Touches are consumed even with no data.
        if (this.values == null || this.pointCount == 0) {
            return true;
        }
        // Runs before the switch, so a down event computes the range once, just before pressed
        // freezes it.
        computeRange();

        float leftPad = dp(56);
        float rightPad = dp(12);
        float topPad = dp(18);
        float bottomPad = dp(34);
        float chartWidth = getWidth() - leftPad - rightPad;
        float chartHeight = getHeight() - topPad - bottomPad;
        float stepX = (this.pointCount > 1) ? (chartWidth / (this.pointCount - 1)) : chartWidth;

        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                this.pressed = true;
                // Picks the nearest point by rounding, then clamps it to a valid index. Example:
                // leftPad 56, stepX 100 and a touch at x 210 give 1.54, so index 2.
                int idx = Math.round((e.getX() - leftPad) / stepX);
                if (idx < 0) idx = 0;
                if (idx >= this.pointCount) idx = this.pointCount - 1;
                this.pressedIndex = idx;
                this.dragging = false;
                this.originalValue = this.values[idx];
                this.touchStartX = e.getX();
                this.touchStartY = e.getY();
                this.selectedIndex = this.pressedIndex;
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                // Movement within the slop leaves the value unchanged; once dragging starts, the
                // slop check is skipped.
                if (this.draggable && this.pressedIndex >= 0) {
                    if (this.touchSlop < 0) {
                        this.touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    }
                    if (this.dragging || Math.hypot(e.getX() - this.touchStartX, e.getY() - this.touchStartY) >= this.touchSlop) {
                        // Inverts the drawing formula so the finger's y becomes a value, clamped
                        // to the frozen range. Example: a range of 0 to 10, chartHeight 200 and
                        // the finger 50 px above the chart bottom give 2.5.
                        float v = this.minValue + (topPad + chartHeight - e.getY()) * (this.maxValue - this.minValue) / chartHeight;
                        if (v < this.minValue) v = this.minValue;
                        if (v > this.maxValue) v = this.maxValue;
                        // The new value goes straight into the values array, the same array that
                        // was given to setData.
                        this.values[this.pressedIndex] = v;
                        this.dragging = true;
                        invalidate();
                        return true;
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_UP: {
                // A finished drag is committed only if the activity has a selected table and
                // canUseDefault is set; pendingRow and the value from before the drag are stored
                // on the activity first. Without a listener, the edit stays only in this view's
                // array.
                if (this.draggable && this.pressedIndex >= 0 && this.dragging) {
                    int index = this.pressedIndex;
                    float v = this.values[index];
                    TableViewerUpdater listener = this.dragListener;
                    if (listener != null) {
                        float old = this.originalValue;
                        TableViewerActivity activity = listener.activity;
                        if (activity.selectedTableInfo != null && activity.canUseDefault) {
                            activity.pendingRow = index;
                            activity.lastValue = old;
                            TableViewerActivity.commitCellValue(activity, index, v);
                        }
                    }
                } else if (this.pressedIndex >= 0 && this.tapListener != null) {
                    int index = this.pressedIndex;
                    TableViewerActivity activity = this.tapListener.activity;
                    if (activity.isLoaded && activity.selectedTableInfo != null && activity.defaultTable != null && activity.editValues != null && index >= 0 && index < activity.editValues.length) {
                        // Dynamic tables, or tables with a scale formula, get a message instead of
                        // the editor.
                        if (activity.defaultTable.dynamic || activity.defaultTable.scaleFormula != null) {
                            activity.showMessage(TuneUtil.getStringOrFallback(activity, 3661));
                        } else {
                            EditText input = new EditText(activity);
                            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                                    | InputType.TYPE_NUMBER_FLAG_SIGNED);
                            // The field starts with the current value at the activity's precision
                            // and accepts signed decimals.
                            input.setText(String.format(Locale.US, "%." + activity.decimalPlaces + "f", activity.editValues[index]));

                            String indexLabel;
                            // The title names the point by its base value, whole or with one
                            // decimal, or by its index when base values are missing or too short.
                            if (activity.baseValues != null && index < activity.baseValues.length) {
                                indexLabel = String.format(Locale.US, "%." + ((activity.baseValues[index] == Math.rint(activity.baseValues[index])) ? 0 : 1) + "f", activity.baseValues[index]);
                            } else {
                                indexLabel = String.valueOf(index);
                            }

                            String title = activity.tableLabel + " @ " + indexLabel;
                            if (activity.selectedTableInfo != null && activity.selectedTableInfo.unit != null) {
                                title = title + " " + activity.selectedTableInfo.unit;
                            }

                            new AlertDialog.Builder(activity).setTitle(title).setView(input)
                                    .setPositiveButton(TuneUtil.getStringOrFallback(activity, 3565),
                                            new DialogClickAction(activity, input, index, 1))
                                    .setNegativeButton(TuneUtil.getStringOrFallback(activity, 11), null)
                                    .show();
                        }
                    }
                }
                // Reset on every release; selectedIndex stays set, so the point remains
                // highlighted.
                this.pressedIndex = -1;
                this.pressed = false;
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_CANCEL: {
                // A cancelled drag restores the value from touch-down, and neither listener is
                // called.
                if (this.pressedIndex >= 0 && this.dragging) {
                    this.values[this.pressedIndex] = this.originalValue;
                }
                this.pressedIndex = -1;
                this.pressed = false;
                invalidate();
                return true;
            }
        }
        // Any other action is consumed without change.
        return true;
    }
}
