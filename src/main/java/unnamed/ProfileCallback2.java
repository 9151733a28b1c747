package unnamed;

import cc.mibevo.dashforge.VeAutoTuneActivity;

import org.json.JSONObject;

/**
 * Receives the loaded tune controller and resumes the stored session with it,
 * or reports why that is not possible.
 */
public final class ProfileCallback2 implements EventCallback {

    public final VeAutoTuneActivity activity;
    public final JSONObject json;
    public final Runnable next;

    public ProfileCallback2(VeAutoTuneActivity activity, JSONObject json, Runnable next) {
        this.activity = activity;
        this.json = json;
        this.next = next;
    }


    @Override
    public final void onEvent(TuneController controller, String error) {
        VeAutoTuneActivity activity = this.activity;
        // When the activity is finishing, nothing is shown and next is never run.
        if (activity.isFinishing()) {
            return;
        }
        // A null controller means loading failed, and error holds the reason.
        if (controller == null) {
            activity.setStatusColor(-34190);
            activity.setStatusText(error);
            VeAutoTuneActivity.showErrorDialog(activity, error);
            return;
        }
        JSONObject stored = json;
        // For an incompatible session, the user is asked whether to discard it, and next is not
        // run.
        if (!controller.isCompatible(stored)) {
            VeAutoTuneActivity.confirmDiscard(activity, controller);
            return;
        }
        String featureError = controller.validate(stored);
        if (featureError != null) {
            // the stored session is rejected - show the reason
            activity.setStatusColor(-34190);
            activity.setStatusText(featureError);
            VeAutoTuneActivity.showErrorDialog(activity, featureError);
            return;
        }
        // session is usable - resume it
        activity.session = controller.load(stored);
        activity.restoreSession();
        // next runs only on this path, after the session has been restored; every other outcome
        // returns without it.
        next.run();
    }
}
