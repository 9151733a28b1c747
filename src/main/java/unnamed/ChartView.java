/*
 * Draws a 5×5 grid of bins from the current ChannelState, then a side panel of readings and hints,
 * all inside onDraw. Each bin's fill, padlock, outline, tick and ring come from the bit flags in
 * bucketsB, and bucketsA sets the fill strength of bins with no fill flag. The panel shows the
 * min/max readings, their percentage deviation, a status line chosen from the count flags and the
 * ready state, and a footer. The paints, rects and path are fields reused on every frame, so each
 * step sets the paint properties it needs before drawing. Until data is set, only the black
 * background shows.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import cc.mibevo.dashforge.DashActivity;

import java.util.Locale;

public final class ChartView extends View {
    /** Latest published data (or null before the first state). */
    public ChannelState data;

    /**
     * Reused on every frame so onDraw allocates no paints; fillPaint is the one created without
     * anti-aliasing.
     */
    public final Paint fillPaint = new Paint();
    public final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch rectangles: cellRect holds a bin's bounds and then its inset outline, and tmpRect
     * holds the padlock's arc and body.
     */
    public final RectF tmpRect = new RectF(), cellRect = new RectF();
    /**
     * Reset and rebuilt for each bin tick and again for the correction arrow.
     */
    public final Path tickPath = new Path();

    public ChartView( final DashActivity context) {
        super(context);
        outlinePaint.setStyle(Paint.Style.STROKE);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        iconPaint.setColor(0xFFD5DCE6);  // lock icon
        iconPaint.setStrokeCap(Paint.Cap.BUTT);
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeCap(Paint.Cap.ROUND);
        tickPaint.setStrokeJoin(Paint.Join.ROUND);
        // Amber is the resting color here; the bin tick switches to its own color and then puts
        // this one back.
        tickPaint.setColor(0xFFFFB020);
        setBackgroundColor(0xFF000000);
        // The accessibility description is resolved from string id 2499, with TuneUtil's fallback
        // if the lookup fails.
        setContentDescription(TuneUtil.getStringOrFallback(context, 2499));
    }

    @Override  public final void onDraw( final Canvas canvas) {
        // The field is read once, so the whole frame draws from one state object.
        final ChannelState d = data;
        if (d != null == false) return;
        // Per-bin flags indexed row*5+col over 25 bins: bit 1 gives a padlock, bit 2 a tick, bit 4
        // a ring and bit 8 a thick amber outline.
        final int[] b = d.bucketsB;
        final float w = getWidth(), h = getHeight();
        // Square 5×5 tile: fit the smaller axis (landscape: height, portrait: width).
        final float pad = Math.min(w, h) * 0.04f;
        final boolean portrait = h > w;
        // Landscape example with w=1000 and h=500: pad=20, gridPx=min(460, 440)=440, and
        // gridTop=(500-440)/2=30 centres the grid vertically.
        final float gridPx = Math.min(portrait ? w - 2 * pad : h - 2 * pad,
                portrait ? h * 0.5f : w * 0.44f);
        final float gridLeft = pad;
        final float gridTop = portrait ? pad : (h - gridPx) / 2f;
        final float gap = gridPx * 0.012f;
        // Five cells share the width with four gaps: with gridPx=440, gap=5.28 and
        // cell=(440-21.12)/5≈83.78.
        final float cell = (gridPx - 4 * gap) / 5f;
        final float radius = cell * 0.1f;
        // Row 0 is drawn at the bottom of the grid.
        for (int r = 0; r < 5; r++) {
            for (int c = 0; c < 5; c++) {
                final int idx = r * 5 + c;
                final float left = gridLeft + c * (cell + gap);
                final float top = gridTop + (4 - r) * (cell + gap);
                final float right = left + cell, bottom = top + cell;
                cellRect.set(left, top, right, bottom);
                final int f = b[idx];
                final int bl = d.bucketsA[idx];
                final boolean asked = (f & 1) != 0;
                // Precedence runs padlock, then tick, then level. A level of 255 or more is solid,
                // levels 1 to 254 get alpha bl*128/255+64 over a fixed RGB (bl=100 gives alpha
                // 114), and 0 or below is the empty fill. The int cast applies before the shift.
                final int hot = asked ? 0xFF1A1D22 : ((f & 2) != 0) ? 0xFF0F6B3E
                        :bl >= 0xff ? 0xFF1F5F70 : bl > 0 ? (int)(bl * 0x80/255.0f + 64f) << 24 | 0x2e8ca0 : 0xFF14171B;
                fillPaint.setColor(hot);
                canvas.drawRoundRect(cellRect, radius, radius, fillPaint);
                if (asked) {
                    // Padlock: a shackle arc on two legs above a filled body.
                    final float ccx = left + cell / 2f, kr = cell * 0.4f, ls = cell * 0.30f;
                    // The padlock is sized from the cell: half=0.12·cell, so the shackle is
                    // 0.24·cell wide and the body 0.4·cell wide.
                    final float cy = top + cell * 0.47f;
                    final float stroke = Math.max(2f, cell * 0.075f);
                    final float half = kr * 0.30f;
                    iconPaint.setStyle(Paint.Style.STROKE);
                    iconPaint.setStrokeWidth(stroke);
                    final float sx = ccx - half, ex = ccx + half;
                    // The arc's oval is centred at cy-0.9·half, so its 180° top half ends exactly
                    // where the two legs begin and run down to the body at cy.
                    tmpRect.set(sx, cy - half * 1.90f, ex, cy + half * 0.10f);
                    canvas.drawArc(tmpRect, 180f, 180f, false, iconPaint);
                    canvas.drawLine(sx, cy - half * 0.90f, sx, cy, iconPaint);
                    canvas.drawLine(ex, cy - half * 0.90f, ex, cy, iconPaint);
                    iconPaint.setStyle(Paint.Style.FILL);
                    tmpRect.set(ccx - kr / 2f, cy, ccx + kr / 2f, cy + ls);
                    canvas.drawRoundRect(tmpRect, cell * 0.04f, cell * 0.04f, iconPaint);
                }
                final boolean captured = (f & 8) != 0;
                final int stroke = captured ? 0xFFFFB020 : 0xFF2A2F36;
                outlinePaint.setColor(stroke);
                // Captured bins get a stroke of at least 3px or 7% of the cell; other bins get at
                // least 1px or 1.5%.
                outlinePaint.setStrokeWidth(captured ? Math.max(3f, cell * 0.07f) : Math.max(1f, cell * 0.015f));
                final float half = outlinePaint.getStrokeWidth() / 2f;
                // The rect is inset by half the stroke so the outline stays inside the cell and
                // does not spill into the gap.
                cellRect.set(left + half, top + half, right - half, bottom - half);
                canvas.drawRoundRect(cellRect, radius, radius, outlinePaint);
                // Tick on bins with bit 2 set, unless the lock icon is already drawn there.
                if ((f & 2) != 0 && !asked) {
                    tickPaint.setColor(0xFF9CF5C4);
                    tickPaint.setStrokeWidth(cell * 0.09f);
                    tickPath.reset();
                    tickPath.moveTo(left + cell * 0.28f, top + cell * 0.52f);
                    tickPath.lineTo(left + cell * 0.45f, top + cell * 0.69f);
                    tickPath.lineTo(left + cell * 0.74f, top + cell * 0.34f);
                    canvas.drawPath(tickPath, tickPaint);
                    // Restores the resting color that the later arrow code also expects.
                    tickPaint.setColor(0xFFFFB020);
                }
                // The ring is drawn after the outline and tick, so it sits on top of both.
                if ((f & 4) != 0) {
                    outlinePaint.setColor(0xFFFFE600);  // yellow ring
                    outlinePaint.setStrokeWidth(Math.max(3f, cell * 0.09f));
                    canvas.drawCircle(left + cell / 2f, top + cell / 2f, cell * 0.33f, outlinePaint);
                }
            }
        }
        // Side panel: value, deviation, status line and footer.
        final float side = portrait ? pad : gridLeft + gridPx + pad * 1.5f;
        final float barTop = portrait ? gridTop + gridPx + pad : pad;
        final float panelW = w - side - pad;
        final float panelH = h - barTop - pad;
        final boolean hasMin = d.minReading > 0, hasMax = d.maxReading > 0;
        // pct is NaN unless both readings are positive. min=10.5 and max=10 give 5% (amber);
        // min=9.9 and max=10 give -1% (green).
        final double pct = (!hasMin || !hasMax) ? Double.NaN : (d.minReading / d.maxReading - 1.0) * 100.0;
        // Gray without data, green near 0%, amber above, red above 6%, blue below.
        final int onPctColor = Double.isNaN(pct) ? 0xFF8A9099
                : Math.abs(pct) < 2 ? 0xFF3DDC84
                : pct > 6 ? 0xFFFF5A4E : pct > 0 ? 0xFFFFC53D : 0xFF5AB4FF;
        final float lblPx = Math.max(TuneUtil.dpToPixelsFloat(getResources(),10f), panelH * 0.055f);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(lblPx);
        textPaint.setColor(0xFF8A9099);
        // Letter spacing applies only to this label and is reset right after, because every later
        // line uses the same paint.
        textPaint.setLetterSpacing(0.12f);
        canvas.drawText(TuneUtil.getStringOrFallback(getContext(), 2500), side, barTop + lblPx, textPaint);
        textPaint.setLetterSpacing(0f);
        // Without a minimum the value shows a dash; without a maximum the " / max" suffix is
        // empty.
        final String t = hasMin ? String.format(Locale.US, "%.1f", d.minReading) : "—";
        final String t2 = hasMax ? String.format(Locale.US," / %.1f", d.maxReading) : "";
        // Shrink the value if it would overflow the panel.
        float big = panelH * 0.30f;
        textPaint.setTextSize(big);
        final float wT = textPaint.measureText(t);
        textPaint.setTextSize(big * 0.38f);
        final float wT2 = textPaint.measureText(t2);
        // Both parts scale linearly with text size, so one factor fits them: a combined width of
        // 600 in a 490 panel gives big*=0.8167.
        if (wT + wT2 > panelW) big *= panelW / (wT + wT2);
        textPaint.setTextSize(big);
        textPaint.setColor(onPctColor);
        final float pctBaseY = barTop + lblPx + big * 0.95f;
        canvas.drawText(t, side, pctBaseY, textPaint);
        // The suffix starts where the value ends, measured at the final, possibly shrunk, size.
        final float t2Left = side + textPaint.measureText(t);
        textPaint.setTextSize(big * 0.38f);
        textPaint.setColor(0xFF8A9099);
        canvas.drawText(t2, t2Left, pctBaseY, textPaint);
        // The text band (|pct| < 1) is narrower than the green color band (|pct| < 2). Larger
        // deviations format the absolute value with a sign-specific string.
        final String pctStr = Double.isNaN(pct) ? ""
                : Math.abs(pct) < 1.0 ? TuneUtil.getStringOrFallback(getContext(), 2501)
                : TuneUtil.formatText(getContext(), pct > 0 ? 2502 : 2503, Math.abs(pct));
        textPaint.setTextSize(panelH * 0.10f);
        textPaint.setColor(onPctColor);
        // The deviation baseline sits 1.25 line heights below the value.
        final float pctLineY = pctBaseY + panelH * 0.10f * 1.25f;
        if (!pctStr.isEmpty()) {
            final float wP = textPaint.measureText(pctStr);
            // Scales the text down so the line fits panelW; the wP > 0 check avoids dividing by
            // zero.
            if (wP > panelW && wP > 0) textPaint.setTextSize(textPaint.getTextSize() * panelW / wP);
            canvas.drawText(pctStr, side, pctLineY, textPaint);
        }
        // Status line below the deviation, chosen from the state flags.
        final float readyBaseY = (panelH - (pctLineY - barTop)) * 0.45f + pctLineY;
        String line = null;
        // Bit 4 wins over bit 2. With bit 2 set, a line is shown only when bit 0x10 is also set;
        // otherwise line stays null and the arrow or hint branch below is used.
        if ((d.count & 4) != 0) {
            line = TuneUtil.getStringOrFallback(getContext(), 2504);
        } else if ((d.count & 2) != 0) {
            line = (d.count & 0x10) == 0 ? null : TuneUtil.getStringOrFallback(getContext(), 2506);
        } else {
            line = TuneUtil.getStringOrFallback(getContext(), 2505);
        }
        if (line != null) {
            textPaint.setTextSize(panelH * 0.10f * 0.8f);
            textPaint.setColor(0xFFFFC53D);
            final float wL = textPaint.measureText(line);
            if (wL > panelW && wL > 0) textPaint.setTextSize(textPaint.getTextSize() * panelW / wL);
            canvas.drawText(line, side, readyBaseY, textPaint);
        } else if (d.ready) {
            // Arrow rotated toward the correction, followed by a short instruction.
            final float tickSize = panelH * 0.10f * 1.5f;  // bigger than the text beside it
            final float cx = side + tickSize / 2f, cy = readyBaseY - panelH * 0.10f * 0.35f;
            // pending is the x component and tick points up, negated for screen y: pending=1,
            // tick=0 gives 0° (right); pending=0, tick=1 gives -90° (up). When both are 0 the
            // arrow points right.
            double a = Math.atan2((double) -d.tick, d.pending), rot = Math.toDegrees(a);
            // save/restore limits the rotation to the arrow, so the text drawn next stays level.
            canvas.save();
            canvas.rotate((float) rot, cx, cy);
            tickPaint.setColor(0xFFFFB020);
            tickPaint.setStrokeWidth(tickSize * 0.13f);
            tickPath.reset();
            tickPath.moveTo(cx - tickSize * 0.40f, cy);
            tickPath.lineTo(cx + tickSize * 0.40f, cy);
            tickPath.moveTo(cx + tickSize * 0.12f, cy - tickSize * 0.28f);  // chevron tip at +x
            tickPath.lineTo(cx + tickSize * 0.40f, cy);
            tickPath.lineTo(cx + tickSize * 0.12f, cy + tickSize * 0.28f);
            canvas.drawPath(tickPath, tickPaint);
            canvas.restore();
            textPaint.setTextSize(panelH * 0.10f);
            textPaint.setColor(0xFFFFB020);
            final String pendingHint = d.pending > 0 ? TuneUtil.getStringOrFallback(getContext(), 2514)
                    : d.pending < 0 ? TuneUtil.getStringOrFallback(getContext(), 2515) : "";
            final String tickHint = d.tick > 0 ? TuneUtil.getStringOrFallback(getContext(), 2516)
                    : d.tick < 0 ? TuneUtil.getStringOrFallback(getContext(), 2517) : "";
            // When both directions are non-empty they are joined through format id 2518; otherwise
            // whichever one exists is used.
            String fix = pendingHint.isEmpty() ? tickHint
                    : tickHint.isEmpty() ? pendingHint : TuneUtil.formatText(getContext(), 2518, pendingHint, tickHint);
            // Capitalises the first letter of the joined hint; an empty fix leaves an empty
            // message.
            String msg = !fix.isEmpty() ? Character.toUpperCase(fix.charAt(0)) + fix.substring(1) : "";
            final float msgLeft = side + tickSize + panelH * 0.10f * 0.4f, maxW = panelW - (msgLeft - side);
            // The width is measured at the base size panelH*0.10, so the ratio maxW/width gives
            // the size that fits exactly.
            if (textPaint.measureText(msg) > maxW && maxW > 0)
                textPaint.setTextSize(panelH * 0.10f * maxW / textPaint.measureText(msg));
            canvas.drawText(msg, msgLeft, readyBaseY, textPaint);
        } else {
            // allOptimised holds only if every one of the 25 bins has bit 1 or bit 2; anyRequested
            // is set by any bin with bit 4. These pick one of three hints.
            boolean allOptimised = true, anyRequested = false;
            for (int i = 0; i < 25; i++) {
                final int bi = b[i];
                if ((bi & 4) != 0) anyRequested = true;
                if ((bi & 1) == 0 && (bi & 2) == 0) allOptimised = false;
            }
            final String hint = allOptimised ?
                    TuneUtil.getStringOrFallback(getContext(), 2507)
                    : (anyRequested ? TuneUtil.getStringOrFallback(getContext(), 2508)
                    : TuneUtil.getStringOrFallback(getContext(), 2509));
            textPaint.setTextSize(panelH * 0.10f);
            textPaint.setColor(allOptimised ? 0xFF3DDC84 : 0xFFF2F4F7);
            final float wH = textPaint.measureText(hint);
            if (wH > panelW && wH > 0) textPaint.setTextSize(textPaint.getTextSize() * panelW / wH);
            canvas.drawText(hint, side, readyBaseY, textPaint);
        }

        // Status/footer line (bottom, smaller).
        final String footer = TuneUtil.formatText(getContext(), 2510,
                (d.count & 2) != 0 ? ((d.count & 4) != 0 ? TuneUtil.getStringOrFallback(getContext(), 2504)
                        : TuneUtil.getStringOrFallback(getContext(), (d.count & 8) != 0 ? 2511 : 2512))
                : TuneUtil.getStringOrFallback(getContext(), 2513), d.index);
        // The footer formats id 2510 with d.index and a status: when count bit 2 is set, bit 4
        // gives id 2504, else bit 8 picks 2511 or 2512; otherwise 2513.
        final float lblSize = Math.max(TuneUtil.dpToPixelsFloat(getResources(),10f), panelH * 0.05f);
        textPaint.setTextSize(lblSize);
        textPaint.setColor(0xFF8A9099);
        final float wF = textPaint.measureText(footer);
        if (wF > panelW && wF > 0) textPaint.setTextSize(textPaint.getTextSize() * panelW / wF);
        // The baseline sits 2dp above the panel bottom so descenders are not clipped.
        canvas.drawText(footer,
                side, barTop + panelH - TuneUtil.dpToPixelsFloat(getResources(),2f), textPaint);
    }
}
