/*
 * Draws a table of values as a grid of colored cells with axis labels, per-cell text, a progress
 * arc and optional overlays from an auto-tune session, and maps touches back to table coordinates.
 * setData and setWindow store the table and an optional visible window and request a redraw;
 * onDraw then computes the layout into cellLeft, cellWidth and cellHeight, which hitTestCell
 * reuses, so touches map correctly only after a draw with the current data. Rows are drawn
 * flipped, with the highest visible table row at the top. Touches go to a GestureDetector whose
 * listener receives this view.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public final class HeatmapView extends View {
    public static final int NONE = 0;
    public final Paint cellPaint = new Paint();
    public final Paint labelPaint;
    public final Paint subLabelPaint;
    public final Paint axisPaint;
    public final Paint arcPaint;
    public final Paint hatchPaint;
    public final Paint crosshairPaint;
    public final Paint gridPaint;
    public final Paint outlinePaint;
    public final Paint highlightPaint;
    public final Paint markerPaint;
    public final Paint dotPaint;
    public final RectF arcBounds = new RectF();
    public final Path trianglePath = new Path();
    public final DashPathEffect dashEffect;
    public final GestureDetector gestureDetector;
    public RangeListener cellListener;
    public ValueTable data;
    /**
     * Layout cached by onDraw for hitTestCell; all three are zero until the first draw with data,
     * and hitTestCell returns null while cellWidth is not positive.
     */
    public float cellHeight;
    public float cellLeft;
    public float cellWidth;
    /**
     * Supplies the tuning state read in onDraw; while null, cells get no state outline, triangle
     * or corner glyph.
     */
    public VeCellListener autoTuner;
    /**
     * Top-left of the visible window in table coordinates, used only while windowCols is positive.
     */
    public int originX, originY;
    /**
     * windowCols at or below zero means the whole table is shown and windowRows is ignored too,
     * since every window check tests windowCols alone.
     */
    public int windowCols, windowRows;

    public HeatmapView(Context context) {
        super(context);
        // Flag 1 is Paint.ANTI_ALIAS_FLAG; the grid and highlight paints are created without it.
        labelPaint = new Paint(1);
        subLabelPaint = new Paint(1);
        axisPaint = new Paint(1);
        arcPaint = new Paint(1);
        hatchPaint = new Paint(1);
        crosshairPaint = new Paint(1);
        gridPaint = new Paint();
        outlinePaint = new Paint(1);
        highlightPaint = new Paint();
        markerPaint = new Paint(1);
        dotPaint = new Paint(1);
        labelPaint.setColor(-1);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        subLabelPaint.setColor(0xCCFFFFFF);
        subLabelPaint.setTextAlign(Paint.Align.CENTER);
        axisPaint.setColor(0xFF9AA0A6);
        axisPaint.setTextAlign(Paint.Align.CENTER);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(0xFFFFFFFF);
        hatchPaint.setColor(0x66FFFFFF);
        hatchPaint.setStrokeWidth(TuneUtil.dpToPixelsFloat(getResources(), 1));
        crosshairPaint.setStyle(Paint.Style.STROKE);
        crosshairPaint.setColor(0xFFFFEB3B);
        crosshairPaint.setStrokeWidth(TuneUtil.dpToPixelsFloat(getResources(), 2.5f));
        gridPaint.setColor(0xFF000000);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(TuneUtil.dpToPixelsFloat(getResources(), 2));
        // Dashes of 4dp on and 3dp off, used for every state outline except the selected state.
        dashEffect = new DashPathEffect(new float[]{TuneUtil.dpToPixelsFloat(getResources(), 4), TuneUtil.dpToPixelsFloat(getResources(), 3)}, 0);
        highlightPaint.setColor(0x4D8AB4F8);
        markerPaint.setColor(0xFF54D081);
        dotPaint.setColor(0xFFFFFFFF);
        // The gesture listener gets this view so it can call hitTestCell against the cached
        // layout.
        gestureDetector = new GestureDetector(context, new MapGestureListener(this));
        setContentDescription(TuneUtil.getStringOrFallback(context, 565));
    }

    /**
     * Linear per-channel mix: amount 0 gives from, 1 gives to, and each channel is truncated to an
     * int. The result carries no alpha bits, so callers OR in opacity. Example: blue channels 0
     * and 200 at amount 0.5 give 100.
     */
    public static int blendColor(int from, int to, double amount) {
        double inv = 1.0 - amount;
        return (int) ((from & 0xFF) * inv + (to & 0xFF) * amount)
                | ((int) ((from >> 16 & 0xFF) * inv + (to >> 16 & 0xFF) * amount) << 16
                | (int) ((from >> 8 & 0xFF) * inv + (to >> 8 & 0xFF) * amount) << 8);
    }

    /**
     * Returns {column, row} in table coordinates, or null with no data, no layout yet, or a touch
     * outside the visible cells. The row is flipped to match onDraw: with 4 visible rows and
     * originY 2, a touch in the top display row maps to table row 2 + 4 - 1 - 0 = 5.
     */
    public static int[] hitTestCell(HeatmapView view, MotionEvent event) {
        if (view.data != null && !(view.cellWidth <= 0.0f)) {
            int column = (int) Math.floor((event.getX() - view.cellLeft) / view.cellWidth);
            int row = (int) Math.floor((event.getY() - 0.0f) / view.cellHeight);
            int columnCount;
            int rowCount;
            if (view.windowCols > 0) {
                // The visible count is clipped to what remains past the origin, so a window
                // hanging over the table edge shrinks instead of reaching past it.
                columnCount = Math.min(view.windowCols, view.data.getColumnCount() - (view.windowCols > 0 ? view.originX : 0));
            } else {
                columnCount = view.data.getColumnCount();
            }
            if (view.windowCols > 0) {
                rowCount = Math.min(view.windowRows, view.data.getRowCount() - (view.windowCols > 0 ? view.originY : 0));
            } else {
                rowCount = view.data.getRowCount();
            }
            if (column >= NONE && column < columnCount && row >= NONE && row < rowCount) {
                int originX = view.windowCols > 0 ? view.originX : NONE;
                int originY = view.windowCols > 0 ? view.originY : NONE;
                return new int[]{originX + column, originY + rowCount - 1 - row};
            }
        }
        return null;
    }

    /**
     * NaN or a magnitude under 0.05 gets the opaque form of the same neutral color the blend
     * starts from; otherwise the sign picks one of two base colors and the magnitude sets the
     * blend weight, 0.25 plus 0.75 times magnitude over 10, capped at 1. Example: a correction of
     * 5 gives weight 0.625, and anything of 10 or more gives the base color itself.
     */
    public static int colorFor(double corrections) {
        if (Double.isNaN(corrections) || Math.abs(corrections) < 0.05) {
            return -14012360;
        }
        int base = corrections > 0.0 ? 12986408 : 1402304;
        // ORing in 0xFF000000 makes the blended color fully opaque.
        return blendColor(2764856, base, 0.25f + 0.75f * Math.min(1.0, Math.abs(corrections) / 10.0)) | 0xFF000000;
    }

    /**
     * A null table leaves the view blank, since onDraw draws nothing without data.
     */
    public final void setData(ValueTable data) {
        this.data = data;
        invalidate();
    }

    public final void setWindow(int originX, int originY, int cols, int rows) {
        // Redraws only when some window value changes, so repeating the same window costs nothing.
        if (originX != this.originX || originY != this.originY || cols != this.windowCols || rows != this.windowRows) {
            this.originX = originX;
            this.originY = originY;
            this.windowCols = cols;
            this.windowRows = rows;
            invalidate();
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        if (data != null) {
            // Same visible-count clipping as hitTestCell; the two must stay in step or touches map
            // to the wrong cell.
            int columnCount = windowCols > 0 ? Math.min(windowCols, data.getColumnCount() - (windowCols > 0 ? originX : 0)) : data.getColumnCount();
            int rowCount = windowCols > 0 ? Math.min(windowRows, data.getRowCount() - (windowCols > 0 ? originY : 0)) : data.getRowCount();
            int originX = windowCols > 0 ? this.originX : NONE;
            int originY = windowCols > 0 ? this.originY : NONE;
            if (columnCount > 0 && rowCount > 0) {
                float width = getWidth();
                float height = getHeight();
                // The first layout pass reserves 34dp on the left for row labels and 18dp below
                // for column labels.
                float labelReserve = TuneUtil.dpToPixelsFloat(getResources(), 34);
                float axisReserve = TuneUtil.dpToPixelsFloat(getResources(), 18);
                cellLeft = labelReserve;
                cellWidth = (width - labelReserve) / (float) columnCount;
                cellHeight = (height - axisReserve) / (float) rowCount;
                // Cell text size is the smallest of 24dp, 30% of cell width and 42% of cell
                // height.
                float size = Math.min(TuneUtil.dpToPixelsFloat(getResources(), 24), Math.min(cellWidth * 0.3f, cellHeight * 0.42f));
                // Axis text is the larger of min(0.85 × size, 11dp) and min(0.9 × size, 22dp).
                // Example at density 3 with size 60px: min(51, 33) = 33 and min(54, 66) = 54, so
                // 54px.
                float axisSpace = Math.max(Math.min(size * 0.85f, TuneUtil.dpToPixelsFloat(getResources(), 11)), Math.min(size * 0.9f, TuneUtil.dpToPixelsFloat(getResources(), 22)));
                int axisColor = axisSpace > TuneUtil.dpToPixelsFloat(getResources(), 11.5f) ? 0xFFB0B6BE : 0xFF9AA0A6;
                axisPaint.setColor(axisColor);
                // For axis text above 11.5dp, both margins are regrown to fit the widest left
                // label and the taller bottom text, then cell layout and text size are recomputed;
                // axisSpace keeps its first-pass value.
                if (axisSpace > TuneUtil.dpToPixelsFloat(getResources(), 11.5f)) {
                    axisPaint.setTextSize(axisSpace);
                    float neededY = 0.0f;
                    for (int i = 0; i < rowCount; i++) {
                        neededY = Math.max(neededY, axisPaint.measureText(data.getColumnLabel(originY + i)));
                    }
                    labelReserve = Math.max(labelReserve, TuneUtil.dpToPixelsFloat(getResources(), 8) + neededY);
                    axisReserve = Math.max(axisReserve, TuneUtil.dpToPixelsFloat(getResources(), 8) + axisSpace);
                    cellLeft = labelReserve;
                    cellWidth = (width - labelReserve) / (float) columnCount;
                    cellHeight = (height - axisReserve) / (float) rowCount;
                    size = Math.min(TuneUtil.dpToPixelsFloat(getResources(), 24), Math.min(cellWidth * 0.3f, cellHeight * 0.42f));
                }
                labelPaint.setTextSize(size);
                subLabelPaint.setTextSize(size * 0.72f);
                axisPaint.setTextSize(axisSpace);
                float arcStroke = Math.max(1.5f, Math.min(cellWidth, cellHeight) * 0.06f);
                arcPaint.setStrokeWidth(arcStroke);
                float minCell = Math.min(cellWidth, cellHeight);
                for (int displayRow = 0; displayRow < rowCount; displayRow++) {
                    // Display row 0 is the top of the view but shows the highest visible table
                    // row, so the grid reads bottom-up.
                    int row = originY + rowCount - 1 - displayRow;
                    float top = 0.0f + (float) displayRow * cellHeight;
                    for (int column = 0; column < columnCount; column++) {
                        int col = originX + column;
                        float left = cellLeft + (float) column * cellWidth;
                        // The value returned by getCellIndex is used directly as the fill color.
                        int fillColor = data.getCellIndex(col, row);
                        cellPaint.setColor(fillColor);
                        canvas.drawRect(left, top, left + cellWidth, top + cellHeight, cellPaint);
                        if (data.isCellEnabled(col, row)) {
                            canvas.save();
                            canvas.clipRect(left, top, left + cellWidth, top + cellHeight);
                            // Hatch lines start at -cellHeight so lines entering through the left
                            // edge are drawn too, spaced a third of a cell width apart; the clip
                            // keeps them inside the cell.
                            for (float s = -cellHeight; s < cellWidth; s += cellWidth / 3.0f) {
                                canvas.drawLine(left + s, top + cellHeight, left + s + cellHeight, top, hatchPaint);
                            }
                            canvas.restore();
                        }
                        int cellState = 0;
                        VeCellListener owner = autoTuner;
                        if (owner != null) {
                            // Flat index into the tuning arrays, with 16 entries per row.
                            int cellIndex = row * 16 + col;
                            boolean tuningMode = owner.activity.tuningMode;
                            // State priority, highest first: selected in tuning mode (3), last
                            // cell in tuning mode (2), a non-NaN tune result (4), highlighted (1);
                            // 0 means no outline.
                            if (tuningMode && owner.activity.selectedCells[cellIndex]) {
                                cellState = 3;
                            } else if (tuningMode && owner.activity.lastCell == cellIndex) {
                                cellState = 2;
                            } else {
                                boolean hit = owner.activity.tuneResult != null && !Double.isNaN(owner.activity.tuneResult.values[row][col]);
                                if (hit) {
                                    cellState = 4;
                                } else if (owner.activity.highlightCells[cellIndex]) {
                                    cellState = 1;
                                }
                            }
                        }
                        String detail;
                        if (cellState == 3) {
                            // Only the selected state gets a translucent fill, drawn beneath the
                            // text.
                            canvas.drawRect(left, top, left + cellWidth, top + cellHeight, highlightPaint);
                        }
                        detail = data.getCellText(col, row);
                        // With a detail line, the main label sits just above center and the detail
                        // 0.95 × size below it; alone, the baseline drops 0.35 × size so the
                        // glyphs look centered.
                        float labelY = top + cellHeight / 2.0f + (detail != null ? -size * 0.05f : size * 0.35f);
                        canvas.drawText(data.formatCell(col, row), left + cellWidth / 2.0f, labelY, labelPaint);
                        if (detail != null) {
                            canvas.drawText(detail, left + cellWidth / 2.0f, labelY + size * 0.95f, subLabelPaint);
                        }
                        double value = data.getCellValue(col, row);
                        // Positive values draw a progress arc in the top-right corner starting at
                        // twelve o'clock; the sweep is capped at a full circle and is fully opaque
                        // only at 1 or more. Example: 0.5 sweeps 180 degrees at alpha 150.
                        if (!Double.isNaN(value) && value > 0.0) {
                            float radius = minCell * 0.16f;
                            float arcRight = left + cellWidth;
                            float arcTop = top + radius * 0.4f;
                            arcBounds.set(arcRight - radius * 2.4f, arcTop, arcRight - radius * 0.4f, top + radius * 2.4f);
                            arcPaint.setAlpha(value >= 1.0 ? 255 : 150);
                            canvas.drawArc(arcBounds, -90.0f, (float) (Math.min(1.0, value) * 360.0), false, arcPaint);
                        }
                        VeCellListener owner1 = autoTuner;
                        if (owner1 != null) {
                            if (owner1.activity.session != null && owner1.activity.session.cellMask.isSet(col, row)) {
                                // Triangle leg is the larger of 0.3 × minCell and min(9dp, 0.45 ×
                                // minCell), capped at 12dp, drawn in the bottom-left corner.
                                float triLen = Math.min(TuneUtil.dpToPixelsFloat(getResources(), 12), Math.max(minCell * 0.3f, Math.min(TuneUtil.dpToPixelsFloat(getResources(), 9), minCell * 0.45f)));
                                trianglePath.reset();
                                trianglePath.moveTo(left, top + cellHeight);
                                trianglePath.lineTo(left + triLen, top + cellHeight);
                                trianglePath.lineTo(left, (top + cellHeight) - triLen);
                                trianglePath.close();
                                canvas.drawPath(trianglePath, markerPaint);
                            }
                            VeCellListener tuner = autoTuner;
                            // A set grid entry adds a small top-left glyph: a filled rectangle
                            // under a stroked half arc.
                            if (tuner.activity.session != null && tuner.activity.session.cellMask.grid[row][col]) {
                                float pad = minCell * 0.07f;
                                float glyph = Math.min(TuneUtil.dpToPixelsFloat(getResources(), 11), Math.max(minCell * 0.26f, Math.min(TuneUtil.dpToPixelsFloat(getResources(), 9), minCell * 0.4f)));
                                float x = left + pad;
                                float y = top + pad;
                                dotPaint.setStyle(Paint.Style.FILL);
                                canvas.drawRect(x, y + glyph * 0.45f, x + glyph, y + glyph, dotPaint);
                                dotPaint.setStyle(Paint.Style.STROKE);
                                dotPaint.setStrokeWidth(Math.max(1.0f, glyph * 0.13f));
                                arcBounds.set(x + glyph * 0.2f, y, x + glyph * 0.8f, y + glyph * 0.9f);
                                canvas.drawArc(arcBounds, 180.0f, 180.0f, false, dotPaint);
                            }
                            if (cellState != 0) {
                                // Inset by half the stroke plus one pixel so the outline stays
                                // inside its own cell.
                                float inset = outlinePaint.getStrokeWidth() / 2.0f + 1.0f;
                                outlinePaint.setColor(cellState == 1 ? -1522086 : cellState == 4 ? -8336444 : -7686920);
                                // Selected cells get a solid outline and every other state a
                                // dashed one.
                                outlinePaint.setPathEffect(cellState == 3 ? null : dashEffect);
                                canvas.drawRect(left + inset, top + inset, (left + cellWidth) - inset, (top + cellHeight) - inset, outlinePaint);
                            }
                        }
                    }
                }
                // Grid lines come after all cells, one more than the count in each direction, so
                // edges stay visible above fills and hatching.
                for (int line = NONE; line <= columnCount; line++) {
                    float x = cellLeft + (float) line * cellWidth;
                    canvas.drawLine(x, 0.0f, x, 0.0f + (float) rowCount * cellHeight, gridPaint);
                }
                for (int line = NONE; line <= rowCount; line++) {
                    float y = 0.0f + (float) line * cellHeight;
                    canvas.drawLine(cellLeft, y, cellLeft + (float) columnCount * cellWidth, y, gridPaint);
                }
                int col = NONE;
                while (col < columnCount) {
                    String detail = data.getRowLabel(originX + col);
                    // Bottom labels are centered under each column with their baseline 4dp above
                    // the view's bottom edge.
                    canvas.drawText(detail, cellLeft + (float) col * cellWidth + cellWidth / 2.0f, height - TuneUtil.dpToPixelsFloat(getResources(), 4), axisPaint);
                    // skip every other label when the cells are too narrow for them
                    col += cellWidth < Math.max(TuneUtil.dpToPixelsFloat(getResources(), 28), axisPaint.measureText("8888") + TuneUtil.dpToPixelsFloat(getResources(), 4)) ? 2 : 1;
                }
                // Left labels are right-aligned 3dp before the grid in the same flipped order as
                // the cells; alignment is reset to center afterwards because the bottom labels of
                // the next draw rely on it.
                axisPaint.setTextAlign(Paint.Align.RIGHT);
                for (int displayRow = NONE; displayRow < rowCount; displayRow++) {
                    String detail = data.getColumnLabel(originY + rowCount - 1 - displayRow);
                    // Adding a third of the text size to the row center puts the label roughly in
                    // the middle of the row.
                    canvas.drawText(detail, cellLeft - TuneUtil.dpToPixelsFloat(getResources(), 3), 0.0f + (float) displayRow * cellHeight + cellHeight / 2.0f + axisPaint.getTextSize() / 3.0f, axisPaint);
                }
                axisPaint.setTextAlign(Paint.Align.CENTER);
                // getMaxValue and getMinValue serve as the marker's column and row positions in
                // table coordinates and may be fractional; NaN in either skips the marker.
                double maxX = data.getMaxValue();
                double maxY = data.getMinValue();
                if (!Double.isNaN(maxX) && !Double.isNaN(maxY)) {
                    double cellX = maxX - originX;
                    double cellY = maxY - originY;
                    // The marker is drawn only within half a cell of the visible window, with its
                    // row flipped like the cells. Example: with 4 visible rows, cellY 1 gives (3 -
                    // 1 + 0.5) × cellHeight, the center of display row 2.
                    if (cellX > -0.5 && cellX < (double) columnCount - 0.5 && cellY > -0.5 && cellY < (double) rowCount - 0.5) {
                        float markerX = (float) ((double) cellLeft + (cellX + 0.5) * cellWidth);
                        float markerY = (float) (0.0 + ((double) (rowCount - 1) - cellY + 0.5) * cellHeight);
                        float radius = Math.min(minCell * 0.42f, TuneUtil.dpToPixelsFloat(getResources(), 16));
                        canvas.drawCircle(markerX, markerY, radius, crosshairPaint);
                        canvas.drawCircle(markerX, markerY, radius * 0.25f, crosshairPaint);
                    }
                }
            }
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // The gesture detector gets first claim on each event; View's own handling runs only when
        // the detector reports it unhandled.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
