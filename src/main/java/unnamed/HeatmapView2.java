/*
 * Draws a 16 by 16 grid from a FuelTrimTable, with screen rows ordered by the row axis values.
 * setData must run first: until model is set, onDraw only clears the background and touches are
 * consumed without effect. onDraw and onTouchEvent use the same margins (46dp left, 6dp top and
 * right, 20dp bottom), so pixels map to the same cells in both. rowOrder turns a screen row into
 * the data row that indexes the model arrays, the mask and the selection. Taps reach the
 * listener's activity: when its dirty flag is set, a tap rewrites the saved mask and rebuilds the
 * table; otherwise it opens a details dialog.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import cc.mibevo.dashforge.VeAnalyzeActivity;

import java.util.Arrays;
import java.util.Locale;

/**
 * The 16x16 heatmap grid. Each cell shows its table value and, when it changed by
 * at least half a percent, the change in percent. Cells without hits are dark;
 * masked cells are dimmed and struck through. A tap either toggles a cell's mask
 * or shows the cell's details.
 */
public class HeatmapView2 extends View {

    /**
     * One Paint serves every draw call and fitTextSize, which changes its text size as a side
     * effect, so text size is set again before each drawText.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FuelTrimTable model;
    public float[] columnValues;
    public float[] rowValues;
    /** data row at each screen row, top to bottom */
    public int[] rowOrder;
    /**
     * Indexed [dataRow][col]. When null, no cell is drawn as masked.
     */
    public boolean[][] mask;
    /**
     * When null, a tap only selects and highlights the cell.
     */
    public AnalyzeDataCallback listener;

    /**
     * The cell is found from the down position, not the up position. pressed is cleared by a move
     * beyond touch slop or by a cancel.
     */
    public float downX, downY;
    public boolean pressed;
    /**
     * Stores the column and the data row, and -1 means none. Because it is a data row, the
     * highlight stays on the same cell after setData reorders the screen rows.
     */
    public int selectedColumn = -1;
    public int selectedRow = -1;

    public HeatmapView2(Context context) {
        super(context);
    }

    public final float dp(float value) {
        return TuneUtil.dpToPixelsFloat(getResources(), value);
    }

    /** blends a color with the dark base (35, 48, 58) by t: 1 gives the color, 0 the base. */
    public static int blendColor(float t, int color) {
        // Each channel is a linear mix truncated to int, and alpha is forced opaque. For example,
        // t 0.5 with 0xE53935 gives r=(229+35)/2=132, g=52 and b=55.
        float ta = 1f - t;
        int r = (int) ((color >> 16 & 0xFF) * t + 35f * ta);
        int g = (int) ((color >> 8 & 0xFF) * t + 48f * ta);
        int bl = (int) ((color & 0xFF) * t + 58f * ta);
        return 0xFF000000 | r << 16 | g << 8 | bl;
    }

    /**
     * Shrinks text so it fits a box of the given width: full size when it fits,
     * proportional when it does not, but then never below 8dp.
     */
    public final float fitTextSize(String text, float boxWidth, float wanted) {
        paint.setTextSize(wanted);
        float textWidth = paint.measureText(text);
        float inside = boxWidth - dp(3f); // 1.5dp breathing room on each side
        // The textWidth > 0 test avoids dividing by zero. For example, wanted 30 px, text 60 px
        // and room 45 px gives 22.5 px, unless 8dp is larger.
        if (textWidth > inside && textWidth > 0) {
            return Math.max(dp(8f), wanted * inside / textWidth);
        }
        return wanted;
    }

    public final void setData(FuelTrimTable model, float[] columnValues, float[] rowValues) {
        this.model = model;
        this.columnValues = columnValues;
        this.rowValues = rowValues;
        // screen rows follow the order of the row axis values
        rowOrder = new int[16];
        // Boxed indices are needed so Arrays.sort can take a comparator. FloatIndexComparator mode
        // 1 orders them by rowValues, which must hold at least 16 entries.
        Integer[] sortedData = new Integer[16];
        for (int i = 0; i < 16; i++) sortedData[i] = i;
        Arrays.sort(sortedData, new FloatIndexComparator(1, rowValues));
        for (int screenRow = 0; screenRow < 16; screenRow++) {
            rowOrder[screenRow] = sortedData[screenRow];
        }
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        canvas.drawColor(0xFF0A0C0E);
        if (model == null) {
            return;
        }
        float left = dp(46f);
        float top = dp(6f);
        float right = dp(6f);
        float bottom = dp(20f);
        // For example, a view 372 px wide at density 1 leaves a 320 px grid, so each cell is 20 px
        // wide.
        float gridWidth = getWidth() - left - right;
        float gridHeight = getHeight() - top - bottom;
        float cellWidth = gridWidth / 16f;
        float cellHeight = gridHeight / 16f;
        paint.setTextAlign(Paint.Align.CENTER);
        for (int screenRow = 0; screenRow < 16; screenRow++) {
            int dataRow = rowOrder[screenRow];
            for (int col = 0; col < 16; col++) {
                float cellL = left + col * cellWidth;
                float cellT = top + screenRow * cellHeight;
                float factor = model.changePct[dataRow][col];
                boolean hit = model.hitCounts[dataRow][col] > 0;

                // cell fill: dark without hits, grey under 0.5%, red when raised and blue
                // when lowered, stronger the larger the change
                paint.setStyle(Paint.Style.FILL);
                int fill;
                // A cell with zero hits stays dark whatever its change value.
                if (model.hitCounts[dataRow][col] == 0) {
                    fill = 0xFF15181C;
                } else {
                    // Saturates at a 12% change. For example, +6% blends the red halfway toward
                    // the base.
                    float mag = Math.min(1f, Math.abs(factor) / 12f);
                    if (Math.abs(factor) < 0.5f) {
                        fill = 0xFF23303A;
                    } else if (factor > 0) {
                        fill = blendColor(mag, 0xFFE53935);
                    } else {
                        fill = blendColor(mag, 0xFF2196F3);
                    }
                }
                paint.setColor(fill);
                // Every cell stops 1dp short on the right and bottom, which leaves the grid lines.
                canvas.drawRect(cellL, cellT, cellL + cellWidth - dp(1f), cellT + cellHeight - dp(1f), paint);

                // masked cell: dim and strike through
                if (mask != null && mask[dataRow][col]) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(0x99000000);
                    canvas.drawRect(cellL, cellT, cellL + cellWidth - dp(1f),
                            cellT + cellHeight - dp(1f), paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(dp(1f));
                    paint.setColor(0x99B0BEC5);
                    canvas.drawLine(cellL, cellT + cellHeight - dp(1f),
                            cellL + cellWidth - dp(1f), cellT, paint);
                }

                // selectedRow is a data row, so it is compared with dataRow rather than screenRow.
                if (selectedColumn == col && selectedRow == dataRow) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(dp(2f));
                    paint.setColor(0xFFFFFFFF);
                    canvas.drawRect(cellL, cellT, cellL + cellWidth - dp(1f),
                            cellT + cellHeight - dp(1f), paint);
                }
                paint.setStyle(Paint.Style.FILL);

                // labels: under a 0.5% change only the value shows, centered
                boolean corrected = Math.abs(factor) >= 0.5f;
                String valueText = String.format(Locale.US, "%.0f", model.values[dataRow][col]);
                String deltaText = String.format(Locale.US, "%+.0f%%", factor);

                // each text shrinks to fit the box when the map is dense
                float valueText2 = fitTextSize(valueText, cellWidth, Math.max(dp(11f),
                        Math.min(dp(15f), cellHeight * 0.4f)));
                float deltaText2 = fitTextSize(deltaText, cellWidth, Math.max(dp(11f), valueText2 * 0.9f));
                // Both lines show only if the cell is at least 3dp taller than the two text sizes
                // together; otherwise a corrected cell shows only its delta, centered.
                boolean twoLines = corrected && cellHeight >= dp(3f) + valueText2 + deltaText2;
                if (!corrected || twoLines) {
                    paint.setColor(hit ? 0xFFFFFFFF : 0xFF6B7178);
                    paint.setTextSize(valueText2);
                    // Adding 0.35 of the text size to the center drops the baseline so the glyphs
                    // sit roughly centered.
                    float valueY = corrected
                            ? cellT + cellHeight / 2f - dp(1f)
                            : cellT + cellHeight / 2f + valueText2 * 0.35f;
                    canvas.drawText(valueText, cellL + cellWidth / 2f, valueY, paint);
                }

                if (corrected) {
                    paint.setTextSize(deltaText2);
                    paint.setColor(factor > 0 ? 0xFFFFCDD2 : 0xFFBBDEFB);
                    float drift = cellT + cellHeight / 2f
                            + (twoLines ? deltaText2 * 0.95f : deltaText2 * 0.35f);
                    canvas.drawText(deltaText, cellL + cellWidth / 2f, drift, paint);
                }
            }
        }
        // axis labels: row values on the left, column values along the bottom
        paint.setColor(0xFF8A9099);
        paint.setTextSize(dp(11f));
        paint.setTextAlign(Paint.Align.RIGHT);
        // Only every second row and column gets a label.
        for (int screenRow = 0; screenRow < 16; screenRow += 2) {
            // Looks up through rowOrder, so each label matches the sorted screen row it sits
            // beside.
            String valueText = String.format(Locale.US, "%.0f", rowValues[rowOrder[screenRow]]);
            float ceilY = top + screenRow * cellHeight + cellHeight / 2f + dp(3f);
            canvas.drawText(valueText, left - dp(3f), ceilY, paint);
        }
        paint.setTextAlign(Paint.Align.CENTER);
        for (int col = 0; col < 16; col += 2) {
            String valueText = String.format(Locale.US, "%.0f", columnValues[col]);
            float speedX = left + col * cellWidth + cellWidth / 2f;
            // The baseline sits 6dp above the bottom edge, inside the 20dp bottom margin.
            canvas.drawText(valueText, speedX, getHeight() - dp(6f), paint);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (model == null) {
            // Returns true even without data, so the view still consumes the gesture.
            return true;
        }
        float slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                pressed = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // a drag is a scroll, not a tap - do not act on the cell under it
                if (Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop) {
                    pressed = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!pressed) {
                    break;
                }
                pressed = false;
                float left = dp(46f);
                float top = dp(6f);
                float right = dp(6f);
                float bottom = dp(20f);
                float gridWidth = getWidth() - left - right;
                float gridHeight = getHeight() - top - bottom;
                // floor makes a position left of or above the grid give -1, which the range check
                // rejects. For example, downX at 40dp gives -1.
                int col = (int) Math.floor((downX - left) / (gridWidth / 16f));
                int screenRow = (int) Math.floor((downY - top) / (gridHeight / 16f));
                if (col < 0 || col >= 16 || screenRow < 0 || screenRow >= 16) {
                    break;
                }
                selectedColumn = col;
                // The on-screen row is turned back into its data row, which the mask and result
                // arrays use.
                selectedRow = rowOrder[screenRow];
                invalidate();
                if (listener != null) {
                    int column = selectedColumn;
                    int row = selectedRow;
                    VeAnalyzeActivity activity = listener.activity;
                    boolean[][] cellMask = activity.veMask;
                    // In this mode a tap only flips the mask. No dialog appears, because the
                    // branch returns early.
                    if (activity.dirty) {
                        // toggle the cell, store the mask as a 256-character bit string and recompute
                        cellMask[row][column] ^= true;
                        // Row-major order: cell (r, c) is character r*16+c of the saved string.
                        StringBuilder bits = new StringBuilder(256);
                        for (int r = 0; r < 16; r++) {
                            for (int c = 0; c < 16; c++) {
                                bits.append(cellMask[r][c] ? '1' : '0');
                            }
                        }
                        activity.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit()
                                .putString("veMask", bits.toString()).apply();
                        // Without a cached log, the mask changes but the table is not rebuilt.
                        LogFile data = activity.cachedResult;
                        if (data != null) {
                            FuelTrimTable result = activity.result = FuelTrimTable.build(data,
                                    activity.rowValues, activity.colValues, activity.tableValues,
                                    activity.cellSize, activity.sampleThreshold, activity.veMask);
                            activity.tableView.setData(result, activity.rowValues, activity.colValues);
                        }
                        HeatmapView2 heatmap = activity.tableView;
                        // The view gets the same array instance as the activity, so both see later
                        // toggles.
                        heatmap.mask = cellMask;
                        heatmap.invalidate();
                        activity.updateStatusText();
                        return true;
                    }
                    float current = activity.tableValues[row][column];
                    // Current and suggested values come from the activity's arrays at
                    // [row][column], the same cell the mask uses.
                    float suggested = activity.result.corrected[row][column];
                    String message = TuneUtil.formatText(activity, 3143, activity.rowValues[column],
                            activity.colValues[row], current, suggested, activity.result.changePct[row][column],
                            activity.result.hitCounts[row][column]);
                    // A masked cell gets only the masked note, even if its hit count is also below
                    // the threshold.
                    if (cellMask[row][column]) {
                        message = message + TuneUtil.getStringOrFallback(activity, 3144);
                    } else if (activity.result.hitCounts[row][column] < activity.sampleThreshold) {
                        message = message + TuneUtil.getStringOrFallback(activity, 3145);
                    }
                    new AlertDialog.Builder(activity).setTitle(TuneUtil.getStringOrFallback(activity, 3146))
                            .setMessage(message)
                            .setPositiveButton(TuneUtil.getStringOrFallback(activity, 10), null).show();
                }
                break;
            // A cancelled gesture never triggers the tap action.
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                break;
        }
        return true;
    }
}
