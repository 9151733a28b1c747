/*
 * Tracks which alert state of an AlertConfig is active and which image key to show, with debounce
 * on both entry and exit. update tests each state's conditions against the dashboard's current
 * readings. A state turns on only after its conditions hold for its hold time (at least 300 ms),
 * and turns off only after they stay false for the config's clear time. The image of the first
 * active state is then chosen, and the shown key changes no sooner than the config's hold time
 * after its last change. update and the first constructor use the fields as arrays, while the
 * second constructor stores other objects that only reportState reads.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

public final class ThresholdTracker {
    /**
     * False until the first update, which seeds active states without the usual waiting.
     */
    public boolean primed;
    public final Object config;
    /**
     * Per-state time the conditions started matching, or Long.MIN_VALUE when not timing.
     */
    public final Object lastOnTimes;
    /**
     * Per-state time the conditions stopped matching while the state was active, or Long.MIN_VALUE
     * when not timing.
     */
    public final Object lastOffTimes;
    public final Object activeFlags;
    /**
     * Image key currently shown.
     */
    public Object lastValue;
    public long lastChangeTime;

    public ThresholdTracker(AlertConfig config) {
        this.lastValue = "";
        this.config = config;
        int stateCount = config.states.size();
        this.lastOnTimes = new long[stateCount];
        this.lastOffTimes = new long[stateCount];
        this.activeFlags = new boolean[stateCount];
        // Long.MIN_VALUE is the "not timing" sentinel that update tests for.
        Arrays.fill((long[]) lastOnTimes, Long.MIN_VALUE);
        Arrays.fill((long[]) lastOffTimes, Long.MIN_VALUE);
    }

    /**
     * update casts these fields to arrays and AlertConfig, so it works only with the first
     * constructor.
     */
    public ThresholdTracker(ResultHandler alertCfg,
        Context context,
        TuneStatusPanel lastValues,
        EcuConfig dashboard,
        boolean primed,
        Set emptySet,
        long emptyEpoch) {
        this.config = alertCfg;
        this.lastOnTimes = context;
        this.lastOffTimes = lastValues;
        this.activeFlags = dashboard;
        this.primed = primed;
        this.lastValue = emptySet;
        this.lastChangeTime = emptyEpoch;
    }

    public void update(ConnectionHolder holder, long now) {
        long[] offs = (long[]) this.lastOffTimes;
        long[] ons = (long[]) this.lastOnTimes;
        boolean[] states = (boolean[]) this.activeFlags;
        AlertConfig alerts = (AlertConfig) this.config;
        ArrayList stateList = alerts.states;
        int stateCount = stateList.size();
        // Example: clearSecs 1.5 gives 1500 ms.
        long clearMs = Math.round(alerts.clearSecs * 1000.0);
        int firstActive = -1;
        int si = 0;
        while (si < stateCount) {
            AlertState alert = (AlertState) stateList.get(si);
            AlertCondition[] conditions = alert.conditions;
            double holdSecs = alert.holdSecs;
            boolean alt = alert.anyOf;
            boolean keep = false;
            // A state without conditions never matches.
            if (conditions.length != 0) {
                int cond = 0;
                while (true) {
                    // Running past the last condition means none decided early. For all-of that
                    // means every condition hit, so keep is true; for any-of none hit, so keep is
                    // false.
                    if (cond >= conditions.length) {
                        keep = !alt;
                        break;
                    }
                    AlertCondition test = conditions[cond];
                    int opcode = test.op;
                    String chan = test.channel;
                    String legacyKey = test.key;
                    double limit = test.threshold;
                    boolean hit = false;
                    if (opcode == -1) {
                        hit = false;
                    } else {
                        Dashboard dash = holder.connection;
                        Dashboard cell = holder.connection;
                        String labelKey = dash.labelCache.get(legacyKey);
                        // The condition's key is looked up in the dashboard's label cache, and a
                        // missing or empty mapping falls back to the channel name.
                        String wanted = labelKey == null || labelKey.isEmpty() ? chan : labelKey;
                        double shown = dash.readNumber(wanted);
                        // Temperature channels, except names starting "ch:", go through
                        // fahrenheitToCelsius with the metric flag and then ×9/5+32. For example,
                        // a converter result of 100 gives 212.
                        if (!Double.isNaN(shown) && !wanted.startsWith("ch:")) {
                            GaugeInfo chanMeta = ChannelRegistry2.channelsByName.get(wanted);
                            if (chanMeta != null && chanMeta.isTemperature) {
                                shown = UnitConverter.fahrenheitToCelsius(shown, dash.dataIsMetric) * 9.0 / 5.0 + 32.0;
                            }
                        }
                        boolean nonNumeric = Double.isNaN(shown);
                        // Op 0 is above the limit, 1 is below it, 2 is gauge level at least 1, 3
                        // is level at least 2, and 4 is no numeric value. Other ops never hit, and
                        // ops 0 to 3 miss when the reading is NaN.
                        switch (test.op) {
                            default:
                                hit = false;
                                break;
                            case 0:
                                hit = !nonNumeric && shown > limit;
                                break;
                            case 1:
                                hit = !nonNumeric && shown < limit;
                                break;
                            case 2:
                                if (nonNumeric) {
                                    hit = false;
                                    break;
                                }
                                String levelKey = cell.labelCache.get(legacyKey);
                                String levelChan = levelKey == null || levelKey.isEmpty() ? chan : levelKey;
                                // The level comes from GaugeReading on the raw data bytes, so the
                                // condition's threshold plays no part for ops 2 and 3.
                                int level = GaugeReading.build(cell.getContext(), levelChan, cell.dataBytes, cell.dataIsMetric,
                                        Double.NaN, Double.NaN, -1, cell.unitSystem).level;
                                hit = level >= 1;
                                break;
                            case 3:
                                if (nonNumeric) {
                                    hit = false;
                                    break;
                                }
                                String stateKey = cell.labelCache.get(legacyKey);
                                String stateChan = stateKey == null || stateKey.isEmpty() ? chan : stateKey;
                                int state = GaugeReading.build(cell.getContext(), stateChan, cell.dataBytes, cell.dataIsMetric,
                                        Double.NaN, Double.NaN, -1, cell.unitSystem).level;
                                hit = state >= 2;
                                break;
                            case 4:
                                hit = nonNumeric;
                                break;
                        }
                    }
                    // Any-of stops at the first hit and all-of stops at the first miss.
                    if (alt && hit) {
                        keep = true;
                        break;
                    }
                    if (!alt && !hit) {
                        keep = false;
                        break;
                    }
                    cond = cond + 1;
                }
            }
            // First pass: a matching state turns on at once only when its hold is at most 300 ms;
            // otherwise its entry clock starts now. Example: holdSecs 0.2 gives 200, raised to
            // 300, so the state is active immediately; holdSecs 2 waits until now plus 2000.
            if (!this.primed) {
                if (keep) {
                    ons[si] = now - 300;
                    long holdMs = Math.max(300, Math.round(holdSecs * 1000.0));
                    states[si] = holdMs <= 300;
                    if (!states[si]) {
                        ons[si] = now;
                    }
                }
            } else {
                if (keep) {
                    // A match cancels any pending clear.
                    offs[si] = Long.MIN_VALUE;
                    if (ons[si] == Long.MIN_VALUE) {
                        ons[si] = now;
                    }
                    if (!states[si]) {
                        // Example: on since 1000, now 2600 and hold 1.5 s give 1600 ≥ 1500, so the
                        // state becomes active.
                        long heldFor = now - ons[si];
                        long needHold = Math.max(300, Math.round(holdSecs * 1000.0));
                        if (heldFor >= needHold) {
                            states[si] = true;
                        }
                    }
                } else {
                    // A miss resets the entry clock, so the hold time must be continuous.
                    ons[si] = Long.MIN_VALUE;
                    if (states[si]) {
                        if (offs[si] == Long.MIN_VALUE) {
                            offs[si] = now;
                        }
                        // Example: with clearSecs 1 and the first miss at 5000, the state stays
                        // active until an update at 6000 or later still misses.
                        long clearedFor = now - offs[si];
                        if (clearedFor >= clearMs) {
                            states[si] = false;
                            offs[si] = Long.MIN_VALUE;
                        }
                    }
                }
            }
            // The lowest index wins among active states, so list order sets the priority.
            if (states[si] && firstActive < 0) {
                firstActive = si;
            }
            si = si + 1;
        }
        String wanted2 = alerts.defaultImageKey;
        if (firstActive >= 0) {
            AlertState chosen = (AlertState) stateList.get(firstActive);
            // The default key is kept when no state is active or the chosen image is not in the
            // images map.
            if (alerts.images.containsKey(chosen.image)) {
                wanted2 = chosen.image;
            }
        }
        // The first update accepts its choice immediately. Later, a different key is dropped until
        // the config's hold time since the last change has passed, and is re-evaluated on each
        // update. Example: with holdSecs 2 and the last change at 10000, a new key is ignored at
        // 11500 and taken at 12000.
        if (!this.primed) {
            this.primed = true;
            this.lastValue = wanted2;
            this.lastChangeTime = now;
        } else if (!wanted2.equals((String) lastValue)) {
            if (now - this.lastChangeTime >= Math.round(alerts.holdSecs * 1000.0)) {
                lastValue = wanted2;
                this.lastChangeTime = now;
            }
        }
    }

    /**
     * activeFlags is read as an EcuConfig and lastOffTimes as a TuneStatusPanel, as set by the
     * second constructor. The callback carries tag 27 and the file name.
     */
    public void reportState(String fileName, boolean flag) {
        TornRespace.readAllChunks((EcuConfig) this.activeFlags, (TuneStatusPanel) this.lastOffTimes,
                new TaggedCallback(27, this, fileName));
    }
}
