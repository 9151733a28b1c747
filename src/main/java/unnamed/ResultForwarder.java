/*
 * Merges the stored values ahead of each incoming list and hands the result to the ItemsCallback
 * held as owner.target's host.arg.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/** Prepends the collected values to a result and forwards it; a non-zero code overrides the incoming one. */
public final class ResultForwarder implements ItemsCallback
{
    public final TrackListCallback owner;
    public final int code;
    public final List values;

    public ResultForwarder(TrackListCallback owner, int code, List values)
    {
        this.owner = owner;
        this.code = code;
        this.values = values;
    }

    @Override
    public final void onItems(int responseCode, List ownedProducts)
    {
        final int retry = code;
        final int forwardCode = retry != 0 ? retry : responseCode;
        final ArrayList merged = new ArrayList(values);
        merged.addAll(ownedProducts);
        // Only a forwarded code of 0 stores the merged list in BillingHelper.productIds; code 0
        // with response 3 forwards 3 and stores nothing.
        if (forwardCode == 0) BillingHelper.productIds = merged;
        ((ItemsCallback) ((BillingTask) owner.target).host.arg).onItems(forwardCode, merged);
    }
}
