/*
 * A scrollable Android view that draws a two-dimensional table of floats as a grid of cells
 * colored along a three-stop gradient, with row labels in a left strip, column labels in a bottom
 * strip and an optional crosshair marker placed by interpolating a live position between axis
 * breakpoints. The owner fills values, the axis arrays, displayRowOrder and the counts, and onDraw
 * renders them through per-cell and per-label caches keyed by raw float bits. onTouchEvent turns
 * gestures into scrolling, range selection, a cell edit dialog or, for taps on an axis strip, a
 * plan of every array that shares storage with that axis. That plan either reports its first
 * recorded problem in a dialog or starts reading the affected arrays from the session, and results
 * reach the TableViewerActivity held by the listener fields.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;

import cc.mibevo.dashforge.TableViewerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class GradientTableView extends View {

    /**
     * Three color stops for lerpColor, which blends stop 0 into stop 1 over the lower half of the
     * normalized range and stop 1 into stop 2 over the upper half, so the array must hold at least
     * three entries.
     */
    public static final int[] GRADIENT_COLORS = {-14059063, -12143796, -2541006};

    /**
     * Indexed as [dataRow][column], where dataRow is the stored row and not the on-screen row, so
     * every read goes through displayRowOrder first. Drawing and touch handling do nothing until
     * both this array and displayRowOrder are set.
     */
    public float[][] values;
    /**
     * Column axis breakpoints, indexed by column; cursor interpolation expects them to increase,
     * and bottom-strip labels are drawn only for columns below this array's length.
     */
    public float[] columnValues;
    /**
     * Row axis breakpoints, indexed by data row; cursor interpolation expects them to decrease
     * when read in display order, so the largest value sits in the top row.
     */
    public float[] rowValues;
    /**
     * Maps a display row to a data row. onDraw and the cursor code read entries 0 to rowCount-1
     * without a bounds check, so the array must be at least rowCount long.
     */
    public int[] displayRowOrder;
    /**
     * Both counts size the grid, the scroll limits and the per-cell caches; values must provide at
     * least rowCount rows of columnCount entries for drawing to stay in bounds.
     */
    public int columnCount = 16;
    public int rowCount = 16;
    public float minValue;
    public float maxValue;
    /**
     * The value span mapped onto the gradient: a value at minRange gets the first stop, one at
     * maxRange the last, and values outside are clamped by lerpColor. When maxRange is not above
     * minRange every cell gets the middle stop.
     */
    public float minRange;
    public float maxRange;

    /**
     * Digits after the decimal point in cell labels; zero or a negative number prints whole
     * numbers. A change clears every cached label on the next draw.
     */
    public int decimalPlaces;

    /**
     * selectedColumn is a column index while selectedRow is compared against the data row, not the
     * display row; -1 in either means no cell gets the selected outline.
     */
    public int selectedColumn = -1;
    public int selectedRow = -1;
    /**
     * cursorX is in column-axis units and cursorY in row-axis units; a NaN in either suppresses
     * the marker even when cursorVisible is true.
     */
    public boolean cursorVisible = false;
    public boolean editing;
    public float cursorX;
    public float cursorY;

    /**
     * A rectangular range in display-row and column indices. The Start fields hold the anchor, and
     * selectAt moves only the End fields while a finger drags. getSelectionBounds treats a
     * negative selectionRowStart alone as no selection, so all four fields are expected to be set
     * together.
     */
    public int selectionRowStart = -1;
    public int selectionRowEnd = -1;
    public int selectionColStart = -1;
    public int selectionColEnd = -1;
    /**
     * Indexed [dataRow][column]; null disables the amber outline, and when set it must cover every
     * data row and column that gets drawn.
     */
    public boolean[][] highlighted;

    /**
     * Pixel offsets of the grid content, kept between 0 and maxScrollX/maxScrollY by clampScroll
     * after each drag step. lastDragX/lastDragY hold the previous pointer position from which drag
     * deltas are measured.
     */
    public float scrollX = 0.0F;
    public float scrollY = 0.0F;
    public float lastDragX;
    public float lastDragY;
    /**
     * Each listener is used here only for its activity field: cellTapListener opens the value
     * editor, headerTapListener handles axis-strip taps, and resetListener refreshes the
     * activity's selection info after the selection changes.
     */
    public TableViewerUpdater cellTapListener;
    public TableViewerUpdater headerTapListener;
    public TableViewerUpdater resetListener;
    /**
     * rowHeaderActive is indexed by data row and columnHeaderActive by column; a true entry draws
     * that label in the alternate color, while a null or shorter array leaves the remaining labels
     * in the default color.
     */
    public boolean[] rowHeaderActive;
    public boolean[] columnHeaderActive;
    /**
     * touchX/touchY follow the latest pointer position; downX/downY keep where the current gesture
     * started and feed the slop test.
     */
    public float touchX;
    public float touchY;
    public float downX;
    public float downY;
    /**
     * Gesture state: 0 idle, 1 pressed but not yet moved past the slop, 2 dragging to scroll, 3
     * extending the selection. onTouchEvent sets 0, 1 and 2 and only reads 3.
     */
    public int touchState = 0;
    /**
     * The first runnable is posted 300 ms after each press and cancelled once movement crosses the
     * slop or the finger lifts; the second is reposted 40 ms after each move in state 3 and
     * cancelled on release.
     */
    public final ScrollTask longPressRunnable = new ScrollTask(this, 0);
    public final ScrollTask releaseRunnable = new ScrollTask(this, 1);
    /**
     * Zero until the first handled touch, when it is read once from ViewConfiguration and reused
     * for every later gesture.
     */
    public int touchSlop;
    /**
     * A single Paint shared by every draw step; each step sets the style, color, stroke width or
     * text size it relies on, because the previous step leaves its own settings behind.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Bound to the main looper so both runnables run on the thread that owns this view.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Per-cell caches sized rowCount*columnCount and indexed dataRow*columnCount+column.
     * cachedFillColors holds the raw bits of the value last rendered in a cell, cachedTextColors
     * the gradient color painted as that cell's fill, cachedLabels its formatted text, and
     * cachedPrecision the decimalPlaces the labels were built with.
     */
    public int[] cachedFillColors;
    public int[] cachedTextColors;
    public String[] cachedLabels;
    public int cachedPrecision;
    /**
     * Label caches per axis: slot 0 holds row-axis labels and slot 1 column-axis labels, each
     * string stored beside the raw float bits it was formatted from.
     */
    public final String[][] cachedValueStrings = new String[2][];
    public final int[][] cachedValueBits = new int[2][];

    /**
     * When true, a thin bar is drawn along the inner edge of both label strips, next to the grid.
     */
    public boolean showHeaderHighlight;

    public GradientTableView(Context context) {
        super(context);
    }

    /**
     * Returns the label for axisValues[index] from cache slot axis. Both slot arrays are
     * reallocated when the axis length changes, dropping every cached label, and a single entry is
     * rebuilt only when it is empty or the value's bits differ, so redraws with unchanged axes
     * format nothing. Whole numbers print without decimals and others with one: 2500.0 gives
     * "2500", 2.46 gives "2.5".
     */
    public final String formatValue(int axis, int index, float[] axisValues) {
        if (this.cachedValueStrings[axis] == null || this.cachedValueStrings[axis].length != axisValues.length) {
            this.cachedValueStrings[axis] = new String[axisValues.length];
            this.cachedValueBits[axis] = new int[axisValues.length];
        }

        // Comparing raw bits rather than floats tells 0.0 from -0.0 and lets a NaN match its own
        // cached copy, which a float == test never would.
        int bits = Float.floatToRawIntBits(axisValues[index]);
        if (this.cachedValueStrings[axis][index] == null || this.cachedValueBits[axis][index] != bits) {
            this.cachedValueBits[axis][index] = bits;
            double value = axisValues[index];
            // rint(value) equals value only for whole numbers, choosing the format; Locale.US
            // keeps the decimal separator a period whatever the device locale.
            this.cachedValueStrings[axis][index] = String.format(Locale.US, value == Math.rint(value) ? "%.0f" : "%.1f", axisValues[index]);
        }

        return this.cachedValueStrings[axis][index];
    }

    /**
     * Every layout size in this view passes through here: 42 dp header width, 52 dp cell width, 34
     * dp cell height and a 20 dp bottom strip.
     */
    public final float dp(float value) {
        return TuneUtil.dpToPixelsFloat(this.getResources(), value);
    }

    /**
     * Maps a view point to {displayRow, column}, or null for points in the left strip or below the
     * grid, which onTouchEvent uses to detect axis taps. Taking one dp as one pixel, x=150, y=50,
     * scrollX=0, scrollY=40 gives column (150-42)/52 = 2 and row (50+40)/34 = 2; truncation is
     * flooring here because the header check keeps the numerators non-negative.
     */
    public final int[] cellAt(float x, float y) {
        if (x < this.dp(42.0F) || y > this.contentHeight()) {
            return null;
        }
        int column = (int) ((x - this.dp(42.0F) + this.scrollX) / this.dp(52.0F));
        int row = (int) ((y + this.scrollY) / this.dp(34.0F));
        // Indices past the last row or column, which occur when the content is smaller than the
        // view, give null instead of being clamped.
        return column >= 0 && column < this.columnCount && row >= 0 && row < this.rowCount ? new int[]{row, column} : null;
    }

    /**
     * Unlike cellAt, the pointer is first clamped into the grid, so dragging past any edge pins
     * the selection end to the nearest edge cell instead of losing it. Taking one dp as one pixel
     * with width 342 and scrollX 532, x=500 is clamped to 341, and (341-42+532)/52 = 15.98 selects
     * column 15.
     */
    public final void selectAt(float x, float y) {
        x = Math.max(this.dp(42.0F), Math.min(x, (float) (this.getWidth() - 1)));
        y = Math.max(0.0F, Math.min(y, this.contentHeight() - 1.0F));
        this.selectionColEnd = Math.max(0, Math.min(this.columnCount - 1, (int) ((x - this.dp(42.0F) + this.scrollX) / this.dp(52.0F))));
        this.selectionRowEnd = Math.max(0, Math.min(this.rowCount - 1, (int) ((y + this.scrollY) / this.dp(34.0F))));
    }

    /**
     * The lower bound is applied before the upper one, so when the content fits and the maximum is
     * 0 both offsets end at 0.
     */
    public final void clampScroll() {
        if (this.scrollX < 0.0F) {
            this.scrollX = 0.0F;
        }

        if (this.scrollX > this.maxScrollX()) {
            this.scrollX = this.maxScrollX();
        }

        if (this.scrollY < 0.0F) {
            this.scrollY = 0.0F;
        }

        if (this.scrollY > this.maxScrollY()) {
            this.scrollY = this.maxScrollY();
        }

    }

    // 清除选中的单元格
    public final void clearCursor() {
        // Redraws only when a cell was actually outlined, so repeated calls cost nothing.
        if (this.selectedColumn != -1 || this.selectedRow != -1) {
            this.selectedColumn = -1;
            this.selectedRow = -1;
            this.invalidate();
        }
    }

    // The selection under the names the table viewer's actions use.
    public final int[] getSelection() {
        // Returns {firstRow, lastRow, firstColumn, lastColumn} in display-row and column indices,
        // or null when nothing is selected.
        return getSelectionBounds();
    }

    public final void clearSelection() {
        // Delegates entirely, so the reset listener's activity is notified as well.
        resetSelection();
    }

    // 重置
    public final void resetSelection() {
        // All four fields at -1 is the state getSelectionBounds reads as empty; the activity is
        // refreshed after the redraw request so its info matches the cleared grid.
        this.selectionRowEnd = this.selectionColEnd = this.selectionRowStart = this.selectionColStart = -1;
        this.invalidate();
        if (resetListener != null) {
            resetListener.activity.refreshSelectionInfo();
        }
    }

    // 将表格行索引映射到显示行顺序
    public final int mapRow(int row) {
        // An index outside the order array, or a missing array, comes back unchanged: with a
        // 16-entry order, row 20 maps to 20.
        return this.displayRowOrder != null && row >= 0 && row < this.displayRowOrder.length ? this.displayRowOrder[row] : row;
    }

    // 获取选择范围
    public final int[] getSelectionBounds() {
        // Min and max normalize a drag made upward or leftward: anchor (row 5, column 7) with end
        // (2, 3) gives {2, 5, 3, 7}.
        if (this.selectionRowStart < 0) {
            return null;
        } else {
            int firstRow = Math.min(this.selectionRowStart, this.selectionRowEnd);
            int lastRow = Math.max(this.selectionRowStart, this.selectionRowEnd);
            int firstColumn = Math.min(this.selectionColStart, this.selectionColEnd);
            int lastColumn = Math.max(this.selectionColStart, this.selectionColEnd);
            return new int[]{firstRow, lastRow, firstColumn, lastColumn};
        }
    }

    // 最大X滚动量
    public final float maxScrollX() {
        // Total column width minus the visible width right of the header. Taking one dp as one
        // pixel, 16 columns are 832 px; in a 342 px view 300 px are visible, giving 532. Narrower
        // content gives 0.
        return Math.max(0.0F, this.dp(52.0F) * (float) this.columnCount - (float) (this.getWidth() - this.dp(42.0F)));
    }

    public final float maxScrollY() {
        // The same calculation vertically, with rows of 34 dp measured against contentHeight
        // instead of the full view height.
        return Math.max(0.0F, this.dp(34.0F) * (float) this.rowCount - this.contentHeight());
    }

    public final float contentHeight() {
        // Everything above the bottom 20 dp label strip; grid clipping, row labels, hit tests and
        // marker clamping all stop at this height.
        return this.getHeight() - this.dp(20.0F);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // The background is painted first, and with no values or no row order nothing else is
        // drawn. Otherwise four stages follow: the grid clipped right of the header and above the
        // label strip, the row label strip, the column label strip, then unclipped scroll thumbs.
        canvas.drawColor(-16118770);
        if (values != null && displayRowOrder != null) {
            float headerWidth = this.dp(42.0F);
            float cellWidth = this.dp(52.0F);
            float cellHeight = this.dp(34.0F);
            float visibleWidth = (float) this.getWidth() - this.dp(42.0F);
            float contentHeight = this.contentHeight();
            int[] selection = this.getSelectionBounds();
            canvas.save();
            canvas.clipRect(headerWidth, 0.0F, (float) this.getWidth(), contentHeight);
            this.paint.setTextAlign(Paint.Align.CENTER);
            // Only cells touching the viewport are visited. Taking one dp as one pixel, scrollX
            // 100 and 300 visible pixels give first column 100/52 = 1 and last min(15, 400/52 = 7)
            // = 7; partly visible edge cells are included.
            int firstColumn = Math.max(0, (int) (this.scrollX / cellWidth));
            int lastColumn = Math.min(this.columnCount - 1, (int) ((this.scrollX + visibleWidth) / cellWidth));
            int firstRow = Math.max(0, (int) (this.scrollY / cellHeight));
            int lastRow = Math.min(this.rowCount - 1, (int) ((this.scrollY + contentHeight) / cellHeight));

            for (int row = firstRow; row <= lastRow; ++row) {
                // row is the display position, used for placement and the selection range; dataRow
                // addresses values, caches, highlights and selectedRow.
                int dataRow = this.displayRowOrder[row];
                float top = (float) row * cellHeight - this.scrollY;

                for (int column = firstColumn; column <= lastColumn; ++column) {
                    float left = (float) column * cellWidth + headerWidth - this.scrollX;
                    float value = this.values[dataRow][column];
                    int cacheIndex = dataRow * this.columnCount + column;
                    // A size change allocates all three arrays at once, so every cell is rebuilt
                    // when it is next reached.
                    if (this.cachedFillColors == null || this.cachedFillColors.length != this.rowCount * this.columnCount) {
                        this.cachedFillColors = new int[this.rowCount * this.columnCount];
                        this.cachedTextColors = new int[this.rowCount * this.columnCount];
                        this.cachedLabels = new String[this.rowCount * this.columnCount];
                        this.cachedPrecision = this.decimalPlaces;
                    }

                    // A cell's color and label are recomputed only when its entry is empty, its
                    // value bits differ from the cached bits, or decimalPlaces changed; a change
                    // to minRange or maxRange alone does not trigger recomputation.
                    if (this.cachedLabels[cacheIndex] == null || this.cachedFillColors[cacheIndex] != Float.floatToRawIntBits(value) || this.cachedPrecision != this.decimalPlaces) {
                        if (this.cachedPrecision != this.decimalPlaces) {
                            // Wipes every label, not only this cell's, so the remaining cells
                            // rebuild as the loop reaches them; updating cachedPrecision makes the
                            // wipe happen once per change.
                            Arrays.fill(this.cachedLabels, (Object) null);
                            this.cachedPrecision = this.decimalPlaces;
                        }

                        this.cachedFillColors[cacheIndex] = Float.floatToRawIntBits(value);
                        // With minRange 0 and maxRange 100, a value of 75 gives 0.75, which
                        // lerpColor places halfway between the second and third stops.
                        float position = this.maxRange > this.minRange ? (value - this.minRange) / (this.maxRange - this.minRange) : 0.5F;
                        this.cachedTextColors[cacheIndex] = lerpColor(GRADIENT_COLORS, position);
                        // With decimalPlaces 2, 3.14159 prints "3.14"; with 0 it prints "3".
                        this.cachedLabels[cacheIndex] = this.decimalPlaces <= 0 ? String.format(Locale.US, "%.0f", value) : String.format(Locale.US, "%." + this.decimalPlaces + "f", value);
                    }

                    this.paint.setStyle(Paint.Style.FILL);
                    this.paint.setColor(this.cachedTextColors[cacheIndex]);
                    float right = left + cellWidth;
                    float bottom = top + cellHeight;
                    // Stopping 1 dp short on the right and bottom leaves a gap of background
                    // between cells that reads as grid lines.
                    canvas.drawRect(left, top, right - this.dp(1.0F), bottom - this.dp(1.0F), this.paint);
                    // Layer order inside each cell: gradient fill, amber outline for highlighted
                    // cells inset 1 dp, translucent tint for the selection range, outline for the
                    // selected cell inset 1.5 dp, then the label on top.
                    if (this.highlighted != null && this.highlighted[dataRow][column]) {
                        this.paint.setStyle(Paint.Style.STROKE);
                        this.paint.setStrokeWidth(this.dp(1.5F));
                        this.paint.setColor(0xFFFFC107);
                        canvas.drawRect(left + this.dp(1.0F), top + this.dp(1.0F), right - this.dp(2.0F), bottom - this.dp(2.0F), this.paint);
                    }

                    // The range test uses the display row, matching how selectAt stores it, while
                    // the selected-cell test below uses the data row.
                    if (selection != null && row >= selection[0] && row <= selection[1] && column >= selection[2] && column <= selection[3]) {
                        this.paint.setStyle(Paint.Style.FILL);
                        this.paint.setColor(861253375);
                        canvas.drawRect(left, top, right - this.dp(1.0F), bottom - this.dp(1.0F), this.paint);
                    }

                    if (column == this.selectedColumn && dataRow == this.selectedRow) {
                        this.paint.setStyle(Paint.Style.STROKE);
                        this.paint.setStrokeWidth(this.dp(2.5F));
                        this.paint.setColor(0xFF00E5FF);
                        canvas.drawRect(left + this.dp(1.5F), top + this.dp(1.5F), right - this.dp(2.5F), bottom - this.dp(2.5F), this.paint);
                    }

                    float textX = left + cellWidth / 2.0F;
                    // The baseline sits 3 dp below the cell center so 11 dp text looks roughly
                    // vertically centered.
                    float textY = top + cellHeight / 2.0F + this.dp(3.0F);
                    String label = this.cachedLabels[cacheIndex];
                    this.paint.setTextSize(this.dp(11.0F));
                    // The label is stroked in a dark color and then filled at the same spot,
                    // giving it an outline that stays readable on any gradient fill.
                    this.paint.setStyle(Paint.Style.STROKE);
                    this.paint.setStrokeWidth(this.dp(2.0F));
                    this.paint.setColor(-871756786);
                    canvas.drawText(label, textX, textY, this.paint);
                    this.paint.setStyle(Paint.Style.FILL);
                    this.paint.setColor(-1);
                    canvas.drawText(label, textX, textY, this.paint);
                }
            }

            // The selection border is drawn after all cells so neighboring fills cannot cover it;
            // parts outside the viewport are trimmed by the grid clip.
            if (selection != null) {
                float left = (float) selection[2] * cellWidth + headerWidth - this.scrollX;
                float top = (float) selection[0] * cellHeight - this.scrollY;
                float right = (float) (selection[3] + 1) * cellWidth + headerWidth - this.scrollX;
                float bottom = (float) (selection[1] + 1) * cellHeight - this.scrollY;
                this.paint.setStyle(Paint.Style.STROKE);
                this.paint.setStrokeWidth(this.dp(2.5F));
                this.paint.setColor(-1);
                canvas.drawRect(left, top, right - this.dp(1.0F), bottom - this.dp(1.0F), this.paint);
            }

            if (this.cursorVisible) {
                // 按列轴断点插值出光标所在的列位置
                float cursorColumn;
                if (this.columnValues != null && this.columnValues.length >= 1 && !Float.isNaN(this.cursorX)) {
                    // Bounded by both the breakpoint count and columnCount, so the marker never
                    // lands past the last drawn column.
                    int lastIndex = Math.min(this.columnValues.length, this.columnCount);
                    if (this.cursorX <= this.columnValues[0]) {
                        cursorColumn = 0.0F;
                    } else {
                        lastIndex--;
                        cursorColumn = (float) lastIndex;
                        if (!(this.cursorX >= this.columnValues[lastIndex])) {
                            // Breakpoints [1000, 2000, 3000] with cursorX 2500 stop at index 1,
                            // giving (2500-2000)/1000 + 1 = 1.5. Values past the last breakpoint
                            // keep cursorColumn at lastIndex, and two nearly equal breakpoints
                            // (span at most 1e-6) snap to the lower index instead of dividing by
                            // almost zero.
                            for (int index = 0; index < lastIndex; index++) {
                                float upper = this.columnValues[index + 1];
                                if (this.cursorX <= upper) {
                                    float lower = this.columnValues[index];
                                    float span = upper - lower;
                                    cursorColumn = (span > 1.0E-6F ? (this.cursorX - lower) / span : 0.0F) + (float) index;
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    // A negative column suppresses the marker in the check below.
                    cursorColumn = -1.0F;
                }

                // 行轴按显示顺序递减，同样插值出光标所在的行位置
                float cursorRow = -1.0F;
                // Display-order row values 100, 80, 60 with cursorY 90 stop at index 0, giving
                // (100-90)/20 = 0.5; a value below the last breakpoint leaves cursorRow at
                // rowCount-1.
                if (this.rowValues != null && this.displayRowOrder != null && this.rowCount >= 1 && !Float.isNaN(this.cursorY)) {
                    if (this.cursorY >= this.rowValues[this.displayRowOrder[0]]) {
                        cursorRow = 0.0F;
                    } else {
                        cursorRow = (float) (this.rowCount - 1);
                        for (int index = 0; index < this.rowCount - 1; ++index) {
                            float upper = this.rowValues[this.displayRowOrder[index]];
                            float lower = this.rowValues[this.displayRowOrder[index + 1]];
                            if (this.cursorY >= lower) {
                                float span = upper - lower;
                                cursorRow = (float) index + (span > 1.0E-6F ? (upper - this.cursorY) / span : 0.0F);
                                break;
                            }
                        }
                    }
                }

                // Adding 0.5 maps fractional positions onto cell centers: cursorColumn 1.5 lands
                // 2.0 cell widths into the grid, midway between the centers of columns 1 and 2.
                if (cursorColumn >= 0.0F && cursorRow >= 0.0F) {
                    float radius = this.dp(9.0F);
                    float markerX = (cursorColumn + 0.5F) * cellWidth + headerWidth - this.scrollX;
                    float markerY = (cursorRow + 0.5F) * cellHeight - this.scrollY;
                    // These clamps keep the whole circle inside the grid area even when the target
                    // cell is scrolled out of view, so the marker waits at the edge nearest its
                    // true position.
                    if (markerX < headerWidth + radius) {
                        markerX = headerWidth + radius;
                    }

                    if (markerX > (float) this.getWidth() - radius) {
                        markerX = (float) this.getWidth() - radius;
                    }

                    if (markerY < radius) {
                        markerY = radius;
                    }

                    if (markerY > contentHeight - radius) {
                        markerY = contentHeight - radius;
                    }

                    this.paint.setStyle(Paint.Style.FILL);
                    this.paint.setColor(1426122239);
                    canvas.drawCircle(markerX, markerY, radius, this.paint);
                    this.paint.setStyle(Paint.Style.STROKE);
                    this.paint.setStrokeWidth(this.dp(2.5F));
                    this.paint.setColor(0xFF00E5FF);
                    canvas.drawCircle(markerX, markerY, radius, this.paint);
                    this.paint.setStrokeWidth(this.dp(1.5F));
                    // The crosshair arms reach 14 dp each way, past the 9 dp radius, so they
                    // extend beyond the circle.
                    canvas.drawLine(markerX - this.dp(14.0F), markerY, markerX + this.dp(14.0F), markerY, this.paint);
                    canvas.drawLine(markerX, markerY - this.dp(14.0F), markerX, markerY + this.dp(14.0F), this.paint);
                }
            }

            // Each strip runs in its own save/restore pair; keeping them balanced stops one
            // strip's clip leaking into the next stage.
            canvas.restore();
            canvas.save();
            canvas.clipRect(0.0F, 0.0F, headerWidth, contentHeight);
            // The strip reuses firstRow..lastRow from the grid, so row labels scroll vertically in
            // step with their cells.
            canvas.drawColor(-16118770);
            this.paint.setColor(-7696231);
            this.paint.setTextSize(this.dp(10.0F));
            this.paint.setTextAlign(Paint.Align.RIGHT);
            this.paint.setStyle(Paint.Style.FILL);
            if (this.rowValues != null) {
                for (int row = firstRow; row <= lastRow; ++row) {
                    int dataRow = this.displayRowOrder[row];
                    float top = (float) row * cellHeight - this.scrollY;
                    // Labels are colored and fetched by data row, and drawn only when that row has
                    // a breakpoint in rowValues.
                    this.paint.setColor(this.rowHeaderActive != null && dataRow < this.rowHeaderActive.length && this.rowHeaderActive[dataRow] ? -16121 : -7696231);
                    if (dataRow < this.rowValues.length) {
                        // Right-aligned 3 dp from the grid edge and cached in label slot 0.
                        canvas.drawText(this.formatValue(0, dataRow, this.rowValues), headerWidth - this.dp(3.0F), top + cellHeight / 2.0F + this.dp(3.0F), this.paint);
                    }
                }
            }

            if (this.showHeaderHighlight) {
                this.paint.setColor(-7686920);
                // A 1.5 dp bar lying between 2 dp and 0.5 dp left of the grid's left edge.
                canvas.drawRect(headerWidth - this.dp(2.0F), 0.0F, headerWidth - this.dp(0.5F), contentHeight, this.paint);
            }

            canvas.restore();
            canvas.save();
            // The column strip covers the area below the grid and right of the header; labels sit
            // 5 dp above the view's bottom, centered under each column and cached in slot 1.
            canvas.clipRect(headerWidth, contentHeight, (float) this.getWidth(), (float) this.getHeight());
            canvas.drawColor(-16118770);
            this.paint.setColor(-7696231);
            this.paint.setTextSize(this.dp(10.0F));
            this.paint.setTextAlign(Paint.Align.CENTER);
            if (this.columnValues != null) {
                for (int column = firstColumn; column <= lastColumn; ++column) {
                    float left = (float) column * cellWidth + headerWidth - this.scrollX;
                    this.paint.setColor(this.columnHeaderActive != null && column < this.columnHeaderActive.length && this.columnHeaderActive[column] ? -16121 : -7696231);
                    if (column < this.columnValues.length) {
                        canvas.drawText(this.formatValue(1, column, this.columnValues), left + cellWidth / 2.0F, (float) this.getHeight() - this.dp(5.0F), this.paint);
                    }
                }
            }

            if (this.showHeaderHighlight) {
                this.paint.setColor(-7686920);
                // A 1.5 dp bar just below the grid, along the top of the column strip.
                canvas.drawRect(headerWidth, contentHeight + this.dp(0.5F), (float) this.getWidth(), contentHeight + this.dp(2.0F), this.paint);
            }

            canvas.restore();
            this.paint.setStyle(Paint.Style.FILL);
            this.paint.setColor(0x33FFFFFF);
            if (this.maxScrollX() > 0.0F) {
                // Thumb length is the visible share of the content times the visible width: taking
                // one dp as one pixel, 300*300/832 ≈ 108 px, and it moves in proportion to
                // scrollX/maxScrollX so it reaches the right end exactly at full scroll.
                float thumbWidth = visibleWidth * visibleWidth / ((float) this.columnCount * cellWidth);
                float thumbLeft = headerWidth + (visibleWidth - thumbWidth) * (this.scrollX / this.maxScrollX());
                canvas.drawRect(thumbLeft, (float) this.getHeight() - this.dp(2.0F), thumbLeft + thumbWidth, (float) this.getHeight(), this.paint);
            }

            if (this.maxScrollY() > 0.0F) {
                // The vertical thumb uses the same proportions with rows and contentHeight, drawn
                // 2 dp wide along the right edge.
                float thumbHeight = contentHeight * contentHeight / ((float) this.rowCount * cellHeight);
                float thumbTop = (contentHeight - thumbHeight) * (this.scrollY / this.maxScrollY());
                canvas.drawRect((float) this.getWidth() - this.dp(2.0F), thumbTop, (float) this.getWidth(), thumbTop + thumbHeight, this.paint);
            }

        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Every event is consumed, even before a table is loaded, so the view keeps receiving the
        // rest of each gesture.
        if (this.values != null && this.displayRowOrder != null) {
            if (this.touchSlop == 0) {
                this.touchSlop = ViewConfiguration.get(this.getContext()).getScaledTouchSlop();
            }

            float x = event.getX();
            float y = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A press records its start point in all three position pairs, enters state 1
                    // and schedules the first runnable 300 ms later.
                    this.touchX = this.lastDragX = this.downX = x;
                    this.touchY = this.lastDragY = this.downY = y;
                    this.touchState = 1;
                    this.handler.postDelayed(this.longPressRunnable, 300L);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    this.touchX = x;
                    this.touchY = y;
                    // The slop is a straight-line distance: with a slop of 16 px, moving 10 px
                    // right and 14 px down gives 17.2 and starts a drag. Resetting lastDrag here
                    // makes the first scroll step start from the current point, so the content
                    // does not jump by the slop distance.
                    if (this.touchState == 1 && Math.hypot((double) (x - this.downX), (double) (y - this.downY)) > (double) this.touchSlop) {
                        this.touchState = 2;
                        this.handler.removeCallbacks(this.longPressRunnable);
                        this.lastDragX = x;
                        this.lastDragY = y;
                    }

                    if (this.touchState == 2) {
                        // Subtracting the movement makes the content follow the finger: moving the
                        // finger 30 px left raises scrollX by 30 before clamping.
                        this.scrollX -= x - this.lastDragX;
                        this.scrollY -= y - this.lastDragY;
                        this.clampScroll();
                        this.invalidate();
                    } else if (this.touchState == 3) {
                        // In state 3 each move pulls the selection end to the cell under the
                        // finger, redraws, refreshes the activity's info and pushes the second
                        // runnable back, so it runs only 40 ms after the latest move unless the
                        // finger lifts first.
                        this.selectAt(x, y);
                        this.invalidate();
                        if (this.resetListener != null) {
                            this.resetListener.activity.refreshSelectionInfo();
                        }
                        this.handler.removeCallbacks(this.releaseRunnable);
                        this.handler.postDelayed(this.releaseRunnable, 40L);
                    }

                    // Updated on every move whatever the state, so the next delta is always
                    // measured from the latest position.
                    this.lastDragX = x;
                    this.lastDragY = y;
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // UP and CANCEL share this path and cancel both pending runnables; only a
                    // gesture still in state 1, never having moved past the slop or changed state,
                    // is treated as a tap.
                    this.handler.removeCallbacks(this.longPressRunnable);
                    this.handler.removeCallbacks(this.releaseRunnable);
                    if (this.touchState == 1) {
                        int[] cell = this.cellAt(x, y);
                        if (cell != null && this.cellTapListener != null) {
                            int column = cell[1];
                            // cellAt yields a display row, so it is mapped through displayRowOrder
                            // to edit the stored row.
                            int row = this.displayRowOrder[cell[0]];
                            TableViewerActivity activity = this.cellTapListener.activity;
                            // The editor opens only when editing is enabled, a table and its
                            // values are loaded, and the mapped cell lies inside the activity's
                            // table dimensions; otherwise the tap does nothing.
                            if (activity.editingEnabled && activity.currentTable != null && activity.tableValues != null
                                    && row < activity.tableRows && column < activity.tableColumns) {
                                EditText input = new EditText(activity);
                                // 数字、带小数点、可为负
                                input.setInputType(12290);
                                // The field is prefilled with the current value at the table's own
                                // decimal count; the title shows the table name with the column
                                // and row axis values as whole numbers, and only the positive
                                // button carries a listener, which receives the field, row and
                                // column.
                                input.setText(String.format(Locale.US, "%." + activity.tableDecimals + "f",
                                        activity.tableValues[row][column]));
                                new AlertDialog.Builder(activity)
                                        .setTitle(String.format(Locale.US, "%s  [%.0f rpm, %.0f]", activity.tableName,
                                                activity.columnAxis[column], activity.rowAxis[row]))
                                        .setView(input)
                                        .setPositiveButton(TuneUtil.localized(activity, 3565),
                                                new DialogClickListener(activity, input, row, column, 0))
                                        .setNegativeButton(TuneUtil.localized(activity, 11), null)
                                        .show();
                            }
                        } else if (cell == null && this.headerTapListener != null) {
                            // 获取点击的区域
                            int area = y > this.contentHeight() && x >= this.dp(42.0F) ? 1 : (x < this.dp(42.0F) && y <= this.contentHeight() ? 2 : 0);
                            // Area 1 is the column strip (xAxis true) and area 2 the row strip; 0,
                            // the bottom-left corner where the strips meet, is ignored.
                            if (area != 0) {
                                boolean xAxis = area == 1;
                                TableViewerActivity activity = this.headerTapListener.activity;
                                // Guards in order: a table and its entry must be loaded, editing
                                // must be enabled (else a message), the activity must not be busy,
                                // the burn check must pass (else its status text is shown as a
                                // blocker), and an axis constant for the tapped orientation must
                                // exist.
                                if (activity.currentTable != null && activity.tableEntry != null) {
                                    if (!activity.editingEnabled) {
                                        activity.showMessage(TuneUtil.localized(activity, 3668));
                                    } else if (!activity.isBusy()) {
                                        String blocker = BurnHelper.isBurnAllowed(activity, activity.session, TuneMode.TUNE) ? null : BurnHelper.burnStatusText(activity, activity.session, TuneMode.TUNE);
                                        if (blocker != null) {
                                            activity.showWriteBlocker(blocker, null);
                                        } else {
                                            PacketField axisConstant = xAxis ? activity.xAxisConstant : activity.yAxisConstant;
                                            if (axisConstant != null) {
                                                // The planner is built on the first axis tap and
                                                // kept on the activity for every later tap. Its
                                                // inputs are the constant list, table and curve
                                                // entries, the non-null summaries of all menu items,
                                                // pages 1 to pageCount that PageRules reports as
                                                // ECU-owned, the advanced flag and the dialect flag.
                                                if (activity.writePlanner == null) {
                                                    EcuConfig plannerSession = activity.session;
                                                    List constants = ConfigValues.getTableList(activity, activity.project);
                                                    List tableEntries = activity.tableEntries;
                                                    List curveEntries = activity.curveEntries;
                                                    List menus = (List) MenuParser.localizer.loadFirmware(activity, activity.project);
                                                    HashSet<String> menuTargets;
                                                    // With no menus loaded the target set stays null
                                                    // rather than empty, and that null is what reaches
                                                    // the planner.
                                                    if (menus == null) {
                                                        menuTargets = null;
                                                    } else {
                                                        menuTargets = new HashSet<>();
                                                        for (NamedList2 group : (List<NamedList2>) menus) {
                                                            for (Object item : group.items) {
                                                                String target = ((ProfileRecord) item).summary;
                                                                if (target != null) {
                                                                    menuTargets.add(target);
                                                                }
                                                            }
                                                        }
                                                    }
                                                    boolean advanced = BuildFlags.isAdvanced() || TuneUtil.isAdvancedMode();
                                                    HashSet<Integer> lockedPages = new HashSet<>();
                                                    if (plannerSession != null) {
                                                        for (int page = 1; page <= plannerSession.pageCount; page++) {
                                                            if (PageRules.isEcuOwned(plannerSession, page)) {
                                                                lockedPages.add(page);
                                                            }
                                                        }
                                                    }
                                                    activity.writePlanner = new RecordIndex(constants, tableEntries, curveEntries, menuTargets,
                                                            lockedPages, advanced, plannerSession != null && plannerSession.isMs1Dialect());
                                                }
                                                // The project's active values feed scale, offset and
                                                // limit evaluation, and the evaluator built from
                                                // them decides enable and visibility conditions
                                                // below.
                                                ValueCache settings = ValueCache.activeFor(activity.project);
                                                RecordIndex planner = activity.writePlanner;
                                                String axisName = axisConstant.name;
                                                CallbackHub evaluator = new CallbackHub(7, settings);
                                                SeriesState plan = new SeriesState();
                                                PacketField axis = planner.find(axisName);
                                                Set ownedPages = planner.ids;
                                                List curves = planner.secondList;
                                                List tables = planner.firstList;
                                                ArrayList dependents = plan.layers;
                                                // A plan is built only for an axis found by name
                                                // whose unit is "array"; anything else records
                                                // MISSING with the axis name.
                                                if (axis != null && "array".equals(axis.unit)) {
                                                    plan.primaryAxis = axis;
                                                    ArrayList linked = plan.series;
                                                    linked.add(axis);
                                                    // 收集与该轴共用存储的其他轴
                                                    Set<String> axisNames = new LinkedHashSet<>();
                                                    for (LinkedRule table : (List<LinkedRule>) tables) {
                                                        axisNames.add(table.xChannel);
                                                        axisNames.add(table.yChannel);
                                                    }
                                                    for (Profile curve : (List<Profile>) curves) {
                                                        axisNames.add(curve.xChannel);
                                                    }
                                                    for (String name : axisNames) {
                                                        PacketField other = planner.find(name);
                                                        if (other != null && other != axis && TuneUtil.sameAddress(other, axis)
                                                                && !linked.contains(other)) {
                                                            linked.add(other);
                                                        }
                                                    }
                                                    plan.minValue = axis.evaluateScale(settings);
                                                    plan.maxValue = axis.evaluateOffset(settings);
                                                    // Each check below records its error only while
                                                    // plan.error is still null, so the first failing
                                                    // check decides the message and subject, yet later
                                                    // checks still run. Here the scale must be finite
                                                    // and nonzero and the offset finite (else
                                                    // AXIS_SCALE); a negative scale that passes gives
                                                    // SCALE_SIGN.
                                                    if (TuneUtil.isFinite(plan.minValue) && plan.minValue != 0.0 && TuneUtil.isFinite(plan.maxValue)) {
                                                        if (plan.minValue < 0.0) {
                                                            if (plan.error == null) {
                                                                plan.error = AxisEditError.SCALE_SIGN;
                                                                plan.errorSubject = axis.name;
                                                            }
                                                        }
                                                    } else {
                                                        if (plan.error == null) {
                                                            plan.error = AxisEditError.AXIS_SCALE;
                                                            plan.errorSubject = axis.name;
                                                        }
                                                    }
                                                    for (Object item : linked) {
                                                        PacketField other = (PacketField) item;
                                                        if (other == axis) {
                                                            continue;
                                                        }
                                                        // Linked axes pass the same scale and offset tests,
                                                        // with a negative scale counted as a failure, but
                                                        // report VIEW_SCALE under their own name.
                                                        double otherScale = other.evaluateScale(settings);
                                                        double otherOffset = other.evaluateOffset(settings);
                                                        if (!TuneUtil.isFinite(otherScale) || otherScale == 0.0 || !TuneUtil.isFinite(otherOffset)
                                                                || otherScale < 0.0) {
                                                            if (plan.error == null) {
                                                                plan.error = AxisEditError.VIEW_SCALE;
                                                                plan.errorSubject = other.name;
                                                            }
                                                        }
                                                    }
                                                    // An axis whose limits cannot be evaluated records
                                                    // LIMITS_UNKNOWN; one whose unusedInt page is in the
                                                    // planner's ids records ECU_OWNED.
                                                    if (!axis.boundsValid(settings)) {
                                                        if (plan.error == null) {
                                                            plan.error = AxisEditError.LIMITS_UNKNOWN;
                                                            plan.errorSubject = axis.name;
                                                        }
                                                    }
                                                    if (ownedPages.contains(axis.unusedInt)) {
                                                        if (plan.error == null) {
                                                            plan.error = AxisEditError.ECU_OWNED;
                                                            plan.errorSubject = axis.name;
                                                        }
                                                    }
                                                    // 使用该轴的表格需要随之重新映射
                                                    for (LinkedRule table : (List<LinkedRule>) tables) {
                                                        // Tables using neither moved axis are skipped. A
                                                        // table with both axes moved records SHAPE and is
                                                        // not added, and a table missing any of its three
                                                        // fields records MISSING.
                                                        boolean xChanged = TuneUtil.containsConstant(plan, planner.find(table.xChannel));
                                                        boolean yChanged = TuneUtil.containsConstant(plan, planner.find(table.yChannel));
                                                        if (!xChanged && !yChanged) {
                                                            continue;
                                                        }
                                                        PacketField valuesDef = planner.find(table.zChannel);
                                                        PacketField xDef = planner.find(table.xChannel);
                                                        PacketField yDef = planner.find(table.yChannel);
                                                        if (valuesDef != null && xDef != null && yDef != null) {
                                                            if (xChanged && yChanged) {
                                                                if (plan.error == null) {
                                                                    plan.error = AxisEditError.SHAPE;
                                                                    plan.errorSubject = table.title;
                                                                }
                                                                continue;
                                                            }
                                                            // The value array must hold exactly x*y cells, so an
                                                            // 8-cell and a 16-cell axis need 128 values; a
                                                            // mismatch records SHAPE, while a match is added as
                                                            // a dependent through addCell with xChanged telling
                                                            // which axis moved.
                                                            int ySize = TuneUtil.cellCount(yDef);
                                                            int xSize = TuneUtil.cellCount(xDef);
                                                            int valueCount = TuneUtil.cellCount(valuesDef);
                                                            String tableName = table.title;
                                                            if (valueCount != ySize * xSize) {
                                                                if (plan.error == null) {
                                                                    plan.error = AxisEditError.SHAPE;
                                                                    plan.errorSubject = tableName;
                                                                }
                                                            } else {
                                                                TuneUtil.addCell(plan, valuesDef, true, xChanged, ySize, xSize, tableName,
                                                                        table.enabled, table.visibility);
                                                            }
                                                        } else {
                                                            if (plan.error == null) {
                                                                plan.error = AxisEditError.MISSING;
                                                                plan.errorSubject = table.title;
                                                            }
                                                        }
                                                    }
                                                    // Curves have a single x axis, so their value count
                                                    // must equal that axis's count, and they are
                                                    // registered as one row of that many cells.
                                                    for (Profile curve : (List<Profile>) curves) {
                                                        if (!TuneUtil.containsConstant(plan, planner.find(curve.xChannel))) {
                                                            continue;
                                                        }
                                                        PacketField xDef = planner.find(curve.xChannel);
                                                        PacketField valuesDef = planner.find(curve.yChannel);
                                                        if (valuesDef == null) {
                                                            if (plan.error == null) {
                                                                plan.error = AxisEditError.MISSING;
                                                                plan.errorSubject = curve.title;
                                                            }
                                                            continue;
                                                        }
                                                        if (TuneUtil.cellCount(valuesDef) != TuneUtil.cellCount(xDef)) {
                                                            if (plan.error == null) {
                                                                plan.error = AxisEditError.SHAPE;
                                                                plan.errorSubject = curve.title;
                                                            }
                                                        } else {
                                                            TuneUtil.addCell(plan, valuesDef, false, true, 1, TuneUtil.cellCount(xDef),
                                                                    curve.title, curve.enabled, curve.visibility);
                                                        }
                                                    }
                                                    // A dependent array overlapping any linked axis
                                                    // records SHAPE, naming the first entry of its
                                                    // children list.
                                                    for (Object item : dependents) {
                                                        CellGrid dependent = (CellGrid) item;
                                                        for (Object linkedItem : linked) {
                                                            PacketField other = (PacketField) linkedItem;
                                                            if (TuneUtil.overlaps(dependent.source, other)) {
                                                                if (plan.error == null) {
                                                                    plan.error = AxisEditError.SHAPE;
                                                                    plan.errorSubject = (String) dependent.children.get(0);
                                                                }
                                                            }
                                                        }
                                                    }
                                                    // One pass normally ends at the break at the bottom.
                                                    // Each removal restarts with continue resolve, first
                                                    // clearing every parent, because list indices have
                                                    // shifted and earlier links may point at the removed
                                                    // array; every restart removes one element, so the
                                                    // loop ends.
                                                    resolve:
                                                    while (true) {
                                                        for (Object item : dependents) {
                                                            ((CellGrid) item).parent = null;
                                                        }
                                                        // 重叠的数组：被包含者挂到包含者下；部分重叠时丢弃可跳过的一方，否则报错
                                                        pairs:
                                                        for (int first = 0; first < dependents.size(); first++) {
                                                            for (int second = 0; second < dependents.size(); second++) {
                                                                if (first != second) {
                                                                    CellGrid outer = (CellGrid) dependents.get(first);
                                                                    CellGrid inner = (CellGrid) dependents.get(second);
                                                                    if (!TuneUtil.sameAddress(outer.source, inner.source)
                                                                            && TuneUtil.overlaps(outer.source, inner.source)) {
                                                                        // When neither array's bytes lie within the other,
                                                                        // inner is tested first, so if both have all links
                                                                        // disabled the array at index second is the one
                                                                        // dropped; the first parent assigned to an array is
                                                                        // kept.
                                                                        if (TuneUtil.sameBytesAs(inner, outer)) {
                                                                            if (inner.parent == null) {
                                                                                inner.parent = outer;
                                                                            }
                                                                        } else {
                                                                            if (!TuneUtil.sameBytesAs(outer, inner)) {
                                                                                if (TuneUtil.allLinksDisabled(inner, evaluator)) {
                                                                                    dependents.remove(second);
                                                                                } else {
                                                                                    if (!TuneUtil.allLinksDisabled(outer, evaluator)) {
                                                                                        if (plan.error == null) {
                                                                                            plan.error = AxisEditError.LAYOUT;
                                                                                            plan.errorSubject = (String) inner.children.get(0);
                                                                                        }
                                                                                        // Leaving the pair scan skips the remaining pairs,
                                                                                        // but the rest of the pass still runs with the error
                                                                                        // already recorded.
                                                                                        break pairs;
                                                                                    }
                                                                                    dependents.remove(first);
                                                                                }
                                                                                continue resolve;
                                                                            }
                                                                            if (outer.parent == null) {
                                                                                outer.parent = inner;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        // Collects titles of tables and curves that use a
                                                        // moved constant through an axis other than the
                                                        // tapped one, each added once by addUnique.
                                                        ArrayList affected = plan.annotations;
                                                        for (LinkedRule table : (List<LinkedRule>) tables) {
                                                            if (TuneUtil.containsConstant(plan, planner.find(table.xChannel)) && !axis.name.equals(table.xChannel)
                                                                    || TuneUtil.containsConstant(plan, planner.find(table.yChannel)) && !axis.name.equals(table.yChannel)) {
                                                                TuneUtil.addUnique(table.title, affected);
                                                            }
                                                        }
                                                        for (Profile curve : (List<Profile>) curves) {
                                                            if (TuneUtil.containsConstant(plan, planner.find(curve.xChannel)) && !axis.name.equals(curve.xChannel)) {
                                                                TuneUtil.addUnique(curve.title, affected);
                                                            }
                                                        }
                                                        for (Object item : dependents) {
                                                            CellGrid dependent = (CellGrid) item;
                                                            // For every table whose values share this
                                                            // dependent's address: if the remap fits (changed
                                                            // axis in the plan, tiled layout, other axis count
                                                            // equal to the dependent's count) and the table's
                                                            // flags do not evaluate to FALSE, the dependent
                                                            // cannot be skipped; if the remap does not fit, the
                                                            // title is recorded in its items. A null flag result
                                                            // counts as enabled.
                                                            boolean skippable = true;
                                                            for (LinkedRule table : (List<LinkedRule>) tables) {
                                                                PacketField valuesDef = planner.find(table.zChannel);
                                                                PacketField constant = dependent.source;
                                                                boolean xAxisChanged = dependent.rowMajor;
                                                                if (TuneUtil.sameAddress(valuesDef, constant)) {
                                                                    PacketField changedAxis = planner.find(xAxisChanged ? table.xChannel : table.yChannel);
                                                                    PacketField otherAxis = planner.find(xAxisChanged ? table.yChannel : table.xChannel);
                                                                    if (TuneUtil.containsConstant(plan, changedAxis) && dependent.tiled && otherAxis != null
                                                                            && TuneUtil.cellCount(otherAxis) == dependent.count()) {
                                                                        if (!Boolean.FALSE.equals(evaluator.compareFlags(table.enabled, table.visibility))) {
                                                                            skippable = false;
                                                                        }
                                                                    } else {
                                                                        TuneUtil.addUnique(table.title, dependent.items);
                                                                    }
                                                                }
                                                            }
                                                            // Curves follow the same rule: a non-tiled dependent
                                                            // whose curve axis moved blocks skipping unless the
                                                            // curve's flags evaluate to FALSE, and any other
                                                            // curve sharing the address is recorded in items.
                                                            for (Profile curve : (List<Profile>) curves) {
                                                                if (!TuneUtil.sameAddress(planner.find(curve.yChannel), dependent.source)) {
                                                                    continue;
                                                                }
                                                                if (TuneUtil.containsConstant(plan, planner.find(curve.xChannel)) && !dependent.tiled) {
                                                                    if (!Boolean.FALSE.equals(evaluator.compareFlags(curve.enabled, curve.visibility))) {
                                                                        skippable = false;
                                                                    }
                                                                    continue;
                                                                }
                                                                TuneUtil.addUnique(curve.title, dependent.items);
                                                            }
                                                            // visited ends true only for a dependent with at
                                                            // least one recorded title and no owner that needs
                                                            // remapping.
                                                            dependent.visited = !dependent.items.isEmpty() && skippable;
                                                        }
                                                        for (Object item : dependents) {
                                                            CellGrid dependent = (CellGrid) item;
                                                            PacketField constant = dependent.source;
                                                            ArrayList owners = dependent.children;
                                                            // Dependents on pages in ids: with flagOne set,
                                                            // constants named with the "ltft_" prefix are marked
                                                            // and set plan.visible, which later replaces the
                                                            // read with an information dialog; any other records
                                                            // ECU_OWNED under its first owner or its own name.
                                                            if (!ownedPages.contains(constant.unusedInt)) {
                                                                continue;
                                                            }
                                                            String constantName;
                                                            if (planner.flagOne && (constantName = constant.name) != null
                                                                    && constantName.startsWith("ltft_")) {
                                                                dependent.marked = true;
                                                                plan.visible = true;
                                                            } else {
                                                                String subject = owners.isEmpty() ? constant.name : (String) owners.get(0);
                                                                if (plan.error == null) {
                                                                    plan.error = AxisEditError.ECU_OWNED;
                                                                    plan.errorSubject = subject;
                                                                }
                                                            }
                                                        }
                                                        for (Object item : dependents) {
                                                            CellGrid dependent = (CellGrid) item;
                                                            CellGrid root = dependent.parent;
                                                            ArrayList conflicts = dependent.items;
                                                            if (root == null) {
                                                                continue;
                                                            }
                                                            // 沿父链找到最外层的数组，步数以防环
                                                            for (int depth = 0; root.parent != null && depth < dependents.size(); root = root.parent, depth++) {
                                                            }
                                                            if (root.isFree()) {
                                                                dependent.visited = false;
                                                                dependent.parent = root;
                                                                continue;
                                                            }
                                                            dependent.parent = null;
                                                            ArrayList rootConflicts = root.items;
                                                            int conflictCount = rootConflicts.size();
                                                            for (int index = 0; index < conflictCount; index++) {
                                                                TuneUtil.addUnique((String) rootConflicts.get(index), conflicts);
                                                            }
                                                            ArrayList rootOwners = root.children;
                                                            int ownerCount = rootOwners.size();
                                                            for (int index = 0; index < ownerCount; index++) {
                                                                TuneUtil.addUnique((String) rootOwners.get(index), conflicts);
                                                            }
                                                            if (TuneUtil.allLinksDisabled(dependent, evaluator)) {
                                                                dependent.visited = true;
                                                            }
                                                        }
                                                        // Fields that get checked for conflicts: the linked
                                                        // axes plus each free dependent without a parent,
                                                        // since contained arrays are covered by their root.
                                                        ArrayList written = new ArrayList<>(linked);
                                                        for (Object item : dependents) {
                                                            CellGrid dependent = (CellGrid) item;
                                                            if (dependent.isFree() && dependent.parent == null) {
                                                                written.add(dependent.source);
                                                            }
                                                        }
                                                        for (Object item : written) {
                                                            PacketField constant = (PacketField) item;
                                                            // Rules are gathered with different flags for linked
                                                            // axes and for dependents; the first valid text
                                                            // records LAYOUT. With no conflict, every other
                                                            // constant in the same byGroup page that overlaps
                                                            // this one is examined.
                                                            String conflict = TuneUtil.findFirstValidText(linked.contains(constant)
                                                                    ? TuneUtil.collectRules(planner, constant, false, true)
                                                                    : TuneUtil.collectRules(planner, constant, true, false), evaluator);
                                                            if (conflict != null) {
                                                                if (plan.error == null) {
                                                                    plan.error = AxisEditError.LAYOUT;
                                                                    plan.errorSubject = conflict;
                                                                }
                                                            } else {
                                                                List samePage = (List) planner.byGroup.get(constant.unusedInt);
                                                                if (samePage != null) {
                                                                    pageScan:
                                                                    for (PacketField other : (List<PacketField>) samePage) {
                                                                        if (other != constant && TuneUtil.overlaps(other, constant)) {
                                                                            String otherConflict;
                                                                            // An overlapping neighbor that is a dependent uses
                                                                            // rules (true, false), a linked axis (false, true),
                                                                            // and anything else (true, true) only when tags is
                                                                            // set and lacks its name; otherwise SETTING_OVERLAP
                                                                            // is recorded and the page scan stops. The first
                                                                            // neighbor conflict records LAYOUT and ends this
                                                                            // constant's scan.
                                                                            if (!linked.contains(other)) {
                                                                                boolean isDependent = false;
                                                                                for (Object dependentItem : dependents) {
                                                                                    if (TuneUtil.sameAddress(((CellGrid) dependentItem).source, other)) {
                                                                                        isDependent = true;
                                                                                        break;
                                                                                    }
                                                                                }
                                                                                if (isDependent) {
                                                                                    otherConflict = TuneUtil.findFirstValidText(
                                                                                            TuneUtil.collectRules(planner, other, true, false), evaluator);
                                                                                } else {
                                                                                    Set targets = planner.tags;
                                                                                    if (targets != null && !targets.contains(other.name)) {
                                                                                        otherConflict = TuneUtil.findFirstValidText(
                                                                                                TuneUtil.collectRules(planner, other, true, true), evaluator);
                                                                                    } else {
                                                                                        if (plan.error == null) {
                                                                                            plan.error = AxisEditError.SETTING_OVERLAP;
                                                                                            plan.errorSubject = other.name;
                                                                                        }
                                                                                        break pageScan;
                                                                                    }
                                                                                }
                                                                            } else {
                                                                                otherConflict = TuneUtil.findFirstValidText(
                                                                                        TuneUtil.collectRules(planner, other, false, true), evaluator);
                                                                            }
                                                                            if (otherConflict != null) {
                                                                                if (plan.error == null) {
                                                                                    plan.error = AxisEditError.LAYOUT;
                                                                                    plan.errorSubject = otherConflict;
                                                                                }
                                                                                break;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        // With flagTwo set, a plan whose touchedPages
                                                        // returns more than one page records ONE_PAGE.
                                                        if (planner.flagTwo && plan.touchedPages().size() > 1) {
                                                            if (plan.error == null) {
                                                                plan.error = AxisEditError.ONE_PAGE;
                                                                plan.errorSubject = axis.name;
                                                            }
                                                        }
                                                        // Leaves the resolve loop after one complete pass
                                                        // without removals.
                                                        break;
                                                    }
                                                } else {
                                                    if (plan.error == null) {
                                                        plan.error = AxisEditError.MISSING;
                                                        plan.errorSubject = axisName;
                                                    }
                                                }
                                                // The axis label comes from the table entry and
                                                // falls back to the constant name when null, empty
                                                // or "None"; the title combines the table title, an
                                                // orientation-specific phrase with that name, and
                                                // the axis cell count.
                                                LinkedRule entry = activity.tableEntry;
                                                String axisLabel = xAxis ? entry.xCondition : entry.yCondition;
                                                String displayName = axisLabel == null || axisLabel.isEmpty() || "None".equals(axisLabel)
                                                        ? axisConstant.name : axisLabel;
                                                String title = TuneUtil.localizedFormat(activity, 3671, entry.title,
                                                        TuneUtil.localizedFormat(activity, xAxis ? 3672 : 3673, displayName),
                                                        TuneUtil.cellCount(axisConstant));
                                                AxisEditError error = plan.error;
                                                if (error == null) {
                                                    // With no error, a visible plan shows only an
                                                    // information dialog. Otherwise the primary axis and
                                                    // then each dependent's source are read in that
                                                    // order, starting at index 0 with an empty result
                                                    // list, and the callback receives the activity's
                                                    // generation taken at this moment along with the
                                                    // plan, settings and the same list.
                                                    if (plan.visible) {
                                                        String message = TuneUtil.localized(activity, 3700);
                                                        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                                                                .setPositiveButton(TuneUtil.localized(activity, 10), null).show();
                                                    } else {
                                                        ArrayList toRead = new ArrayList<>();
                                                        toRead.add(plan.primaryAxis);
                                                        for (Object item : dependents) {
                                                            toRead.add(((CellGrid) item).source);
                                                        }
                                                        int generation = activity.generation;
                                                        activity.statusText.setTextColor(-6643546);
                                                        activity.statusText.setText(TuneUtil.localized(activity, 3669));
                                                        EcuConfig session = activity.session;
                                                        TuneDialogCallback callback = new TuneDialogCallback(activity, generation, entry, xAxis,
                                                                displayName, plan, settings, toRead);
                                                        TornRespace.readChunksAt(session, toRead, 0, new ArrayList<>(), callback);
                                                    }
                                                } else {
                                                    // A null subject becomes an empty string, and an
                                                    // ECU_OWNED error naming the tapped axis itself is
                                                    // reported under the table's name. SHAPE, and any
                                                    // other value without a case, uses the default
                                                    // message.
                                                    String subject = plan.errorSubject;
                                                    if (subject == null) {
                                                        subject = "";
                                                    }
                                                    if (error == AxisEditError.ECU_OWNED) {
                                                        PacketField planAxis = plan.primaryAxis;
                                                        if (planAxis != null && subject.equals(planAxis.name)) {
                                                            subject = activity.tableName;
                                                        }
                                                    }
                                                    String message;
                                                    switch (plan.error) {
                                                        case MISSING:
                                                            message = TuneUtil.localizedFormat(activity, 3713, subject);
                                                            break;
                                                        case AXIS_SCALE:
                                                            message = TuneUtil.localizedFormat(activity, 3714, subject);
                                                            break;
                                                        case VIEW_SCALE:
                                                            message = TuneUtil.localizedFormat(activity, 3715, subject);
                                                            break;
                                                        case SCALE_SIGN:
                                                            message = TuneUtil.localizedFormat(activity, 3716, subject);
                                                            break;
                                                        case LIMITS_UNKNOWN:
                                                            message = TuneUtil.localizedFormat(activity, 3717, subject);
                                                            break;
                                                        case ECU_OWNED:
                                                            message = TuneUtil.localizedFormat(activity, 3718, subject);
                                                            break;
                                                        case ONE_PAGE:
                                                            message = TuneUtil.localized(activity, 3719);
                                                            break;
                                                        case LAYOUT:
                                                            message = TuneUtil.localizedFormat(activity, 3720, subject);
                                                            break;
                                                        case SETTING_OVERLAP:
                                                            message = TuneUtil.localizedFormat(activity, 3721, subject);
                                                            break;
                                                        default:
                                                            message = TuneUtil.localizedFormat(activity, 3722, subject);
                                                            break;
                                                    }
                                                    new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                                                            .setPositiveButton(TuneUtil.localized(activity, 10), null).show();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Every UP or CANCEL returns the gesture to idle; other action types fall
                    // through to the final return without changing state.
                    this.touchState = 0;
                    return true;
            }
        }

        return true;
    }

    /**
     * Clamps position to 0..1 and doubles it, so the integer part picks segment 0 or 1 and the
     * rest is the blend fraction; exactly 1.0 gives segment 2 and returns the last stop. Position
     * 0.25 gives 0.5, halfway between stops 0 and 1. Each channel is blended and truncated
     * separately, and the top byte is forced to all ones, so any alpha in the stops is ignored.
     */
    private static int lerpColor(int[] colors, float position) {
        position = Math.max(0.0F, Math.min(1.0F, position));
        float scaled = position * 2.0F;
        int segment = (int) scaled;
        if (segment >= 2) {
            return colors[2];
        } else {
            float fraction = scaled - segment;
            float inverse = 1.0F - fraction;
            int red = (int) ((float) (colors[segment] >> 16 & 255) * inverse + (float) (colors[segment + 1] >> 16 & 255) * fraction);
            int green = (int) ((float) (colors[segment] >> 8 & 255) * inverse + (float) (colors[segment + 1] >> 8 & 255) * fraction);
            int blue = (int) ((float) (colors[segment] & 255) * inverse + (float) (colors[segment + 1] & 255) * fraction);
            return -16777216 | red << 16 | green << 8 | blue;
        }
    }

}
