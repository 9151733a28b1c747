/*
 * Applies the result of a tune load to a VeAutoTuneActivity. With a controller, the stored JSON
 * response leads to a discard prompt if invalid, an error status and dialog if it holds an error,
 * and otherwise to the loaded tune becoming the session. With no controller, a failure status is
 * shown, auto-start is flagged and the tune buttons are rebuilt.
 */
package unnamed;

import cc.mibevo.dashforge.VeAutoTuneActivity;

import org.json.JSONObject;

public final class TuneResponseHandler implements EventCallback {
    public final VeAutoTuneActivity activity;
    public final JSONObject response;

    public TuneResponseHandler(VeAutoTuneActivity context, JSONObject json) {
        activity = context;
        response = json;
    }

    @Override public final void onEvent(TuneController alg, String msg) {
        VeAutoTuneActivity self = activity;
        // started is cleared even when the activity is finishing.
        self.started = false;
        if (self.isFinishing()) return;
        JSONObject body = response;
        if (alg != null) {
            if (body != null && !alg.isValid(body)) {
                VeAutoTuneActivity.confirmDiscard(self, alg);
            } else if (body != null && alg.getError(body) != null) {
                int err = -34190;
                self.setStatusColor(err);
                self.setStatusText(alg.getError(body));
                VeAutoTuneActivity.showErrorDialog(self, alg.getError(body));
            } else {
                // With no response body, the controller itself becomes the session.
                TuneController loaded = body != null ? alg.getTune(body) : alg;
                self.session = loaded;
                self.restoreSession();
            }
            return;
        }
        int skyClear = -34190;
        self.setStatusColor(skyClear);
        self.setStatusText(TuneUtil.formatText(self, 250, msg));
        self.pendingAutoStart = true;
        self.rebuildTuneButtons();
        // The error dialog appears only when a response body exists.
        if (body != null) VeAutoTuneActivity.showErrorDialog(self, msg);
    }
}
