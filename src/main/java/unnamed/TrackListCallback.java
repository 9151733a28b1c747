/*
 * Items callback whose behaviour depends on kind. Kind 0 starts a purchase query for the subs type
 * and wraps itself, together with the received code and list, in a ResultForwarder. Any other kind
 * treats target as a TrackActivity and sets its subscription from the list.
 */
package unnamed;

import cc.mibevo.dashforge.TrackActivity;

import java.util.List;

//
//    Purchase query callback: kind 0 forwards the result to a subscription query,
//    any other kind applies the track subscription to a TrackActivity
//
//
public final class TrackListCallback implements ItemsCallback
{
    public final int   kind;
    public final Object target;

    public TrackListCallback(final int kind, final Object target)
    {
        this.kind = kind;
        this.target   = target;
    }

    @Override
    public final void onItems(final int code, final List puzRes)
    {
        switch (this.kind)
        {
            case 0:
                BillingHelper.queryPurchases(
                    "subs",
                    new ResultForwarder(this, code, puzRes));

                break;
            default:
                final TrackActivity activity       = (TrackActivity) this.target;

                // A finishing or destroyed activity is left untouched.
                if (activity.isFinishing() || activity.isDestroyed())
                {
                    break;
                }

                Purchase puzzleSubscription = null;

                // Only a code of 0 updates the activity; other codes leave its subscription and
                // views as they were.
                if (code == 0)
                {
                    for (final Purchase purchase : (List<Purchase>) puzRes)
                    {
                        // When several unacknowledged purchases match the track product, the last
                        // one in the list wins; no match sets subscription to null before the
                        // views are rebuilt.
                        if ("dashforge_track".equals(purchase.productId)
                                && !purchase.acknowledged)
                        {
                            puzzleSubscription = purchase;
                        }
                    }

                    activity.subscription = puzzleSubscription;

                    activity.rebuildViews();
                }

                break;
        }
    }
}
