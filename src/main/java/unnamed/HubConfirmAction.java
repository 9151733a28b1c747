package unnamed;

import android.content.DialogInterface;

import org.json.JSONObject;

import cc.mibevo.dashforge.DashActivity;

/**
 * The positive button of the dashboard's "tune saved under another dash" dialog (kind 2): the
 * binding moves to the dash now shown, keeping its confirm flag, and the tune opens as a tap on
 * the element would open it.
 */
public final class HubConfirmAction implements DialogInterface.OnClickListener {
    public final CallbackHub hub;
    public final String key;
    public final String tune;
    public final Runnable callback;
    public final int kind;

    public HubConfirmAction(CallbackHub hub, String key, String tune, Runnable callback, int kind) {
        this.hub = hub;
        this.key = key;
        this.tune = tune;
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (kind != 2) return;
        DashActivity activity = (DashActivity) ((TuneController2) hub.owner).host;
        JSONObject saved = FileUtil2.getBindings(activity).optJSONObject(key);
        // The confirm flag stays on unless the saved entry has "c" set to 0.
        boolean confirm = saved == null || !saved.has("c") || saved.optInt("c", 1) != 0;
        Dashboard dashboard = activity.dashView;
        FileUtil2.putBinding(activity, key, tune, confirm, dashboard != null ? dashboard.dashKey : "");
        CacheState.requestQuickTune(activity, key, new ResultHandler(tune, tune, confirm), callback);
    }
}
