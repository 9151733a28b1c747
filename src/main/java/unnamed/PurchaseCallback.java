/*
 * Turns billing and library results into dialogs, or into Response objects for a ResultListener4.
 * The two Play callbacks first remove the sku from PlayBilling.inFlight. They then save any stored
 * Purchase2 with a new status and report a Response whose first argument is 0, 5, 4 or 2. For
 * TuneLibraryActivity work it drives a ProgressDialog, then shows a result or error dialog and
 * refreshes the tune list.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

import cc.mibevo.dashforge.TuneLibraryActivity;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * One class serves three callbacks, and each constructor fills the shared fields with different
 * types. The TuneLibraryActivity constructor serves onResult(String), debug and error. The
 * one taking a Purchase serves onResult(ApiResult), and the one with a productId string
 * serves onReceived. Calling a method on an object built by another constructor fails its casts.
 */
public final class PurchaseCallback implements DataCallback, ResponseCallback, Logger2 {
    /**
     * A Context for the Play constructors, or an OfflineResult for the TuneLibraryActivity one.
     */
    public final Object context;
    public final String label;
    /**
     * A ResultListener4, or the TuneLibraryActivity that shows the dialogs.
     */
    public final Object host;
    public final boolean isPurchase;
    /**
     * The Play sku used as the inFlight and stored-purchase key, or, in the TuneLibraryActivity
     * case, a string appended to the result message.
     */
    public final String sku;
    /**
     * A Purchase, a ProgressDialog or a product id string, depending on the constructor.
     */
    public final Object progress;

    public PurchaseCallback(String planSku, Context context, ResultListener4 callback, Purchase product, String productId, boolean forPurchase) {
        this.sku = planSku;
        this.context = context;
        this.host = callback;
        this.progress = product;
        this.label = productId;
        this.isPurchase = forPurchase;
    }

    public PurchaseCallback(TuneLibraryActivity host, ProgressDialog context, boolean progress, OfflineResult sku, String toast, String callback) {
        this.host = host;
        this.progress = context;
        this.isPurchase = progress;
        this.context = sku;
        this.sku = toast;
        this.label = callback;
    }

    public PurchaseCallback(String skuToPurchase, Context context, String label, ResultListener4 activity, String detail, String productId, boolean forPurchase) {
        this.sku = skuToPurchase;
        this.context = context;
        this.label = label;
        this.host = activity;
        this.progress = productId;
        this.isPurchase = forPurchase;
    }

    @Override
    public void onResult(String result) {
        TuneLibraryActivity activity = (TuneLibraryActivity) this.host;
        ArrayList pages = ((OfflineResult) this.context).pages;
        ((ProgressDialog) this.progress).dismiss();
        // Whitespace-only text counts as empty. Example: isPurchase true, result " " and 3 pages
        // give the plural text for 3 with title 3456. A non-empty result is formatted into text
        // 3454 instead. When isPurchase is false, the result text is ignored.
        boolean empty = result.trim().isEmpty();
        boolean isPurchase = this.isPurchase;
        String message = isPurchase
                ? empty ? TuneUtil.formatPlural(activity, 3453, pages.size(), Integer.valueOf(pages.size())) : TuneUtil.formatText(activity, 3454, result)
                : TuneUtil.formatPlural(activity, 3455, pages.size(), Integer.valueOf(pages.size()));
        new AlertDialog.Builder(activity)
                .setTitle(TuneUtil.getStringOrFallback(activity, isPurchase ? empty ? 3456 : 3457 : 3458))
                .setMessage(message + this.sku)
                .setPositiveButton(TuneUtil.getStringOrFallback(activity, 10), null)
                .show();
        activity.refreshTuneList();
    }

    @Override
    public void onReceived(String should, boolean success, ArrayList show) {
        ResultListener4 callback = (ResultListener4) this.host;
        HashSet hashSet = PlayBilling.inFlight;
        // The sku leaves inFlight before any branch runs, so every outcome clears it.
        hashSet.remove(this.sku);
        Context context = (Context) this.context;
        Purchase2 stored = PlayBilling.findPurchase(context, this.sku);
        String productId = (String) this.progress;
        // A null should is the unlocked path. A non-null one with a show list gives status 5. Any
        // other non-null value becomes the message of a status 4 Response.
        if (should == null) {
            if (stored != null) {
                Purchase2 copy = stored.withStatus(2, null, null);
                String installId = cc.mibevo.dashforge.InstallIds.getInstallId(context);
                ArrayList<Entitlement> entitlements = (ArrayList<Entitlement>) cc.mibevo.dashforge.InstallIds.getEntitlements(context);
                Entitlement active = null;
                int i = 0;
                int len = entitlements.size();
                while (i < len) {
                    Entitlement entitlement = entitlements.get(i);
                    i++;
                    // Keeps the latest-starting entitlement that is active, not auto-renewing, and
                    // whose purchaseToken equals this install id. With start times 100 and 200 the
                    // 200 one wins, and equal times keep the earlier one.
                    if (cc.mibevo.dashforge.InstallIds.isActiveEntitlement(entitlement) && !entitlement.autoRenewing && installId.equals(entitlement.purchaseToken) && (active == null || entitlement.startTime > active.startTime)) {
                        active = entitlement;
                    }
                }
                String entitlementId = (active != null) ? active.sku : null;
                // Rebuilt from the status-2 copy with every field kept except the last, which
                // becomes the chosen entitlement's sku or null.
                PlayBilling.savePurchase(context, new Purchase2(copy.hash, copy.productId, copy.plan, copy.orderId, copy.kind, copy.secret, copy.status, copy.time, entitlementId));
            }
            DiagnosticLog.log("BILLING", "Play: " + this.label + " unlocked on this device");
            boolean isPurchase = this.isPurchase;
            // success only picks the message text, 117 or 80; the status stays 0.
            callback.onResult(new Response(0, this.label, productId, TuneUtil.getStringOrFallback(context, success ? 117 : 80), isPurchase, 1, null, null));
            return;
        }
        if (show != null) {
            if (stored != null) {
                PlayBilling.savePurchase(context, stored.withStatus(5, null, null));
            }
            boolean isPurchase2 = this.isPurchase;
            callback.onResult(new Response(5, this.label, productId, TuneUtil.getStringOrFallback(context, 170), isPurchase2, 0, show, null));
            return;
        }
        boolean isPurchase3 = this.isPurchase;
        callback.onResult(new Response(4, this.label, productId, should, isPurchase3, 0, null, null));
    }

    @Override
    public void debug(String text) {
        ((ProgressDialog) this.progress).setMessage(text);
    }

    @Override
    public void error(String errorPrefix) {
        ((ProgressDialog) this.progress).dismiss();
        TuneLibraryActivity activity = (TuneLibraryActivity) this.host;
        String title = TuneUtil.getStringOrFallback(activity, this.isPurchase ? 3459 : 3460);
        StringBuilder messageBuilder = new StringBuilder();
        // A null label swaps the formatted label text for the fixed text 3462.
        messageBuilder.append(errorPrefix).append(this.label != null ? TuneUtil.formatText(activity, 3461, this.label) : TuneUtil.getStringOrFallback(activity, 3462));
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(messageBuilder.toString())
                .setPositiveButton(TuneUtil.getStringOrFallback(activity, 10), null)
                .show();
        activity.refreshTuneList();
    }

    @Override
    public void onResult(ApiResult signedIn) {
        ResultListener4 resultCallback = (ResultListener4) this.host;
        PlayBilling.inFlight.remove(this.sku);
        Context context = (Context) this.context;
        Purchase2 cachedPurchase = PlayBilling.findPurchase(context, this.sku);
        Purchase product = (Purchase) this.progress;
        if (signedIn.isSuccess()) {
            if (cachedPurchase != null) {
                PlayBilling.savePurchase(context, cachedPurchase.withStatus(2, null, null));
            }
            cc.mibevo.dashforge.InstallIds.checkStamp = -2305843009213693952L;
            resultCallback.onResult(new Response(0, product.productId, this.label, TuneUtil.getStringOrFallback(context, 2322), this.isPurchase, 1, null, null));
            return;
        }
        // A 409 counts only when its body parses to at least one device; the list is parsed again
        // for the Response.
        if (signedIn.code == 409 && !SubscriptionManager.parseDevices(signedIn.body).isEmpty()) {
            if (cachedPurchase != null) {
                PlayBilling.savePurchase(context, cachedPurchase.withStatus(5, null, null));
            }
            resultCallback.onResult(new Response(5, product.productId, this.label, TuneUtil.getStringOrFallback(context, 2323), this.isPurchase, 0, null, SubscriptionManager.parseDevices(signedIn.body)));
            return;
        }
        // Any other failure gets status 4 when a code is present and 2 when the code is 0; for
        // example, code 409 with no devices gives 4.
        int status = signedIn.code != 0 ? 4 : 2;
        resultCallback.onResult(new Response(status, product.productId, this.label, signedIn.message, this.isPurchase, 0, null, null));
    }
}
