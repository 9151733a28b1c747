/*
 * Computes an ECU link verdict once, at construction, through checkLink and renders it in a
 * TextView. An OK verdict sets linkResult.enabled, which hides the text; any other verdict selects
 * a localized reason. checkLink tests three things in order: a missing config or down link, then
 * the signature check, then whether the connected ECU is the tune's. scheduleRefresh posts
 * refreshTask to the main looper and returns early while scheduled is true.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

/**
 * Shows in a TextView why the ECU link does not match the tune; hidden when it does.
 */
public final class LinkStatusPresenter {
    public final ForgeBaseActivity activity;
    public final EcuConfig database;
    public final ValueListener link;
    public final TextView statusView;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final BackgroundTask5 refreshTask = new BackgroundTask5(20, this);

    public CarVerificationStatus linkState;
    public final TimedFlag linkResult;
    public boolean scheduled;

    public LinkStatusPresenter(ForgeBaseActivity a, EcuConfig db, TextView verdict, ValueListener link) {
        this.activity = a;
        this.database = db;
        this.statusView = verdict;
        this.link = link;
        this.linkState = checkLink(a, db);
        CarVerificationStatus linkState = this.linkState;

        boolean b = (linkState == CarVerificationStatus.OK);

        TimedFlag shared = new TimedFlag();
        // The timestamp of -1 marks the flag as never timed; only enabled carries the verdict
        // here.
        shared.timestampMillis = -1L;
        shared.enabled = b;

        this.linkResult = shared;
        showStatus();
    }

    /** Checks that a live link exists and the connected ECU matches the tune. */
    public static CarVerificationStatus checkLink(ForgeBaseActivity activity, EcuConfig database) {
        // Either condition returns NO_LINK before the signature or ECU comparison runs.
        if (database == null || !EcuConnection.isLinkUp()) {
            return CarVerificationStatus.NO_LINK;
        }
        CarVerificationStatus connected = SignatureVerifier.checkStatus(activity, TuneUtil.getSignatureForDisplay(activity));
        // A non-OK signature verdict is returned unchanged, so OTHER_ECU can only arise after the
        // signature passes.
        if (connected != CarVerificationStatus.OK) return connected;
        return DashForgeUtils.isSameEcu(activity, database) ? CarVerificationStatus.OK : CarVerificationStatus.OTHER_ECU;
    }

    /** Shows the reason text for the link state, hidden when there is none. */
    public void showStatus() {
        String string = "";
        // When enabled is true (verdict OK), string stays empty and the view goes GONE.
        if (!linkResult.enabled) {
            // Switching on ordinal ties these cases to the declaration order of
            // CarVerificationStatus; unlisted ordinals, e.g. 0 or 4, leave the string empty and
            // hide the view.
            switch (linkState.ordinal()) {
                case 1: string = TuneUtil.getStringOrFallback(activity, 3496); break;
                case 2: string = TuneUtil.getStringOrFallback(activity, 3497); break;
                case 3: string = TuneUtil.getStringOrFallback(activity, 3501); break;
                case 9: string = TuneUtil.getStringOrFallback(activity, 3498); break;
                case 10: string = TuneUtil.getStringOrFallback(activity, 3493); break;
                case 11: string = TuneUtil.getStringOrFallback(activity, 3500); break;
                default: break;
            }
        }

        TextView v = statusView;
        v.setText(string);
        v.setVisibility(string.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** Posts the refresh task once. */
    public void scheduleRefresh() {
        if (scheduled) return;
        scheduled = true;
        // Removing before posting keeps at most one refreshTask queued on the handler.
        handler.removeCallbacks(refreshTask);
        handler.post(refreshTask);
    }
}
