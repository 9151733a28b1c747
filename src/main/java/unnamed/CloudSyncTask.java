/*
 * Runs one of two cloud requests on the calling thread and hands the outcome to the activity's UI
 * thread. Mode 0 fetches a manifest of stored file kinds, parses it into a file list and an
 * optional usage text. Any other mode posts an empty JSON object to ask for a web code and a link.
 * Both paths call SyncUtil.ensureAuth before the request and finish by posting an ActionTask2
 * through runOnUiThread, so the UI is only updated off this thread's result.
 */
package unnamed;

import android.content.Context;

import cc.mibevo.dashforge.CloudFilesActivity;

import java.util.ArrayList;

import org.json.JSONObject;

public final class CloudSyncTask implements Runnable {
    public final int mode;
    public final CloudFilesActivity activity;
    public final Context context;

    public CloudSyncTask(CloudFilesActivity cloudFilesActivity, Context context, int i) {
        this.mode = i;
        this.activity = cloudFilesActivity;
        this.context = context;
    }

    @Override
    public final void run() {
        int i = this.mode;
        CloudFilesActivity activity = this.activity;
        Context context = this.context;
        // Only mode 0 is a distinct case; every other mode value, not just 1, takes the web-code
        // path.
        switch (i) {
            case 0:
                SyncUtil.ensureAuth(context);
                ServiceResponse r = SyncUtil.request(context, "GET",
                        "/v1/sync/manifest?kinds=dash,tune,msq,log,start,laptrack,lapsession,lapbest",
                        null, null);
                String str = null;
                ArrayList files = null;
                // On any non-200 code, files and str stay null and the response is still passed
                // on, so the UI task can react to the failure itself.
                if (r.code == 200) {
                    try {
                        JSONObject o = new JSONObject(new String((byte[]) r.payload, "UTF-8"));
                        files = CloudFilesActivity.parseListing(context, o);
                        JSONObject usage = o.optJSONObject("usage");
                        // The usage text is built only when an allowance above zero is present; -1
                        // is the default when the key is missing. Dividing by 1048576 gives
                        // mebibytes, so bytes 5242880 with allowance 104857600 are formatted as
                        // 5.0 and 100.0.
                        if (usage != null && usage.optLong("allowance", -1) > 0) {
                            str = TuneUtil.formatText(context, 2343,
                                    usage.optLong("bytes") / 1048576.0d,
                                    usage.optLong("allowance") / 1048576.0d);
                        }
                    } catch (Throwable t) {
                        // A parse failure is logged and the fields set so far are kept. If listing
                        // parsing failed, files stays null.
                        Utils.logThrowable(t, new StringBuilder("cloud files: "), "SYNC");
                    }
                }
                activity.runOnUiThread(new ActionTask2(this, files, r, str, 0));
                break;
            default:
                SyncUtil.ensureAuth(context);
                ServiceResponse s = SyncUtil.request(context, "POST", "/v1/web/code",
                        "application/json", "{}".getBytes());
                String code = null;
                // The built-in link is used whenever the request fails or the body cannot be
                // parsed, and also as the fallback when the JSON has no url field.
                String webUrl = "https://files.cloudsync.example";
                if (s.code == 200) {
                    try {
                        JSONObject o = new JSONObject(new String((byte[]) s.payload, "UTF-8"));
                        // optString with a null default leaves code null when the field is absent.
                        code = o.optString("code", null);
                        webUrl = o.optString("url", "https://files.cloudsync.example");
                    } catch (Throwable ignored) {
                    }
                }
                activity.runOnUiThread(new ActionTask2(this, code, s, webUrl));
        }
    }

}
