/*
 * Handles a dialog click for one share record. The action is fixed by the mode given at
 * construction, and the pressed button is ignored: mode 0 opens the share dialog with the record's
 * subtitle and detail, and any other mode runs DispatchTask2 with code 11 on a new share-revoke
 * thread.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

public final class RevokeClickListener implements DialogInterface.OnClickListener {

    public final int mode;

    public final DataRecord target;
    public final DialogClickListener2 owner;

    public RevokeClickListener(DialogClickListener2 owner, DataRecord target, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        DataRecord share = target;
        switch (mode) {
            case 0:
                DialogClickListener2 common = owner;
                // owner.target must be a DispatchTask2 whose target is a ShareFetcher, or these
                // casts throw.
                Activity activity =
                        ((ShareFetcher) ((DispatchTask2) common.target).target)
                                .activity;

                FileUtil2
                        .showShareDialog(activity, share.subtitle, share.detail);
                return;
            default:
                DialogClickListener2 manage = owner;
                Activity act =
                        ((ShareFetcher) ((DispatchTask2) manage.target).target)
                                .activity;
                DispatchTask2 task = new DispatchTask2(11, act, share, false);
                new Thread(task, "share-revoke").start();
        }
    }
}
