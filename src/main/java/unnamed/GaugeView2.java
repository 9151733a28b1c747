/*
 * Draws a car-dashboard screen around a round dial centred at (640,360) on a canvas whose side
 * panels reach x 0 and x 1280. The dial has a tach band or sweep fill, ticks, a needle, and eight
 * value rows (four per side) with vertical bars, three zone boxes, a rounded numeric readout and
 * four shift lamps. applyTheme resolves every colour from a ThemeColors instance plus per-element
 * overrides and clears shadersBuilt, and draw lazily rebuilds its gradients before painting
 * everything with one shared Paint and RectF. Callers set rawValue, smoothed.value, maxValue,
 * targetValue, segments, animMode and needleStyle before calling draw. Colours such as faceColor
 * stay 0 until applyTheme has run once.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;

public final class GaugeView2 {

    /**
     * Shared by every draw step (the flag 1 is Paint.ANTI_ALIAS_FLAG); each step sets the style,
     * colour, width and shader it needs, and shaders are reset to null after use so later
     * plain-colour draws are not tinted.
     */
    public final Paint paint = new Paint(1);
    public final RectF rectBuffer = new RectF();

    /**
     * Cache key for applyTheme, compared by reference with the incoming theme.
     */
    public ThemeColors lastStyle;
    /**
     * 1 for day and 0 for night once applyTheme has run; the initial -1 matches neither, so the
     * first call always computes colours.
     */
    public int lastMode = -1;

    public int faceColor;
    public int labelColor;
    public int valueColor;

    public int tickLabelColor;
    public int animMode = 0;
    public int auxColor = -1;

    public int accentColor;
    public int needleColor;
    public int needleShadowColor = -7399662;
    public int hubColor = -15855340;
    public int hubRingColor;

    public int warnColor;
    public int warnShade = -12970477;

    public int cautionColor;
    public int cautionShade = -12964844;

    public int bandColor;
    public int trackColor = -15131358;
    public int tickColor = -12959672;
    public int dimColor = -15986925;
    public int gradientBase;

    public int ringColor;
    public int bezelColor;
    public int fillColor = -14311169;
    public int fillHighColor = -50384;
    public int alpha = 255;

    /**
     * A NaN value means no smoothed reading, and draw then falls back to rawValue for the sweep
     * and the needle.
     */
    public final PercentOrFixedValue smoothed = new PercentOrFixedValue();
    /**
     * Four entries, one per vertical band between consecutive bandStops; left and right panels
     * share them because their bands have the same y ranges.
     */
    public final LinearGradient[] faceShaders = new LinearGradient[4];
    public final LinearGradient[] sheenShaders = new LinearGradient[4];
    /**
     * Three entries, one per zone box in zoneTops, each spanning the box's 54 px height.
     */
    public final LinearGradient[] zoneFaceShaders = new LinearGradient[3];
    public final LinearGradient[] zoneSheenShaders = new LinearGradient[3];
    public SweepGradient sweepShader;
    /**
     * Cleared by applyTheme and set by draw once the shaders and sweepShader have been rebuilt
     * from the current colours.
     */
    public boolean shadersBuilt;
    /**
     * Five y stops bound four panel bands per side: 20–190, 190–360, 360–530 and 530–700.
     */
    public static final float[] bandStops = new float[] { 20.0f, 190.0f, 360.0f, 530.0f, 700.0f };
    /**
     * Indices 0–3 hold the left-side panels and 4–7 the right-side panels for the same bands.
     */
    public final Path[] arcPaths = new Path[8];
    /**
     * Three offset copies of one bracket outline, drawn as highlight, shade and main stroke.
     */
    public final Path[] markPaths = new Path[3];

    // Side panel outline: horizontal edges from the screen border to the dial circle (radius 352), joined by the dial arc.
    public static Path buildArcPath(float topY, float bottomY, boolean leftSide) {
        // 123904 is 352², so dx is the horizontal half-width of the dial circle at this y; y must
        // stay within 352 of the centre or sqrt returns NaN. For topY 20, dy = -340 and dx =
        // sqrt(8304) ≈ 91.1.
        float dy1 = topY - 360.0f;
        float dx1 = (float) Math.sqrt(123904.0f - (dy1 * dy1));
        float dy2 = bottomY - 360.0f;
        float dx2 = (float) Math.sqrt(123904.0f - (dy2 * dy2));
        float x1 = leftSide ? 640.0f - dx1 : 640.0f + dx1;
        float x2 = leftSide ? 640.0f - dx2 : 640.0f + dx2;
        float edgeX = leftSide ? 0.0f : 1280.0f;
        // Angles are in degrees measured clockwise from +x, as Android arcs expect. On the left
        // side, y 20 gives about -105°, y 190 about -151° and y 360 exactly 180°.
        double startAngle = Math.toDegrees(Math.atan2(dy1, x1 - 640.0f));
        double sweepAngle = Math.toDegrees(Math.atan2(dy2, x2 - 640.0f)) - startAngle;
        // Wrapping keeps the arc on the short way round the circle. For the left band 190–360 the
        // raw difference is 180 - (-151.1) = 331.1°, which wraps to -28.9°, an anticlockwise sweep
        // along the side facing the panel.
        while (sweepAngle > 180.0d) {
            sweepAngle -= 360.0d;
        }
        while (sweepAngle < -180.0d) {
            sweepAngle += 360.0d;
        }
        Path path = new Path();
        path.moveTo(edgeX, topY);
        path.lineTo(x1, topY);
        // The arc begins at (x1, topY), where the preceding line already ends, and finishes at
        // (x2, bottomY), so the outline closes with a straight edge back to the screen border.
        path.arcTo(new RectF(288.0f, 8.0f, 992.0f, 712.0f), (float) startAngle, (float) sweepAngle);
        path.lineTo(edgeX, bottomY);
        path.close();
        return path;
    }
    /**
     * Each pair is {top y, height} of one row's vertical bar; rows are 170 px apart and are reused
     * for both sides.
     */
    public static final float[][] digitBoxes = new float[][] { new float[] { 36.0f, 138.0f }, new float[] { 206.0f, 138.0f }, new float[] { 376.0f, 138.0f }, new float[] { 546.0f, 138.0f } };
    /**
     * Text baselines of the value line in each of the four rows; the label sits 34 px below.
     */
    public static final float[] valueBaselines = new float[] { 128.0f, 298.0f, 468.0f, 638.0f };
    public final Path needlePath = new Path();
    public final Path needleAltPath = new Path();
    /**
     * lastNames and upperNames cache each row's uppercased label, and lastValues and
     * formattedValues cache each row's unit string with its leading space.
     */
    public final String[] lastNames = new String[8];
    public final String[] upperNames = new String[8];
    public final String[] lastValues = new String[8];
    public final String[] formattedValues = new String[8];
    public final float[] tickLines = new float[52];
    /**
     * zoneLabels are fixed in the constructor; zoneLabelSizes hold the text size that fits each
     * label into its box.
     */
    public final String[] zoneLabels = new String[3];
    public final float[] zoneLabelSizes = new float[3];
    /**
     * Tops of the three 54 px zone boxes, 58 px apart.
     */
    public static final float[] zoneTops = new float[] { 420.0f, 478.0f, 536.0f };
    /**
     * Rows 0–3 are the left side and 4–7 the right side; all eight are filled in the constructor,
     * so draw never meets a null entry.
     */
    public GaugeReading2[] segments = new GaugeReading2[8];
    /** The tach mode the layout pins (tachMode), or -1 to let the tune set animMode. */
    public int forcedMode = -1;
    /**
     * lastUnitText caches unitText by reference so unitSuffix, the text with a leading space, is
     * rebuilt only when a different string arrives.
     */
    public String lastUnitText;
    public String unitSuffix = "";
    /**
     * Thresholds for the four shift lamps from bottom to top; the first two light in the caution
     * colour and the last two in the warn colour.
     */
    public final float[] zoneThresholds = new float[] { 5000.0f, 5750.0f, 6250.0f, 6800.0f };
    /**
     * Long.MIN_VALUE acts as a never-seen value, so the first non-NaN reading is always formatted.
     */
    public long lastRounded = Long.MIN_VALUE;
    public String roundedText = "--";
    /**
     * Thirteen labels, one per tick at each thousand from 0 up to 12.
     */
    public static final String[] tickLabels = new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12" };
    public Typeface lastTypeface;

    /**
     * Values shared by the dial: the fill and needle fraction is value / max(1, maxValue), and
     * targetValue marks where the warn zone begins.
     */
    public float rawValue = 0.0f;
    public float maxValue = 8000.0f;
    public float targetValue = 6800.0f;
    /**
     * "speed" draws the prebuilt needlePath, "oem" draws the slim tapered needle, and any other
     * string draws the wider tapered needle.
     */
    public String needleStyle = "speed";
    public String lastNeedleMode;
    public String dashText = "–";
    public String unitText = "";
    public String unitDashText = "--";

    public Typeface regularTypeface = Typeface.DEFAULT;
    public Typeface boldTypeface = Typeface.DEFAULT_BOLD;

    public GaugeView2(Context context) {
        this.smoothed.value = Double.NaN;
        // Each zone label is uppercased with the app locale; a null lookup becomes an empty string
        // so measureText and drawText in draw get a non-null value.
        this.zoneLabels[0] = TuneUtil.getStringOrFallback(context, 677);
        String[] strArr = this.zoneLabels;
        strArr[0] = strArr[0] == null ? "" : strArr[0].toUpperCase(LocaleManager.currentLocale);
        this.zoneLabels[1] = TuneUtil.getStringOrFallback(context, 678);
        String[] strArr2 = this.zoneLabels;
        strArr2[1] = strArr2[1] == null ? "" : strArr2[1].toUpperCase(LocaleManager.currentLocale);
        this.zoneLabels[2] = TuneUtil.getStringOrFallback(context, 679);
        String[] strArr3 = this.zoneLabels;
        strArr3[2] = strArr3[2] == null ? "" : strArr3[2].toUpperCase(LocaleManager.currentLocale);
        for (int i = 0; i < 8; i++) {
            this.segments[i] = new GaugeReading2();
        }
        // Band i uses stops i and i+1; the same band is built for the left panel at i and the
        // right panel at i + 4.
        for (int i2 = 0; i2 < 4; i2++) {
            this.arcPaths[i2] = buildArcPath(bandStops[i2], bandStops[i2 + 1], true);
            this.arcPaths[i2 + 4] = buildArcPath(bandStops[i2], bandStops[i2 + 1], false);
        }
        // The arguments do not match the parameter names: for the first mark the outline runs from
        // (977,401) left to (704,401), curves through (681,401) to (681,428), then drops to
        // (681,697).
        this.markPaths[0] = buildMarkerPath(401.0f, 704.0f, 401.0f, 681.0f, 401.0f, 681.0f, 428.0f, 681.0f);
        this.markPaths[1] = buildMarkerPath(411.0f, 708.0f, 411.0f, 691.0f, 411.0f, 691.0f, 424.0f, 691.0f);
        this.markPaths[2] = buildMarkerPath(406.0f, 706.0f, 406.0f, 686.0f, 406.0f, 686.0f, 426.0f, 686.0f);
        // Builds a needle pointing straight down from the pivot, which is 90° on the canvas and so
        // the dial's zero. It is 20 px wide at a rounded tail centred 38 px above the pivot and
        // narrows to 10 px at a rounded tip reaching y 685. draw only rotates it by the value
        // angle.
        this.needlePath.moveTo(630.0f, 322.0f);
        RectF rect = new RectF(630.0f, 312.0f, 650.0f, 332.0f);
        this.needlePath.arcTo(rect, 180.0f, 180.0f);
        this.needlePath.lineTo(645.0f, 680.0f);
        rect.set(635.0f, 675.0f, 645.0f, 685.0f);
        this.needlePath.arcTo(rect, 0.0f, 180.0f);
        this.needlePath.lineTo(630.0f, 322.0f);
        this.needlePath.close();
    }

    /**
     * Makes an open L-shaped stroke: from (977, startY) to (lineX, lineY), a quadratic curve to
     * (endX, endY), then a line to (finalX, 697).
     */
    public static Path buildMarkerPath(float startY, float lineX, float lineY, float ctrlX, float ctrlY, float endX, float endY, float finalX) {
        Path path = new Path();
        path.moveTo(977.0f, startY);
        path.lineTo(lineX, lineY);
        path.quadTo(ctrlX, ctrlY, endX, endY);
        path.lineTo(finalX, 697.0f);
        return path;
    }

    /**
     * Colors are recomputed only when the theme instance or the day/night flag changes. The
     * element and cfg overrides are read only then, so changing them alone under the same theme
     * has no effect. Clearing shadersBuilt makes the next draw rebuild its gradients from the
     * new colors.
     */
    public final void applyTheme(ThemeColors theme, boolean isDay, TplElement element, Dashboard cfg) {
        if (theme != lastStyle || lastMode != (isDay ? 1 : 0)) {
            lastStyle = theme;
            // The day/night flag is stored as an int so it can be compared with the initial -1.
            lastMode = isDay ? 1 : 0;
            if (isDay) {
                faceColor = theme.tileBgDay;
                labelColor = theme.tileLblDay;
                valueColor = theme.tileValDay;
            } else {
                faceColor = theme.tileBgNight;
                labelColor = theme.tileLblNight;
                valueColor = theme.tileValNight;
            }
            tickLabelColor = theme.getTextColor(isDay);
            if (isDay) {
                needleColor = theme.accentDay;
                hubRingColor = theme.centerDay;
                warnColor = theme.dangerDay;
                cautionColor = theme.warnDay;
                gradientBase = theme.bgDay;
            } else {
                needleColor = theme.accentNight;
                hubRingColor = theme.centerNight;
                warnColor = theme.dangerNight;
                cautionColor = theme.warnNight;
                gradientBase = theme.bgNight;
            }
            fillColor = isDay ? theme.fillLoDay : theme.fillLoNight;
            fillHighColor = isDay ? theme.fillHiDay : theme.fillHiNight;
            alpha = theme.fillOpacity;
            // Each override is read only when the element has the key, so theme colours stay in
            // place otherwise; the second argument to parseColor names the same slot as the
            // getStringOr default.
            if (element.hasValue("fillColor")) {
                String raw0 = element.getStringOr("fillColor", "accent");
                fillColor = cfg.parseColor(raw0, "accent");
            }
            if (element.hasValue("fillHigh")) {
                String raw1 = element.getStringOr("fillHigh", "danger");
                fillHighColor = cfg.parseColor(raw1, "danger");
            }
            if (element.hasValue("needleColor")) {
                String raw2 = element.getStringOr("needleColor", "needle");
                needleColor = cfg.parseColor(raw2, "needle");
            }
            // Derived after the optional needleColor override so the 1 px outline follows the
            // colour the needle actually uses (-16777216 is opaque black, -1 opaque white).
            needleShadowColor = DashPrefs.blendColor(needleColor, -16777216, 0.38f);
            if (element.hasValue("hubColor")) {
                String raw3 = element.getStringOr("hubColor", "center");
                hubColor = cfg.parseColor(raw3, "center");
            } else {
                // Without an override the hub is derived from the face colour, so it changes with
                // day/night mode.
                hubColor = DashPrefs.blendColor(faceColor, -16777216, 0.32f);
            }
            trackColor = DashPrefs.blendColor(faceColor, -1, 0.02f);
            tickColor = DashPrefs.blendColor(faceColor, -1, 0.166f);
            warnShade = DashPrefs.blendColor(warnColor, -16777216, 0.77f);
            cautionShade = DashPrefs.blendColor(cautionColor, -16777216, 0.77f);
            dimColor = DashPrefs.blendColor(faceColor, -16777216, 0.42f);
            // Unlike the other overrides, band and ring are always read, and the "accent" default
            // applies when the element lacks them.
            String raw4 = element.getStringOr("band", "accent");
            bandColor = cfg.parseColor(raw4, "accent");
            String raw5 = element.getStringOr("ring", "accent");
            ringColor = cfg.parseColor(raw5, "accent");
            bezelColor = DashPrefs.blendColor(faceColor, -16777216, 0.78f);
            shadersBuilt = false;
        }
    }

    public final void draw(Canvas canvas) {
        if (!this.shadersBuilt) {
            // The gradients depend on gradientBase, faceColor, fillColor and alpha, so they are
            // rebuilt here whenever applyTheme has cleared the flag.
            for (int i2 = 0; i2 < 4; i2++) {
                this.faceShaders[i2] = createFaceShader(bandStops[i2], bandStops[i2 + 1]);
                this.sheenShaders[i2] = createSheenShader(bandStops[i2], bandStops[i2 + 1]);
            }
            for (int i3 = 0; i3 < 3; i3++) {
                this.zoneFaceShaders[i3] = createFaceShader(zoneTops[i3], zoneTops[i3] + 54.0f);
                this.zoneSheenShaders[i3] = createSheenShader(zoneTops[i3], zoneTops[i3] + 54.0f);
            }
            // Fill colours get the theme's fillOpacity as alpha here, so changing alpha takes
            // effect only after the next rebuild.
            int baseColor = ThemeColors.withAlpha(this.fillColor, this.alpha);
            int highColor = ThemeColors.withAlpha(this.fillHighColor, this.alpha);
            // The stops are chosen for the 81.8° rotation below: 0.0227778 × 360 = 8.2°, so the
            // base colour holds from 81.8° up to 90° (scale zero), then blends to the high colour,
            // which it reaches at 0.7727778 × 360 + 81.8 = 360°, the end of the 270° scale.
            SweepGradient sweep0 = new SweepGradient(640.0f, 360.0f, new int[]{baseColor, baseColor, highColor, highColor}, new float[]{0.0f, 0.02277777f, 0.7727778f, 1.0f});
            Matrix matrix = new Matrix();
            // Rotating by 81.8° aligns the gradient's 0 with the start angle of the arcs drawn in
            // the sweep branch.
            matrix.setRotate(81.8f, 640.0f, 360.0f);
            sweep0.setLocalMatrix(matrix);
            this.sweepShader = sweep0;
            this.shadersBuilt = true;
        }
        // Each side panel is drawn in three passes: a sheen fill, a 9 px bezel stroke, then a 5 px
        // gradient stroke on top of it, which leaves a two-tone border.
        for (int i4 = 0; i4 < 8; i4++) {
            Path arc = this.arcPaths[i4];
            // Left and right panels with the same i % 4 cover the same y band, so they share one
            // gradient.
            int idx = i4 % 4;
            this.paint.setStyle(Paint.Style.FILL);
            this.paint.setShader(this.sheenShaders[idx]);
            this.paint.setColor(this.faceColor);
            canvas.drawPath(arc, this.paint);
            this.paint.setShader(null);
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setStrokeJoin(Paint.Join.ROUND);
            this.paint.setColor(this.bezelColor);
            this.paint.setStrokeWidth(9.0f);
            canvas.drawPath(arc, this.paint);
            this.paint.setShader(this.faceShaders[idx]);
            this.paint.setStrokeWidth(5.0f);
            canvas.drawPath(arc, this.paint);
            this.paint.setShader(null);
        }
        // Vertical bars: a 12 px track at x 12 (left) or 1256 (right), then a fill anchored at the
        // box bottom whose height is the box height times the clamped segment value, so it grows
        // upward.
        for (int i5 = 0; i5 < 8; i5++) {
            boolean isLeft = i5 < 4;
            float[] box = digitBoxes[i5 % 4];
            float x = isLeft ? 12.0f : 1256.0f;
            this.paint.setStyle(Paint.Style.FILL);
            this.paint.setColor(this.trackColor);
            this.rectBuffer.set(x, box[0], x + 12.0f, box[0] + box[1]);
            canvas.drawRoundRect(this.rectBuffer, 4.0f, 4.0f, this.paint);
            float fillFrac = SyncUtil.clamp01(this.segments[i5].value);
            float fillH = box[1] * fillFrac;
            int state = this.segments[i5].state;
            // State 2 or above uses the warn colour and 1 the caution colour; the same choice is
            // repeated for the value text and its unit.
            this.paint.setColor(state >= 2 ? this.warnColor : state == 1 ? this.cautionColor : this.valueColor);
            this.rectBuffer.set(x, (box[0] + box[1]) - fillH, x + 12.0f, box[0] + box[1]);
            canvas.drawRoundRect(this.rectBuffer, 4.0f, 4.0f, this.paint);
        }
        String[] localNames = this.lastNames;
        String[] upperNames = this.upperNames;
        String[] formattedValues = this.formattedValues;
        for (int i6 = 0; i6 < 8; i6++) {
            boolean isLeft2 = i6 < 4;
            float startX = isLeft2 ? 46.0f : 1092.0f;
            float maxWidth = isLeft2 ? 240.0f : 160.0f;
            float baseline = valueBaselines[i6 % 4];
            this.paint.setTextAlign(Paint.Align.LEFT);
            this.paint.setStyle(Paint.Style.FILL);
            this.paint.setTypeface(this.boldTypeface);
            GaugeReading2 segment = this.segments[i6];
            String value = segment.displayValue != null ? segment.displayValue : "--";
            String valueDesc = segment.description != null ? segment.description : "";
            // Compared by reference, so the unit is reformatted only when a different String
            // instance arrives.
            if (valueDesc != this.lastValues[i6]) {
                this.lastValues[i6] = valueDesc;
                // A space goes before the unit except for units starting with "°" or exactly "%":
                // "bar" becomes " bar", "°C" stays "°C", and empty stays empty.
                formattedValues[i6] = valueDesc.isEmpty() ? "" : (valueDesc.startsWith("°") || valueDesc.equals("%") ? "" : " ") + valueDesc;
            }
            String unitText = formattedValues[i6];
            float valSize = 66.0f;
            float unitSize = 30.0f;
            this.paint.setTextSize(66.0f);
            // Value and unit are measured at their full sizes of 66 and 30 px so their combined
            // width can be checked against the slot.
            float valWidth = this.paint.measureText(value);
            float unitWidth;
            if (!unitText.isEmpty()) {
                this.paint.setTextSize(30.0f);
                unitWidth = this.paint.measureText(unitText);
            } else {
                unitWidth = 0.0f;
            }
            float totalWidth = valWidth + unitWidth;
            // Shrink value and unit together so they fit the slot width
            if (totalWidth > maxWidth && totalWidth > 0.0f) {
                // Both sizes shrink by the same factor. On the left (240 px slot), a 200 px value
                // plus an 80 px unit gives a scale of 240/280 ≈ 0.857, so the sizes become about
                // 56.6 and 25.7.
                float scale = maxWidth / totalWidth;
                valSize = 66.0f * scale;
                unitSize = 30.0f * scale;
            }
            int state1 = segment.state;
            this.paint.setColor(state1 >= 2 ? this.warnColor : state1 == 1 ? this.cautionColor : this.valueColor);
            this.paint.setTextSize(valSize);
            canvas.drawText(value, startX, baseline, this.paint);
            if (!unitText.isEmpty()) {
                // Measured again at the final value size so the unit starts right after the drawn
                // value.
                float vWidth = this.paint.measureText(value);
                int state2 = segment.state;
                int valColor = state2 >= 2 ? this.warnColor : state2 == 1 ? this.cautionColor : this.valueColor;
                int dimmed = DashPrefs.blendColor(valColor, -16777216, 0.18f);
                this.paint.setColor(dimmed);
                this.paint.setTextSize(unitSize);
                canvas.drawText(unitText, startX + vWidth, baseline, this.paint);
            }
            this.paint.setTypeface(this.regularTypeface);
            this.paint.setColor(this.labelColor);
            this.paint.setTextSize(20.0f);
            String label3 = segment.label;
            // The upperNames null check forces the first computation even when the label is null,
            // because a null label would otherwise match the initial null in localNames.
            if (upperNames[i6] == null || label3 != localNames[i6]) {
                localNames[i6] = label3;
                upperNames[i6] = label3 != null ? label3.toUpperCase(LocaleManager.currentLocale) : "";
            }
            canvas.drawText(upperNames[i6], startX, baseline + 34.0f, this.paint);
        }
        this.paint.setTypeface(this.regularTypeface);
        // Modes 0 and 3 show a fixed coloured band with a warn zone. Other modes show a fill that
        // sweeps with the value; the needle below is drawn only for modes 0 and 2.
        if (this.animMode == 0 || this.animMode == 3) {
            this.paint.setStrokeCap(Paint.Cap.BUTT);
            // Math.max(1, maxValue) keeps the division away from zero and negative values. For
            // target 6800 and max 8000 the fraction is 0.85.
            float targetFrac = SyncUtil.clamp01(this.targetValue / Math.max(1.0f, this.maxValue));
            // The 286.4° arcs run from 81.8° to 368.2°, leaving 8.2° beyond each end of the 270°
            // scale that spans 90° to 360°.
            drawArcSegment(canvas, 322.0f, 40.0f, this.bezelColor, 81.8f, 286.4f);
            drawArcSegment(canvas, 322.0f, 28.0f, this.bandColor, 81.8f, 286.4f);
            // In this mode the warn zone lights only when rawValue reaches targetValue. With
            // fraction 0.85 it starts at 90 + 229.5 = 319.5° and sweeps 40.5° to 360°.
            if (this.rawValue >= this.targetValue) {
                drawArcSegment(canvas, 322.0f, 28.0f, this.warnColor, (targetFrac * 270.0f) + 90.0f, (1.0f - targetFrac) * 270.0f);
            }
            drawArcSegment(canvas, 311.0f, 2.0f, DashPrefs.blendColor(this.bandColor, -1, 0.6f), 81.8f, 286.4f);
            drawArcSegment(canvas, 286.0f, 3.0f, DashPrefs.blendColor(this.bandColor, -16777216, 0.6f), 81.8f, 286.4f);
            drawRingCircle(canvas, 340.0f, 9.0f, this.ringColor);
            drawRingCircle(canvas, 345.0f, 2.5f, DashPrefs.blendColor(this.ringColor, -1, 0.45f));
            drawRingCircle(canvas, 335.0f, 2.0f, DashPrefs.blendColor(this.ringColor, -16777216, 0.5f));
        } else {
            this.paint.setStrokeCap(Paint.Cap.BUTT);
            double raw = this.rawValue;
            // The sweep uses the smoothed value when one is set and rawValue otherwise; a NaN
            // result gives an empty fill.
            double raw2 = this.smoothed.value;
            if (Double.isNaN(raw2)) {
                raw2 = raw;
            }
            float smoothVal = (float) raw2;
            float frac = Float.isNaN(smoothVal) ? 0.0f : SyncUtil.clamp01(smoothVal / Math.max(1.0f, this.maxValue));
            float targetFrac2 = SyncUtil.clamp01(this.targetValue / Math.max(1.0f, this.maxValue));
            drawArcSegment(canvas, 322.0f, 40.0f, this.bezelColor, 81.8f, 286.4f);
            // Fractions of 0.001 or less draw no fill, and a missing sweepShader skips the fill as
            // well.
            if (frac > 0.001f && this.sweepShader != null) {
                float valueEnd = 90.0f + (270.0f * frac);
                float overEnd = 90.0f + (270.0f * targetFrac2);
                boolean isOver = frac > targetFrac2;
                // Past the target, the gradient fill stops at the target angle and the excess is
                // drawn in the warn colour. For value 7200, max 8000 and target 6800: the fill
                // covers 81.8° to 319.5°, and the warn arc runs from 319.5° to 333°.
                float end = isOver ? overEnd : valueEnd;
                this.paint.setStyle(Paint.Style.STROKE);
                this.paint.setStrokeWidth(28.0f);
                this.paint.setShader(this.sweepShader);
                this.rectBuffer.set(318.0f, 38.0f, 962.0f, 682.0f);
                // The rectangle is the radius-322 circle that drawArcSegment would use; it is
                // drawn here directly because the stroke needs the sweep shader instead of a plain
                // colour.
                canvas.drawArc(this.rectBuffer, 81.8f, end - 81.8f, false, this.paint);
                this.paint.setShader(null);
                if (isOver) {
                    drawArcSegment(canvas, 322.0f, 28.0f, ThemeColors.withAlpha(this.warnColor, this.alpha), overEnd, valueEnd - overEnd);
                }
            }
            drawRingCircle(canvas, 340.0f, 9.0f, this.ringColor);
            drawRingCircle(canvas, 345.0f, 2.5f, DashPrefs.blendColor(this.ringColor, -1, 0.45f));
            drawRingCircle(canvas, 335.0f, 2.0f, DashPrefs.blendColor(this.ringColor, -16777216, 0.5f));
        }
        float[] lines = this.tickLines;
        // Ticks sit at each whole thousand up to maxValue, at most 12 divisions. tickLines holds 13 ticks
        // × 4 coordinates = 52 floats and tickLabels has 13 entries, so 12 is the most both arrays
        // allow. For example, maxValue 8000 gives 8 divisions 33.75° apart.
        int totalR = (int) (this.maxValue / 1000.0f);
        int segments = Math.max(0, Math.min(12, totalR));
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setColor(this.tickColor);
        this.paint.setStrokeWidth(2.5f);
        for (int i7 = 0; i7 <= segments; i7++) {
            // Tick i sits at 90° + 270° × i × 1000 / maxValue. If maxValue is not a whole thousand
            // the last tick falls short of the scale end, and above 12000 ticks stop at 12 (for
            // max 15000, tick 12 lands at 306°).
            double angle = Math.toRadians((270.0d * i7 * 1000.0d) / Math.max(1.0f, this.maxValue) + 90.0d);
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            int base = i7 * 4;
            // Each tick is a radial segment from radius 300 to radius 334 around the dial centre.
            lines[base] = (300.0f * cos) + 640.0f;
            lines[base + 1] = (300.0f * sin) + 360.0f;
            lines[base + 2] = (334.0f * cos) + 640.0f;
            lines[base + 3] = (334.0f * sin) + 360.0f;
        }
        // Only the first (segments + 1) × 4 floats are drawn, so values left over from an earlier,
        // larger maxValue are ignored.
        canvas.drawLines(lines, 0, (segments + 1) * 4, this.paint);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setTypeface(this.boldTypeface);
        this.paint.setTextAlign(Paint.Align.CENTER);
        this.paint.setTextSize(40.0f);
        for (int i8 = 0; i8 <= segments; i8++) {
            double angle2 = Math.toRadians((270.0d * i8 * 1000.0d) / Math.max(1.0f, this.maxValue) + 90.0d);
            float cos2 = (float) Math.cos(angle2);
            float sin2 = (float) Math.sin(angle2);
            this.paint.setColor(this.tickLabelColor);
            // Labels sit at radius 258 with the baseline shifted 14 px down; they use the same
            // angle formula as the ticks.
            canvas.drawText(tickLabels[i8], (258.0f * cos2) + 640.0f, (258.0f * sin2) + 360.0f + 14.0f, this.paint);
        }
        this.paint.setTypeface(this.regularTypeface);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeJoin(Paint.Join.ROUND);
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        // The three mark outlines are drawn with round caps: a light 2.5 px highlight, a dark 2 px
        // shade, then the 9 px ring-coloured stroke.
        this.paint.setColor(DashPrefs.blendColor(this.ringColor, -1, 0.5f));
        this.paint.setStrokeWidth(2.5f);
        canvas.drawPath(this.markPaths[0], this.paint);
        this.paint.setColor(DashPrefs.blendColor(this.ringColor, -16777216, 0.55f));
        this.paint.setStrokeWidth(2.0f);
        canvas.drawPath(this.markPaths[1], this.paint);
        this.paint.setColor(this.ringColor);
        this.paint.setStrokeWidth(9.0f);
        canvas.drawPath(this.markPaths[2], this.paint);
        this.paint.setStrokeCap(Paint.Cap.BUTT);
        RectF rect = this.rectBuffer;
        float[] labels = this.zoneLabelSizes;
        String[] labelTexts = this.zoneLabels;
        // Zone boxes use the same fill, bezel and gradient-border passes as the side panels, with
        // thinner strokes.
        for (int i9 = 0; i9 < 3; i9++) {
            float top = zoneTops[i9];
            rect.set(700.0f, top, 840.0f, top + 54.0f);
            this.paint.setStyle(Paint.Style.FILL);
            this.paint.setShader(this.zoneSheenShaders[i9]);
            this.paint.setColor(this.faceColor);
            canvas.drawRoundRect(rect, 9.0f, 9.0f, this.paint);
            this.paint.setShader(null);
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setStrokeJoin(Paint.Join.ROUND);
            this.paint.setColor(this.bezelColor);
            this.paint.setStrokeWidth(7.0f);
            canvas.drawRoundRect(rect, 9.0f, 9.0f, this.paint);
            this.paint.setShader(this.zoneFaceShaders[i9]);
            this.paint.setStrokeWidth(4.0f);
            canvas.drawRoundRect(rect, 9.0f, 9.0f, this.paint);
            this.paint.setShader(null);
        }
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setTypeface(this.regularTypeface);
        this.paint.setColor(this.labelColor);
        this.paint.setTextAlign(Paint.Align.LEFT);
        // Label sizes are measured once per typeface; long labels are scaled down to fit 118 px
        if (this.lastTypeface != this.regularTypeface) {
            this.lastTypeface = this.regularTypeface;
            this.paint.setTextSize(16.0f);
            for (int i10 = 0; i10 < 3; i10++) {
                float labelWidth = this.paint.measureText(labelTexts[i10]);
                // 1888 is 16 × 118, so an overlong label gets a size that makes its width exactly
                // 118 px: a label 150 px wide at 16 px is drawn at about 12.6.
                labels[i10] = labelWidth > 118.0f ? 1888.0f / labelWidth : 16.0f;
            }
        }
        for (int i11 = 0; i11 < 3; i11++) {
            this.paint.setTextSize(labels[i11]);
            canvas.drawText(labelTexts[i11], 712.0f, zoneTops[i11] + 18.0f, this.paint);
        }
        this.paint.setTypeface(this.boldTypeface);
        this.paint.setTextAlign(Paint.Align.RIGHT);
        this.paint.setColor(this.valueColor);
        this.paint.setTextSize(37.0f);
        String valueText;
        if (!Float.isNaN(this.rawValue)) {
            // Formatting happens only when the rounded value changes, so a steady reading does no
            // string work per frame.
            long roundedRpm = Math.round(this.rawValue);
            if (roundedRpm != this.lastRounded) {
                this.lastRounded = roundedRpm;
                this.roundedText = String.valueOf(roundedRpm);
            }
            valueText = this.roundedText;
        } else {
            valueText = "--";
        }
        canvas.drawText(valueText, 830.0f, 467.0f, this.paint);
        String dash = this.dashText;
        canvas.drawText(dash, 830.0f, 525.0f, this.paint);
        this.paint.setColor(this.valueColor);
        this.paint.setTextSize(30.0f);
        float dashX = 830.0f;
        if (!this.unitText.isEmpty()) {
            // unitSuffix is drawn right-aligned at 16 px, and the dash text is placed to its left.
            if (this.unitText != this.lastUnitText) {
                this.lastUnitText = this.unitText;
                this.unitSuffix = " " + this.unitText;
            }
            this.paint.setTypeface(this.regularTypeface);
            this.paint.setColor(this.labelColor);
            this.paint.setTextSize(16.0f);
            canvas.drawText(this.unitSuffix, 830.0f, 583.0f, this.paint);
            // Measured while the paint still has the 16 px regular settings used to draw the
            // suffix, before they are switched back.
            dashX = 830.0f - this.paint.measureText(this.unitSuffix);
            this.paint.setTypeface(this.boldTypeface);
            this.paint.setColor(this.valueColor);
            this.paint.setTextSize(30.0f);
        }
        canvas.drawText(this.unitDashText, dashX, 583.0f, this.paint);
        this.paint.setTypeface(this.regularTypeface);
        int i12 = 0;
        // Four lamps at x 862 stacked upward from y 570 in 46 px steps. With rawValue 6000, the
        // two caution lamps (5000 and 5750) are lit, and the two warn lamps show their darker
        // shade.
        while (i12 < 4) {
            int yPos = 570 - (i12 * 46);
            boolean isWarn = i12 >= 2;
            // Lamps compare against rawValue, not the smoothed value used by the sweep and needle.
            boolean isOn = this.rawValue >= this.zoneThresholds[i12];
            int onColor = isWarn ? this.warnColor : this.cautionColor;
            int offColor = isWarn ? this.warnShade : this.cautionShade;
            this.paint.setStyle(Paint.Style.FILL);
            this.paint.setColor(this.dimColor);
            canvas.drawCircle(862.0f, yPos, 12.0f, this.paint);
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setColor(this.bezelColor);
            this.paint.setStrokeWidth(3.0f);
            canvas.drawCircle(862.0f, yPos, 12.0f, this.paint);
            this.paint.setStyle(Paint.Style.FILL);
            this.paint.setColor(isOn ? onColor : offColor);
            canvas.drawCircle(862.0f, yPos, 9.0f, this.paint);
            i12++;
        }
        // Modes 1 and 3 end here without a needle or hub.
        if (this.animMode != 0 && this.animMode != 2) {
            return;
        }
        Path needle = this.needlePath;
        double base2 = this.rawValue;
        // Like the sweep, the needle follows the smoothed value when set, and falls back to
        // rawValue.
        double rawVal = this.smoothed.value;
        if (Double.isNaN(rawVal)) {
            rawVal = base2;
        }
        float needleValue = (float) rawVal;
        float val;
        if (Float.isNaN(needleValue)) {
            val = 0.0f;
        } else {
            val = 270.0f * SyncUtil.clamp01(needleValue / Math.max(1.0f, this.maxValue));
        }
        if ("speed".equals(this.needleStyle)) {
            canvas.save();
            // needlePath already points at the 90° zero, so rotating by the value angle alone (0
            // to 270°) places it on the scale.
            canvas.rotate(val, 640.0f, 360.0f);
            this.paint.setStyle(Paint.Style.FILL);
            this.paint.setColor(this.needleColor);
            canvas.drawPath(needle, this.paint);
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setColor(this.needleShadowColor);
            this.paint.setStrokeWidth(1.0f);
            canvas.drawPath(needle, this.paint);
            canvas.restore();
            // The hub is drawn after the needle so it covers the needle's base.
            drawHub(canvas);
            return;
        }
        // Tapered needles are built along +x, which is 0°, so the 90° zero offset is added here.
        float angle3 = val + 90.0f;
        Path path = this.needleAltPath;
        boolean isOem = "oem".equals(this.needleStyle);
        double rad = Math.toRadians(angle3);
        float cos3 = (float) Math.cos(rad);
        float sin3 = (float) Math.sin(rad);
        // "oem" gives a 288 px needle 14 px wide at the pivot and 5 px at the tip with a 57.6 px
        // counterweight; other styles give 304 px, 20 px, 8 px and 83.2 px.
        float length = isOem ? 288.0f : 304.0f;
        float back = isOem ? 7.0f : 10.0f;
        float half = isOem ? 2.5f : 4.0f;
        float tail = isOem ? 57.600002f : 83.2f;
        float tailWidth = isOem ? 10.5f : 15.0f;
        this.paint.setShader(null);
        this.paint.setColor(this.needleColor);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(tailWidth);
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        // The counterweight runs from the centre in the direction opposite the needle.
        canvas.drawLine(640.0f, 360.0f, 640.0f - (cos3 * tail), 360.0f - (sin3 * tail), this.paint);
        this.paint.setStrokeCap(Paint.Cap.BUTT);
        // The tapered needle shape is rebuilt only when the needle style changes
        if (!this.needleStyle.equals(this.lastNeedleMode)) {
            this.lastNeedleMode = this.needleStyle;
            path.reset();
            // Built around the origin so the translate and rotate below position it;
            // lastNeedleMode starts null, so the first tapered draw always builds the path.
            path.moveTo(0.0f, back);
            path.lineTo(length, half);
            path.lineTo(length, -half);
            path.lineTo(0.0f, -back);
            path.close();
        }
        this.paint.setStyle(Paint.Style.FILL);
        canvas.save();
        canvas.translate(640.0f, 360.0f);
        canvas.rotate(angle3);
        canvas.drawPath(path, this.paint);
        canvas.restore();
        drawHub(canvas);
    }

    public final void drawArcSegment(Canvas canvas, float radius, float strokeWidth, int color, float startAngle, float sweep) {
        // A zero or negative sweep draws nothing; for example, a target equal to maxValue leaves
        // no warn zone.
        if (sweep <= 0.0f) {
            return;
        }
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setColor(color);
        this.paint.setStrokeWidth(strokeWidth);
        this.rectBuffer.set(640.0f - radius, 360.0f - radius, 640.0f + radius, 360.0f + radius);
        canvas.drawArc(this.rectBuffer, startAngle, sweep, false, this.paint);
    }

    /**
     * Three layers: a 22 px disc, a 2 px ring on its edge, and a 6.5 px centre dot in the band
     * colour.
     */
    public final void drawHub(Canvas canvas) {
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(this.hubColor);
        canvas.drawCircle(640.0f, 360.0f, 22.0f, this.paint);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setColor(this.hubRingColor);
        this.paint.setStrokeWidth(2.0f);
        canvas.drawCircle(640.0f, 360.0f, 22.0f, this.paint);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(this.bandColor);
        canvas.drawCircle(640.0f, 360.0f, 6.5f, this.paint);
    }

    /**
     * Stroked circles around the dial centre, used for the outer ring and its light and dark edge
     * lines.
     */
    public final void drawRingCircle(Canvas canvas, float radius, float strokeWidth, int color) {
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setColor(color);
        this.paint.setStrokeWidth(strokeWidth);
        canvas.drawCircle(640.0f, 360.0f, radius, this.paint);
    }

    /**
     * Vertical gradient for the border strokes: lighter at the top, the base colour at 42%, darker
     * at 58% and darkest at the bottom, with CLAMP colours beyond the range.
     */
    public final LinearGradient createFaceShader(float top, float bottom) {
        return new LinearGradient(0.0f, top, 0.0f, bottom, new int[]{DashPrefs.blendColor(this.gradientBase, -1, 0.3f), this.gradientBase, DashPrefs.blendColor(this.gradientBase, -16777216, 0.35f), DashPrefs.blendColor(this.gradientBase, -16777216, 0.72f)}, new float[]{0.0f, 0.42f, 0.58f, 1.0f}, Shader.TileMode.CLAMP);
    }

    /**
     * Two-colour vertical fill gradient spread evenly (null positions) from a slightly lightened
     * face colour to a darkened one.
     */
    public final LinearGradient createSheenShader(float top, float bottom) {
        return new LinearGradient(0.0f, top, 0.0f, bottom, new int[]{DashPrefs.blendColor(this.faceColor, -1, 0.12f), DashPrefs.blendColor(this.faceColor, -16777216, 0.35f)}, (float[]) null, Shader.TileMode.CLAMP);
    }
}
