package unnamed;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * The warning rules the dashboard checks on every frame: the rules stored from the Warnings
 * screen, then the active dashboard's own rules, each with its TimingState at the same index.
 * DashActivity.onData keeps the ECU channel map for the current signature here and records which
 * rule it shows in activeIndex (-1 for none).
 */
public final class WarningState {
    public ArrayList rules = new ArrayList();
    /** Null until load runs; then one TimingState per rule, in rule order. */
    public ArrayList states;
    public ArrayList dashRules = new ArrayList();
    public String dashKey = "";
    public Map channelMap = Collections.EMPTY_MAP;
    public String signature;
    public int activeIndex = -1;
    /** The computed readings (fuel, range, GPS speed, laps) that k: channels read. */
    public ReadoutSnapshot values;

    /** Rereads the stored rules and starts every rule's timing afresh. */
    public final void load(Activity activity) {
        ArrayList all = WarningRule.loadAll(activity);
        all.addAll(dashRules);
        ArrayList timings = new ArrayList();
        for (int i = 0; i < all.size(); i++) {
            TimingState t = new TimingState();
            t.firstSeenAt = -1L;
            t.runningSince = -1L;
            t.clearedAt = -1L;
            timings.add(t);
        }
        rules = all;
        states = timings;
        activeIndex = -1;
    }

    /**
     * Takes the loaded dashboard's rules; key names the dashboard and its rule texts, so the same
     * set handed in again keeps the running timings.
     */
    public final void setRules(Activity activity, ArrayList dashboardRules, String key) {
        if (key.equals(dashKey) && states != null) return;
        dashKey = key;
        dashRules = dashboardRules == null ? new ArrayList() : dashboardRules;
        load(activity);
    }
}
