/*
 * Handles the result code and purchase list from an owned-purchases query. Code 2 reposts the
 * query after the delay at retryCount in PlayBilling.retryDelays while that index is in range.
 * Code 0 records hashed tokens and the purchase list on PlayBilling, skips purchases already
 * covered by a stored entitlement or, in quiet runs, already handled, and confirms the rest: other
 * products first and the pro upgrade last. Any other outcome, including code 2 once the delays run
 * out, logs the code and, unless quiet, delivers an error response.
 */
package unnamed;

import android.content.Context;

import cc.mibevo.dashforge.InstallIds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Handles the owned-purchases query result: retries, filters and confirms the purchases. */
public final class OwnedPurchaseHandler implements ItemsCallback {

    /**
     * retryCount indexes PlayBilling.retryDelays.
     */
    public final int retryCount;
    public final Context context;
    /**
     * mode only matters in the quiet skip check, where status 5 is skipped unless mode is 1.
     */
    public final int mode;
    /**
     * When non-null, only purchases whose product id equals this value are counted or confirmed.
     */
    public final String skuFilter;
    /**
     * Quiet runs skip already handled purchases and never deliver a user message; the empty case
     * still delivers a response with its flag set.
     */
    public final boolean quietly;

    public OwnedPurchaseHandler(int retryCount, Context context, int mode, String skuFilter, boolean quietly) {
        this.retryCount = retryCount;
        this.context = context;
        this.mode = mode;
        this.skuFilter = skuFilter;
        this.quietly = quietly;
    }

    @Override
    public final void onItems(int code, List purchases) {
        if (code == 2) {
            long[] retryMs = PlayBilling.retryDelays;
            // For example, with three delays, retryCount values 0 to 2 repost; at 3 control falls
            // past the code 0 branch to the error path.
            if (retryCount < retryMs.length) {
                DiagnosticLog.log("BILLING",
                        "Play: owned not read (" + code + "), asking again in " + retryMs[retryCount] / 1000L + " s");
                // The reposted task is built with this handler, and the early return keeps a
                // retried attempt from being reported as a failure.
                PlayBilling.mainHandler.postDelayed(new BackgroundTask5(29, this), retryMs[retryCount]);
                return;
            }
        }
        if (code == 0) {
            HashSet masterSet = new HashSet<>();
            for (Purchase fromLoop : (List<Purchase>) purchases) {
                // allowedIds is replaced by the SHA-256 hashes of all purchase tokens; a purchase
                // with a null token adds an empty string instead.
                String hash = fromLoop.purchaseToken != null ? PlayBilling.sha256(fromLoop.purchaseToken) : "";
                masterSet.add(hash);
            }
            PlayBilling.allowedIds = masterSet;
            PlayBilling.screenEvents = new ArrayList<>(purchases);
            ArrayList toConfirm = new ArrayList<>();
            List entitlements = InstallIds.loadEntitlements(context);
            int entitledCount = 0;
            outer:
            for (Purchase purchase : (List<Purchase>) purchases) {
                if (skuFilter != null && !skuFilter.equals(purchase.productId)) continue;
                // The stored purchase is looked up by the same token hash that goes into
                // allowedIds.
                Purchase2 entry = PlayBilling.findPurchase(context,
                        purchase.purchaseToken == null ? "" : PlayBilling.sha256(purchase.purchaseToken));
                // Already covered by a valid non-renewing entitlement: count it, no confirm needed.
                if (!purchase.pending && entry != null) {
                    String entrySku = entry.subscriptionId;
                    // Only status 2 entries with a subscription id and a kind other than "track"
                    // can match. A match needs a valid, non-auto-renewing entitlement with the
                    // same sku that is either unexpired or of plan type "pro".
                    if (entry.status == 2 && entrySku != null && !"track".equals(entry.kind)) {
                        for (Entitlement entitlement : (List<Entitlement>) entitlements) {
                            if (InstallIds.isValidEntitlement(entitlement) && !entitlement.autoRenewing
                                    && entrySku.equals(entitlement.sku)
                                    && (!entry.isExpired() || "pro".equals(entitlement.planType))) {
                                entitledCount++;
                                // continue outer moves on to the next purchase, so a counted
                                // purchase never reaches toConfirm.
                                continue outer;
                            }
                        }
                    }
                }
                if (quietly && !purchase.pending && entry != null) {
                    int tier = entry.status;
                    // By operator precedence this reads as status 2, 3 or 4, or status 5 with mode
                    // not 1. So a quiet run in mode 1 still confirms status 5 purchases.
                    if (tier == 2 || tier == 3 || tier == 4 || tier == 5 && mode != 1) {
                        continue;
                    }
                }
                if (quietly && purchase.acknowledged) {
                    continue;
                }
                toConfirm.add(purchase);
            }
            DiagnosticLog.log("BILLING", "Play: " + purchases.size() + " owned, " + toConfirm.size() + " to confirm" + (!quietly ? "" : " (quietly)"));
            if (toConfirm.isEmpty()) {
                if (!quietly) {
                    // A non-quiet run reports 7 with a plural message when some purchases were
                    // counted as entitled, for example 2 gives the plural text for 2, and 8 with a
                    // fixed message when none were.
                    int tone8 = entitledCount == 0 ? 8 : 7;
                    String m = entitledCount == 0 ? TuneUtil.getStringOrFallback(context, 158) : TuneUtil.formatPlural(context, 157, entitledCount, Integer.valueOf(entitledCount));
                    PlayBilling.deliver(new Response(tone8, null, null, m, false, entitledCount, null, null));
                    return;
                }
                PlayBilling.deliver(new Response(8, null, null, null, true, 0, null, null));
                return;
            }
            // The counters are one-element arrays so the confirmation callbacks can update shared
            // values; confirmedCount starts from the entitled count.
            int[] confirmedCount = new int[1];
            int initialCount = confirmedCount[0] = entitledCount;
            int[] remaining = {toConfirm.size()};
            HashSet confirmedHashes = new HashSet<>();
            List proPurchases = new ArrayList<>();
            ArrayList otherPurchases = new ArrayList<>();
            for (Purchase pp : (List<Purchase>) toConfirm) {
                ("dashforge_pro_upgrade".equals(pp.productId) ? proPurchases : otherPurchases).add(pp);
            }
            TableHandler onConfirmed = new TableHandler(this, confirmedCount, confirmedHashes, remaining, initialCount);
            int[] pendingOthers = {otherPurchases.size()};
            // The pro upgrade is confirmed after all other purchases.
            Runnable[] finish = {new TaskRunnable(18, this, proPurchases, onConfirmed, false)};
            if (otherPurchases.isEmpty()) {
                // With no other purchases the pro purchases are confirmed at once, and the method
                // returns before the loop below.
                finish[0].run();
                return;
            }
            for (Purchase pp : (List<Purchase>) otherPurchases) {
                // Purchases of "dashforge_track" are confirmed with a null second argument, and
                // every other non-pro product with "buy".
                PlayBilling.confirm(context, pp, "dashforge_track".equals(pp.productId) ? null : "buy", quietly,
                        new BaselineTable(onConfirmed, pendingOthers, proPurchases, finish, 5, false));
            }
            return;
        }
        DiagnosticLog.log("BILLING", "Play: owned not read (" + code + ")");
        if (!quietly) {
            // The message resource is picked by code: one for 1, one for 2 after retries are
            // exhausted, and one for any other code.
            String message = TuneUtil.getStringOrFallback(context, code == 1 ? 154 : code == 2 ? 164 : 165);
            PlayBilling.deliver(new Response(4, null, null, message, false, 0, null, null));
        }
    }
}
