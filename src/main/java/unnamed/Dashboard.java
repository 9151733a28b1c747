/*
 * Renders a dashboard layout as a custom Android view and turns taps on its quick-tune buttons
 * into tune requests. setLayout loads a layout and resets every per-element cache. onDraw picks
 * the aspect closest to the view's shape through currentScreen and sizes the design space and
 * scale in computeScale. It then draws the background, each element through drawElement, the
 * quick-tune buttons in a separate pass, and the hint button. setData stores each data frame,
 * which readNumber and the readout helpers decode while drawing, and onTouchEvent reuses the same
 * geometry through hitTest. Most per-element state lives in identity maps keyed by element
 * objects, so setLayout clears them when the elements change.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import cc.mibevo.dashforge.DashActivity;
import cc.mibevo.dashforge.DashFeature;
import cc.mibevo.dashforge.InstallIds;
import cc.mibevo.dashforge.NavActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The dashboard canvas.
 *
 * The selected aspect's elements are laid out in a design space 720 units on its short side
 * (DW×DH) and scaled to fit the view.
 */
public class Dashboard extends View {

    /** Marker stored for elements that have no owned fx, so the lookup is not repeated. */
    public static final MediaSource EMPTY_STYLE = new MediaSource();
    /** Quick-tune hint button: left, top, width and height as fractions of the design space. */
    public static final float[] HINT_BOUNDS = {0.34F, 0.012F, 0.32F, 0.08F};
    /** Hit-test result for the quick-tune hint button. */
    public static final TplElement TUNE_TARGET = new TplElement(null, -1);
    /** True when the layout carries at least one mood element. */
    public boolean hasMood;
    /**
     * Set when scheduleInvalidate posts hintRunnable, so another post is skipped while it stays
     * set; onDetachedFromWindow clears it along with removing that callback.
     */
    public boolean moodTickQueued;
    /** The layout's wallpaper fx; null when it has none. */
    public MediaSource lastHead;
    /**
     * Built lazily by overlayView. isOverlayVisible needs it attached to a window, and setLayout
     * and refreshHudSetting invalidate it together with this view.
     */
    public PreviewCanvasView touchOverlay;
    /** Set when an element drew its own fx this frame, so fx frames keep running. */
    public boolean needsRedraw;
    public long frameTime;
    /**
     * Set when scheduleFrame posts animRunnable, which blocks further posts while set;
     * onDetachedFromWindow clears it along with removing the callback.
     */
    public boolean frameQueued;
    /** The first visible `map` element of the current aspect. */
    public TplElement mapElement;
    /**
     * Created in onDraw once a visible map element exists and the map feature is available.
     * setLayout and onDetachedFromWindow release it and set it to null, so the next draw builds a
     * fresh one.
     */
    public NavMapController navController;
    /**
     * Together with homeLat, homeBearing and homeZoom, the position pushed into a newly created
     * map view.
     */
    public double homeLon;
    public double homeZoom;
    /**
     * Built lazily by getFrameCache; setLayout sets it to null so the next call builds a fresh one
     * for the new layout.
     */
    public GaugePrefs frameCache;
    /** Lets every quick tune take taps and paint, not only the active one. */
    public boolean showAllTunes;
    /**
     * Centring offsets in view pixels, rewritten by every computeScale call; hitTest, scrollLimits
     * and onDraw read the values left by the last call.
     */
    public float offsetX;
    /**
     * Top inset in view pixels that scrollLimits keeps content clear of; bottomInset is the
     * matching bottom value.
     */
    public int topInset;
    public float offsetY;
    public int bottomInset;
    /**
     * Layout being shown; while null, onDraw paints plain black and currentScreen returns null.
     */
    public MediaLayout layout;
    /**
     * Receives quick-tune taps; while it is null, lifting a finger only clears the press.
     */
    public CallbackHub tuneHandler;
    /**
     * Theme part of quick-tune keys, sanitised from the layout's aspectRatio string in setLayout;
     * when null, cacheKey uses dashKey instead.
     */
    public String activeTheme;
    /**
     * Palette read by namedColor; until it is set, onDraw paints only black.
     */
    public ThemeColors palette;
    public boolean isNightMode;
    /**
     * Last frame passed to setData; while null, readNumber returns NaN for every key that is not
     * numeric.
     */
    public byte[] dataBytes;
    /** Element under the finger; null when nothing is held. */
    public TplElement pressed;
    public boolean dataIsMetric;
    /**
     * Marks the held press as a long press; reset on each new press and checked on release, so a
     * long press does not also count as a tap.
     */
    public boolean longPressed;
    /**
     * Press position in view pixels; a move farther than the touch slop from it on either axis
     * drops the press.
     */
    public float downX;
    /** The layout's `wrapDial` element; set once per layout load. */
    public TplElement wrapDialElement;
    public float downY;
    /**
     * Wrap dial built by setLayout when the layout has a wrapDial element; drawElement draws it
     * and setData feeds its rawValue.
     */
    public GaugeView2 gaugeView;
    /**
     * Aspect used by the last onDraw; a different aspect makes onDraw call updateMapElement again.
     */
    public AspectConfig lastScreen;
    /**
     * Attribution line for the map, rebuilt when the map style index changes.
     */
    public String mapAttribution;
    /**
     * Layout background picture, decoded in setLayout from the layout's name field as a data URI;
     * onDraw sets it to null if drawing it throws.
     */
    public Bitmap backgroundBitmap;
    /**
     * With paletteMode, the palette and night flag seen by the last setPalette call, so renderer
     * caches are cleared only on a real change.
     */
    public ThemeColors lastPalette;
    /**
     * Unit settings passed to every GaugeReading built here.
     */
    public ReadoutSnapshot unitSystem;
    /**
     * Receives the notify toasts raised in setData; while null, no toast is shown.
     */
    public DashActivityCallbacks notifier;
    public Boolean pressedFlag;
    /**
     * Design-space size in design units. computeScale rewrites both on every call and keeps the
     * short side at 720 in every branch.
     */
    public float DW = 1280.0F;
    public float DH = 720.0F;
    /**
     * Name the layout was loaded under, never null; an empty key makes reloadLabels skip the
     * stored overrides.
     */
    public String dashKey = "";
    /**
     * Stored label overrides, keyed by element id or mood condition key; a value is another
     * channel key, which may be a "ch:" key.
     */
    public final HashMap<String, String> labelCache = new HashMap<>();
    /**
     * Draws studio dials; its caches are cleared on layout change, on palette change and when the
     * design space changes size.
     */
    public final GaugeTileRenderer textCache = new GaugeTileRenderer();
    /**
     * Draws most element types and the quick-tune buttons; its caches are cleared at the same
     * points as textCache's.
     */
    public final GaugeRenderer painter = new GaugeRenderer();
    public final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public final RectF dstRect = new RectF();
    /**
     * Night flag seen by the last setPalette as 1 or 0; the -1 start value makes the first call
     * count as a change.
     */
    public int paletteMode = -1;
    /**
     * Reset to 0 each time setData posts dialRunnable.
     */
    public long lastFrameTime = 0L;
    /**
     * Set when setData posts dialRunnable; while it stays set, later frames only update the dial's
     * raw value. onDetachedFromWindow clears it.
     */
    public boolean titleScheduled = false;
    /**
     * Posted from setData while the wrap dial is fed values.
     */
    public final WidgetRefreshTask dialRunnable = new WidgetRefreshTask(this, 0);
    /** Per-mood-element figure state, keyed by the element. */
    public final IdentityHashMap<TplElement, ImageHolder> moodStates = new IdentityHashMap<>();
    /**
     * Scratch rect for a mood element's frame, reused on each draw.
     */
    public final RectF moodRect = new RectF();
    /**
     * Callback passed to each mood timeline when it is primed in drawElement.
     */
    public final ConnectionHolder moodCallback = new ConnectionHolder(this);
    /**
     * Posted by scheduleInvalidate to keep mood figures ticking; removed on detach.
     */
    public final WidgetRefreshTask hintRunnable = new WidgetRefreshTask(this, 1);
    /** Draws an element's own background fx. */
    public final WallpaperRenderer elementRenderer = new WallpaperRenderer();
    /** Per-element fx state, keyed "el:" + identityHashCode. */
    public final HashMap<String, ShapeState> elementStates = new HashMap<>();
    /**
     * Each element's parsed fx, or EMPTY_STYLE when it has none or its fx failed; setLayout clears
     * it.
     */
    public final IdentityHashMap<TplElement, MediaSource> elementFx = new IdentityHashMap<>();
    /**
     * False in HUD mode or install mode 2, as set by refreshHudSetting; then mood figures, element
     * fx and the overlay are not shown and both animation schedulers stop posting.
     */
    public boolean hudVisible = true;
    /**
     * Callback handed to the element fx renderer on each fx draw.
     */
    public final ConnectionHolder fxCallback = new ConnectionHolder(this);
    /**
     * Posted by scheduleFrame for fx animation; removed on detach.
     */
    public final WidgetRefreshTask animRunnable = new WidgetRefreshTask(this, 2);
    /**
     * Design-to-pixel scale of the last onDraw; used to size decoded mood figures and passed to
     * element fx drawing.
     */
    public float drawScale = 1.0F;
    /**
     * NaN means no home position is set, so a newly built map view is given no start position.
     */
    public double homeLat = Double.NaN;
    public double homeBearing = Double.NaN;
    /**
     * Map outline, rebuilt in each map draw; it clips the map and is then stroked as the bezel.
     */
    public final Path clipPath = new Path();
    /**
     * Shared paint for the map fill, its texts and the bezel; the map case resets alignment after
     * each text, and sets the style again for each use.
     */
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Per-element memo of the quick-tune key, tagged with the theme it was built for.
    public final IdentityHashMap<TplElement, String[]> stringCache = new IdentityHashMap<>();
    /** Per-element quick-tune state for this frame, populated in the onDraw tune pass. */
    public final IdentityHashMap<TplElement, Integer> tuneStates = new IdentityHashMap<>();
    /**
     * Posted on press after the system long-press timeout; removed on release, cancel, second
     * finger, moving past the slop, and detach.
     */
    public final WidgetRefreshTask longPressRunnable = new WidgetRefreshTask(this, 3);
    /**
     * Scratch rect hitTest fills with the hint button's and each quick tune's bounds in turn.
     */
    public final RectF clipRect = new RectF();
    /**
     * Map style index the attribution was built for; -2 together with a null attribution makes the
     * first map draw build it.
     */
    public int lastMapHash = -2;
    /** Channel overrides: label key → {channel, name, unit, decimals, min, max}. */
    public final HashMap<String, String[]> channelCache = new HashMap<>();
    /**
     * Last seen on/off per element, so a notify toast fires on the transition into the
     * on-state, not on every frame it holds.
     */
    public final IdentityHashMap<TplElement, Boolean> notifyState = new IdentityHashMap<>();
    /**
     * When each notify element last raised a toast, in elapsedRealtime milliseconds, for the 10 s
     * limit in setData.
     */
    public final IdentityHashMap<TplElement, Long> toastTimes = new IdentityHashMap<>();
    /** Per-element "already failed, skip it" set, so one bad element can't keep poisoning the frame. */
    public final IdentityHashMap<TplElement, Boolean> failedElements = new IdentityHashMap<>();
    /**
     * Scratch rect for the bounds of the opacity layer in drawElement.
     */
    public final RectF elementRect = new RectF();
    // Per-element smoothing state: slot 0/1 = filtered values, 2/3 = last advance time.
    public final IdentityHashMap<TplElement, double[]> smoothState = new IdentityHashMap<>();

    public Dashboard(Context context) {
        super(context);
    }

    /** Moves a rect vertically so it stays clear of the top and bottom limits, where it fits. */
    public static void clampToBounds(RectF r, float[] limits, float height) {
        // The rect is pushed below the top limit only when it still fits inside the height
        // afterwards. Example: a 57.6-high rect at top 8.64 with a 32-unit top limit and a height
        // of 720 moves down by 23.36 to top 32.
        if (r.top < limits[0] && r.height() + limits[0] <= height)
            r.offset(0, limits[0] - r.top);
        // Then it is pulled up above the bottom limit, only if its top would stay at or below 0 in
        // value terms, that is not above the space; as this check runs after the top one, it
        // decides the final position when both limits bind.
        float bottomScreen = height - limits[1];
        if (r.bottom > bottomScreen && bottomScreen - r.height() >= 0)
            r.offset(0, height - limits[1] - r.bottom);
    }

    /** Pauses the looping mood figures. */
    public final void stopAnimations() {
        // Only stops playback; the figures stay in moodStates, and drawElement sets playback again
        // from the setting on their next draw.
        for (ImageHolder st : moodStates.values()) {
            AnimatedImageState a = st.current;
            if (a != null) a.setPlaying(false);
        }
    }

    /** Top and bottom margins, in design units, that keep content clear of the view's insets. */
    public final float[] scrollLimits(float scale) {
        // A zero or negative scale would divide by zero, so no margins are returned then.
        if (scale <= 0f) return new float[]{0f, 0f};
        // Top margin is the part of the top inset not already covered by the letterbox offset, in
        // design units. Example: inset 48 px, offsetY 0 and scale 1.5 give 32.
        float maxDx = (topInset - offsetY) / scale;
        // Bottom margin likewise: the gap below the scaled space is height - offsetY - DH*scale,
        // and only the inset beyond that gap counts; negative results are clamped to 0 below.
        float maxDy = (bottomInset - (getHeight() - offsetY - DH * scale)) / scale;
        return new float[]{Math.max(0f, maxDx), Math.max(0f, maxDy)};
    }

    /**
     * Returns the quick-tune element (or {@link #TUNE_TARGET}) under a view pixel, or null.
     * Pressable quick tunes are tested before greyed ones, each top-most first.
     */
    public final TplElement hitTest(float canvasX, float canvasY) {
        AspectConfig head = currentScreen();
        if (head == null || getWidth() <= 0 || getHeight() <= 0) return null;

        // computeScale also refreshes offsetX and offsetY, which the next two lines need to map
        // the view pixel into design units.
        float scale = computeScale(getWidth(), getHeight());
        // Example: with scale 1.5 and offsetX 240, view x 480 maps to design x 160.
        float px = (canvasX - offsetX) / scale;
        float py = (canvasY - offsetY) / scale;
        float[] scratch6 = scrollLimits(scale);
        // The hint button is tested before any quick tune, so it takes a tap over a button beneath
        // it.
        boolean mapSeesTap = showQuickTuneHint();
        final RectF rectAspect3 = this.clipRect;
        if (mapSeesTap) {
            // Same rect and clamping as the hint pass in onDraw, so a tap lands where the button
            // is painted.
            rectAspect3.set(HINT_BOUNDS[0] * DW, HINT_BOUNDS[1] * DH, (HINT_BOUNDS[0] + HINT_BOUNDS[2]) * DW,
                    (HINT_BOUNDS[1] + HINT_BOUNDS[3]) * DH);
            clampToBounds(rectAspect3, scratch6, DH);
            if (rectAspect3.contains(px, py)) return TUNE_TARGET;
        }
        List els = head.items;
        // Pass 1 tests only the active tune and pass 0 the rest; walking the list backwards tests
        // the last-drawn element first, the reverse of the paint order in onDraw.
        for (int pass = 1; pass >= 0; pass--) {
            for (int i = els.size() - 1; i >= 0; i--) {
                TplElement el = (TplElement) els.get(i);
                // Without showAllTunes only the active tune can be hit at all, so pass 0 finds
                // nothing then.
                if (!"quicktune".equals(el.type) || el.frame == null || el.props.optBoolean("hidden", false)
                        || !showAllTunes && tuneState(el) != 1)
                    continue;
                int st = tuneState(el);
                if ((st == 1) != (pass == 1)) continue;
                // layoutRect fills the shared rect from the element frame, then the same margin
                // clamp as the hint button applies.
                GaugeRenderer.layoutRect(el, rectAspect3, DW, DH);
                clampToBounds(rectAspect3, scratch6, DH);
                if (rectAspect3.contains(px, py)) return el;
            }
        }
        return null;
    }

    /**
     * Per-theme quick-tune key of an element ("tpl:" + theme + ":" + element id). Memoised per
     * element; the entry records its theme so a theme switch re-keys.
     */
    public final String cacheKey(TplElement el) {
        // Falls back to dashKey when the layout has no theme name.
        String theme = activeTheme != null ? activeTheme : dashKey;
        final IdentityHashMap<TplElement, String[]> identityHashMap = stringCache;
        String[] cached = identityHashMap.get(el);
        // A miss, or an entry built for another theme, builds a new key. Example: theme "sport"
        // and id "t1" give "tpl:sport:t1".
        if (cached == null || !theme.equals(cached[0])) {
            cached = new String[]{theme, "tpl:" + theme + ":" + el.id};
            identityHashMap.put(el, cached);
        }
        return cached[1];
    }

    /**
     * Quick-tune state: 1 when this tune is the active one, 4 without the quick-tune feature,
     * 3 with no stored tune, 2 when the connection isn't ready, else 0.
     */
    public final int tuneState(TplElement el) {
        String key = cacheKey(el);
        // The order matters: an active tune reports 1 even when the feature is off or no tune text
        // is stored for it.
        if (CacheState.isQuickTuneActive() && key.equals(CacheState.qtSignature)) return 1;
        if (!InstallIds.hasFeature(getContext(), DashFeature.QUICK_TUNE))
            return 4;
        // An empty stored binding text for this key means no tune is saved for the button.
        if (FileUtil2.getBindingText(getContext(), key).isEmpty())
            return 3;
        if (!EcuConnection.isReady())
            return 2;
        return 0;
    }

    /**
     * Releases each element fx state through WallpaperRenderer.clearState before emptying the map,
     * so the next drawMovingBackground starts a new state for each element; called on layout
     * change and detach.
     */
    public final void clearElementStates() {
        final HashMap<String, ShapeState> elementStates3 = elementStates;
        for (ShapeState st : elementStates3.values())
            if (st != null) WallpaperRenderer.clearState(st);
        elementStates3.clear();
    }

    /** Reloads the stored label overrides and the channel details of the "ch:" ones. */
    public final void reloadLabels() {
        final HashMap<String, String> labelCache2 = labelCache;
        labelCache2.clear();
        // With no layout, no selected aspect or an empty key, the labels stay empty and the view
        // only redraws.
        if (layout == null || layout.selected == null || dashKey.isEmpty()) {
            invalidate();
            return;
        }
        ArrayList elements = layout.distinctTracks();
        for (Object o : elements) {
            TplElement el = (TplElement) o;
            // A non-empty stored value replaces the element's channel in resolveValue; an empty
            // one is ignored.
            String label = DashPrefs.getChannelValue(getContext(), dashKey, el.id);
            if (label != null && !label.isEmpty()) labelCache2.put(el.id, label);
            // mood: each state's conditions carry their own label keys.
            if ("mood".equals(el.type)) {
                for (Object cls : AlertConfig.parse(el).states)
                    for (AlertCondition sl : ((AlertState) cls).conditions) {
                        String conditionLabel = DashPrefs.getChannelValue(getContext(), dashKey, sl.key);
                        if (conditionLabel != null && !conditionLabel.isEmpty())
                            labelCache2.put(sl.key, conditionLabel);
                    }
            }
        }
        final HashMap<String, String[]> channelCache2 = channelCache;
        channelCache2.clear();
        // Second step: each override whose value starts with "ch:" gets its channel details
        // loaded, keyed like the label.
        if (layout != null && !dashKey.isEmpty()) {
            for (Map.Entry<String, String> en : labelCache2.entrySet()) {
                String label = en.getValue();
                if (label == null || !label.startsWith("ch:")) continue;
                String s = DashPrefs.getChannelSubsource(getContext(), dashKey, en.getKey());
                if (s == null) continue;
                // name|unit|decimals|min|max, any tail may be missing.
                String[] p = s.split("\\|", -1);
                String name = p.length > 0 ? p[0] : "";
                String unit = p.length > 1 ? p[1] : "";
                String decimals = p.length > 2 ? p[2] : "0";
                String lo = p.length > 3 ? p[3] : "0";
                String hi = p.length > 4 ? p[4] : "100";
                // Slot 0 keeps the "ch:" value itself, so cachedChannel can check that the entry
                // still matches the resolved key.
                channelCache2.put(en.getKey(), new String[]{label, name, unit, decimals, lo, hi});
            }
        }
        invalidate();
    }

    /** Draws one element, inside an alpha layer when its opacity is below 1. */
    public final void drawElement(TplElement el, Canvas canvas) {
        if (el.props.optBoolean("hidden", false)) return;
        int restore = -1;
        // A missing opacity draws at full strength, with no layer.
        double op = el.props.optDouble("opacity", 1.0);
        if (op < 1.0) {
            // A fully transparent element is skipped entirely, before any layer is pushed.
            if (op <= 0.0) return;
            // Size the layer to the element's own padded bounds rather than the full canvas;
            // other types take the unbounded layer.
            RectF bounds = elementRect;
            float[] g = el.frame;
            if (g == null) bounds = null;
            else {
                float x = g[0] * DW, y = g[1] * DH, w = DW * g[2], h = g[3] * DH;
                switch (el.type) {
                    case "cutout": {
                        // The cutout layer is a square around the frame centre, sized from its
                        // radius and stroke width. Example: a 200×200 frame with default width 6
                        // gives ge 16.5 and half 12.375 + 96 + 8 = 116.375.
                        float ro = Math.min(w, h) / 2f;
                        float ge = Math.abs((float) el.props.optDouble("width", 6.0) * 2.75f);
                        float half = ge * 0.75f + ro * 0.96f + 8f;
                        float cxp = w / 2f + x, cyp = h / 2f + y;
                        bounds.set(cxp - half, cyp - half, cxp + half, cyp + half);
                        break;
                    }
                    case "map":
                    case "mood":
                    case "image":
                        // These types get 8 units of padding around their frame.
                        bounds.set(x - 8, y - 8, x + w + 8, y + h + 8);
                        break;
                    default:
                        bounds = null;
                        break;
                }
            }
            // Example: opacity 0.5 gives alpha round(127.5) = 128.
            int alpha = (int) Math.round(op * 255.0);
            // The save count is kept and restored at the end of this method, after the element has
            // drawn.
            restore = bounds != null ? canvas.saveLayerAlpha(bounds, alpha) : canvas.saveLayerAlpha(null, alpha);
        }
        switch (el.type) {
            case "wrapDial":
                // The wrap dial is the view built in setLayout, drawn straight onto this canvas.
                if (gaugeView != null) gaugeView.draw(canvas);
                break;
            case "tile":
            case "dial":
            case "gauge":
            case "shiftlights":
            case "readout":
            case "bar":
            case "lamp":
            case "notify":
            case "cutout":
            case "navdir":
            case "text":
            case "image":
                this.painter.draw(canvas, el, this);
                break;
            case "studioDial":
                this.textCache.drawGauge(canvas, el, this);
                break;
            case "mood": {
                RectF f = moodRect;
                // In HUD mode mood figures are neither decoded nor drawn.
                if (!hudVisible) break;
                ImageHolder holder = moodStates.get(el);
                // Mood state is built on first draw from the element's parsed config and kept
                // until setLayout clears moodStates.
                if (holder == null) {
                    holder = new ImageHolder(AlertConfig.parse(el));
                    moodStates.put(el, holder);
                }
                AlertConfig config = holder.host;
                HashSet failed = holder.pending;
                ThresholdTracker timeline = holder.painter;
                // Primes the timeline on first use with the current elapsed time.
                if (!timeline.primed) timeline.update(moodCallback, SystemClock.elapsedRealtime());
                // lastValue names the mood state in force; an empty name loads no figure.
                String name = (String) timeline.lastValue;
                // A state change resets the holder; each name is decoded at most once, because a
                // failed name is kept in the pending set and skipped from then on.
                if (!name.equals(holder.label) || holder.current == null) {
                    if (!name.equals(holder.label)) holder.reset();
                    if (!name.isEmpty() && holder.current == null && !failed.contains(name)) {
                        float[] fr = el.frame;
                        // Target size is the frame's longer side in view pixels. Example: a
                        // 256-unit frame at scale 1.5 gives 384, clamped to 16..512 below.
                        int target = Math.round(Math.max(fr[2] * DW, fr[3] * DH) * drawScale);
                        String uri = (String) config.images.get(name);
                        AnimatedImageState img;
                        try {
                            int comma = -1;
                            if (uri != null) comma = uri.indexOf(',');
                            byte[] bytes;
                            // Only a data URI that passes isValidImageData is decoded; the Base64
                            // payload is what follows the first comma.
                            if (comma >= 0 && AlertConfig.isValidImageData(uri)) {
                                bytes = Base64.decode(uri.substring(comma + 1), 0);
                            } else {
                                bytes = null;
                            }
                            if (bytes == null) {
                                img = null;
                            } else {
                                BitmapFactory.Options bounds = new BitmapFactory.Options();
                                // The first decode reads only the header, so oversized pictures
                                // are rejected before any pixels are allocated.
                                bounds.inJustDecodeBounds = true;
                                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                                int outWidth = bounds.outWidth;
                                int outHeight = bounds.outHeight;
                                // Figures are capped at 512 px on either side.
                                if (outWidth > 0 && outHeight > 0 && Math.max(outWidth, outHeight) <= 512) {
                                    // Decode size is the target clamped to 16..512 px.
                                    int size = Math.max(16, Math.min(512, target));
                                    img = new AnimatedImageState();
                                    // Below API 28, GIFs go through Movie and other pictures are
                                    // decoded once as a still bitmap. API 28 and up go through
                                    // loadImageInto instead.
                                    if (Build.VERSION.SDK_INT < 28) {
                                        Movie movie;
                                        if (uri.startsWith("data:image/gif")
                                                && (movie = Movie.decodeByteArray(bytes, 0, bytes.length)) != null
                                                && movie.width() > 0 && movie.height() > 0
                                                && movie.width() <= 512 && movie.height() <= 512) {
                                            img.movie = movie;
                                            img.width = movie.width();
                                            img.height = movie.height();
                                            img.movieBitmap = Bitmap.createBitmap(img.width, img.height,
                                                    Bitmap.Config.ARGB_8888);
                                            img.movieCanvas = new Canvas(img.movieBitmap);
                                        } else {
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            int sample = 1;
                                            // Doubles the sample factor until one more halving
                                            // would drop below the decode size. Example: a 400 px
                                            // source at size 100 takes sample 1, 2, then 4 and
                                            // stops since 400/8 = 50 < 100, giving a 100 px
                                            // bitmap.
                                            while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= size) {
                                                sample *= 2;
                                            }
                                            options.inSampleSize = sample;
                                            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                                            if (bitmap == null) {
                                                img = null;
                                            } else {
                                                img.bitmap = bitmap;
                                                img.width = bitmap.getWidth();
                                                img.height = bitmap.getHeight();
                                            }
                                        }
                                    } else if (!DashPrefs.loadImageInto(img, bytes, size, this)) {
                                        // loadImageInto reporting false drops the figure.
                                        img = null;
                                    }
                                } else {
                                    img = null;
                                }
                            }
                        } catch (Throwable err) {
                            // Any decode error, out-of-memory included, counts as a picture that
                            // won't decode.
                            img = null;
                        }
                        // The name is recorded even on failure, so the same state is not decoded
                        // again on the next frame.
                        holder.current = img;
                        holder.label = name;
                        if (img == null) {
                            failed.add(name);
                            DiagnosticLog.log("DASH",
                                    "mood figure " + el.id + ": picture \u201c" + name + "\u201d won't decode");
                        }
                    }
                }
                AnimatedImageState d = holder.current;
                if (d == null) break;
                // Playback follows the setting on each draw, so turning animation off pauses the
                // figure without dropping it.
                d.setPlaying(DashPrefs.isMoodAnimEnabled(getContext()));
                float[] e = el.frame;
                f.set(e[0] * DW, e[1] * DH, (e[0] + e[2]) * DW, (e[1] + e[3]) * DH);
                String fit = config.fit;
                Paint paint = d.paint;
                RectF dst = d.bounds;
                // A degenerate picture or frame draws nothing but still keeps the mood tick going
                // below.
                if (d.width > 0 && d.height > 0 && !(f.width() <= 0f) && !(f.height() <= 0f)) {
                    if ("stretch".equals(fit)) {
                        dst.set(f);
                    } else {
                        float k;
                        // cover fills the frame and crops the overflow, the default fits inside
                        // it. Example: a 50×50 picture in a 200×100 frame scales by 4 to 200×200
                        // for cover and by 2 to 100×100 otherwise, centred either way.
                        if ("cover".equals(fit)) {
                            k = Math.max(f.width() / d.width, f.height() / d.height);
                        } else {
                            k = Math.min(f.width() / d.width, f.height() / d.height);
                        }
                        float halfW = d.width * k / 2f;
                        float halfH = d.height * k / 2f;
                        dst.set(f.centerX() - halfW, f.centerY() - halfH, f.centerX() + halfW, f.centerY() + halfH);
                    }
                    int save = canvas.save();
                    // The clip crops cover-fitted figures to their frame.
                    canvas.clipRect(f);
                    if (d.drawable != null) {
                        // The drawable is rendered into its buffer only when marked dirty;
                        // otherwise the last buffer is reused.
                        if (d.dirty) {
                            d.dirty = false;
                            d.bufferBitmap.eraseColor(0);
                            d.drawable.draw(d.bufferCanvas);
                        }
                        canvas.drawBitmap(d.bufferBitmap, null, dst, paint);
                    } else if (d.movie != null) {
                        int duration = d.movie.duration();
                        // Movie time loops over its duration from playStartMillis; a paused or
                        // zero-length movie shows time 0.
                        int time = d.playing && duration > 0
                                ? (int) ((SystemClock.uptimeMillis() - d.playStartMillis) % duration) : 0;
                        d.movie.setTime(time);
                        d.movieBitmap.eraseColor(0);
                        d.movie.draw(d.movieCanvas, 0f, 0f);
                        canvas.drawBitmap(d.movieBitmap, null, dst, paint);
                    } else if (d.bitmap != null) {
                        canvas.drawBitmap(d.bitmap, null, dst, paint);
                    }
                    canvas.restoreToCount(save);
                }
                // Keeps the mood tick posted while a figure is shown.
                scheduleInvalidate();
                break;
            }
            case "quicktune":
                this.painter.draw(canvas, el, this);
                break;
            case "map":
                // Only the aspect's resolved map element renders.
                if (el == mapElement) {
                    float[] fr = el.frame;
                    // Frame fractions are turned into design units.
                    float x0 = fr[0] * DW, y0 = fr[1] * DH, w = fr[2] * DW, h = fr[3] * DH;
                    boolean circle = "circle".equals(el.getString("mapShape", "rect"));
                    // A circular map uses the largest square centred in the frame.
                    if (circle) {
                        float d = Math.min(w, h);
                        x0 += (w - d) / 2f;
                        y0 += (h - d) / 2f;
                        w = d;
                        h = d;
                    }

                    // Corner radius is 6% of the short side, at most 20. Example: a 200-unit side
                    // gives 12.
                    float r = Math.min(20f, Math.min(w, h) * 0.06f);
                    int mapBg = this.parseColor(el.colorKey("mapBg", "background"), "background");
                    int road = this.parseColor(el.colorKey("road", "edge"), "edge");
                    int route = this.parseColor(el.colorKey("route", "accent"), "accent");
                    int carArrow = this.parseColor(el.colorKey("arrow", "accent"), "accent");
                    // The bezel takes the centre colour with an alpha factor of about 0.549.
                    int bezelColor = DashPrefs.withAlpha(0.54901963f, this.parseColor(el.colorKey("bezel", "center"), "center"));
                    // The outline is rebuilt on each draw; it clips the map now and is stroked as
                    // the bezel once the clip is restored.
                    clipPath.reset();
                    if (circle) {
                        float rr = w / 2f;
                        clipPath.addCircle(x0 + rr, h / 2f + y0, rr, Path.Direction.CW);
                    } else
                        clipPath.addRoundRect(x0, y0, x0 + w, y0 + h, r, r, Path.Direction.CW);
                    canvas.save();
                    canvas.clipPath(clipPath);
                    textPaint.setStyle(Paint.Style.FILL);
                    textPaint.setColor(mapBg);
                    float bottom = y0 + h;
                    canvas.drawRect(x0, y0, x0 + w, bottom, textPaint);
                    String placeholder;
                    // Placeholders cover install mode 2, a missing map feature and a missing
                    // controller; otherwise the live map draws, and it can still fall back to a
                    // placeholder of its own.
                    if (InstallIds.installMode(getContext()) == 2)
                        placeholder = TuneUtil.get(getContext(), 1101);
                    else if (!InstallIds.hasFeature(getContext(), DashFeature.DASH_MAP))
                        placeholder = TuneUtil.get(getContext(), 1102);
                    else if (navController != null) {
                        NavMapController nav = navController;
                        MapView mv = nav.mapView;
                        // Repaint the map's inks only when one of its colours changed.
                        if (!nav.colorsApplied || road != nav.roadColor || route != nav.routeColor
                                || carArrow != nav.arrowColor || mapBg != nav.backgroundColor) {
                            // The stored colours make this block run once per colour change;
                            // updating is set around the view calls and reset in finally even if
                            // one throws.
                            nav.colorsApplied = true;
                            nav.roadColor = road;
                            nav.routeColor = route;
                            nav.arrowColor = carArrow;
                            nav.backgroundColor = mapBg;
                            nav.updating = true;
                            try {
                                if (road != mv.color) {
                                    mv.color = road;
                                    mv.updateColors();
                                    mv.invalidate();
                                }
                                mv.routeStrokePaint.setColor(route);
                                // Same accent, translucent fill.
                                mv.routeOutlinePaint.setColor(route & 0xFFFFFF | 0x55000000);
                                mv.markerFillPaint.setColor(carArrow);
                                mv.invalidate();
                                mv.backgroundPaint.setColor(mapBg);
                                mv.updateColors();
                                mv.invalidate();
                            } finally {
                                nav.updating = false;
                            }
                            // dirty makes the next draw record the map picture again.
                            nav.dirty = true;
                        }
                        NavStep navStep = LocationState.session;
                        // Route changes are detected by identity of the shared session object, not
                        // by content.
                        if (navStep != nav.route) {
                            nav.route = navStep;
                            nav.updating = true;
                            try {
                                nav.mapView.setRoute(navStep);
                            } finally {
                                nav.updating = false;
                            }
                            nav.dirty = true;
                        }
                        // A translucent route colour, or one too close to the road ink, falls
                        // back to a fixed green for the breadcrumb.
                        int dr = (route >> 16 & 255) - (road >> 16 & 255);
                        int dg = (route >> 8 & 255) - (road >> 8 & 255);
                        int db = (route & 255) - (road & 255);
                        // A sum of squared channel differences under 8100 means a colour distance
                        // under 90. Example: route 0x00FF00 against road 0x10F010 gives 256 + 225
                        // + 256 = 737, so the fixed green is used.
                        if ((route >>> 24) < 128 || db * db + (dg * dg + dr * dr) < 8100)
                            route = 0xFF3DDC84;
                        LapTimer2 timer = LapTimer2.instance;
                        // Lap data is read only while the lap timer is active; otherwise every
                        // piece is null and the track layers are cleared below.
                        LapTracker tracker = timer.isActive() ? timer.session : null;
                        SampleBuffer crumb = tracker == null ? null : tracker.startSample;
                        SampleBuffer traceLine = tracker == null ? null : tracker.endSample;
                        Track track = tracker == null ? null : tracker.source;
                        String title = track == null ? null : track.name;
                        int cc = crumb == null ? 0 : crumb.size;
                        // The breadcrumb, reference line and start-finish line are rebuilt when
                        // the sample buffer, its size, the reference buffer or the track name
                        // change.
                        if (crumb != nav.crumbs || cc != nav.crumbCount || traceLine != nav.reference
                                || !(title == null ? nav.trackName == null : title.equals(nav.trackName))) {
                            if (crumb != nav.crumbs) nav.crumbCount = 0; // new session: rebuild from scratch
                            // Arrays grow to at least double their length, so a slowly growing
                            // trail does not reallocate on every frame.
                            if (cc > nav.crumbX.length) {
                                int cap = Math.max(cc, nav.crumbX.length * 2);
                                nav.crumbX = Arrays.copyOf(nav.crumbX, cap);
                                nav.crumbY = Arrays.copyOf(nav.crumbY, cap);
                            }
                            // Only samples added since the last update are projected, since
                            // crumbCount holds how many are already converted; longitude comes
                            // from doubleValues and latitude from doubleTimes of the same index.
                            for (int ii = Math.max(0, nav.crumbCount); ii < cc; ii++) {
                                nav.crumbX[ii] = SyncUtil.lonToTileX(crumb.doubleValues[ii]);
                                nav.crumbY[ii] = SyncUtil.latToTileY(crumb.doubleTimes[ii]);
                            }
                            // A reference with fewer than two points leaves no reference line.
                            if (traceLine != nav.reference) {
                                nav.referenceY = null;
                                nav.referenceX = null;
                                if (traceLine != null) {
                                    int m = traceLine.size;
                                    if (m > 1) {
                                        nav.referenceX = new double[m];
                                        nav.referenceY = new double[m];
                                        for (int ii = 0; ii < traceLine.size; ii++) {
                                            nav.referenceX[ii] = SyncUtil.lonToTileX(traceLine.doubleValues[ii]);
                                            nav.referenceY[ii] = SyncUtil.latToTileY(traceLine.doubleTimes[ii]);
                                        }
                                    }
                                }
                            }
                            // No separate reference line is passed when the reference buffer is
                            // the crumb buffer itself.
                            double[] refX = traceLine != crumb ? nav.referenceX : null;
                            double[] refY = traceLine != crumb ? nav.referenceY : null;
                            // Start-finish line endpoints of the current track.
                            double[] lineX;
                            double[] lineY;
                            if (track != null) {
                                lineX = new double[2];
                                lineX[0] = SyncUtil.lonToTileX(track.start.lng1);
                                lineX[1] = SyncUtil.lonToTileX(track.start.lng2);
                                lineY = new double[2];
                                lineY[0] = SyncUtil.latToTileY(track.start.lat1);
                                lineY[1] = SyncUtil.latToTileY(track.start.lat2);
                            } else {
                                lineX = null;
                                lineY = null;
                            }
                            nav.crumbs = crumb;
                            nav.crumbCount = cc;
                            nav.reference = traceLine;
                            nav.trackName = title;
                            nav.updating = true;
                            try {
                                nav.mapView.trackPaint.setColor(route);
                                // Without a lap session every track layer is cleared.
                                if (tracker == null) nav.mapView.setTrack(null, null, 0, null, null, null, null);
                                else
                                    nav.mapView.setTrack(crumb == null ? null : nav.crumbX, crumb == null ? null : nav.crumbY,
                                            cc, refX, refY, lineX, lineY);
                            } finally {
                                nav.updating = false;
                            }
                            nav.dirty = true;
                        }
                        TileCache tc = navController.onlineLayer;
                        // Online tiles are preferred; the offline layer is checked only when they
                        // are not healthy.
                        boolean hasTiles = tc != null && tc.isHealthy();
                        if (!hasTiles) {
                            TileCache fallback = navController.offlineLayer;
                            hasTiles = fallback != null && fallback.isHealthy();
                        }
                        // With no healthy tile layer the provider's unavailable text shows; with
                        // tiles but a NaN centre latitude, a fixed placeholder shows instead.
                        if (!hasTiles) placeholder = DashForgeUtils.createMapProvider(getContext()).unavailableText();
                        else if (Double.isNaN(navController.mapView.centerLat))
                            placeholder = TuneUtil.get(getContext(), 1103);
                        else {
                            canvas.save();
                            // The picture is recorded at the map view's pixel size, so scaling by
                            // w over that width maps it back into design units; max(1, ...) avoids
                            // division by zero.
                            canvas.translate(x0, y0);
                            canvas.scale(w / Math.max(1, navController.width), h / Math.max(1, navController.height));
                            NavMapController cont3 = navController;
                            Picture pic = cont3.picture;
                            // Record the map view into the cached Picture only when its inputs
                            // changed; otherwise replay the retained recording.
                            int pw = cont3.width;
                            if (pw > 0) {
                                int ph = cont3.height;
                                if (ph > 0 && !cont3.released) {
                                    // Records only when dirty or never recorded; a released
                                    // controller or a zero size draws nothing here.
                                    if (cont3.dirty || !cont3.recorded) {
                                        cont3.dirty = false;
                                        cont3.updating = true;
                                        try {
                                            Canvas rc = pic.beginRecording(pw, ph);
                                            cont3.mapView.draw(rc);
                                        } finally {
                                            // endRecording and the flag resets run in finally, so
                                            // a throwing map draw still closes the recording.
                                            pic.endRecording();
                                            cont3.updating = false;
                                            cont3.recorded = true;
                                        }
                                    }
                                    canvas.drawPicture(pic);
                                }
                            }
                            canvas.restore();
                            // Provider attribution; rebuilt when the tile provider changes.
                            int mapHash = NavActivity.getNavStyleIndex(getContext());
                            if (mapHash != lastMapHash || this.mapAttribution == null) {
                                lastMapHash = mapHash;
                                this.mapAttribution = "\u00a9 OpenStreetMap contributors"
                                        + (NavActivity.isVectorStyle(mapHash) ? " \u00b7 \u00a9 OpenMapTiles" : "")
                                        + " \u00b7 Powered by Geoapify";
                            }
                            String attrText = this.mapAttribution;
                            textPaint.setColor(DashPrefs.withAlpha(0.55f, road));
                            textPaint.setTextAlign(Paint.Align.CENTER);
                            // Attribution size is 4.5% of the map height, kept within 6..11.
                            // Example: a height of 300 gives 13.5, capped to 11.
                            float attrSize = Math.max(6f, Math.min(h * 0.045f, 11f));
                            // On a circle the text sits at 80% of the height; otherwise 1.2 text
                            // sizes above the bottom edge.
                            float attrY = circle ? h * 0.8f + y0 : bottom - 1.2f * attrSize;
                            // On a circle, fit to the chord at the text's own height.
                            float avail;
                            if (circle) {
                                float half = w / 2f;
                                float dy = attrY - (h / 2f + y0);
                                // Width of the chord at offset dy from the centre, times 0.9.
                                // Example: at 0.8h on a circle of diameter h, dy is 0.3h and the
                                // chord 0.8h, so 0.72h is available.
                                avail = (float) (Math.sqrt(Math.max(0f, half * half - dy * dy)) * 2.0) * 0.9f;
                            } else {
                                avail = w * 0.9f;
                            }
                            textPaint.setTextSize(attrSize);
                            float aw = textPaint.measureText(attrText);
                            // Shrinks the text in proportion to fit, but never below 4.
                            if (aw > avail)
                                textPaint.setTextSize(Math.max(4f, attrSize * avail / aw));
                            canvas.drawText(attrText, w / 2f + x0, attrY, textPaint);
                            textPaint.setTextAlign(Paint.Align.LEFT);
                            // Cleared so the placeholder block below is skipped when the live map
                            // drew.
                            placeholder = null;
                        }
                    } else
                        placeholder = TuneUtil.get(getContext(), 1104);
                    if (placeholder != null) {
                        textPaint.setColor(DashPrefs.withAlpha(0.7f, road));
                        textPaint.setTextAlign(Paint.Align.CENTER);
                        // Placeholder size is 7% of the map height within 10..22, shrunk to fit
                        // 90% of the width but not below 8. Example: a height of 300 gives 21.
                        float ph = Math.max(10f, Math.min(h * 0.07f, 22f));
                        textPaint.setTextSize(ph);
                        float pw = textPaint.measureText(placeholder);
                        if (pw > w * 0.9f)
                            textPaint.setTextSize(Math.max(8f, ph * w * 0.9f / pw));
                        canvas.drawText(placeholder, w / 2f + x0, h / 2f + y0, textPaint);
                        textPaint.setTextAlign(Paint.Align.LEFT);
                    }
                    // Pops the clip before stroking, so the bezel's 1.5-unit stroke is not cut in
                    // half by the clip.
                    canvas.restore();
                    textPaint.setStyle(Paint.Style.STROKE);
                    textPaint.setStrokeWidth(1.5f);
                    textPaint.setColor(bezelColor);
                    canvas.drawPath(clipPath, textPaint);
                }
                break;
            default:
                break;
        }
        // Pops the opacity layer pushed above, when one was pushed.
        if (restore >= 0) canvas.restoreToCount(restore);
    }

    /**
     * A value formatter for the element's resolved channel. Channel overrides carry their own
     * range and decimals; other relabelled channels take no range from the element.
     */
    public final GaugeReading createReadout(TplElement e) {
        if (null == e) return new GaugeReading();
        JSONObject p = e.props;
        String key = resolveValue(e);
        // An override is any resolved key that differs from the authored channel; the element's
        // own range and decimals then give way to GaugeReading's.
        boolean hasRuntimeOverride = key != null && !key.equals(e.channel);
        double lo = hasRuntimeOverride ? Double.NaN : p.optDouble("min", Double.NaN);
        double hi = hasRuntimeOverride ? Double.NaN : p.optDouble("max", Double.NaN);
        int dec = hasRuntimeOverride ? -1 : p.optInt("decimals", -1);
        // A matching "ch:" entry supplies its own range and decimals; each parse failure falls
        // back to 0, 100 and 0 in turn. Example: decimals "2.5" gives 2.
        String[] cached = cachedChannel(e, key);
        if (cached != null) {
            double decimals = 0.0;
            lo = 0.0;
            try {
                lo = Double.parseDouble(cached[4]);
            } catch (Throwable ignored) {
            }
            hi = 100.0;
            try {
                hi = Double.parseDouble(cached[5]);
            } catch (Throwable ignored) {
            }
            try {
                decimals = Double.parseDouble(cached[3]);
            } catch (Throwable ignored) {
            }
            dec = (int) decimals;
        }
        GaugeReading r = GaugeReading.build(getContext(), key, dataBytes, dataIsMetric, lo, hi, dec, unitSystem);
        // The unit comes from the channel entry first, else from the element unless it is
        // relabelled.
        if (cached != null) r.unit = cached[2];
        else if (!hasRuntimeOverride && e.has("unit"))
            r.unit = e.getString("unit", "");
        return r;
    }

    /**
     * Resolves a colour spec: "none", "#RGB", "#RRGGBB", "#RRGGBBAA" or a named theme colour,
     * falling back to the named default (gray when that is unknown too).
     */
    public final int parseColor(String s, String def) {
        s = pickVariant(s);
        int dflt = namedColor(def);
        // An unknown default name maps to opaque gray.
        if (dflt == 11259375) dflt = 0xFF888888;
        if (s == null || s.isEmpty()) return dflt;
        // "none" is fully transparent.
        if ("none".equals(s)) return 0;
        if (s.startsWith("#")) {
            String hex = s.trim();
            if (hex.startsWith("#")) hex = hex.substring(1);
            try {
                // #RGB doubles each digit. Example: "#abc" becomes "aabbcc" and returns
                // 0xFFAABBCC.
                if (hex.length() == 3) {
                    StringBuilder b = new StringBuilder(6);
                    for (int i = 0; i < 3; i++) {
                        char ch = hex.charAt(i);
                        b.append(ch);
                        b.append(ch);
                    }
                    hex = b.toString();
                }
                if (hex.length() == 6)
                    return (int) (Long.parseLong(hex, 16) & 0xFFFFFFL) | 0xFF000000;
                if (hex.length() != 8) return dflt;
                // #RRGGBBAA: alpha is the last byte.
                int rgb = (int) (0xFFFFFFL & Long.parseLong(hex.substring(0, 6), 16));
                int alpha = (int) (Long.parseLong(hex.substring(6, 8), 16) & 0xFFL) << 24;
                return alpha | rgb;
            } catch (NumberFormatException ignored) {
            }
            // Non-hex digits or any length other than 3, 6 or 8 fall back to the default.
            return dflt;
        }
        // Any other text is a palette name; an unknown name falls back to the default.
        int named = namedColor(s);
        return named != 11259375 ? named : dflt;
    }

    public final GaugeReading createFormatter(String key) {
        // Builds a formatter for a bare channel key, with no range, default decimals and no
        // channel-entry lookup.
        return GaugeReading.build(getContext(), key, dataBytes, dataIsMetric, Double.NaN, Double.NaN, -1, unitSystem);
    }

    /**
     * The named colours of the palette, by colour key, in the night or day variant.
     * Unknown keys (or no palette) yield 11259375 (0xABCDEF).
     */
    public final int namedColor(String key) {
        final ThemeColors th = palette;
        if (key == null || th == null) return 11259375;
        switch (key) {
            case "accent":
                return isNightMode ? th.accentNight : th.accentDay;
            case "active":
                return isNightMode ? th.activeNight : th.activeDay;
            case "center":
                return isNightMode ? th.centerNight : th.centerDay;
            case "danger":
                return isNightMode ? th.dangerNight : th.dangerDay;
            case "background":
                return isNightMode ? th.bgNight : th.bgDay;
            case "tileLbl":
                return isNightMode ? th.tileLblNight : th.tileLblDay;
            case "tileVal":
                return isNightMode ? th.tileValNight : th.tileValDay;
            case "needle":
                return isNightMode ? th.needleNight : th.needleDay;
            case "tileBg":
                return isNightMode ? th.tileBgNight : th.tileBgDay;
            case "edge":
                return isNightMode ? th.edgeNight : th.edgeDay;
            case "text":
                // The text colour goes through the palette's own method, which is given the night
                // flag.
                return th.getTextColor(isNightMode);
            case "warn":
                return isNightMode ? th.warnNight : th.warnDay;
            default:
                return 11259375;
        }
    }

    /** Takes a data frame: fires notify toasts on their rising edge and feeds the wrap dial. */
    public final void setData(byte[] frame, boolean metric) {
        this.dataBytes = frame;
        this.dataIsMetric = metric;
        AspectConfig notifyScreen = currentScreen();
        if (null != notifyScreen && dataBytes != null) {
            // Only visible notify elements in toast style raise toasts; other notify styles are
            // left to the renderers.
            for (TplElement nf : (List<TplElement>) notifyScreen.items)
                if ("notify".equals(nf.type) && "toast".equals(nf.getString("style", "pill"))
                        && !nf.props.optBoolean("hidden", false)) {
                    boolean on = isTriggered(nf);
                    // The state is stored before the time check, so an edge inside the 10 s window
                    // is not toasted later unless the channel goes off and on again.
                    Boolean was = notifyState.put(nf, on);
                    // Rising edge: on now, and off or never seen before.
                    if (on && (was == null || !was) && notifier != null) {
                        long now = SystemClock.elapsedRealtime();
                        final IdentityHashMap<TplElement, Long> toastTimes2 = toastTimes;
                        Long prev = toastTimes2.get(nf);
                        if (null != prev && now - prev < 10000L) continue; // at most one toast per 10 s
                        toastTimes2.put(nf, now);
                        String text = displayLabel(nf);
                        DashActivityCallbacks callbacks = this.notifier;
                        // An empty label shows a fixed fallback text.
                        if (text.isEmpty()) text = TuneUtil.get(getContext(), 1105);
                        callbacks.activity.statusPanel.showToast(text);
                    }
                }
        }
        // The wrap dial gets its raw value on each frame; with no resolved channel it reads "rpm".
        if (gaugeView != null && wrapDialElement != null) {
            String key = resolveValue(wrapDialElement);
            if (key == null) key = "rpm";
            gaugeView.rawValue = (float) readNumber(key);
            // dialRunnable is posted once while titleScheduled stays set; later frames only change
            // rawValue.
            if (!titleScheduled) {
                titleScheduled = true;
                lastFrameTime = 0L;
                postOnAnimation(dialRunnable);
            }
        }
        // Every frame redraws the view.
        invalidate();
    }

    /** Applies a tune's wrap-dial config; missing or malformed parts keep the current values. */
    public final void applyGaugeStyle(TuneConfig c) {
        GaugeView2 g = gaugeView;
        if (g != null) {
            // Segment tables apply only when exactly 8 are given, zone thresholds only when
            // exactly 4.
            if (c.tables != null && c.tables.length == 8) g.segments = c.tables;
            // An empty separator label shows an en dash.
            g.dashText = c.separatorLabel != null && !c.separatorLabel.isEmpty() ? c.separatorLabel : "\u2013";
            g.unitDashText = c.emptyLabel;
            g.unitText = c.label;
            // A non-positive max or redline keeps the dial's current value.
            if (c.maxRpm > 0f) g.maxValue = c.maxRpm;
            if (c.redlineRpm > 0f) g.targetValue = c.redlineRpm;
            // A mode forced by the element's tachMode wins over the tune's selection.
            g.animMode = g.forcedMode < 0 ? c.selectedIndex : g.forcedMode;
            if (c.axisValues != null && c.axisValues.length == 4)
                System.arraycopy(c.axisValues, 0, g.zoneThresholds, 0, 4);
        }
        invalidate();
    }

    /**
     * Sets the active layout. {@code key} is the name the layout was loaded under, used as the
     * prefs key for element labels.
     */
    public final void setLayout(MediaLayout head, String key) {
        this.layout = head;
        dashKey = key == null ? "" : key;
        // Caches and fonts are reset first, so nothing built for the old layout is reused.
        textCache.clearCaches();
        painter.clearCaches();
        String fontStyle = head != null ? head.orientation : "system";
        // Both renderers and the wrap dial take their typefaces from the layout's orientation
        // string, or "system" without a layout.
        Typeface[] fonts = FileUtil2.fonts(fontStyle);
        painter.regularTypeface = fonts[0];
        painter.boldTypeface = fonts[1];
        Typeface[] dialFonts = FileUtil2.fonts(fontStyle);
        textCache.boldTypeface = dialFonts[1];
        // The per-element caches are keyed by elements of the old layout, so each is dropped here.
        frameCache = null;
        stringCache.clear();
        // A non-blank aspectRatio string is sanitised into the theme name used in quick-tune keys.
        activeTheme = head != null && head.aspectRatio != null && !head.aspectRatio.trim().isEmpty()
                ? DashStore.sanitizeName(head.aspectRatio) : null;
        failedElements.clear();
        smoothState.clear();
        backgroundBitmap = head != null && head.name != null
                ? EmbeddedImageLoader.decodeDataUri(head.name) : null;
        lastHead = head != null ? head.source : null;
        clearElementStates();
        elementFx.clear();
        needsRedraw = false;
        View overlay = touchOverlay;
        if (overlay != null) overlay.invalidate();
        // Each mood holder is reset before the map is emptied.
        for (ImageHolder holder : moodStates.values()) holder.reset();
        moodStates.clear();
        hasMood = false;
        // hasMood gates the mood tick in shouldAnimateMood.
        if (head != null)
            for (Object o : head.allTracks())
                if ("mood".equals(((TplElement) o).type)) {
                    hasMood = true;
                    break;
                }
        wrapDialElement = null;
        this.gaugeView = null;
        this.mapElement = null;
        lastScreen = null;
        // The map controller belongs to the old layout; the next onDraw builds a new one if
        // needed.
        NavMapController pat = this.navController;
        if (pat != null) {
            pat.release();
            this.navController = null;
        }
        if (head != null) {
            AspectConfig ov = head.selected;
            if (ov != null) {
                // The map element and wrap dial are resolved only when an aspect is selected; the
                // first wrapDial element in allTracks is used.
                updateMapElement(ov);
                for (Object o : head.allTracks()) {
                    TplElement el = (TplElement) o;
                    if ("wrapDial".equals(el.type)) {
                        wrapDialElement = el;
                        break;
                    }
                }
                if (wrapDialElement != null) {
                    GaugeView2 gauge = new GaugeView2(getContext());
                    this.gaugeView = gauge;
                    Typeface[] dfaces = FileUtil2.fonts(fontStyle);
                    gauge.boldTypeface = dfaces[1];
                    gauge.regularTypeface = dfaces[0];
                    // needle 0, fill 1, both 2, none 3; anything else leaves the mode to the tune.
                    String tachMode = wrapDialElement.getString("tachMode", "");
                    int mode = 0;
                    if (!"needle".equals(tachMode)) {
                        if ("fill".equals(tachMode)) {
                            mode = 1;
                        } else if ("both".equals(tachMode)) {
                            mode = 2;
                        } else if ("none".equals(tachMode)) {
                            mode = 3;
                        } else {
                            mode = -1;
                        }
                    }
                    gauge.forcedMode = mode;
                    // Without a forced mode the dial keeps its mode until applyGaugeStyle sets
                    // one.
                    if (mode >= 0) gauge.animMode = mode;
                    String ns = wrapDialElement.getString("needleStyle", "speed");
                    // Unknown needle styles fall back to "speed".
                    gauge.needleStyle = "unity".equals(ns) || "oem".equals(ns) ? ns : "speed";
                    ThemeColors colors = this.palette;
                    // The dial is themed now only when setPalette has already run; otherwise
                    // setPalette themes it later.
                    if (colors != null)
                        this.gaugeView.applyTheme(colors, isNightMode, wrapDialElement, this);
                }
            }
        }
        // reloadLabels runs last because it needs the new dashKey and layout; it also invalidates.
        reloadLabels();
        invalidate();
    }

    /**
     * Picks the aspect closest to the view's ratio, preferring ones matching a round screen.
     * Falls back to the first aspect while the size is unknown.
     */
    public final AspectConfig currentScreen() {
        MediaLayout lay = layout;
        if (lay == null) return null;
        boolean round = getResources().getConfiguration().isScreenRound();
        int w = getWidth(), h = getHeight();
        ArrayList aspects = lay.groups;
        // With no aspect list the selected aspect is used.
        if (aspects.isEmpty()) return lay.selected;
        // Before layout the size is unknown, so the first aspect is returned.
        if (w <= 0 || h <= 0) return (AspectConfig) aspects.get(0);
        boolean anyMatch = false;
        // If any aspect's strict flag equals the screen's roundness, only those aspects are
        // considered.
        for (Object o : aspects) if (((AspectConfig) o).strict == round) {
            anyMatch = true;
            break;
        }
        // Ratios are compared on a log scale, so 2:1 and 1:2 are equally far from 1:1. Example: a
        // 1280×720 view picks a 16:9 aspect at distance 0 over 4:3 at about 0.29.
        double live = Math.log((double) w / h);
        AspectConfig best = (AspectConfig) aspects.get(0);
        double bestD = Double.MAX_VALUE;
        for (Object o : aspects) {
            AspectConfig a = (AspectConfig) o;
            if (anyMatch && a.strict != round) continue;
            double d = Math.abs(Math.log(a.aspectRatio) - live);
            // Epsilon keeps an exact tie on the first-listed aspect.
            if (d < bestD - 1e-6) {
                bestD = d;
                best = a;
            }
        }
        return best;
    }

    public final boolean hasFlag() {
        MediaLayout lay = layout;
        return lay != null && lay.enabled;
    }

    public final GaugePrefs getFrameCache() {
        if (frameCache == null)
            frameCache = new GaugePrefs(getContext());
        return frameCache;
    }

    public final void setPalette(ThemeColors p, boolean em) {
        this.palette = p;
        this.isNightMode = em;
        // Caches clear only when the palette object or the night flag changes; the wrap dial is
        // re-themed and the view redrawn on every call.
        if (p != lastPalette || paletteMode != (em ? 1 : 0)) {
            lastPalette = p;
            paletteMode = em ? 1 : 0;
            textCache.clearCaches();
            painter.widgetCache.shaderCache.clear();
        }
        if (gaugeView != null && wrapDialElement != null)
            gaugeView.applyTheme(p, em, wrapDialElement, this);
        invalidate();
    }

    public final View overlayView() {
        // Builds the overlay on first call and returns that same view afterwards.
        if (touchOverlay == null) touchOverlay = new PreviewCanvasView(this, getContext());
        return touchOverlay;
    }

    /** True while the wallpaper fx overlay is attached and shown in place of the background. */
    public final boolean isOverlayVisible() {
        // Needs a wallpaper fx, live elements shown and the overlay attached; onDraw then skips
        // the background colour and picture.
        if (lastHead != null && hudVisible) {
            View view = touchOverlay;
            return view != null && view.isAttachedToWindow();
        }
        return false;
    }

    public final String getBackgroundColorKey() {
        // The layout's background mode when non-empty, else the "background" key.
        return layout != null && layout.backgroundMode != null && !layout.backgroundMode.isEmpty()
                ? layout.backgroundMode : "background";
    }

    /** The element's channel: its stored label override, else its authored channel. */
    public final String resolveValue(TplElement e) {
        if (e == null) return null;
        // An empty stored value counts as no override.
        String id = labelCache.get(e.id);
        return id != null && !id.isEmpty() ? id : e.channel;
    }

    /** Reads a channel's current value from the last data frame; NaN when unavailable. */
    public final double readNumber(String choice) {
        // Numeric keys are read through GaugeReading even while no frame has arrived.
        if (GaugeReading.isNumericKey(choice))
            return GaugeReading.readValue(choice, unitSystem);
        if (choice == null || dataBytes == null) return Double.NaN;
        // "ch:" keys are evaluated from the channel definitions of the current display signature,
        // or of the empty profile when there is none.
        if (choice.startsWith("ch:")) {
            Context context = getContext();
            String id = choice.substring(3);
            byte[] bytes = this.dataBytes;
            boolean metric = this.dataIsMetric;
            if (bytes != null) {
                String profile = TuneUtil.getSignatureForDisplay(context);
                DataChannel def = (DataChannel) ChannelRegistry.getChannelMap(context, profile == null ? "" : profile).get(id);
                if (def != null) return ChannelRegistry.evaluateChannel(def, bytes, metric);
            }
            return Double.NaN;
        }
        // Every other key is decoded from the raw frame.
        return GaugeReading.readRaw(choice, dataBytes, dataIsMetric);
    }

    /** "day|night" specs resolve to the night part in night mode. */
    public final String pickVariant(String s) {
        if (s == null) return null;
        // Example: "#000|#fff" gives "#fff" at night and "#000" by day; with no second part, night
        // uses the first as well.
        if (s.indexOf('|') < 0) return s;
        String[] parts = s.split("\\|", -1);
        if (isNightMode) {
            if (parts.length > 1) return parts[1];
            return parts[0];
        }
        return parts[0];
    }

    /**
     * Sizes the design space for the view and returns the design-to-view scale; also sets the
     * centring offsets. "fill" layouts without a wrap dial stretch the long side to the view.
     */
    public final float computeScale(int width, int height) {
        AspectConfig screen = currentScreen();
        float ratio = 1.7777778F;
        float screenRatio = screen != null ? screen.aspectRatio : 1.7777778F;
        boolean hasWrapDial = false;
        if (screen != null) {
            for (TplElement el : (List<TplElement>) screen.items) {
                if ("wrapDial".equals(el.type)) {
                    hasWrapDial = true;
                    break;
                }
            }
        }
        // A wrap dial keeps a fixed 16:9 design space whatever the aspect's ratio.
        if (!hasWrapDial) ratio = screenRatio;
        // The short side is 720. Example: ratio 16/9 gives 1280×720, ratio 0.5 gives 720×1440.
        float w = ratio >= 1.0F ? ratio * 720.0F : 720.0F;
        float h = ratio >= 1.0F ? 720.0F : 720.0F / ratio;
        MediaLayout lay = this.layout;
        // fill applies only when the view's orientation matches the aspect's; the long side then
        // follows the view. Example: a 2400×1080 view gives DH 720 and DW 1600.
        boolean fill = lay != null && "fill".equals(lay.letterboxMode) && !hasWrapDial && width > 0 && height > 0
                && (width >= height ? ratio >= 1.0F : ratio <= 1.0F);
        float oldW = DW;
        float oldH = DH;
        if (fill) {
            if (width >= height) {
                DH = 720.0F;
                DW = width * 720.0F / height;
            } else {
                DW = 720.0F;
                DH = height * 720.0F / width;
            }
        } else {
            DW = w;
            DH = h;
        }
        // Renderer caches hold sizes in design units, so they reset whenever the design space
        // changes size.
        if (DW != oldW || DH != oldH) {
            painter.clearCaches();
            textCache.clearCaches();
        }
        float fw = width;
        float fh = height;
        // The uniform scale fits the whole design space, and the rest is split evenly as
        // letterbox. Example: 1280×720 in a 2400×1080 view gives scale 1.5, offsetX 240 and
        // offsetY 0.
        float scale = Math.min(fw / DW, fh / DH);
        offsetX = (fw - DW * scale) / 2.0F;
        offsetY = (fh - DH * scale) / 2.0F;
        return scale;
    }

    /** The channel override for the element, when its channel is the cached "ch:" one. */
    public final String[] cachedChannel(TplElement e, String key) {
        // Entries are keyed by element id; the check on slot 0 rejects an entry whose "ch:" value
        // no longer matches the resolved key.
        if (e != null) {
            String id = e.id;
            if (id != null && key != null && key.startsWith("ch:")) {
                String[] cached = channelCache.get(id);
                if (cached != null && key.equals(cached[0])) return cached;
            }
        }
        return null;
    }

    public final double readDouble(double value, String key) {
        // Converts a value into the key's display unit using the current metric flag.
        return GaugeReading.convertUnit(getContext(), key, value, dataIsMetric);
    }

    /** Draws a gauge, dial or studio dial's own background fx; a failing fx is turned off. */
    public final void drawMovingBackground(Canvas canvas, TplElement el, float extent) {
        if (hudVisible && el != null) {
            float[] e = el.frame;
            // An extent of 4 or less draws nothing.
            if (e != null && !(extent <= 4.0F)) {
                IdentityHashMap<TplElement, MediaSource> map = elementFx;
                MediaSource fx = map.get(el);
                // The fx is parsed once per element; only gauge, dial and studioDial types can
                // carry one, and the rest store EMPTY_STYLE so the lookup is not repeated.
                if (fx == null) {
                    String type = el.type;
                    if (!"gauge".equals(type) && !"dial".equals(type) && !"studioDial".equals(type)) {
                        fx = null;
                    } else {
                        fx = WallpaperRenderer.parseEffect(el.props.optJSONObject("fx"), true);
                    }
                    map.put(el, fx != null ? fx : EMPTY_STYLE);
                }
                if (fx != null && fx != EMPTY_STYLE) {
                    float x = e[0] * DW;
                    float y = e[1] * DH;
                    float w = e[2] * DW;
                    float h = e[3] * DH;
                    int save = canvas.save();
                    try {
                        // The fx draws in element-local coordinates, from the frame's top-left
                        // corner.
                        canvas.translate(x, y);
                        String key = "el:" + System.identityHashCode(el);
                        ShapeState state = elementStates.get(key);
                        if (state == null) {
                            state = new ShapeState();
                            elementStates.put(key, state);
                        }
                        String channel = fx.channel;
                        GaugeReading reading;
                        float driveValue;
                        // With a channel that reads a number, the fx is driven by its fraction;
                        // otherwise it is given NaN.
                        if (!channel.isEmpty() && !Double.isNaN((reading = createFormatter(channel)).numericValue)) {
                            driveValue = reading.fraction;
                        } else {
                            driveValue = Float.NaN;
                        }
                        elementRenderer.drawMediaEffect(canvas, fx, state, w, h, extent, driveValue, drawScale, null, fxCallback);
                        // Records that an fx ran this frame, so scheduleFrame keeps posting
                        // frames.
                        needsRedraw = true;
                    } catch (Throwable err) {
                        DiagnosticLog.log("DASH", "element " + el.id + " moving background failed and is turned off: " + err);
                        // A failing fx is replaced by EMPTY_STYLE, so it is not tried again until
                        // the next layout.
                        map.put(el, EMPTY_STYLE);
                    }
                    // Restores the translate even after a failure.
                    canvas.restoreToCount(save);
                }
            }
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The HUD setting is read before scheduling, since both schedulers check hudVisible.
        refreshHudSetting();
        scheduleFrame();
        scheduleInvalidate();
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Each queue flag is cleared along with removing its callback, so a later attach can post
        // again.
        titleScheduled = false;
        removeCallbacks(longPressRunnable);
        pressed = null;
        NavMapController pau = this.navController;
        if (pau != null) {
            // The map controller is released here and rebuilt on the next draw.
            pau.release();
            this.navController = null;
        }
        removeCallbacks(animRunnable);
        frameQueued = false;
        clearElementStates();
        removeCallbacks(hintRunnable);
        moodTickQueued = false;
        stopAnimations();
    }

    @Override
    public void onDraw(Canvas canvas) {
        final MediaLayout head = this.layout;
        AspectConfig screen = currentScreen();
        // Without a layout, an aspect or a palette, only black is drawn.
        if (head == null || screen == null || palette == null) {
            canvas.drawColor(0xFF000000);
            return;
        }
        List<TplElement> els = (List<TplElement>) screen.items;
        boolean live = isOverlayVisible();
        // While the fx overlay is live it shows through in place of the background colour.
        if (!live)
            canvas.drawColor(parseColor(head.backgroundMode, "background"));
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        // An aspect switch, such as after a resize, resolves the map element again.
        if (screen != lastScreen) {
            lastScreen = screen;
            updateMapElement(screen);
        }
        float scale = computeScale(w, h);
        float dx = offsetX;
        float dy = offsetY;
        // Keep the map view sized to the map element's on-screen pixels.
        if (mapElement != null && isAttachedToWindow() && InstallIds.installMode(getContext()) != 2
                && InstallIds.hasFeature(getContext(), DashFeature.DASH_MAP)) {
            // Pixel size of the map frame. Example: a 0.25-wide frame at DW 1280 and scale 1.5
            // gives 480 px.
            int targetW = Math.round(mapElement.frame[2] * this.DW * scale);
            int targetH = Math.round(mapElement.frame[3] * this.DH * scale);
            if ("circle".equals(mapElement.getString("mapShape", "rect"))) {
                targetW = Math.min(targetW, targetH);
                targetH = targetW;
            }
            if (this.navController == null) {
                this.navController = new NavMapController(this, getContext());
                // A set home position is pushed into the newly built map view.
                if (!Double.isNaN(this.homeLat))
                    this.navController.mapView.updatePosition(this.homeLat, this.homeLon, this.homeBearing, this.homeZoom);
            }
            NavMapController nav = this.navController;
            View mapView = nav.mapView;
            // The map view is measured and laid out only when its pixel size changes; the picture
            // is then recorded again.
            if (targetW > 0 && targetH > 0 && (targetW != nav.width || targetH != nav.height)) {
                nav.width = targetW;
                nav.height = targetH;
                mapView.measure(View.MeasureSpec.makeMeasureSpec(targetW, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(targetH, View.MeasureSpec.EXACTLY));
                mapView.layout(0, 0, targetW, targetH);
                nav.dirty = true;
                nav.source.postInvalidateOnAnimation();
            }
        }
        this.drawScale = scale;
        canvas.save();
        canvas.translate(dx, dy);
        canvas.scale(scale, scale);
        // The background picture is clipped to the design space; a failure drops it for the rest
        // of this layout.
        if (null != backgroundBitmap && !live) {
            int save1 = canvas.save();
            try {
                canvas.clipRect(0f, 0f, this.DW, this.DH);
                drawBackgroundImage(canvas, this.backgroundBitmap, this.DW, this.DH, head.fitMode);
            } catch (Throwable err) {
                Utils.logWithError("background image failed to draw and is dropped: ", "DASH", err);
                backgroundBitmap = null;
            }
            canvas.restoreToCount(save1);
        }
        // This flag is cleared before the elements draw; drawMovingBackground sets it again for every fx
        // that ran.
        needsRedraw = false;
        for (TplElement el : els) {
            if ("quicktune".equals(el.type)) continue; // handled by the tune pass below
            // Elements that threw before are skipped until the next layout.
            if (failedElements.containsKey(el)) continue;
            int saveCount = canvas.getSaveCount();
            try {
                drawElement(el, canvas);
            } catch (Throwable err) {
                try {
                    // Restores the canvas to its count before the element, so a half-pushed save
                    // or layer does not shift the elements after it.
                    canvas.restoreToCount(saveCount);
                } catch (Throwable ignored) {
                }
                failedElements.put(el, Boolean.TRUE);
                DiagnosticLog.log("DASH", "element " + el.id + " (" + el.type + ") failed to draw and is skipped: " + err);
            }
        }
        {
            final IdentityHashMap<TplElement, Integer> tuneStates2 = tuneStates;
            // tuneStates is rebuilt every frame; each quick tune's state is computed once here for
            // both passes.
            tuneStates2.clear();
            for (TplElement el : els)
                if ("quicktune".equals(el.type) && !el.props.optBoolean("hidden", false) && el.frame != null)
                    tuneStates2.put(el, tuneState(el));
            // Greyed quick tunes paint first, the active one last on top.
            for (int pass = 0; pass < 2; pass++)
                for (TplElement el : els) {
                    Integer st = tuneStates2.get(el);
                    if (null == st || !showAllTunes && st != 1) continue;
                    if ((st == 1) != (pass == 1)) continue;
                    if (failedElements.containsKey(el)) continue;
                    int saveCount = canvas.getSaveCount();
                    try {
                        this.painter.draw(canvas, el, this);
                    } catch (Throwable err) {
                        try {
                            canvas.restoreToCount(saveCount);
                        } catch (Throwable ignored) {
                        }
                        failedElements.put(el, Boolean.TRUE);
                        DiagnosticLog.log("DASH", "element " + el.id + " (" + el.type + ") failed to draw and is skipped: " + err);
                    }
                }
        }
        if (showQuickTuneHint()) {
            GaugeRenderer q = this.painter;
            q.designWidth = DW;
            q.designHeight = DH;
            float hx = HINT_BOUNDS[0] * DW;
            float hy = HINT_BOUNDS[1] * DH;
            float hw = HINT_BOUNDS[2] * DW;
            float hh = HINT_BOUNDS[3] * DH;
            // The hint uses the active colour made opaque, with black or white text picked by its
            // luminance.
            int color = parseColor("active", "active") | 0xFF000000;
            RectF rect = q.tmpRect;
            rect.set(hx, hy, hx + hw, hy + hh);
            // Same clamping as hitTest, so the painted and the tappable rects agree.
            clampToBounds(rect, scrollLimits(drawScale), q.designHeight);
            float left = rect.left;
            float top = rect.top;
            Paint paint = q.paint;
            paint.setShader(null);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            float radius = hh / 2f;
            canvas.drawRoundRect(rect, radius, radius, paint);
            String s = TuneUtil.get(getContext(), 1113);
            q.drawText(canvas, s, left + hw / 2f, top + radius, q.fitTextSize(s, hw * 0.9f, hh * 0.45f, true),
                    DashPrefs.pickByLuminance(color, 0xFF000000, 0xFFFFFFFF), Paint.Align.CENTER, true, 1);
        }
        canvas.restore();
        // Requests the next fx frame if one is needed.
        scheduleFrame();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        WidgetRefreshTask longPress = this.longPressRunnable;
        if (action == MotionEvent.ACTION_DOWN) {
            // A press starts only on a quick tune or the hint; returning false otherwise lets the
            // touch go to other views.
            if ((pressed = hitTest(event.getX(), event.getY())) != null) {
                longPressed = false;
                downX = event.getX();
                downY = event.getY();
                // The long-press runnable is armed with the system timeout.
                postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                return true;
            }
            return false;
        }
        if (action == MotionEvent.ACTION_UP) {
            removeCallbacks(longPress);
            // A tap fires only when the finger lifts over the same target, without a long press,
            // and with a handler set.
            if (pressed != null && !longPressed && tuneHandler != null && hitTest(event.getX(), event.getY()) == pressed) {
                playSoundEffect(0);
                TplElement element = pressed;
                CallbackHub hub = tuneHandler;
                // The hint button reopens the active tune by its signature.
                if (element == TUNE_TARGET) {
                    String signature = CacheState.qtSignature;
                    if (signature != null) {
                        DashActivity activity = (DashActivity) ((TuneController2) hub.owner).host;
                        CacheState.requestQuickTune(activity, signature, new ResultHandler(TuneUtil.get(activity, 3551), "", true),
                                new QuickTuneRefresh(hub, 1));
                    }
                } else {
                    String key = cacheKey(element);
                    TuneController2 host = (TuneController2) hub.owner;
                    DashActivity activity = (DashActivity) host.host;
                    activity.showTopBar();
                    QuickTuneRefresh callback = new QuickTuneRefresh(hub, 0);
                    // Tapping the active tune's own button reopens it with its label, or "Tune"
                    // when it has none.
                    if (CacheState.isQuickTuneActive() && key.equals(CacheState.qtSignature)) {
                        String label = element.getString("label", "");
                        JSONObject object = FileUtil2.getBindings(activity).optJSONObject(key);
                        CacheState.requestQuickTune(activity, key,
                                new ResultHandler(label != null && !label.isEmpty() ? label : "Tune", FileUtil2.getBindingText(activity, key),
                                        object == null || !object.has("c") || object.optInt("c", 1) != 0), callback);
                    } else if (TuneController2.isBusy()) {
                        // While the tune controller is busy, a toast is shown instead.
                        Utils.showToast(activity, 3546, activity, 0);
                    } else if (!activity.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("tuningDisclaimer", false)) {
                        // Until the tuning disclaimer flag is stored, the disclaimer is shown
                        // first.
                        AtomicHelper.showTuningDisclaimer(activity, TuneUtil.getSignatureForDisplay(activity));
                    } else if (FileUtil2.getBindingText(activity, key).isEmpty()) {
                        // With no stored tune, the tune dialog opens for this key.
                        TuneController2.showTuneDialog(host, key, element);
                    } else {
                        JSONObject object = FileUtil2.getBindings(activity).optJSONObject(key);
                        // The binding's "s" field records the dash key the tune was saved for; a
                        // mismatch asks before applying it.
                        String stamp = object == null ? "" : object.optString("s", "");
                        Dashboard dashboard = activity.dashView;
                        if (!stamp.equals(dashboard != null ? dashboard.dashKey : "")) {
                            // The tune was saved for another dash; ask before applying it here.
                            String tune = FileUtil2.getBindingText(activity, key);
                            new AlertDialog.Builder(activity).setTitle(TuneUtil.get(activity, 3547))
                                    .setMessage(TuneUtil.format(activity, 3548, tune))
                                    .setNegativeButton(TuneUtil.get(activity, 3549), new HubAction(hub, key, element, 16))
                                    .setPositiveButton(TuneUtil.get(activity, 3550), new HubConfirmAction(hub, key, tune, callback, 2))
                                    .show();
                        } else {
                            String label = element.getString("label", "");
                            JSONObject object1 = FileUtil2.getBindings(activity).optJSONObject(key);
                            // The third ResultHandler argument is true unless the binding has "c"
                            // set to 0.
                            CacheState.requestQuickTune(activity, key,
                                    new ResultHandler(label != null && !label.isEmpty() ? label : "Tune", FileUtil2.getBindingText(activity, key),
                                            object1 == null || !object1.has("c") || object1.optInt("c", 1) != 0), callback);
                        }
                    }
                }
            }
            // The press always ends on release.
            pressed = null;
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            if (pressed != null) {
                int scaledTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                float slop = scaledTouchSlop;
                // Moving past the touch slop on either axis cancels both the press and the
                // long-press timer.
                if (Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop) {
                    removeCallbacks(longPress);
                    pressed = null;
                }
            }
            return pressed != null;
        }
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN) {
            // A cancel or a second finger ends the press.
            removeCallbacks(longPress);
            pressed = null;
            return true;
        }
        return pressed != null;
    }

    @Override
    public final void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Both schedulers check visibility, so they are tried again after it changes.
        scheduleFrame();
        scheduleInvalidate();
    }

    @Override
    public final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) {
            refreshHudSetting();
            scheduleFrame();
            scheduleInvalidate();
            return;
        }
        // Figures pause while the window is hidden; the next mood draw sets playback again.
        stopAnimations();
    }

    /** Draws a bitmap stretched, contained or (by default) cropped to cover the area. */
    public final void drawBackgroundImage(Canvas canvas, Bitmap bitmap, float width, float height, String fit) {
        float bw = bitmap.getWidth();
        float bh = bitmap.getHeight();
        // An empty bitmap draws nothing.
        if (!(bw <= 0f) && !(bh <= 0f)) {
            Paint paint = this.bitmapPaint;
            RectF dst = this.dstRect;
            if ("stretch".equals(fit)) {
                dst.set(0f, 0f, width, height);
                canvas.drawBitmap(bitmap, null, dst, paint);
                return;
            }
            float k;
            if ("contain".equals(fit)) {
                k = Math.min(width / bw, height / bh);
            } else {
                // The default cover takes the larger factor, and the overflow is cut by the
                // caller's clip. Example: a 100×50 picture over 1280×720 scales by 14.4 to
                // 1440×720 and starts at x -80.
                k = Math.max(width / bw, height / bh);
            }
            float sw = bw * k;
            float sh = bh * k;
            float left = (width - sw) / 2f;
            float top = (height - sh) / 2f;
            dst.set(left, top, sw + left, sh + top);
            canvas.drawBitmap(bitmap, null, dst, paint);
        }
    }

    /**
     * Exponentially smooths a value per element and slot (time constant 60 ms, steps capped at
     * 250 ms), requesting frames until it settles. NaN resets the slot and yields 0.
     */
    public final float smoothValue(TplElement e, int slot, float current) {
        final IdentityHashMap<TplElement, double[]> smoothState2 = smoothState;
        double[] state = smoothState2.get(e);
        if (null == state) {
            // Slots 0 and 1 start empty as NaN, with time 0.
            state = new double[]{Double.NaN, Double.NaN, 0.0, 0.0};
            smoothState2.put(e, state);
        }
        if (Float.isNaN(current)) {
            state[slot] = Double.NaN;
            return 0f;
        }
        long now = SystemClock.uptimeMillis();
        // The first sample is taken as it is.
        if (Double.isNaN(state[slot])) {
            state[slot] = current;
            state[slot + 2] = now;
            return current;
        }
        double time = now;
        // The step is capped at 250 ms, so a long gap counts as 250 ms.
        double dt = Math.min(250.0, time - state[slot + 2]);
        state[slot + 2] = time;
        double previous = state[slot];
        double target = current;
        // Moves a fraction 1 - e^(-dt/60) of the way. Example: dt 16 ms gives about 0.234, so 0
        // heading to 100 becomes 23.4.
        state[slot] = (1.0 - Math.exp(-dt / 60.0)) * (target - previous) + previous;
        // Once within the threshold, snap to the target so no more frames are requested.
        if (Math.abs(target - state[slot]) > 0.0008) {
            postInvalidateOnAnimation();
        } else {
            state[slot] = target;
        }
        return (float) state[slot];
    }

    /** Resolves the aspect's first visible `map` element. */
    public final void updateMapElement(AspectConfig screen) {
        TplElement found = null;
        if (screen != null) {
            for (TplElement el : (List<TplElement>) screen.items) {
                if ("map".equals(el.type) && !el.props.optBoolean("hidden", false)) {
                    found = el;
                    break;
                }
            }
        }
        if (found != mapElement) {
            mapElement = found;
        }
    }

    public final void scheduleFrame() {
        // Posts animRunnable only while an fx needs frames and no post is pending.
        if (!frameQueued && shouldAnimateFx()) {
            frameQueued = true;
            postOnAnimation(animRunnable);
        }
    }

    public final boolean shouldAnimateFx() {
        // Frames continue while the overlay is live or an element fx drew in the last onDraw.
        return hudVisible && isAttachedToWindow() && getWindowVisibility() == VISIBLE && getVisibility() == VISIBLE
                && (isOverlayVisible() || needsRedraw);
    }

    /**
     * The text an element shows for its channel: a channel override's name, the authored label,
     * a channel's display name, or the raw channel key.
     */
    public final String displayLabel(TplElement e) {
        if (e != null) {
            String s = resolveValue(e);
            String[] ss = null;
            String label = e.getString("label", null);
            boolean override = s != null && !s.equals(e.channel);
            // An empty authored label hides the text, unless the channel is not relabelled and has
            // a matching "ch:" entry.
            if (label == null || !label.isEmpty() || !override && cachedChannel(e, s) != null) {
                if (s != null) {
                    ss = cachedChannel(e, s);
                }
                // A channel entry's name wins first.
                if (ss != null && !ss[1].isEmpty()) {
                    return ss[1];
                }
                // A channel that is not relabelled shows the authored label.
                if (!override && label != null) {
                    return label;
                }
                if (!override || label == null || !label.isEmpty()) {
                    if (s != null) {
                        String[] ss1 = cachedChannel(e, s);
                        if (ss1 != null) {
                            if (ss1[1].isEmpty()) {
                                // An entry without a name shows the channel id after "ch:".
                                return s.substring(3);
                            }
                            return ss1[1];
                        }
                        if (s.startsWith("ch:")) {
                            return s.substring(3);
                        }
                        // Known channels show their registry label; anything else shows the raw
                        // key.
                        GaugeInfo info = ChannelRegistry2.channelsByName.get(s);
                        if (info != null) {
                            return ChannelRegistry2.getLabel(getContext(), info);
                        }
                        return s;
                    }
                    if (label != null) {
                        return label;
                    }
                }
            }
        }
        return "";
    }

    public final void scheduleInvalidate() {
        // Posts hintRunnable once while mood figures need ticking.
        if (!moodTickQueued && shouldAnimateMood()) {
            moodTickQueued = true;
            post(hintRunnable);
        }
    }

    public final boolean shouldAnimateMood() {
        // Mood ticks need a mood element, live elements shown, and the view attached and visible.
        return hasMood && hudVisible && isAttachedToWindow() && getWindowVisibility() == VISIBLE && getVisibility() == VISIBLE;
    }

    /** Live elements are hidden in HUD mode and in install mode 2. */
    public final void refreshHudSetting() {
        SharedPreferences preferences = DashPrefs.dashPrefs(getContext());
        // HUD mode comes from the "hud" preference; install mode 2 hides live elements too.
        boolean visible = !preferences.getBoolean("hud", false) && InstallIds.installMode(getContext()) != 2;
        // Only a change redraws; turning live elements off also pauses mood figures.
        if (visible != hudVisible) {
            hudVisible = visible;
            invalidate();
            View view = touchOverlay;
            if (view != null) {
                view.invalidate();
            }
            if (!visible) {
                stopAnimations();
            }
        }
    }

    /** Whether a notify element's channel meets its trigger ("above", "below" or "bit"). */
    public final boolean isTriggered(TplElement el) {
        double value = readNumber(resolveValue(el));
        // A missing value never triggers.
        if (Double.isNaN(value)) {
            return false;
        }
        double threshold = el.props.optDouble("threshold", 0.0);
        String trigger = el.getString("trigger", "above");
        if ("bit".equals(trigger)) {
            // "bit" triggers on any value with a magnitude above 1e-6, whatever the threshold.
            return Math.abs(value) > 1e-06;
        }
        if ("below".equals(trigger)) {
            return value < threshold;
        }
        // The default is "above", with threshold 0 when unset; an equal value does not trigger.
        return value > threshold;
    }

    /** A tune is active but no visible quick-tune element of this aspect stands for it. */
    public final boolean showQuickTuneHint() {
        AspectConfig screen = currentScreen();
        if (CacheState.isQuickTuneActive() && screen != null) {
            String signature = CacheState.qtSignature;
            for (TplElement el : (List<TplElement>) screen.items) {
                // Any visible quick tune on the current aspect whose key equals the active
                // signature hides the hint.
                if ("quicktune".equals(el.type) && !el.props.optBoolean("hidden", false) && cacheKey(el).equals(signature)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
}
