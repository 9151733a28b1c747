/*
 * Runnable posted on a Dashboard, whose behaviour is fixed by action and which reads and writes
 * the dashboard's own fields. Actions 1 and 2 clear their queued flag on entry and set it again
 * only when they repost themselves, after a delay or on the next animation frame. Action 0 smooths
 * the gauge and stores in titleScheduled whether it posted dialRunnable for another frame. Any
 * other action opens the tune dialog for the element under a long press.
 */
package unnamed;

import android.os.SystemClock;

import cc.mibevo.dashforge.DashActivity;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;

// One of four jobs on a dash view, picked by action: gauge smoothing frame, mood figure
// refresh, overlay frame loop, long-press tune dialog.
public final class WidgetRefreshTask implements Runnable {
    public final int action;
    public final Dashboard target;

    public WidgetRefreshTask(Dashboard target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void run() {
        int i = this.action;
        Dashboard renderContext = this.target;
        switch (i) {
            case 0: {
                long now = System.nanoTime();
                // Elapsed seconds since the last frame; the first run uses 0.016, about one frame
                // at 60 Hz.
                double dt = renderContext.lastFrameTime == 0 ? 0.016d : ((double) (now - renderContext.lastFrameTime)) / 1.0E9d;
                renderContext.lastFrameTime = now;
                boolean moving = false;
                GaugeView2 g = renderContext.gaugeView;
                if (g != null) {
                    // Snap threshold of 0.08% of the gauge maximum, never below 0.0008; for
                    // example, a maximum of 8000 gives 6.4.
                    double half = Math.max(1.0f, g.maxValue) * 8.0E-4d;
                    double v = g.rawValue;
                    PercentOrFixedValue frac = g.smoothed;
                    if (!Double.isNaN(v)) {
                        boolean nan = Double.isNaN(frac.value);
                        if (nan) {
                            frac.value = v;
                        } else {
                            // Exponential smoothing with a 0.06 s time constant: after 0.016 s the
                            // value covers about 23% of the gap to the target (1 - e^-0.267 ≈
                            // 0.234).
                            frac.value += (v - frac.value) * (1.0d - Math.exp(-dt / 0.06d));
                            // Within the threshold it snaps to the target and stops animating.
                            if (Math.abs(v - frac.value) > half) {
                                moving = true;
                            } else {
                                frac.value = v;
                            }
                        }
                    } else {
                        // A NaN reading clears the smoothed value, so the next valid reading is
                        // taken as is.
                        frac.value = Double.NaN;
                    }
                }
                // Another frame is requested only while the needle is still moving.
                renderContext.titleScheduled = moving;
                renderContext.invalidate();
                if (renderContext.titleScheduled) {
                    renderContext.postOnAnimation(renderContext.dialRunnable);
                    return;
                }
                return;
            }
            case 1: {
                IdentityHashMap bad = renderContext.failedElements;
                IdentityHashMap holders = renderContext.moodStates;
                // Cleared first, so an early stop leaves no tick marked as queued.
                renderContext.moodTickQueued = false;
                if (!renderContext.shouldAnimateMood()) {
                    renderContext.stopAnimations();
                    return;
                }
                boolean was = DashPrefs.isMoodAnimEnabled(renderContext.getContext());
                Boolean bool = renderContext.pressedFlag;
                // When the animation preference differs from the last one seen, every holder is
                // reset and a redraw is forced; the first run, with a null flag, never resets.
                boolean redraw = bool != null && bool.booleanValue() != was;
                if (redraw) {
                    for (ImageHolder h : (Collection<ImageHolder>) holders.values()) {
                        h.reset();
                    }
                }
                renderContext.pressedFlag = was;
                AspectConfig dash = renderContext.currentScreen();
                long nowMs = SystemClock.elapsedRealtime();
                boolean moving = false;
                if (dash != null) {
                    for (TplElement e : (List<TplElement>) dash.items) {
                        // Only visible mood elements not yet marked as failed are updated. Holders
                        // are created lazily and keyed by element identity.
                        if ("mood".equals(e.type) && !e.json.optBoolean("hidden", false) && !bad.containsKey(e)) {
                            ImageHolder h = (ImageHolder) holders.get(e);
                            if (h == null) {
                                h = new ImageHolder(AlertConfig.parse(e));
                                holders.put(e, h);
                            }
                            ThresholdTracker p = h.painter;
                            String before = (String) p.lastValue;
                            try {
                                p.update(renderContext.moodCallback, nowMs);
                            } catch (Throwable t) {
                                // a failing figure stops here instead of taking the screen down
                                // with it — it is simply not refreshed from now on
                                bad.put(e, true);
                                DiagnosticLog.log("DASH", "mood figure " + e.id + " stopped: " + t);
                                continue;
                            }
                            // A changed value forces a redraw even when nothing is playing.
                            if (!((String) p.lastValue).equals(before)) {
                                redraw = true;
                            }
                            AnimatedImageState st = h.current;
                            if (st != null && st.movie != null && st.playing) moving = true;
                        }
                    }
                }
                if (redraw || moving) renderContext.invalidate();
                renderContext.moodTickQueued = true;
                // About 15 ticks a second while an animation plays, and 4 otherwise.
                renderContext.postDelayed(this, moving ? 66L : 250L);
                return;
            }
            case 2:
                renderContext.frameQueued = false;
                if (renderContext.shouldAnimateFx()) {
                    long nowTime = SystemClock.uptimeMillis();
                    // Invalidates at most once per 29 ms, about 34 times a second, but keeps
                    // posting every animation frame while shouldAnimateFx holds.
                    if (nowTime - renderContext.frameTime >= 29) {
                        renderContext.frameTime = nowTime;
                        if (renderContext.isOverlayVisible()) {
                            renderContext.touchOverlay.invalidate();
                        }
                        if (renderContext.needsRedraw) {
                            renderContext.invalidate();
                        }
                    }
                    renderContext.frameQueued = true;
                    renderContext.postOnAnimation(this);
                    return;
                }
                return;
            default:
                TplElement el = renderContext.pressed;
                // Acts only on a real pressed element other than the shared TUNE_TARGET, with a
                // handler set and the view still attached.
                if (el != null && el != Dashboard.TUNE_TARGET && renderContext.tuneHandler != null && renderContext.isAttachedToWindow()) {
                    renderContext.longPressed = true;
                    CallbackHub hub = renderContext.tuneHandler;
                    String rid = renderContext.cacheKey(renderContext.pressed);
                    TplElement te = renderContext.pressed;
                    // The handler's owner must be a TuneController2 and its host a DashActivity,
                    // or these casts throw.
                    TuneController2 controller = (TuneController2) hub.owner;
                    ((DashActivity) controller.host).showTopBar();
                    TuneController2.showTuneDialog(controller, rid, te);
                }
        }
    }
}
