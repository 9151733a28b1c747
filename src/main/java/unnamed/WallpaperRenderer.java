/*
 * Renders animated backdrop effects onto an Android Canvas and keeps each effect's simulation in a
 * ShapeState that persists between frames. parseEffect turns a JSON object into a MediaSource: it
 * applies a per-type preset, then overrides it with validated fields. drawMediaEffect runs once
 * per frame. It measures the time step, clears the state when the effect's identity changes, eases
 * the live level into powFactor and glow, clips the canvas, and hands off to one draw method per
 * type. Particle effects share the ShapeState arrays, which resetParticle or resetStar fill. Pixel
 * effects write state.pixels into state.buffer and stretch it over the view. The paints, path and
 * rects are instance fields reused by every draw, so draws on one renderer share those settings
 * and run one after another.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Random;

import org.json.JSONObject;

/** Draws animated backdrop effects: particles, procedural fields and wallpaper motion. */
public final class WallpaperRenderer {
    /**
     * Named glyph strings for the matrix effect; parseEffect accepts only these keys or "custom",
     * and drawMatrix falls back to the katakana entry when a set is unknown or custom text is
     * empty.
     */
    public static final HashMap<String, String> GLYPH_SETS = new HashMap<>();
    /**
     * Theme token names that isValidColor accepts in place of a hex color; they reach parseColor
     * in drawMediaEffect unresolved, together with the preset's token key.
     */
    public static final String[] COLOR_TOKENS = new String[]{
        "background", "text", "tileBg", "tileVal", "tileLbl", "edge",
        "accent", "needle", "center", "warn", "danger", "active"
    };
    /**
     * Sprite cache shared by every renderer, keyed by color and softness (see getGlowSprite); it
     * is cleared wholesale once it holds more than 64 entries.
     */
    public static final HashMap<Long, Bitmap> glowCache = new HashMap<>();
    /** Precomputed exp(-i/64): the aurora's per-pixel falloff table. */
    public static final float[] falloffTable = new float[1089];
    static {
        GLYPH_SETS.put("katakana", "\uff66\uff71\uff72\uff73\uff74\uff75\uff76\uff77\uff78\uff79\uff7a\uff7b\uff7c\uff7d\uff7e\uff7f\uff80\uff81\uff82\uff83\uff84\uff85\uff86\uff87\uff88\uff89\uff8a\uff8b\uff8c\uff8d\uff8e\uff8f\uff90\uff91\uff92\uff93\uff94\uff95\uff96\uff97\uff98\uff99\uff9a\uff9b\uff9c\uff9d0123456789:.=*+-<>");
        GLYPH_SETS.put("digits", "0123456789");
        GLYPH_SETS.put("binary", "01");
        GLYPH_SETS.put("hex", "0123456789ABCDEF");
        // Entry 64 is exp(-1) ≈ 0.368 and entry 1088 is exp(-17) ≈ 4e-8, so the table ends
        // effectively at zero.
        for (int i = 0; i < falloffTable.length; i++) {
            falloffTable[i] = (float) Math.exp(-i / 64.0);
        }
    }
    /**
     * Shared paint for shapes; every effect sets the style, shader, color and stroke it relies on,
     * because earlier effects leave theirs behind (for example stroke cap ROUND from starfield,
     * BUTT from grid).
     */
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Filtered bitmap paint so the low-resolution buffers and glyph atlas are smoothed when
     * stretched; each user restores its alpha to 255 afterward.
     */
    public final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Additive bitmap paint for glow sprites, so overlapping embers, fireflies and bokeh brighten
     * each other instead of covering one another.
     */
    public final Paint addPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Scratch path that several effects reset and rebuild within one frame.
     */
    public final Path path = new Path();
    /**
     * Scratch destination rectangle for bitmap draws and the arc bounds in drawRays.
     */
    public final RectF rectF = new RectF();
    /**
     * Scratch source rectangle that selects an atlas cell or a buffer region.
     */
    public final Rect rect = new Rect();

    public WallpaperRenderer() {
        // ADD sums source and destination channels; the mode is set once here because addPaint is
        // only ever used for glow sprites.
        addPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
    }

    /** Particle count scale for the screen area, relative to 720p. */
    public static float resolutionScale(float width, float height) {
        // Raising the area ratio to 0.75 makes counts grow slower than area: 1920x1080 gives a
        // ratio of 2.25 and 2.25^0.75 ≈ 1.84. The clamp to [0.12, 4] keeps a few particles on tiny
        // views and stops at 4x on huge ones.
        return Math.min(4f, Math.max(0.12f,
                (float) Math.pow(width * height / (1280f * 720f), 0.75)));
    }

    /**
     * Midpoint displacement: each iteration splits every segment at its midpoint and pushes that
     * midpoint along the segment's normal by a random amount in [-noise, noise], and noise halves
     * each round. The result is flat x,y pairs from start to end; k iterations give 2^k+1 points,
     * so 7 iterations give 129 points (258 floats). The first deviation is jitterFrac of the
     * straight-line length.
     */
    public static float[] jitterPath(ShapeState state, float startX, float startY, float endX,
                                      float endY, int iterations, float jitterFrac) {
        float[] pts = {startX, startY, endX, endY};
        float dev = (float) Math.hypot(endX - startX, endY - startY) * jitterFrac;
        float noise = dev;
        for (int it = 0; it < iterations; it++) {
            // p points (p-1 segments) become 2(p-1)+1 points, and the array holds two floats per
            // point: 4p-2 floats.
            float[] next = new float[2 * (pts.length / 2 - 1) * 2 + 2];
            next[0] = pts[0]; next[1] = pts[1];
            int n = 2;
            for (int i = 0; i + 3 < pts.length; i += 2) {
                float ax = pts[i], ay = pts[i + 1], bx = pts[i + 2], by = pts[i + 3];
                float dx = bx - ax, dy = by - ay;
                float length = (float) Math.hypot(dx, dy);
                // A zero-length segment would divide by zero; length 1 keeps the normal finite,
                // and it is zero anyway because dx and dy are zero.
                if (length <= 0f) length = 1f;
                float d = (state.rng.nextFloat() * 2f - 1f) * noise;
                // (-dy, dx)/length is the unit normal, so each displacement is perpendicular to
                // its segment.
                next[n++] = (ax + bx) / 2f + (-dy / length) * d;
                next[n++] = (ay + by) / 2f + (dx / length) * d;
                next[n++] = bx; next[n++] = by;
            }
            pts = next;
            // Halving the noise keeps the finer subdivisions from wiggling more than the coarse
            // ones, so the overall path shape survives.
            noise *= 0.5f;
        }
        return pts;
    }

    /** (Re)allocates the reusable frame buffer; returns false when the allocation fails. */
    public static boolean ensureBuffer(ShapeState state, int columns, int rows) {
        // The bitmap is reallocated only when the grid size changes. A resize also replaces pixels
        // and nulls heat, which tells drawFlames to rebuild its field.
        if (state.buffer == null || state.buffer.getWidth() != columns
                || state.buffer.getHeight() != rows) {
            // Clearing first means a failed allocation leaves buffer null rather than the old
            // bitmap with the wrong size.
            state.buffer = null;
            try {
                state.buffer = Bitmap.createBitmap(columns, rows, Bitmap.Config.ARGB_8888);
            } catch (Throwable t) {
                // Catching Throwable also covers OutOfMemoryError from the allocation; callers
                // return without drawing this frame.
                return false;
            }
            state.pixels = new int[columns * rows];
            state.heat = null;
        }
        return true;
    }

    /**
     * Clamps a channel value to 0..255 and rounds it. NaN fails both comparisons, and
     * Math.round(NaN) is 0.
     */
    public static int toByte(float value) {
        if (value <= 0f) return 0;
        if (value >= 255f) return 255;
        return Math.round(value);
    }

    /**
     * Missing keys, strings, booleans, NaN and infinities all give the fallback; in-range numbers
     * are clamped, so 1.7 becomes 1 and -0.2 becomes 0.
     */
    public static float optUnitFloat(JSONObject p, String name, float fallback) {
        Object raw = p.opt(name);
        if (!(raw instanceof Number)) return fallback;
        double v = ((Number) raw).doubleValue();
        if (Double.isNaN(v) || Double.isInfinite(v)) return fallback;
        if (v < 0) v = 0;
        if (v > 1) v = 1;
        return (float) v;
    }

    /** Validates a color parameter: a token name or
     *  "#rgb"/"#rgba"/"#rrggbb"/"#rrggbbaa", optionally as a "color|color"
     *  pair; returns fallback when invalid. */
    public static String optColor(JSONObject p, String name, String fallback) {
        // An explicit JSON null counts as absent.
        if (p.isNull(name)) return fallback;
        // The null default only comes back for a missing key; a number is returned as its text and
        // then fails the checks below unless it happens to match a token.
        String s = p.optString(name, null);
        if (s == null) return fallback;
        if (s.indexOf('|') >= 0) {
            // Limit -1 keeps trailing empty parts, so "#fff|" yields two parts and its empty half
            // passes with allowNone; "a|b|c" has three parts and is rejected.
            String[] parts = s.split("\\|", -1);
            if (parts.length != 2
                    || !isValidColor(parts[0], true) || !isValidColor(parts[1], true)) {
                return fallback;
            }
            return s;
        }
        return isValidColor(s, false) ? s : fallback;
    }

    /**
     * allowNone admits "" and "none", and optColor passes it only for the halves of a pair, so a
     * single color must be hex or a token. Hex of 3, 4, 6 or 8 digits passes; 5 or 7 digits fails.
     */
    public static boolean isValidColor(String s, boolean allowNone) {
        if (allowNone && (s.isEmpty() || "none".equals(s))) return true;
        if (s.matches("#([0-9a-fA-F]{3}|[0-9a-fA-F]{4}|[0-9a-fA-F]{6}|[0-9a-fA-F]{8})"))
            return true;
        for (String t : COLOR_TOKENS) if (t.equals(s)) return true;
        return false;
    }

    public static void respawnDrop(ShapeState state, int index, MediaSource theme, boolean randomHeight) {
        // Restarts one matrix column's drop. The speed multiplier lies in [0.55, 1.45) and the
        // length is about 4+34*size rows, scaled by 0.6..1.4 and at least 3. The offset is the
        // head position in rows.
        state.speeds[index] = 0.55f + state.rng.nextFloat() * 0.9f;
        float avgLen = 4f + theme.size * 34f;
        state.lengths[index] = Math.max(3, Math.round(avgLen * (0.6f + state.rng.nextFloat() * 0.8f)));
        // off is a random delay above the screen that shrinks as density rises; with density 0.55
        // and 40 rows it reaches up to 0.45*40*2.2 = 39.6 rows, and density 1 gives none.
        float off = (1f - theme.density) * state.rng.nextFloat() * state.rows * 2.2f;
        // randomHeight, used on the first fill, scatters heads from -off through rows+length so
        // the screen starts populated; a respawn starts the head above the top.
        state.offsets[index] = randomHeight
                ? -off + state.rng.nextFloat() * (state.rows + state.lengths[index] + off) : -off;
    }

    public static void clearState(ShapeState state) {
        // Resets every effect's simulation fields so the next frame rebuilds from nothing;
        // drawMediaEffect calls this when its state key changes. count 0 makes the particle
        // effects refill all slots, and a NaN smoothed level is seeded afresh instead of easing
        // from the old effect's value.
        state.count = 0; state.time = 0; state.phase = 0; state.drift = 0;
        state.rayAngle = 0; state.scrollX = 0; state.scrollY = 0;
        state.spawnAccum = 0; state.smoothed = Float.NaN;
        state.glyphs = null; state.grid = null; state.cacheKey = null;
        // drop cached shaders, bitmaps and buffers so they are rebuilt for the new effect
        state.layerCount = -1; state.layerKey = null; state.flameKey = null;
        state.atlas = null; state.buffer = null; state.heat = null;
        state.accum = 0; state.noiseTime = 0;
        state.hexX = null; state.hexCount = 0; state.rippleCount = 0;
        state.timer = 0; state.hexPath = null; state.bolts.clear();
    }

    private static boolean optBool(JSONObject p, String name, boolean fallback) {
        // Only a real JSON boolean counts; the strings "true" and "false" fall back.
        Object raw = p.opt(name);
        return raw instanceof Boolean ? (Boolean) raw : fallback;
    }

    /** A cached 64x64 glow sprite for a color, drawn from a RadialGradient. */
    public static Bitmap getGlowSprite(int color, boolean soft) {
        // The color is masked to 32 bits to avoid sign extension, then shifted up one bit so the
        // low bit can hold soft; the same color therefore gets separate soft and hard entries.
        long key = ((long) color & 0xFFFFFFFFL) << 1 | (soft ? 1 : 0);
        Bitmap cached = glowCache.get(key);
        // A recycled bitmap is treated as missing and drawn again.
        if (cached != null && !cached.isRecycled()) return cached;
        // Clearing the map drops references only; the bitmaps are not recycled here, so sprites a
        // caller already holds stay drawable.
        if (glowCache.size() > 64) glowCache.clear();
        Bitmap out = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Soft sprites are a nearly flat disc, alpha .45 rising to .75 near the rim, with a thin
        // fade at the edge. Hard sprites are brightest at the centre and fade from 25% of the
        // radius outward.
        p.setShader(soft
                ? new RadialGradient(32, 32, 32, new int[]{
                        DashPrefs.withAlpha(.45f, color), DashPrefs.withAlpha(.55f, color),
                        DashPrefs.withAlpha(.75f, color), DashPrefs.withAlpha(0f, color)
                }, new float[]{0f, .78f, .90f, 1f}, Shader.TileMode.CLAMP)
                : new RadialGradient(32, 32, 32, new int[]{
                        color, DashPrefs.withAlpha(.75f, color), DashPrefs.withAlpha(0f, color)
                }, new float[]{0f, .25f, 1f}, Shader.TileMode.CLAMP));
        // The gradient's radius is 32 from the centre, so the corners beyond it take the clamped
        // transparent end color.
        new Canvas(out).drawRect(0, 0, 64, 64, p);
        glowCache.put(key, out);
        return out;
    }

    public static void resetStar(ShapeState state, int index, MediaSource theme, float width, float height, boolean randomDepth) {
        // Places a star in 3-D. x and y are offsets from the vanishing point, chosen so their
        // projection at depth 1 covers the screen plus an 8% margin on each side. The loop rejects
        // points within 1.2% of the centre on both axes, since those would sit still at the
        // vanishing point.
        float cx = theme.centerX * width, cy = theme.centerY * height;
        do {
            state.xs[index] = (-0.08f + 1.16f * state.rng.nextFloat()) * width - cx;
            state.ys[index] = (-0.08f + 1.16f * state.rng.nextFloat()) * height - cy;
        } while (Math.abs(state.xs[index]) < width * 0.012f && Math.abs(state.ys[index]) < height * 0.012f);
        // The first fill spreads depth over [0.2, 3); a respawn starts far away at 2.55..3, where
        // drawStarfield draws it almost dark.
        state.depths[index] = randomDepth
                ? 0.2f + state.rng.nextFloat() * 2.8f
                : 3f * (0.85f + state.rng.nextFloat() * 0.15f);
        // seeds chooses the ink or accent pass in drawStarfield; phases offsets the twinkle.
        state.seeds[index] = state.rng.nextFloat();
        state.phases[index] = state.rng.nextFloat() * 6.2832f;
    }

    public static MediaSource parseEffect(JSONObject p, boolean excludeWallpaper) {
        // An unknown or missing type returns null, and excludeWallpaper also rejects "wallpaper".
        // Otherwise the type's preset is applied first and each JSON field then overrides it.
        if (p == null) return null;
        String type = p.optString("type", "");
        if (excludeWallpaper && "wallpaper".equals(type)) return null;
        MediaSource t = new MediaSource();
        t.type = type;
        switch (type) {
            // preset order: color, color2, colorKey, color2Key,
            // density, speed, size, opacity, channel, react
            case "starfield":
                applyPreset(t, "#eef3ff", "#5db0ff", "text", "accent", .5f, .35f, .45f, 1f, "vss", .8f);
                t.streak = .3f; break;
            case "aurora":
                applyPreset(t, "#2ee6a6", "#8a5cff", "active", "accent", .5f, .3f, .5f, .8f, "", .5f);
                t.centerY = .45f; break;
            case "nebula":
                applyPreset(t, "#6a2cff", "#ff3d9a", "accent", "danger", .4f, .3f, .5f, .85f, "", .5f);
                t.stars = true; break;
            case "grid":
                applyPreset(t, "#ff2fd0", "#ffb347", "accent", "warn", .5f, .4f, .35f, 1f, "vss", .8f);
                t.centerY = .45f; t.sun = true; break;
            case "rings":
                applyPreset(t, "#25e0e6", "#ffffff", "accent", "text", .4f, .35f, .25f, .8f, "rpm", .7f); break;
            case "embers":
                applyPreset(t, "#ff4d12", "#ffd36b", "danger", "warn", .45f, .35f, .4f, 1f, "rpm", .6f);
                t.wind = .55f; break;
            case "bokeh":
                applyPreset(t, "#ffb347", "#5db0ff", "warn", "accent", .35f, .2f, .55f, .5f, "", .5f); break;
            case "rain":
                applyPreset(t, "#8fb0cc", "#e8f4ff", "edge", "text", .55f, .55f, .35f, .55f, "vss", .6f);
                t.wind = .62f; break;
            case "snow":
                applyPreset(t, "#ffffff", "#a8d8ff", "text", "accent", .5f, .3f, .4f, .9f, "", .5f);
                t.wind = .55f; break;
            case "matrix":
                applyPreset(t, "#00e060", "#d9ffe6", "active", "text", .55f, .4f, .35f, .85f, "rpm", .6f);
                t.trail = .5f; break;
            case "hex":
                applyPreset(t, "#1fd1ff", "#ffffff", "accent", "text", .4f, .35f, .35f, .8f, "rpm", .6f); break;
            case "lightning":
                applyPreset(t, "#7aa8ff", "#ffffff", "accent", "text", .35f, .5f, .35f, 1f, "rpm", .6f); break;
            case "rays":
                applyPreset(t, "#ffb347", "#fff3c4", "warn", "text", .4f, .2f, .5f, .45f, "", .5f); break;
            case "fireflies":
                applyPreset(t, "#b8ff4a", "#fffbd0", "active", "text", .4f, .3f, .45f, .9f, "", .5f); break;
            case "flames":
                applyPreset(t, "#ff3d00", "#ffd23f", "danger", "warn", .6f, .5f, .45f, .9f, "rpm", .7f); break;
            case "wallpaper":
                applyPreset(t, "text", "text", "text", "text", 0f, .3f, .4f, 1f, "", .5f);
                t.angle = .25f; break;
            default:
                return null;
        }
        // Every override keeps the preset value when its field is missing or invalid, so a bad
        // value degrades to the type's default instead of failing the whole parse.
        t.color = optColor(p, "color", t.color);
        t.color2 = optColor(p, "color2", t.color2);
        t.density = optUnitFloat(p, "density", t.density);
        t.speed = optUnitFloat(p, "speed", t.speed);
        t.size = optUnitFloat(p, "size", t.size);
        t.opacity = optUnitFloat(p, "opacity", t.opacity);
        t.streak = optUnitFloat(p, "streak", t.streak);
        // cx and cy are fractions of the view, clamped to [0, 1] like the other levels.
        t.centerX = optUnitFloat(p, "cx", t.centerX);
        t.centerY = optUnitFloat(p, "cy", t.centerY);
        t.trail = optUnitFloat(p, "trail", t.trail);
        t.react = optUnitFloat(p, "react", t.react);
        t.wind = optUnitFloat(p, "wind", t.wind);
        t.angle = optUnitFloat(p, "angle", t.angle);
        t.sun = optBool(p, "sun", t.sun);
        t.stars = optBool(p, "stars", t.stars);
        String channel = p.optString("channel", null);
        // The isNull check stops an explicit JSON null from arriving as the text "null". A channel
        // longer than 80 characters becomes empty rather than being truncated.
        if (channel != null && !p.isNull("channel")) {
            t.channel = channel.length() > 80 ? "" : channel;
        }
        String glyphs = p.optString("glyphs", "");
        // An unrecognised glyph set name is ignored, leaving glyphSet as it was.
        if (GLYPH_SETS.containsKey(glyphs) || "custom".equals(glyphs)) {
            t.glyphSet = glyphs;
        }
        // chars is capped at 64 code points. offsetByCodePoints finds the cut, so a surrogate pair
        // is never split: 70 emoji keep exactly the first 64.
        String chars = p.isNull("chars") ? "" : p.optString("chars", "");
        int max = 64;
        t.chars = chars.codePointCount(0, chars.length()) > max
                ? chars.substring(0, chars.offsetByCodePoints(0, max)) : chars;
        String mode = p.optString("mode", "");
        // Only "drift" and "scroll" are stored; drawWallpaper treats every mode other than
        // "scroll" as drift.
        if ("drift".equals(mode) || "scroll".equals(mode)) t.mode = mode;
        return t;
    }

    public static void applyPreset(MediaSource t, String color, String color2, String colorKey, String color2Key,
            float density, float speed, float size, float opacity, String channel, float react) {
        // Overwrites the color pair, their token keys, the four levels, the channel and react;
        // every other field keeps its current value.
        t.color = color; t.color2 = color2; t.colorKey = colorKey; t.color2Key = color2Key;
        t.density = density; t.speed = speed; t.size = size;
        t.opacity = opacity; t.channel = channel; t.react = react;
    }

    public static void resetParticle(ShapeState state, int index, MediaSource theme, float width, float height, boolean randomY) {
        // Respawns one particle in the shared arrays, with a layout that depends on theme.type.
        // Fireflies and bokeh appear anywhere on screen and fade in from intensity 0, or from a
        // random level on the first fill. Embers, rain and snow take x from a range 30% wider on
        // each side, so wind-slanted motion still reaches both edges. headings holds an angle for
        // fireflies but a direction cosine for bokeh, with dirY holding the sine.
        state.scales[index] = 0.35f + state.rng.nextFloat() * 0.65f;
        state.phases[index] = state.rng.nextFloat() * 6.2832f;
        state.seeds[index] = state.rng.nextFloat(); // color variation choice
        if ("fireflies".equals(theme.type)) {
            state.xs[index] = state.rng.nextFloat() * width;
            state.ys[index] = state.rng.nextFloat() * height;
            state.headings[index] = state.rng.nextFloat() * 6.2832f;
            // For fireflies rates is a blink rate of 0.6..1.8, used by drawFireflies.
            state.rates[index] = 0.6f + state.rng.nextFloat() * 1.2f;
            state.intensity[index] = randomY ? state.rng.nextFloat() : 0f;
        } else if ("bokeh".equals(theme.type)) {
            state.xs[index] = state.rng.nextFloat() * width;
            state.ys[index] = state.rng.nextFloat() * height;
            double headingRadians = state.rng.nextFloat() * 6.2832;
            state.headings[index] = (float) Math.cos(headingRadians);
            state.dirY[index] = (float) Math.sin(headingRadians);
            state.intensity[index] = randomY ? state.rng.nextFloat() : 0f;
        } else {
            state.xs[index] = -width * 0.3f + state.rng.nextFloat() * width * 1.6f;
            if ("embers".equals(theme.type)) {
                // Embers start 10 px below the bottom edge at full intensity. rates is their
                // lifetime in seconds, because drawEmbers drains intensity by dt/rates: a rate of
                // 4 burns out in 4 s.
                state.ys[index] = randomY ? state.rng.nextFloat() * height : height + 10f;
                state.rates[index] = 2.5f + state.rng.nextFloat() * 4.5f;
                state.intensity[index] = randomY ? state.rng.nextFloat() : 1f;
            } else {
                // Rain and snow respawn 10 px plus up to 10% of the height above the top, so fresh
                // particles enter in staggered rows rather than one line.
                state.ys[index] = randomY ? state.rng.nextFloat() * height : -10f - state.rng.nextFloat() * height * 0.1f;
            }
        }
    }

    public final void drawStarfield(Canvas canvas, MediaSource theme, ShapeState state, float width, float height, float dt, float powFactor, float glow, float op, int ink, int accent) {
        // Flies the camera toward the stars. Each frame depth drops by warp*dt and the screen
        // position is offset/depth plus the centre, so stars speed outward as depth nears zero.
        // The count follows density and resolution.
        int count = Math.round((60f + theme.density * 1140f) * resolutionScale(width, height));
        state.ensureCapacity(count);
        // Only slots past the old count are initialised; when the count shrinks, the extra slots
        // are simply not iterated.
        for (int i = state.count; i < count; i++) {
            resetStar(state, i, theme, width, height, true);
            state.count++;
        }
        state.count = count;
        float cx = theme.centerX * width, cy = theme.centerY * height;
        // powFactor scales the forward speed with the live level; speed .35 gives warp 0.15+0.77 =
        // 0.92 at powFactor 1.
        float warp = (0.15f + theme.speed * 2.2f) * powFactor;
        // The streak grows with warp squared, so fast warps draw long lines and slow ones dots.
        // streakLength is added to depth to find where the star appeared a moment earlier.
        float streakLength = theme.streak * 0.12f * warp * warp;
        float size = 0.35f + theme.size * 2.6f;
        // Seeds below palettePoint go to the accent pass, so glow raises the accent share from 12%
        // with no level up to 100% when glow is 1.
        float palettePoint = 0.12f + 0.88f * glow * glow;

        float time = state.time;
        for (int index = 0; index < count; index++) {
            float depth = state.depths[index] - warp * dt;
            state.depths[index] = depth;
            float screenX = state.xs[index] / depth + cx;
            float screenY = state.ys[index] / depth + cy;
            // Stars closer than depth 0.05 or beyond a 20 px margin respawn far away. They are
            // projected again at once so this frame uses the new position.
            if (depth < 0.05f || screenX < -20 || screenX > width + 20 || screenY < -20 || screenY > height + 20) {
                resetStar(state, index, theme, width, height, false);
                depth = state.depths[index];
                screenX = state.xs[index] / depth + cx;
                screenY = state.ys[index] / depth + cy;
            }
            state.projX[index] = screenX;
            state.projY[index] = screenY;
        }

        fillPaint.setShader(null);
        fillPaint.setStrokeCap(Paint.Cap.ROUND);
        for (int layer = 0; layer < 2; layer++) { // ink stars first, accent stars on top
            int color = layer == 0 ? ink : accent;
            for (int index = 0; index < count; index++) {
                if ((state.seeds[index] < palettePoint) != (layer == 1)) continue;
                float depth = state.depths[index];
                // Depth 3 is the far limit, so nearness runs from 0 there to about 0.98 at depth
                // 0.05.
                float nearness = 1f - depth / 3f;
                float brightness = (float) Math.pow(nearness, 1.3) * op;
                float twinkle = 0.82f + 0.18f * (float) Math.sin(time * 2.6f + state.phases[index]);
                float alpha = brightness * twinkle;
                if (alpha < 0.01f) continue;
                // Radius grows quadratically with nearness: at nearness 0.5 and size .45 (size
                // factor 1.52) it is (0.4+0.25)*1.52 ≈ 0.99 px.
                float radius = (nearness * 1.6f * nearness + 0.25f) * size;
                // Projecting at depth+streakLength gives the streak's tail point, nearer the
                // vanishing point than the star.
                float behindX = state.xs[index] / (depth + streakLength) + cx;
                float behindY = state.ys[index] / (depth + streakLength) + cy;
                fillPaint.setColor(DashPrefs.withAlpha(Math.min(1f, alpha), color));
                // a streak longer than the star's radius draws as a line, else a dot
                float sdx = state.projX[index] - behindX, sdy = state.projY[index] - behindY;
                if (sdx * sdx + sdy * sdy > radius * radius) {
                    fillPaint.setStyle(Paint.Style.STROKE);
                    fillPaint.setStrokeWidth(radius * 1.6f);
                    canvas.drawLine(behindX, behindY, state.projX[index], state.projY[index], fillPaint);
                } else {
                    fillPaint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(state.projX[index], state.projY[index], radius, fillPaint);
                }
            }
        }
    }

    public final void drawAurora(Canvas canvas, MediaSource theme, ShapeState state, float width, float height, float dt, float powFactor, float op, int ink, int accent) {
        // Roughly one column per 7 px, from 32 to 200, with rows following the aspect ratio and at
        // least 24. A 1080x1920 view gives 154 columns and 274 rows.
        int columns = Math.max(32, Math.min(200, Math.round(width / 7f))), rows = Math.max(24, Math.round(columns * height / width));
        // Bitmap and pixel array are resized together so setPixels always matches the bitmap's
        // dimensions.
        if (state.buffer == null || state.buffer.getWidth() != columns || state.buffer.getHeight() != rows) {
            state.buffer = null;
            try {
                state.buffer = Bitmap.createBitmap(columns, rows, Bitmap.Config.ARGB_8888);
            } catch (Throwable t) {
                state.buffer = null; return;
            }
            state.pixels = new int[columns * rows];
        }
        // Two to six layers depending on density; a change in layer count rerolls every band's
        // random parameters.
        int layers = 2 + Math.round(theme.density * 4f);
        if (state.layerCount != layers) {
            state.layerCount = layers;
            state.amp = new float[layers]; state.freq = new float[layers];
            state.speedA = new float[layers]; state.speedB = new float[layers];
            state.waveRate = new float[layers]; state.wavePhase = new float[layers];
            state.spreadX = new float[layers]; state.shiftY = new float[layers];
            for (int i = 0; i < layers; i++) {
                state.amp[i] = 0.03f + state.rng.nextFloat() * 0.07f;
                state.freq[i] = 0.5f + state.rng.nextFloat() * 1.2f;
                state.speedA[i] = 1.6f + state.rng.nextFloat() * 2.4f; // x wiggle
                state.speedB[i] = 0.4f + state.rng.nextFloat() * 0.8f; // flow
                state.waveRate[i] = 0.3f + state.rng.nextFloat() * 0.7f;
                state.wavePhase[i] = state.rng.nextFloat() * 6.283f;
                // Bands sit 0.055 of the height apart around centerY: four layers are offset by
                // -0.0825, -0.0275, +0.0275 and +0.0825.
                state.spreadX[i] = (i - (layers - 1) / 2f) * 0.055f;
                state.shiftY[i] = 20f + state.rng.nextFloat() * 40f;
            }
        }
        // drift is this effect's own clock, advancing faster with speed and the live level;
        // state.time is not used here.
        state.drift += (theme.speed * 1f + 0.1f) * powFactor * dt;
        float time = state.drift;
        float thickness = 0.025f + theme.size * 0.08f;
        // Colors are unpacked into channels once so the per-pixel mix is plain arithmetic; the
        // alpha bytes of ink and accent are ignored.
        int ar = (ink >> 16) & 255, ag = (ink >> 8) & 255, ab = ink & 255;
        int br = (accent >> 16) & 255, bg = (accent >> 8) & 255, bb = accent & 255;
        float[] bandY = new float[layers], bandBright = new float[layers];
        int[] out = state.pixels;
        float alphaScale = 255f * op;

        for (int xi = 0; xi < columns; xi++) {
            // columns is at least 32 and rows at least 24, so the divisions by columns-1 and
            // rows-1 never hit zero; nx and gy run 0..1.
            float nx = (float) xi / (columns - 1);
            for (int b = 0; b < layers; b++) {
                float center = theme.centerY + state.spreadX[b];
                bandY[b] = center + state.amp[b] * (float) Math.sin(state.freq[b] * nx * 6.283f + time * state.speedB[b] + state.wavePhase[b])
                        + state.amp[b] * 0.5f * (float) Math.sin(nx * state.speedA[b] * 6.283f - time * state.waveRate[b] * 1.3f + state.wavePhase[b] * 2f);
                bandBright[b] = 0.6f + 0.4f * (float) Math.sin(time * 1.6f + state.shiftY[b] * nx + state.wavePhase[b]);
            }
            for (int yi = 0; yi < rows; yi++) {
                float gy = (float) yi / (rows - 1);
                float intensity = 0f, hue = 0f;
                for (int b = 0; b < layers; b++) {
                    // The distance from the band is measured in thickness units and is positive
                    // below the band; only the range from 9 units above to 3 below contributes.
                    float scaledY = (gy - bandY[b]) / thickness;
                    if (scaledY > 3f || scaledY < -9f) continue;
                    // long soft tail above each band, sharp edge below it
                    float sq = scaledY * scaledY;
                    // The exponent grows 30 times more slowly above the band: 5 units up gives
                    // falloff 1.5 and exp(-1.5) ≈ 0.22, while 1 unit below already gives exp(-1.8)
                    // ≈ 0.17.
                    float falloff = scaledY < 0 ? sq * 0.06f : sq * 1.8f;
                    // Indexing falloff*64 into the exp(-i/64) table yields exp(-falloff). Values
                    // of 17 or more count as zero, which keeps the index within the 1089 entries.
                    float curtain = falloff >= 17f ? 0f : falloffTable[(int) (falloff * 64f)];
                    curtain *= bandBright[b];
                    intensity += curtain;
                    // Hue weight grows with height above the band and reaches full accent 6.25
                    // units up (1/0.16).
                    if (scaledY < 0) hue += curtain * Math.min(1f, -scaledY * 0.16f);
                }
                int pi = yi * columns + xi;
                if (intensity < 0.004f) {
                    out[pi] = 0;
                    continue;
                }
                // h is the intensity-weighted accent fraction, 0..1, used to mix each channel from
                // ink toward accent.
                float h = hue / intensity;
                int r = Math.round(ar + (br - ar) * h), g = Math.round(ag + (bg - ag) * h), bl = Math.round(ab + (bb - ab) * h);
                // Alpha saturates once the summed intensity reaches about 1.18 (1/0.85).
                int a = Math.round(Math.min(1f, intensity * 0.85f) * alphaScale);
                out[pi] = (a << 24) | (r << 16) | (g << 8) | bl;
            }
        }
        // The whole grid is copied into the bitmap each frame. A null source rect stretches it
        // over the view, and imagePaint's filtering smooths the blocks.
        state.buffer.setPixels(out, 0, columns, 0, 0, columns, rows);
        rectF.set(0, 0, width, height);
        imagePaint.setAlpha(255);
        canvas.drawBitmap(state.buffer, null, rectF, imagePaint);
    }

    public final void drawNebula(Canvas canvas, MediaSource theme, ShapeState state, float width, float height, float dt, float powFactor, float glow, float op, int ink, int accent) {
        // Roughly one column per 10 px, from 32 to 128, with rows at least 20.
        int columns = Math.max(32, Math.min(128, Math.round(width / 10f))), rows = Math.max(20, Math.round(columns * height / width));
        if (!ensureBuffer(state, columns, rows)) return;
        if (theme.stars) { // background stars behind the gas
            int starCount = Math.round((40f + theme.density * 160f) * resolutionScale(width, height));
            // Stars are rerolled only when their count changes, reusing the particle arrays.
            // depths serves here as a radius of 0.4..1.7 px, not a 3-D depth.
            if (state.count != starCount) {
                state.ensureCapacity(starCount);
                for (int i = 0; i < starCount; i++) {
                    state.xs[i] = state.rng.nextFloat() * width;
                    state.ys[i] = state.rng.nextFloat() * height;
                    state.depths[i] = 0.4f + state.rng.nextFloat() * 1.3f;
                    state.phases[i] = state.rng.nextFloat() * 6.2832f;
                }
                state.count = starCount;
            }
            fillPaint.setShader(null);
            fillPaint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < starCount; i++) {
                // The negative half of the sine is clipped, so each star rests at 35% brightness
                // and peaks at full.
                float twinkle = 0.35f + 0.65f * Math.max(0f, (float) Math.sin(state.time * 1.7f + state.phases[i]));
                fillPaint.setColor(DashPrefs.withAlpha(op * twinkle, 0xffffffff));
                canvas.drawCircle(state.xs[i], state.ys[i], state.depths[i], fillPaint);
            }
        }
        state.drift += (theme.speed * 0.3f + 0.02f) * powFactor * dt;
        float time = state.drift;
        // size sets the zoom of the noise field
        float zoom = Utils.lerpFloat(1f, theme.size, 2.2f, 0.8f);
        // Density 0 puts the threshold at 0.5 and density 1 at 0.14, so more of the noise field
        // counts as gas as density rises.
        float threshold = 0.5f - theme.density * 0.36f;
        float alphaScale = 255f * op;
        float coreBoost = glow * 0.25f;

        float aspect = width / height;
        int ar = (ink >> 16) & 255, ag = (ink >> 8) & 255, ab = ink & 255;
        int br = (accent >> 16) & 255, bg = (accent >> 8) & 255, bb = accent & 255;
        int[] out = state.pixels;
        for (int yi = 0; yi < rows; yi++) {
            // ny spans 0..zoom down the rows, and nx is widened by the aspect ratio so noise
            // features stay round on tall or wide views.
            float ny = (float) yi / rows * zoom;
            for (int xi = 0; xi < columns; xi++) {
                float nx = (xi / (float) columns) * zoom * aspect;
                // Domain warp: wall, scaled by 2.2, shifts the x input of the five-octave detail
                // field. age shifts its y input and later moves the palette, and color drives
                // brightness and the haze.
                float wall = fbm(nx + time * 0.9f, ny + time * 0.6f, 2),
                        filament = wall * 2.2f;
                float age = fbm(nx + 5.2f - time * 0.7f, time * 0.5f + (ny + 1.3f), 2),
                        noiseFrac = fbm(time * 0.3f + (filament + nx), age * 2.2f + ny, 5),
                        color = fbm(nx * 0.45f - 0.2f * time + 9.1f, ny * 0.45f + 3.7f, 2);
                // Gas ramps over 0.42 of noise range above the threshold, then smoothstep softens
                // it. With threshold 0.356 and noise 0.566, t is 0.5 and smoothstep gives 0.5.
                float t = Math.max(0f, Math.min(1f, (noiseFrac - threshold) / 0.42f));
                float gas = t * t * (3f - 2f * t) * (0.45f + color * 0.95f);
                // The haze from the color field is added even where no gas passes, so sparse areas
                // keep a faint tint.
                float stars = color * color * 0.22f, density = gas + stars;
                int pi = yi * columns + xi;
                if (density < 0.004f) {
                    out[pi] = 0;
                    continue;
                }
                // the gas walks ink -> accent; hot cores blow out toward white
                float paletteMix = SyncUtil.clamp01(noiseFrac - 0.5f + (age * 1.8f - 0.45f));
                // lift multiplies the mixed color by 0.6..1.5 plus glow*0.25; the result can
                // exceed 255 until toByte clamps it.
                float lift = (0.6f + 0.9f * gas) + coreBoost;
                float cr = ar + (br - ar) * paletteMix;
                float cg = ag + (bg - ag) * paletteMix;
                float cb = ab + (bb - ab) * paletteMix;
                cr *= lift;
                cg *= lift;
                cb *= lift;
                // hot stays zero until gas passes 0.7, then grows by 1.5 per unit above that. It
                // is passed to lerpFloat along with 255 for each channel.
                float hot = Math.max(0f, gas - 0.7f) * 1.5f;
                cr = Utils.lerpFloat(255f, cr, hot, cr);
                cg = Utils.lerpFloat(255f, cg, hot, cg);
                cb = Utils.lerpFloat(255f, cb, hot, cb);
                // Alpha grows slightly faster than linearly with gas, is scaled by 1.6 plus the
                // haze, and is capped at 1.
                float alpha = Math.min(1f, (float) Math.pow(gas, 1.1) * 1.6f + stars);
                // toByte rounds and clamps, so lifted values above 255 saturate instead of
                // spilling into the neighbouring channel bits.
                int a = toByte(alpha * alphaScale), r = toByte(cr), g = toByte(cg), bl = toByte(cb);
                out[pi] = (a << 24) | (r << 16) | (g << 8) | bl;
            }
        }
        state.buffer.setPixels(out, 0, columns, 0, 0, columns, rows);
        rectF.set(0, 0, width, height);
        imagePaint.setAlpha(255);
        canvas.drawBitmap(state.buffer, null, rectF, imagePaint);
    }

    private void drawRings(Canvas canvas, MediaSource theme, ShapeState state, float width, float height, float dt, float powFactor, float op, int ink, int accent) {
        // Draws rings that expand from the centre point and fade. phase grows with speed, and its
        // fractional part moves every ring outward by one spacing per unit, so the pattern loops
        // seamlessly. Each ring is drawn twice: a wide faint stroke as glow, then a thin full one.
        float cx = theme.centerX * width, cy = theme.centerY * height;
        // The distance from the centre to the farthest corner, so the outermost ring reaches every
        // edge.
        float maxRadius = (float) Math.hypot(Math.max(cx, width - cx), Math.max(cy, height - cy));
        int count = 3 + Math.round(theme.density * 12f);
        float thickness = 1f + theme.size * 12f;
        state.phase += (theme.speed * 1.6f + 0.15f) * powFactor * dt;
        float phase = state.phase;
        float zoom = (phase % 1f);
        fillPaint.setShader(null);
        fillPaint.setStyle(Paint.Style.STROKE);
        for (int i = 0; i < count; i++) {
            // With 5 rings and zoom 0.4, progress is 0.08, 0.28, 0.48, 0.68 and 0.88. As zoom
            // nears 1 the last ring reaches progress 1 and fades out, and after the wrap a new
            // ring appears at 0.
            float progress = (i + zoom) / count;
            float radius = progress * maxRadius;
            if (radius < 1f) continue;
            float fade = (float) Math.pow(1f - progress, 1.3) * op;
            // progress*count fades the newest ring in over its first spacing, matching the
            // fade-out at the far edge.
            float alpha = fade * Math.min(1f, progress * count);
            int ring = 0xff000000 | accent;
            // The blend weight reaches 1 at progress 0.45 (1/2.2); accent is forced opaque first
            // so its alpha byte cannot thin the mix.
            int color = DashPrefs.blendColor(ring, ink, Math.min(1f, progress * 2.2f));
            fillPaint.setColor(DashPrefs.withAlpha(alpha * 0.3f, color));
            fillPaint.setStrokeWidth(thickness * 3f);
            canvas.drawCircle(cx, cy, radius, fillPaint);
            fillPaint.setColor(DashPrefs.withAlpha(alpha, color));
            fillPaint.setStrokeWidth(thickness);
            canvas.drawCircle(cx, cy, radius, fillPaint);
        }
    }

    private void drawLightning(Canvas canvas, MediaSource theme, ShapeState state, float width, float height, float dt, float powFactor, float op, int ink, int accent) {
        // Spawns bolts on a timer and fades them out. A FloatSnapshot holds each path in samples,
        // its age in min, its lifetime in max, and a width factor in mean: 1 for a main bolt, .45
        // for a branch. Right after a reset (timer 0, no bolts, and time equal to this first dt),
        // the first strike waits 0.4 s instead of firing at once.
        if (state.timer == 0f && state.bolts.isEmpty() && state.time <= dt) {
            state.timer = 0.4f;
        }
        state.timer -= dt;
        if (state.timer <= 0f) {

            float top = state.rng.nextFloat() * width;
            float bottom = top + (state.rng.nextFloat() - 0.5f) * width * 0.5f;
            // The bolt reaches 55% to 105% of the view height, so some strikes run past the
            // bottom.
            float depth = (0.55f + state.rng.nextFloat() * 0.5f) * height;
            float life = 0.2f + state.rng.nextFloat() * 0.25f;
            // Faster speed shortens the life: speed .5 divides by 1, giving 0.2..0.45 s, and speed
            // 1 divides by 1.5.
            life /= 0.5f + theme.speed;

            FloatSnapshot bolt = new FloatSnapshot();
            bolt.samples = jitterPath(state, top, -5f, bottom, depth, 7, 0.18f);
            bolt.mean = 1f;
            bolt.max = life;
            state.bolts.add(bolt);

            int branches = 2 + (int) (state.rng.nextFloat() * 3f);
            for (int b = 0; b < branches; b++) {
                float t = state.rng.nextFloat();
                // t picks a fork point as an even index into samples. Subtracting four points
                // keeps forks off the final segments, and the +4/+5 skips the first two points.
                // With 129 points, j runs from 0 to 248.
                int j = (int) (t * (bolt.samples.length / 2 - 4)) * 2;
                float ox = bolt.samples[j + 4], oy = bolt.samples[j + 5];
                // branches fork off the direction of the main bolt
                double rise = depth + 5f;
                double run = bottom - top;
                int sign = state.rng.nextFloat() < 0.5f ? -1 : 1;
                // atan2(rise, run) is the main bolt's direction; a turn of 0.4..1.0 radian to
                // either side gives the branch direction.
                double angle = (state.rng.nextFloat() * 0.6 + 0.4) * sign + Math.atan2(rise, run);
                // A branch runs 20% to 45% of the main bolt's straight length.
                float len = (float) Math.hypot(run, rise) * (0.2f + state.rng.nextFloat() * 0.25f);
                FloatSnapshot branch = new FloatSnapshot();
                float ex = ox + (float) Math.cos(angle) * len,
                        ey = oy + (float) Math.sin(angle) * len;
                branch.samples = jitterPath(state, ox, oy, ex, ey, 5, .22f);
                branch.mean = .45f;
                branch.max = life;
                state.bolts.add(branch);
            }
            // The next strike comes after 0.3..1.7 s divided by a rate that rises with density and
            // level. The 0.05 floor keeps a near-zero powFactor from making the wait huge. Density
            // .35 at powFactor 1 gives rate 0.64, so the wait is 0.47..2.66 s.
            state.timer = (0.3f + state.rng.nextFloat() * 1.4f) / Math.max(0.05f, (0.15f + theme.density * 1.4f) * powFactor);
        }
        float flash = 0f;
        for (Object item : state.bolts) {
            FloatSnapshot bolt = (FloatSnapshot) item;
            // Every bolt ages by dt; min starts at FloatSnapshot's initial value and accumulates
            // elapsed time.
            bolt.min += dt;
            float lead = 1f - bolt.min / bolt.max;
            // lead is the fraction of life remaining. Only a main bolt flashes, and only during
            // its first 20% of life, ramping from 1 down to 0.
            if (lead > 0.8f && bolt.mean == 1f) flash = Math.max(flash, (lead - 0.8f) * 5f);
        }
        fillPaint.setShader(null);
        if (flash > 0) {
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(DashPrefs.withAlpha(flash * 0.12f * op, ink));
            canvas.drawRect(0, 0, width, height, fillPaint);
        }

        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStrokeCap(Paint.Cap.ROUND);
        fillPaint.setStrokeJoin(Paint.Join.ROUND);
        for (Object item : state.bolts) {
            FloatSnapshot bolt = (FloatSnapshot) item;
            float life = 1f - bolt.min / bolt.max;
            if (life <= 0f) continue;
            // Brightness falls with the remaining life raised to 0.6, dropping to 25% while life
            // is between 0.6 and 0.72, which reads as a flicker.
            float alpha = op * (float) Math.pow(life, 0.6) * (life > 0.6f && life < 0.72f ? 0.25f : 1f);
            path.reset();
            path.moveTo(bolt.samples[0], bolt.samples[1]);
            for (int i = 2; i < bolt.samples.length; i += 2) {
                path.lineTo(bolt.samples[i], bolt.samples[i + 1]);
            }
            // Three strokes per path: a wide faint ink glow, a medium ink body and a thin accent
            // core. All widths scale with size and the bolt's width factor.
            fillPaint.setColor(DashPrefs.withAlpha(alpha * 0.30f, ink));
            fillPaint.setStrokeWidth((6f + theme.size * 14f) * bolt.mean);
            canvas.drawPath(path, fillPaint);
            fillPaint.setColor(DashPrefs.withAlpha(alpha * 0.80f, ink));
            fillPaint.setStrokeWidth((2f + theme.size * 5f) * bolt.mean);
            canvas.drawPath(path, fillPaint);
            fillPaint.setColor(DashPrefs.withAlpha(alpha, accent));
            fillPaint.setStrokeWidth((0.8f + theme.size * 2f) * bolt.mean);
            canvas.drawPath(path, fillPaint);
        }
        // Removing from the end keeps the indices of the bolts not yet visited valid.
        for (int i = state.bolts.size() - 1; i >= 0; i--) {
            FloatSnapshot bolt = (FloatSnapshot) state.bolts.get(i);
            if (bolt.min >= bolt.max) state.bolts.remove(i);
        }
        // fillPaint is shared with the other effects, so the join goes back to MITER.
        fillPaint.setStrokeJoin(Paint.Join.MITER);
    }

    public final void drawHex(Canvas canvas, MediaSource theme, ShapeState state, float width, float height, float dt, float powFactor, float op, int ink, int accent) {
        // Lays out a hexagon grid once per cell size and draws every outline each frame as one
        // faint path, then fills only the lit cells. A cell lights when its own sharp sine pulse
        // peaks, or when a ripple ring expanding from the centre point passes over it.
        float hexSize = 14f + theme.size * 40f;
        float sqrt3 = (float) Math.sqrt(3);
        // Cells are drawn at 92% of the spacing radius, leaving a gap between neighbours.
        float hexRadius = hexSize * 0.92f;
        float[] centersX = state.hexX;
        Random random = state.rng;
        float[] radii = state.ripples;
        if (centersX == null || state.hexSize != hexSize) {
            // Flat-top hexes tile with columns 1.5 sizes apart and rows sqrt3 sizes apart, odd
            // columns shifted half a row, plus two spare in each direction. A view size change
            // also rebuilds, because drawMediaEffect's state key clears hexX.
            int columns = (int) Math.ceil(width / (hexSize * 1.5f)) + 2;
            int rowCount = (int) Math.ceil(height / (sqrt3 * hexSize)) + 2;
            int capacity = columns * rowCount;
            state.hexX = new float[capacity];
            state.hexY = new float[capacity];
            state.hexPhase = new float[capacity];
            state.hexSpeed = new float[capacity];
            state.hexCount = capacity;
            state.hexSize = hexSize;
            state.hexPath = new Path();
            int out = 0;
            for (int col = 0; col < columns; col++) {
                for (int row = 0; row < rowCount; row++) {
                    state.hexX[out] = col * 1.5f * hexSize;
                    state.hexY[out] = row * sqrt3 * hexSize + (col % 2 == 1 ? sqrt3 * hexSize / 2f : 0f);
                    state.hexPhase[out] = random.nextFloat() * 6.2832f;
                    state.hexSpeed[out] = 0.3f + random.nextFloat() * 1.2f;
                    // All outlines go into one cached path, so the whole grid costs a single draw
                    // call.
                    addHexagon(state.hexPath, state.hexX[out], state.hexY[out], hexRadius);
                    out++;
                }
            }
            state.rippleCount = 0;
            state.timer = 0;
        }
        float cx = theme.centerX * width, cy = theme.centerY * height;
        float maxRadius = hexSize * 2f + (float) Math.hypot(Math.max(cx, width - cx), Math.max(cy, height - cy));
        float rippleSpeed = (80f + theme.speed * 400f) * powFactor;
        state.timer -= dt;
        if (state.timer <= 0f) {
            // A new ripple starts at radius 0; once state.ripples is full, further spawns are
            // skipped until ripples die.
            if (state.rippleCount < radii.length) radii[state.rippleCount++] = 0f;
            // The spawn interval with speed .35 and powFactor 1 is 1/0.57 ≈ 1.75 s; the 0.05 floor
            // caps the interval at 20 s.
            state.timer = 1f / Math.max(0.05f, (0.15f + theme.speed * 1.2f) * powFactor);
        }
        int liveRipples = 0;
        // Grows each ripple, drops those past the farthest corner plus two cells, and packs the
        // survivors to the front in their original order.
        for (int i = 0; i < state.rippleCount; i++) {
            float radius = radii[i] + rippleSpeed * dt;
            if (radius < maxRadius) radii[liveRipples++] = radius;
        }
        state.rippleCount = liveRipples;
        fillPaint.setShader(null);
        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStrokeWidth(1f);
        fillPaint.setStrokeJoin(Paint.Join.MITER);
        fillPaint.setColor(DashPrefs.withAlpha(0.12f * op, ink));
        canvas.drawPath(state.hexPath, fillPaint);
        float time = state.time;
        float ringWidth = hexSize * 1.6f;
        for (int i = 0; i < state.hexCount; i++) {
            // The sine's positive half raised to the 12th power gives brief, sharp blinks instead
            // of a smooth glow.
            float pulse = (float) Math.pow(Math.max(0.0, Math.sin(time * state.hexSpeed[i] + state.hexPhase[i])), 12.0);
            float lit = pulse * (0.15f + theme.density * 0.85f);
            int liveRipplesCount = state.rippleCount;
            if (liveRipplesCount > 0) {
                float distance = (float) Math.hypot(state.hexX[i] - cx, state.hexY[i] - cy);
                for (int r = 0; r < liveRipplesCount; r++) {
                    // beat is the cell's distance from the ring front in ring widths; exp(-beat²)
                    // gives 1 on the front and about 0.37 one width away.
                    float beat = (distance - radii[r]) / ringWidth;
                    lit += (float) Math.exp(-(beat * beat));
                }
            }
            if (lit < 0.04f) continue;
            lit = Math.min(1f, lit);
            path.reset();
            addHexagon(path, state.hexX[i], state.hexY[i], hexRadius);
            fillPaint.setStyle(Paint.Style.FILL);
            // The fill mixes toward accent by lit², so only strongly lit cells turn accent; the
            // outline mixes by lit and is brighter.
            fillPaint.setColor(DashPrefs.withAlpha(0.35f * lit * op, DashPrefs.blendColor(0xff000000 | ink, accent, lit * lit)));
            canvas.drawPath(path, fillPaint);
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setStrokeWidth(1.5f);
            fillPaint.setColor(DashPrefs.withAlpha(lit * op, DashPrefs.blendColor(0xff000000 | ink, accent, lit)));
            canvas.drawPath(path, fillPaint);
        }
    }

    public static void addHexagon(Path path, float cx, float cy, float radius) {
        // Appends a closed flat-top hexagon: six vertices at 60° steps from angle 0, each one
        // radius from the centre.
        path.moveTo(cx + radius, cy);
        for (int i = 1; i < 6; i++) {
            double angle = i * Math.PI / 3;
            path.lineTo(cx + (float) Math.cos(angle) * radius, cy + (float) Math.sin(angle) * radius);
        }
        path.close();
    }

    public final void drawGrid(Canvas canvas, MediaSource theme, ShapeState state, float width, float height, float dt, float powFactor, float op, int ink, int accent) {
        // Draws a sky gradient above the horizon, an optional striped sun clipped to the sky, and
        // a perspective floor grid whose cross lines scroll toward the viewer. Both gradients are
        // cached on the state under string keys built from their inputs and rebuilt only when
        // those change.
        float horizon = theme.centerY * height;
        float floorHeight = height - horizon;
        float cx = width / 2f;
        state.phase += (theme.speed * 4.5f + 0.3f) * powFactor * dt;
        fillPaint.setStyle(Paint.Style.FILL);
        if (horizon > 0) {
            // layerKey is also used by drawRays, but clearState resets it whenever the effect type
            // changes, so the two never see each other's shader.
            String skyKey = "sky" + accent + "|" + op + "|" + horizon + "|" + height;
            if (!skyKey.equals(state.layerKey)) {
                state.shader = new LinearGradient(0, Math.max(0, horizon - height * 0.45f), 0, horizon,
                        DashPrefs.withAlpha(0f, accent), DashPrefs.withAlpha(0.32f * op, accent), Shader.TileMode.CLAMP);
                state.layerKey = skyKey;
            }
            fillPaint.setShader(state.shader);
            // Color -1 is opaque white, so the paint's alpha leaves the shader's colors unchanged.
            fillPaint.setColor(-1);
            canvas.drawRect(0, 0, width, horizon, fillPaint);
        }
        if (theme.sun && horizon > 8) {
            float radius = Math.min(width, height) * 0.22f;
            float top = horizon - radius * 0.32f;
            int save = canvas.save();
            canvas.clipRect(0, 0, width, horizon);
            path.reset();

            // slice the sun into stripes that thin out toward its base
            float band = top - radius, bandEnd = top + radius;
            // The first rectangle covers the sun from its top to 6% of the radius below its
            // centre. Each later stripe follows a gap of 3%+2.2%·i and is 15%−2.2%·i high, but at
            // least 3.5%. So i=0 adds a 3% gap and a 15% stripe, and i=3 a 9.6% gap and an 8.4%
            // stripe.
            float stripeEnd = radius * 0.06f + top;
            path.addRect(0, band - 2f, width, stripeEnd, Path.Direction.CW);
            for (int i = 0; i < 40 && stripeEnd < bandEnd; i++) {
                float step = i * 0.022f;
                float stripeStart = (0.03f + step) * radius + stripeEnd;
                stripeEnd = Math.max(0.035f, 0.15f - step) * radius + stripeStart;
                path.addRect(0, stripeStart, width, stripeEnd, Path.Direction.CW);
            }
            // Clipping to the union of stripes shows the circle only inside them; the earlier
            // clipRect keeps it above the horizon.
            canvas.clipPath(path);
            fillPaint.setShader(new LinearGradient(0, band, 0, bandEnd,
                    DashPrefs.withAlpha(op, accent), DashPrefs.withAlpha(op, ink), Shader.TileMode.CLAMP));
            canvas.drawCircle(cx, top, radius, fillPaint);
            canvas.restoreToCount(save);
        }
        fillPaint.setShader(null);
        // A floor under 4 px returns here, which also skips the horizon line drawn at the end.
        if (floorHeight < 4f) return;
        int denseColumns = 8 + Math.round(theme.density * 28f), denseRows = 10 + Math.round(theme.density * 30f);
        float lineWidth = 0.6f + theme.size * 3.4f;
        float scroll = state.phase % 1f;
        int save = canvas.save();
        canvas.clipRect(0, horizon, width, height);
        String flameKey = "fl" + ink + "|" + op + "|" + horizon + "|" + height;
        if (!flameKey.equals(state.flameKey)) {
            // The floor gradient runs from transparent ink at the horizon through 55% at 35% of
            // the floor to full opacity at the bottom.
            state.flameShader = new LinearGradient(0, horizon, 0, height,
                    new int[]{DashPrefs.withAlpha(0f, ink), DashPrefs.withAlpha(.55f * op, ink), DashPrefs.withAlpha(op, ink)},
                    new float[]{0f, 0.35f, 1f}, Shader.TileMode.CLAMP);
            state.flameKey = flameKey;
        }
        path.reset();
        for (int i = 0; i <= denseColumns; i++) {
            path.moveTo(cx, horizon);
            // Vertical lines all start at the horizon centre and fan out to points spread over
            // three widths at the bottom, from -width to 2*width, so the outer lines leave through
            // the sides.
            path.lineTo(3f * width * i / denseColumns - width, height);
        }
        for (int i = 0; i < denseRows; i++) {
            float lineY = floorHeight / (i + 1 - scroll) + horizon;
            if (lineY > height + 2) continue;
            path.moveTo(0, lineY);
            path.lineTo(width, lineY);
        }
        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStrokeCap(Paint.Cap.BUTT);
        fillPaint.setShader(state.flameShader);
        fillPaint.setColor(-1);

        // Alpha 71 (about 28%) on a 3.2x stroke draws a glow beneath the full-alpha line.
        fillPaint.setAlpha(71);
        fillPaint.setStrokeWidth(lineWidth * 3.2f);
        canvas.drawPath(path, fillPaint);
        fillPaint.setAlpha(255);
        fillPaint.setStrokeWidth(lineWidth);
        canvas.drawPath(path, fillPaint);
        fillPaint.setShader(null);
        canvas.restoreToCount(save);

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(DashPrefs.withAlpha(op, accent));
        // The horizon bar is 1.2 line widths thick and centred on the horizon.
        float band = lineWidth * 0.6f;
        canvas.drawRect(0, horizon - band, width, horizon + band, fillPaint);
    }

    private void drawEmbers(Canvas canvas, MediaSource theme, ShapeState state, float width, float height, float dt, float powFactor, float op, int ink, int accent) {
        // Rising sparks. Each ember climbs at a speed scaled by its size variation, sways on a
        // sine, drifts with the wind and burns down its intensity. It respawns at the bottom when
        // burnt out, above the top edge, or blown half a width off either side.
        int count = Math.max(3, Math.round((20f + theme.density * 260f) * resolutionScale(width, height)));
        state.ensureCapacity(count);
        for (int i = state.count; i < count; i++) {
            resetParticle(state, i, theme, width, height, true);
            state.count++;
        }
        state.count = count;
        // Wind 0..1 maps to -1..1, with 0.5 meaning still air.
        float drift = (theme.wind - 0.5f) * 2f;
        float time = state.time;
        float baseSize = theme.size;

        for (int index = 0; index < count; index++) {
            float sizeVariation = state.scales[index];
            // Intensity counts down from 1 over rates seconds.
            state.intensity[index] -= dt / state.rates[index];
            state.ys[index] -= (35f + theme.speed * 230f) * powFactor * sizeVariation * dt;
            state.xs[index] += (80f * drift * powFactor + 24f * (float) Math.sin(time * 2.1f + state.phases[index])) * sizeVariation * dt;
            if (state.intensity[index] <= 0 || state.ys[index] < -20) {
                resetParticle(state, index, theme, width, height, false);
            }
            if (state.xs[index] < -width * 0.5f || state.xs[index] > 1.5f * width) {
                resetParticle(state, index, theme, width, height, false);
            }
        }

        fillPaint.setShader(null);
        Paint da = addPaint;
        Bitmap halo = getGlowSprite(ink, false), core = getGlowSprite(accent, false);
        for (int index = 0; index < count; index++) {
            // A fast flicker at 13 rad/s between 60% and 100% brightness. Because intensity is
            // multiplied by 1.8, an ember stays at full brightness until it falls below about
            // 0.56.
            float alpha = (0.6f + 0.4f * (float) Math.sin(time * 13f + state.phases[index] * 5f)) * (Math.min(1f, state.intensity[index] * 1.8f) * op);
            if (alpha < 0.02f) continue;
            float radius = (0.9f + baseSize * 3.2f) * state.scales[index];
            // The halo is drawn at 55% of the alpha and 8 radii across; the core is 2.8 radii
            // across and uses the accent sprite while intensity is above 0.45.
            da.setAlpha(Math.round(SyncUtil.clamp01(alpha * 0.55f) * 255));
            rectF.set(state.xs[index] - radius * 4f, state.ys[index] - radius * 4f,
                    state.xs[index] + radius * 4f, state.ys[index] + radius * 4f);
            canvas.drawBitmap(halo, null, rectF, da);
            da.setAlpha(Math.round(SyncUtil.clamp01(alpha) * 255));
            rectF.set(state.xs[index] - radius * 1.4f, state.ys[index] - radius * 1.4f,
                    state.xs[index] + radius * 1.4f, state.ys[index] + radius * 1.4f);
            canvas.drawBitmap(state.intensity[index] > 0.45f ? core : halo, null, rectF, da);
        }
        // Restores the additive paint's alpha for the next effect that uses it.
        da.setAlpha(255);
    }

    private void drawFireflies(Canvas canvas, MediaSource theme, ShapeState state, float width, float height, float dt, float powFactor, float op, int ink, int accent) {
        // Wandering lights. Each heading turns randomly every frame, positions wrap around a 20 px
        // margin, and brightness is a cubed sine at each fly's own rate, so the flies blink.
        int count = Math.max(3, Math.round((10f + theme.density * 110f) * resolutionScale(width, height)));
        state.ensureCapacity(count);
        for (int i = state.count; i < count; i++) {
            resetParticle(state, i, theme, width, height, true);
            state.count++;
        }
        state.count = count;
        float time = state.time;

        for (int i = 0; i < count; i++) {
            float sizeVariation = state.scales[i];
            float speed = (8f + theme.speed * 60f) * powFactor * sizeVariation;
            // The random turn is at most ±1.5 rad per second.
            state.headings[i] += (state.rng.nextFloat() - 0.5f) * 3f * dt;
            // brightness eases in after a spawn
            state.intensity[i] = Math.min(1f, state.intensity[i] + dt * 0.5f);
            state.xs[i] += (float) Math.cos(state.headings[i]) * speed * dt;
            state.ys[i] += (float) Math.sin(state.headings[i]) * speed * dt;
            // Wrapping shifts by width+40, so a fly that goes 20 px past one edge reappears 20 px
            // outside the opposite edge.
            if (state.xs[i] < -20) state.xs[i] += width + 40; else if (state.xs[i] > width + 20) state.xs[i] -= width + 40;
            if (state.ys[i] < -20) state.ys[i] += height + 40; else if (state.ys[i] > height + 20) state.ys[i] -= height + 40;
        }

        fillPaint.setShader(null);
        Paint da = addPaint;
        Bitmap halo = getGlowSprite(ink, false), core = getGlowSprite(accent, false);
        float pulseRate = 0.5f + powFactor * 0.5f; // a stronger reactive drive makes them blink faster
        float bodySize = 2f + theme.size * 7f;
        for (int i = 0; i < count; i++) {
            // Only the positive half of the sine shows, cubed to sharpen it, so each fly is dark
            // for about half its cycle; intensity ramps new flies in over two seconds.
            float blink = op * state.intensity[i] * (float) Math.pow(Math.max(0.0, Math.sin(time * state.rates[i] * pulseRate + state.phases[i])), 3.0);
            if (blink < 0.02f) continue;
            float radius = bodySize * state.scales[i];
            da.setAlpha(Math.round(SyncUtil.clamp01(blink * 0.5f) * 255));
            rectF.set(state.xs[i] - radius * 4f, state.ys[i] - radius * 4f,
                    state.xs[i] + radius * 4f, state.ys[i] + radius * 4f);
            canvas.drawBitmap(halo, null, rectF, da);
            da.setAlpha(Math.round(SyncUtil.clamp01(blink) * 255));
            rectF.set(state.xs[i] - radius * 1.2f, state.ys[i] - radius * 1.2f,
                    state.xs[i] + radius * 1.2f, state.ys[i] + radius * 1.2f);
            canvas.drawBitmap(core, null, rectF, da);
        }
        da.setAlpha(255);
    }

    private void drawBokeh(Canvas canvas, MediaSource theme, ShapeState state, float width, float height, float dt, float powFactor, float glow, float op, int ink, int accent) {
        // Large soft discs drifting in straight lines. headings and dirY hold a unit direction
        // from resetParticle, while speed and radius scale with each disc's size variation. Color
        // is accent when the seed falls below a share that grows with glow.
        int count = Math.max(3, Math.round((6f + theme.density * 54f) * resolutionScale(width, height)));
        state.ensureCapacity(count);
        for (int i = state.count; i < count; i++) {
            resetParticle(state, i, theme, width, height, true);
            state.count++;
        }
        state.count = count;
        float time = state.time;
        float accentChance = 0.15f + glow * 0.6f;

        for (int index = 0; index < count; index++) {
            float sizeVariation = state.scales[index];
            float speed = (3f + theme.speed * 45f) * powFactor * sizeVariation;
            float radius = (10f + theme.size * 70f) * sizeVariation;
            state.xs[index] += state.headings[index] * speed * dt;
            state.ys[index] += state.dirY[index] * speed * dt;
            // Fresh discs fade in over about 2.9 s (1/0.35).
            state.intensity[index] = Math.min(1f, 0.35f * dt + state.intensity[index]);
            // A disc wraps only after it is fully past an edge, shifting by width+2r so it
            // re-enters just outside the opposite side.
            if (state.xs[index] < -radius) state.xs[index] += width + 2 * radius;
            else if (state.xs[index] > width + radius) state.xs[index] -= width + 2 * radius;
            if (state.ys[index] < -radius) state.ys[index] += height + 2 * radius;
            else if (state.ys[index] > height + radius) state.ys[index] -= height + 2 * radius;
        }

        fillPaint.setShader(null);
        Paint da = addPaint;
        Bitmap softInk = getGlowSprite(ink, true), softAccent = getGlowSprite(accent, true);
        for (int index = 0; index < count; index++) {
            float sizeVariation = state.scales[index];
            float radius = (10f + theme.size * 70f) * sizeVariation;
            float alpha = (0.3f + 0.7f * sizeVariation) * op * state.intensity[index];
            // A slow breathing between 75% and 100% of the base alpha, which itself favours larger
            // discs.
            int life = Math.round(SyncUtil.clamp01(alpha * (0.75f + 0.25f * (float) Math.sin(time * 0.6f + state.phases[index]))) * 255);
            da.setAlpha(life);
            rectF.set(state.xs[index] - radius, state.ys[index] - radius, state.xs[index] + radius, state.ys[index] + radius);
            canvas.drawBitmap(state.seeds[index] < accentChance ? softAccent : softInk, null, rectF, da);
        }
        da.setAlpha(255);
    }

    private void drawRays(Canvas canvas, MediaSource theme, ShapeState state, float width, float height, float dt, float powFactor, float op, int ink, int accent) {
        // Rotating light beams: wedges from the centre point are added to one path and filled with
        // a radial gradient. The gradient runs from accent at the centre through ink to
        // transparent at the farthest corner. rayAngle advances in radians and is converted to
        // degrees for the arcs.
        float cx = theme.centerX * width, cy = theme.centerY * height;
        float maxRadius = (float) Math.hypot(Math.max(cx, width - cx), Math.max(cy, height - cy));
        int rays = 4 + Math.round(theme.density * 28f);
        // Each wedge's half-width is 0.15..0.95 of 180/rays degrees, so the wedges fill 15% to 95%
        // of the circle; 8 rays at size .5 give a 12.4° half-width.
        float sweepDegrees = (0.15f + theme.size * 0.8f) * (float) (180.0 / rays);
        state.rayAngle += (theme.speed * 0.9f + 0.03f) * powFactor * dt;
        float phase = state.rayAngle;
        // The key covers colors, opacity and geometry, because the gradient bakes in the centre
        // and radius.
        String shaderKey = "ray" + ink + "|" + accent + "|" + op + "|" + cx + "|" + cy + "|" + maxRadius;
        if (!shaderKey.equals(state.layerKey)) {
            state.shader = new RadialGradient(cx, cy, Math.max(1f, maxRadius),
                    new int[]{DashPrefs.withAlpha(op, accent), DashPrefs.withAlpha(op * 0.8f, ink), DashPrefs.withAlpha(0f, ink)},
                    new float[]{0f, 0.22f, 1f}, Shader.TileMode.CLAMP);
            state.layerKey = shaderKey;
        }
        path.reset();
        rectF.set(cx - maxRadius, cy - maxRadius, cx + maxRadius, cy + maxRadius);
        float sweep = (float) Math.toDegrees(phase);
        for (int i = 0; i < rays; i++) {
            path.moveTo(cx, cy);
            // With forceMoveTo false, arcTo draws a line from the centre to the arc's start, and
            // close returns to the centre, forming a wedge.
            path.arcTo(rectF, sweep + i * 360f / rays - sweepDegrees, sweepDegrees * 2f, false);
            path.close();
        }
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setShader(state.shader);
        fillPaint.setColor(-1);
        canvas.drawPath(path, fillPaint);
        fillPaint.setShader(null);
    }

    public final void drawMediaEffect(Canvas canvas, MediaSource effect, ShapeState state, float width, float height, float radius, float visualLevel,
                         float clearness, Bitmap wallpaperBitmap, ConnectionHolder renderer) {
        // Per-frame entry point. radius > 0 clips to a centred circle, a NaN visualLevel means no
        // live signal, clearness becomes the matrix glyph scale, and wallpaperBitmap is used only
        // by the wallpaper effect. Views of 1 px or less are skipped.
        if (width <= 1f || height <= 1f) return;

        long nowNanos = System.nanoTime();
        // The first frame gets dt 0. Gaps are capped at 0.1 s so a stalled view does not jump the
        // simulation, and a clock that goes backward yields 0.
        float dt = state.lastNanos == 0 ? 0f : Math.min(0.1f, Math.max(0f, (nowNanos - state.lastNanos) / 1e9f));
        state.lastNanos = nowNanos;

        // The key holds the type and rounded size, plus size, glyph set and chars for matrix,
        // since those shape its grid and atlas. Any change clears the whole state.
        String stateKey = effect.type + "|" + Math.round(width) + "|" + Math.round(height)
                + ("matrix".equals(effect.type) ? "|" + effect.size + "|" + effect.glyphSet
                + "|" + effect.chars : "");
        if (!stateKey.equals(state.stateKey)) {
            clearState(state);
            state.stateKey = stateKey;
            dt = 0f; // freeze the frame where the effect changed
        }

        // the live level eases toward its target; react scales how strongly
        // it drives the effect.
        boolean live = !Float.isNaN(visualLevel);
        // The first frame seeds the smoothed level directly, so it does not ease up from zero.
        if (Float.isNaN(state.smoothed)) state.smoothed = live ? visualLevel : 0f;
        // Easing runs at 3 per second: at 60 fps each frame closes about 5% of the gap to the
        // target.
        state.smoothed += ((live ? visualLevel : 0f) - state.smoothed)
                * Math.min(1f, dt * 3f);
        float react = live ? effect.react : 0f;
        // With react 0, powFactor is 1. With react 1 it spans 0.04 at silence to 2.64 at level 1.
        // React .8 at level .5 gives 0.2 + 0.8*1.34 = 1.272.
        float powFactor = (1f - react) + react * (0.04f + 2.6f * state.smoothed);
        // glow is the eased level weighted by react, 0..react; it tints particles and brightens
        // cores.
        float glow = react * state.smoothed;
        float op = effect.opacity;

        // state.time is the shared clock for twinkles and pulses; it does not move on the frozen
        // frame after a reset.
        state.time += dt;
        int ink = renderer.connection.parseColor(effect.color, effect.colorKey);
        int accent = renderer.connection.parseColor(effect.color2, effect.color2Key);
        // save and restoreToCount undo the clip even when an effect returns early.
        int save = canvas.save();
        if (radius > 0f) {
            path.reset();
            path.addCircle(width / 2f, height / 2f, radius, Path.Direction.CW);
            canvas.clipPath(path);
        } else {
            canvas.clipRect(0, 0, width, height);
        }
        // An unrecognised type falls through and draws nothing.
        switch (effect.type) {
            case "rain":
                drawRain(canvas, effect, state, width, height, dt, powFactor, glow, op, ink, accent); break;
            case "snow":
                drawSnow(canvas, effect, state, width, height, dt, powFactor, glow, op, ink, accent); break;
            case "starfield":
                drawStarfield(canvas, effect, state, width, height, dt, powFactor, glow, op, ink, accent); break;
            case "aurora":
                drawAurora(canvas, effect, state, width, height, dt, powFactor, op, ink, accent); break;
            case "nebula":
                drawNebula(canvas, effect, state, width, height, dt, powFactor, glow, op, ink, accent); break;
            case "rings":
                drawRings(canvas, effect, state, width, height, dt, powFactor, op, ink, accent); break;
            case "embers":
                drawEmbers(canvas, effect, state, width, height, dt,
                        powFactor, op, ink, accent); break;
            case "bokeh":
                drawBokeh(canvas, effect, state, width, height, dt,
                        powFactor, glow, op, ink, accent); break;
            case "grid":
                drawGrid(canvas, effect, state, width, height, dt,
                        powFactor, op, ink, accent); break;
            case "lightning":
                drawLightning(canvas, effect, state, width, height, dt,
                        powFactor, op, ink, accent); break;
            case "hex":
                drawHex(canvas, effect, state, width, height, dt,
                        powFactor, op, ink, accent); break;
            case "matrix":
                drawMatrix(canvas, effect, state, width, height, dt,
                        powFactor, op, clearness, ink, accent); break;
            case "rays":
                drawRays(canvas, effect, state, width, height, dt,
                        powFactor, op, ink, accent); break;
            case "fireflies":
                drawFireflies(canvas, effect, state, width, height, dt,
                        powFactor, op, ink, accent); break;
            case "flames":
                drawFlames(canvas, effect, state, width, height, dt,
                        powFactor, glow, op, ink, accent); break;
            case "wallpaper":
                drawWallpaper(canvas, effect, state, width, height, dt,
                        powFactor, wallpaperBitmap, op); break;
        }
        canvas.restoreToCount(save);
    }

    public final void drawMatrix(Canvas canvas, MediaSource theme, ShapeState state, float width, float height, float dt, float powFactor, float op, float glyphScale, int ink, int accent) {
        // Falling glyph columns: a grid of glyph indices, one drop per column with its own speed
        // and length, and a glyph atlas baked near screen resolution. Heads use the accent half of
        // the atlas and trails the ink half, fading out. The grid is built when state.grid is
        // null, which clearState ensures; the atlas is rebuilt whenever colors or baked size
        // change.
        boolean fresh = state.grid == null;
        Random random = state.rng;
        if (fresh) {
            // Custom glyphs have all whitespace removed; if nothing remains, the named or katakana
            // set is used instead.
            String glyphs = "custom".equals(theme.glyphSet)
                    ? theme.chars.replaceAll("\\s", "") : null;
            if (glyphs == null || glyphs.isEmpty())
                glyphs = GLYPH_SETS.getOrDefault(theme.glyphSet, GLYPH_SETS.get("katakana"));
            // Splitting by code point keeps characters outside the Basic Multilingual Plane whole.
            String[] all = new String[glyphs.codePointCount(0, glyphs.length())];
            for (int src = 0, out = 0; src < glyphs.length(); out++) {
                int code = glyphs.codePointAt(src);
                all[out] = new String(Character.toChars(code));
                src += Character.charCount(code);
            }
            state.glyphs = all;
            float cellPx = 12f + theme.size * 26f;
            state.cell = cellPx;
            // Columns step 0.92 of the cell and rows 1.08, so glyphs pack slightly tighter across
            // than down.
            state.cellStep = cellPx * 0.92f;
            state.rowStep = cellPx * 1.08f;
            state.cols = (int) Math.ceil(width / state.cellStep);
            // The extra row covers the partial row at the bottom edge.
            state.rows = (int) Math.ceil(height / state.rowStep) + 1;
            state.grid = new short[state.cols][state.rows];
            state.offsets = new float[state.cols];
            state.speeds = new float[state.cols];
            state.lengths = new int[state.cols];
            for (int col = 0; col < state.cols; col++) {
                for (int row = 0; row < state.rows; row++) {
                    state.grid[col][row] = (short) (random.nextFloat() * state.glyphs.length);
                }
                respawnDrop(state, col, theme, true);
            }
        }
        int maxBaked = 96;
        // The baked text size follows the cell size times glyphScale (the clearness argument),
        // limited to 4..96 px.
        int wanted = Math.max(4, Math.min(maxBaked, Math.round(state.cell * glyphScale)));
        String atlasKey = ink + "," + accent + "|" + wanted;
        if (state.atlas == null || !atlasKey.equals(state.cacheKey)) {
            state.atlas = null;
            // bake every glyph twice: a plain ink block of rows, then a
            // glowing accent block for the drop heads
            final int glyphCount = state.glyphs.length;
            final int rendered = wanted;
            // Each atlas cell is twice the text size, so the accent shadow of 0.4x the text size
            // fits without bleeding into neighbours.
            final int cellSize = (int) Math.ceil(rendered * 2f);
            // Up to 16 glyphs per atlas row, with the accent copies in a second block of atlasRows
            // rows below the ink block. Ten digits give 10 columns, 1 row and an atlas of 10x2
            // cells.
            state.atlasCols = Math.min(16, glyphCount);
            state.atlasRows = (glyphCount + state.atlasCols - 1) / state.atlasCols;
            state.atlasCell = cellSize;
            int atlasW = state.atlasCols * cellSize, atlasH = state.atlasRows * 2 * cellSize;
            try {
                state.atlas = Bitmap.createBitmap(atlasW, atlasH, Bitmap.Config.ARGB_8888);
            } catch (Throwable allocFailed) {
                state.atlas = null; // skip drawing this frame
                return;
            }
            Canvas raster = new Canvas(state.atlas);
            Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
            text.setTypeface(Typeface.MONOSPACE);
            text.setTextSize(rendered);
            text.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics metrics = text.getFontMetrics();
            // Ascent is negative, so this baseline puts the glyph's vertical middle at the cell
            // centre.
            float baseline = -(metrics.ascent + metrics.descent) / 2f;
            boolean mirrored = "katakana".equals(theme.glyphSet);
            for (int pass = 0; pass < 2; pass++) {
                text.setColor(pass == 0 ? ink : accent);
                if (pass == 1) text.setShadowLayer(rendered * 0.4f, 0, 0, accent);
                else text.clearShadowLayer();
                for (int glyph = 0; glyph < glyphCount; glyph++) {
                    int atlasRow = state.atlasRows * pass + glyph / state.atlasCols;
                    float drawX = glyph % state.atlasCols * cellSize + cellSize / 2f,
                            drawY = atlasRow * cellSize + cellSize / 2f;
                    raster.save();
                    raster.translate(drawX, drawY);
                    // Katakana are mirrored horizontally about the cell centre.
                    if (mirrored) raster.scale(-1f, 1f);
                    raster.drawText(state.glyphs[glyph], 0, baseline, text);
                    raster.restore();
                }
            }
            // Storing the key and atlasScale after a successful bake means a failed allocation is
            // retried on the next frame.
            state.cacheKey = ink + "," + accent + "|" + wanted;
            state.atlasScale = wanted;
        }
        if (state.atlas == null) return;
        // one sprite -> on-screen cell, scaled by the baked glyph resolution
        float drawCell = state.atlasCell * state.cell / Math.max(1, state.atlasScale);
        float dropSpeed = (3f + theme.speed * 40f) * powFactor;
        for (int col = 0; col < state.cols; col++) {
            state.offsets[col] += state.speeds[col] * dropSpeed * dt;
            // A drop respawns once its tail has passed the last row.
            if (state.offsets[col] - state.lengths[col] > state.rows) respawnDrop(state, col, theme, false);
        }
        // randomly swap glyphs across the grid
        state.spawnAccum += state.cols * state.rows * 0.15f * dt;
        while (state.spawnAccum >= 1f) {
            state.spawnAccum -= 1f;
            state.grid[(int) (random.nextFloat() * state.cols)][(int) (random.nextFloat() * state.rows)]
                    = (short) (random.nextFloat() * state.glyphs.length);
        }

        int atlasRows = state.atlasRows;
        for (int col = 0; col < state.cols; col++) {
            // The head is the drop's whole-row offset, and the trail runs tail rows above it.
            int head = (int) Math.floor(state.offsets[col]), tail = state.lengths[col];
            float x = col * state.cellStep + state.cellStep / 2f - drawCell / 2f;
            for (int trail = 0; trail <= tail; trail++) {
                int row = head - trail;
                // A row above the top ends the trail. A row below the bottom is skipped, while
                // later trail rows may still be on screen.
                if (row < 0) break;
                if (row >= state.rows) continue;
                // The trail fades from op at the head toward zero: with tail 9, trail step 9 gives
                // (1-0.9)^1.6 ≈ 0.025.
                float fade = op * (float) Math.pow(1f - trail / (float) (tail + 1), 1.6);
                short code = state.grid[col][row];
                // Trail step 0 picks the accent block by adding atlasRows to the atlas row.
                int gx = code % state.atlasCols, gy = code / state.atlasCols + (trail == 0 ? atlasRows : 0);
                rect.set(gx * state.atlasCell, gy * state.atlasCell,
                        (gx + 1) * state.atlasCell, (gy + 1) * state.atlasCell);
                float y = row * state.rowStep + state.rowStep / 2f - drawCell / 2f;
                rectF.set(x, y, x + drawCell, y + drawCell);
                imagePaint.setAlpha(Math.round(SyncUtil.clamp01(fade) * 255));
                canvas.drawBitmap(state.atlas, rect, rectF, imagePaint);
            }
        }
        imagePaint.setAlpha(255);
    }

    public final void drawFlames(Canvas canvas, MediaSource theme, ShapeState state, float width, float height, float dt, float powFactor, float glow, float op, int ink, int accent) {
        // A heat grid whose bottom row is refilled from two octaves of value noise. Each step
        // moves heat up one row by averaging a random neighbour of the cell below (weighted
        // twice), the cell below and the cell two below, minus a random cooling. The grid has 24
        // to 120 columns at about 9 px each and at least 20 rows.
        int normal = Math.max(24, Math.min(120, Math.round(width / 9f))), repeated = Math.max(20, Math.round(normal * height / width));
        if (!ensureBuffer(state, normal, repeated)) return;
        Random random = state.rng;
        // heat is rebuilt whenever the grid size changes; ensureBuffer nulls it on a resize.
        if (state.heat == null || state.heat.length != normal * repeated) {
            state.heat = new float[normal * repeated];
            state.accum = 0;
        }
        // Cooling per row is lower for tall flames, set by size and boosted by glow. 40 rows at
        // size .45 give 1.1/18 ≈ 0.061, and the random factor of 0.4..1.6 averages 1.
        float y = 1.1f / (repeated * Math.max(0.08f, SyncUtil.clamp01(theme.size + glow * 0.6f)));

        float intensity = 0.4f + theme.density * 0.6f;
        // 18 to 54 steps per second depending on speed, scaled by powFactor but never below 0.3 of
        // that. At most four run in one frame.
        state.accum += dt * (18f + theme.speed * 36f) * Math.max(0.3f, powFactor);
        for (int step = 0; state.accum >= 1f && step < 4; step++) {
            state.accum -= 1f;
            state.noiseTime += 0.03f;
            // the bottom row is the fuel: bright where 1-D noise exceeds a
            // threshold.
            float threshold = 0.62f - intensity * 0.4f;
            int base = (repeated - 1) * normal;
            for (int col = 0; col < normal; col++) {
                float field = valueNoise(col * 0.16f, state.noiseTime) * 0.7f
                        + valueNoise(col * 0.5f, state.noiseTime * 2.3f) * 0.3f;
                // Fuel cells above the threshold start at 0.8 plus 1.2 times the excess, capped at
                // 1; the rest are cold.
                state.heat[base + col] = field > threshold
                        ? Math.min(1f, 0.8f + (field - threshold) * 1.2f) : 0f;
            }
            for (int row = 0; row < repeated - 1; row++) {
                // Rows update top down, so each row reads the rows below before they are
                // overwritten this step; the second-to-last row reads the fuel row twice.
                int to = row * normal, from = (row + 1) * normal, below = (Math.min(repeated - 1, row + 2)) * normal;
                for (int col = 0; col < normal; col++) {
                    // The neighbour is one column left, same or right at random, clamped at the
                    // edges, which makes flames waver sideways.
                    int drift = Math.min(normal - 1, Math.max(0, col + (int) (random.nextFloat() * 3f) - 1));
                    float age = (state.heat[from + drift] * 2f + state.heat[from + col] + state.heat[below + col]) / 4f
                            - (0.4f + random.nextFloat() * 1.2f) * y;
                    state.heat[to + col] = Math.max(0f, age);
                }
            }
        }
        if (state.accum > 4f) state.accum = 0; // drop a large backlog instead of bursting
        // the palette: heat below 0.45 is dimmed ink, 0.45..0.8 walks
        // ink->accent, above that toward white. alpha follows heat so cold
        // edges fade out.
        int ar = (ink >> 16) & 255, ag = (ink >> 8) & 255, ab = ink & 255;
        int br = (accent >> 16) & 255, bg = (accent >> 8) & 255, bb = accent & 255;
        float alphaScale = 255f * op;
        int[] out = state.pixels;
        for (int i = 0; i < normal * repeated; i++) {
            float h = state.heat[i];
            if (h < 0.03f) {
                out[i] = 0;
                continue;
            }
            float r, g, b;
            if (h < 0.45f) {
                // Below 0.45, heat dims ink from 50% up to full strength.
                float t = 0.5f + h / 0.45f * 0.5f;
                r = ar * t;
                g = ag * t;
                b = ab * t;
            } else if (h < 0.8f) {
                float t = (h - 0.45f) / 0.35f;
                r = ar + (br - ar) * t;
                g = ag + (bg - ag) * t;
                b = ab + (bb - ab) * t;
            } else {
                float t = Math.min(1f, (h - 0.8f) / 0.2f);
                r = br + (255 - br) * t;
                g = bg + (255 - bg) * t;
                b = bb + (255 - bb) * t;
            }
            // Alpha follows a smoothstep over heat 0.03..0.28: heat 0.155 gives fadeIn 0.5 and
            // half alpha.
            float fadeIn = (h - 0.03f) / 0.25f;
            if (fadeIn > 1f) fadeIn = 1f;
            int a = toByte((3f - fadeIn * 2f) * (fadeIn * fadeIn) * alphaScale);
            out[i] = (a << 24) | (toByte(r) << 16) | (toByte(g) << 8) | toByte(b);
        }
        state.buffer.setPixels(out, 0, normal, 0, 0, normal, repeated);

        // leave out the two bottom rows, which hold the fuel line
        rect.set(0, 0, normal, repeated - 2);
        rectF.set(0, 0, width, height);
        imagePaint.setAlpha(255);
        canvas.drawBitmap(state.buffer, rect, rectF, imagePaint);
    }

    public static float valueNoise(float x, float z) {
        // floor rather than an int cast, so negative inputs land in the correct lattice cell (-0.5
        // belongs to -1, not 0).
        int ix = (int) Math.floor(x), iz = (int) Math.floor(z);
        float fx = x - ix, fz = z - iz;
        // Smoothstep weights give zero slope at lattice points, hiding the grid; the four hashed
        // corners are blended with u and v, with the uv cross term written out separately.
        float u = fx * fx * (3f - 2f * fx), v = fz * fz * (3f - 2f * fz);
        float h00 = hash(ix, iz), h10 = hash(ix + 1, iz), h01 = hash(ix, iz + 1), h11 = hash(ix + 1, iz + 1);
        return (h00 - h10 - h01 + h11) * u * v
                + Utils.lerpFloat(h01, h00, v, Utils.lerpFloat(h10, h00, u, h00));
    }

    /** Lattice hash mapped to [0, 1). */
    public static float hash(int x, int z) {
        // The multiplications wrap around in 32-bit arithmetic, mixing both coordinates, and the
        // xor-shifts fold high bits down.
        int h = x * 374761393 + z * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        // The low 24 bits divided by 2^24 give [0, 1) in steps a float represents exactly.
        return ((h ^ (h >>> 16)) & 0xFFFFFF) / 16777216f;
    }

    public static float fbm(float x, float z, int octaves) {
        // Sums octaves with amplitude halving and frequency rising 2.03 times per octave, so the
        // octaves' lattices do not line up exactly, then divides by the amplitude total. Two
        // octaves give (0.5a + 0.25b)/0.75. Callers here pass 2 or 5 octaves; zero would divide 0
        // by 0.
        float value = 0f, amplitude = 0.5f, frequency = 1f, sum = 0f;
        for (int o = 0; o < octaves; o++) {
            value += amplitude * valueNoise(x * frequency, z * frequency);
            sum += amplitude;
            amplitude *= 0.5f;
            frequency *= 2.03f;
        }
        return value / sum;
    }

    private void drawWallpaper(Canvas canvas, MediaSource theme, ShapeState state, float width, float height, float dt, float powFactor, Bitmap wallpaper, float op) {
        // A missing, recycled or empty bitmap draws nothing.
        if (wallpaper == null || wallpaper.isRecycled() || wallpaper.getWidth() <= 0 || wallpaper.getHeight() <= 0) return;
        float bitmapWidth = wallpaper.getWidth(), bitmapHeight = wallpaper.getHeight();
        int wpAlpha = Math.round(255f * SyncUtil.clamp01(op));
        Paint wallpaperPaint = imagePaint;
        wallpaperPaint.setAlpha(wpAlpha);
        // "scroll" tiles the bitmap at a fixed height and slides the tiling in the direction set
        // by angle. Any other mode covers the view and slowly zooms and pans.
        if ("scroll".equals(theme.mode)) {

            // Tile height is 0.3..1.7 of the view height depending on size. Tile width keeps the
            // bitmap's aspect ratio but is at least width/64, bounding the tile count for very
            // narrow bitmaps.
            float scale = (0.3f + theme.size * 1.4f) * height,
                    repeat = Math.max(bitmapWidth * scale / bitmapHeight, width / 64f);
            // Angle is a fraction of a full turn; the preset .25 is 90°, i.e. straight down the
            // screen.
            float angle = theme.angle * 6.2832f, speed = (8f + theme.speed * 420f) * powFactor;
            // Offsets are kept modulo the tile size. Java's % keeps the sign, so the next line
            // moves a positive offset back one tile, and tiling always starts at or left of 0.
            state.scrollX = (state.scrollX + (float) Math.cos(angle) * speed * dt) % repeat;
            state.scrollY = (state.scrollY + (float) Math.sin(angle) * speed * dt) % scale;
            float left = state.scrollX > 0 ? state.scrollX - repeat : state.scrollX,
                    top = state.scrollY > 0 ? state.scrollY - scale : state.scrollY;
            for (float y = top; y < height; y += scale) {
                for (float x = left; x < width; x += repeat) {
                    // The 0.6 px overlap lets the filtered edges of neighbouring tiles overlap
                    // instead of leaving hairline gaps.
                    rectF.set(x, y, x + repeat + 0.6f, y + scale + 0.6f);
                    canvas.drawBitmap(wallpaper, null, rectF, wallpaperPaint);
                }
            }
        } else {
            state.drift += (theme.speed * 0.5f + 0.04f) * powFactor * dt;
            float amount = 0.05f + theme.size * 0.45f;
            // The zoom breathes between 1 and 1+amount of the cover scale.
            float frame = 1f + amount * (0.5f + 0.5f * (float) Math.sin(state.drift * 0.9f));
            // The cover scale is the larger of the two axis ratios, so the bitmap always fills the
            // view.
            float scale = Math.max(width / bitmapWidth, height / bitmapHeight) * frame;
            float scaledWidth = bitmapWidth * scale, scaledHeight = bitmapHeight * scale;
            // The pan swings the scaled image by up to its overhang on each side, so its edges
            // never enter the view. x and y use different rates and a phase offset so the path
            // does not repeat quickly.
            float dx = (width - scaledWidth) / 2f + (scaledWidth - width) / 2f * (float) Math.sin(state.drift * 0.63f),
                    dy = (height - scaledHeight) / 2f + (scaledHeight - height) / 2f * (float) Math.sin(state.drift * 0.47f + 1.3f);
            rectF.set(dx, dy, dx + scaledWidth, dy + scaledHeight);
            canvas.drawBitmap(wallpaper, null, rectF, wallpaperPaint);
        }
        // imagePaint's alpha goes back to 255 for the other effects.
        wallpaperPaint.setAlpha(255);
    }

    private void drawSnow(Canvas canvas, MediaSource theme, ShapeState state, float width, float height, float dt, float powFactor, float glow, float op, int ink, int accent) {
        // Falling flakes: each falls at a speed scaled by its size variation, sways on a sine and
        // drifts with the wind. A flake respawns above the top once it is 10 px below the bottom
        // or half a width off either side.
        int count = Math.max(3, Math.round((40f + theme.density * 460f) * resolutionScale(width, height)));
        state.ensureCapacity(count);
        for (int i = state.count; i < count; i++) {
            resetParticle(state, i, theme, width, height, true);
            state.count++;
        }
        state.count = count;
        float drift = (theme.wind - 0.5f) * 2f;
        float time = state.time;
        float baseSize = theme.size;
        float accentChance = 0.15f + glow * 0.6f;

        for (int index = 0; index < count; index++) {
            float sizeVariation = state.scales[index];
            state.ys[index] += (16f + theme.speed * 110f) * powFactor * sizeVariation * dt;
            state.xs[index] += ((float) Math.sin(time * 1.3f + state.phases[index]) * 16f + 90f * drift * powFactor) * sizeVariation * dt;
            if (state.ys[index] > height + 10) {
                resetParticle(state, index, theme, width, height, false);
            }
            if (state.xs[index] < -width * 0.5f || state.xs[index] > 1.5f * width) {
                resetParticle(state, index, theme, width, height, false);
            }
        }

        fillPaint.setShader(null);
        fillPaint.setStyle(Paint.Style.FILL);
        for (int index = 0; index < count; index++) {
            int color = state.seeds[index] < accentChance ? accent : ink;
            // Larger flakes are more opaque (30% to 100% of op) and drawn as plain circles.
            fillPaint.setColor(DashPrefs.withAlpha(op * (0.3f + 0.7f * state.scales[index]), color));
            canvas.drawCircle(state.xs[index], state.ys[index], (0.7f + baseSize * 4f) * state.scales[index], fillPaint);
        }
        addPaint.setAlpha(255);
    }

    private void drawRain(Canvas canvas, MediaSource theme, ShapeState state, float width, float height, float dt, float powFactor, float glow, float op, int ink, int accent) {
        // Streaks: each frame stores a drop's velocity in headings (x) and dirY (y), with the wind
        // slanting it by up to 0.7 of the fall speed. The streak is drawn backward along that
        // velocity.
        int count = Math.max(3, Math.round((60f + theme.density * 700f) * resolutionScale(width, height)));
        state.ensureCapacity(count);
        for (int i = state.count; i < count; i++) {
            resetParticle(state, i, theme, width, height, true);
            state.count++;
        }
        state.count = count;
        float drift = (theme.wind - 0.5f) * 2f;
        float baseSize = theme.size;
        float accentChance = 0.15f + glow * 0.6f;

        for (int index = 0; index < count; index++) {
            // Speed is 0.55..1.0 of the base rate, larger drops falling faster; speed .55 gives a
            // base of 1205 px/s at powFactor 1.
            float dropSpeed = (state.scales[index] * 0.45f + 0.55f) * ((380f + theme.speed * 1500f) * powFactor);
            state.dirY[index] = dropSpeed;
            state.headings[index] = drift * 0.7f * dropSpeed; // wind sets the slant
            state.ys[index] += state.dirY[index] * dt;
            state.xs[index] += state.headings[index] * dt;
            // Drops respawn 40 px below the bottom so their streak has fully left before they
            // reset.
            if (state.ys[index] > height + 40) {
                resetParticle(state, index, theme, width, height, false);
            }
            if (state.xs[index] < -width * 0.5f || state.xs[index] > 1.5f * width) {
                resetParticle(state, index, theme, width, height, false);
            }
        }
        fillPaint.setShader(null);
        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStrokeCap(Paint.Cap.ROUND);
        for (int index = 0; index < count; index++) {
            // Accent drops are half as common as accent flakes in snow for the same glow.
            int color = state.seeds[index] < accentChance * 0.5f ? accent : ink;
            fillPaint.setColor(DashPrefs.withAlpha(op * (0.25f + 0.75f * state.scales[index]), color));
            fillPaint.setStrokeWidth((0.5f + baseSize * 1.8f) * state.scales[index]);
            // The streak covers the distance travelled in 0.012..0.042 s; a full-size drop at 1205
            // px/s and size .35 draws a 27 px line.
            float trail = (0.012f + baseSize * 0.03f);
            canvas.drawLine(state.xs[index] - state.headings[index] * trail, state.ys[index] - state.dirY[index] * trail,
                    state.xs[index], state.ys[index], fillPaint);
        }
        addPaint.setAlpha(255);
    }
}
