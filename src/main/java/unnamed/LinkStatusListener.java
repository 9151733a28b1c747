/*
 * Turns the result of a purchase query for the owner's product into a Response passed to
 * PlayBilling.deliver, or into a restore call. Code 0 reports only when some purchase is not yet
 * acknowledged. Codes 3 and 6 take their own paths, and so does 5, but only while an entitlement
 * is active. Every other code becomes an error whose message wraps a reason text chosen from the
 * code.
 */
package unnamed;

import android.app.Activity;

import java.util.List;

public final class LinkStatusListener implements ItemsCallback {

    public final ProductOffer owner;
    public final Activity activity;

    public LinkStatusListener(ProductOffer owner, Activity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public void onItems(
            int responseCode,
            List purchases) {
        if (responseCode == 0) {
            // Set when any purchase lacks acknowledgement; when all are acknowledged, or the list
            // is empty, nothing is delivered.
            boolean p = false;
            for (Purchase s : (List<Purchase>) purchases) {
                if (!s.acknowledged) {
                    p = true;
                }
            }
            if (p) {
                String sku = this.owner.productId;
                String msg = TuneUtil.getStringOrFallback(
                        this.activity,
                        160);
                Response pendingRes =
                        new Response(8, sku, null, msg, false, 0, null, null);
                PlayBilling.deliver(pendingRes);
            }
        } else if (responseCode == 3) {
            String sku = this.owner.productId;
            Response res = new Response(9, sku, null, null, true, 0, null, null);
            PlayBilling.deliver(res);
        } else if (responseCode == 6) {
            PlayBilling.restore(2, 0, this.activity, this.owner.productId);
        } else if (responseCode == 5
                && PlayBilling.hasActiveEntitlement(this.owner.productId, PlayBilling.screenEvents)) {
            PlayBilling.restore(2, 0, this.activity, this.owner.productId);
        } else {
            int errorRes;
            // Codes 2 and 1 get their own reason text; any other code, including 5 without an
            // active entitlement, gets a general one.
            if (responseCode == 2) {
                errorRes = 164;
            } else if (responseCode == 1) {
                errorRes = 154;
            } else {
                errorRes = 165;
            }
            String sku = this.owner.productId;
            String msg = TuneUtil.formatText(this.activity, 163, TuneUtil.getStringOrFallback(this.activity, errorRes));
            Response errorRes2 = new Response(4, sku, null, msg, false, 0, null, null);
            PlayBilling.deliver(errorRes2);
        }
    }
}
