/*
 * Handles the confirm button of a text-input dialog in one of two modes. Both modes trim the
 * input, do nothing when it is empty, and otherwise dismiss the dialog. Mode 0 hands the text to
 * the gesture listener's sendFeedback. Any other mode starts a background thread that runs a
 * TaskRunnable, with a new NavGestureListener in mode 6 as its callback. When the map provider is
 * not connected, it shows the access dialog instead.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cc.mibevo.dashforge.NavActivity;

public final class PlaceSearchClickListener implements View.OnClickListener {
    public final int mode;
    public final Owner holder;
    public final EditText input;

    public PlaceSearchClickListener(Owner holder, EditText input, int mode) {
        this.mode = mode;
        this.holder = holder;
        this.input = input;
    }


    @Override
    public final void onClick(View v) {
        String text;
        switch (mode) {
            case 0:
                text = input.getText().toString().trim();
                if (text.length() != 0) {
                    ((Dialog) holder.dialog).dismiss();
                    ((NavGestureListener) holder.gesture).sendFeedback(text);
                }
                break;
            default:
                text = input.getText().toString().trim();
                if (text.length() != 0) {
                    ((Dialog) holder.dialog).dismiss();
                    NavActivity activity = ((NavGestureListener) holder.gesture).activity;
                    RequestHook client = DashForgeUtils.createMapProvider(activity);
                    if (client.isConnected()) {
                        String queryText = text;
                        // A short toast is shown before the thread starts, so the user sees that
                        // the request has begun.
                        Toast.makeText(activity, TuneUtil.getStringOrFallback(activity, 733), Toast.LENGTH_SHORT).show();
                        NavGestureListener callback = new NavGestureListener(activity, 6);
                        new Thread(new TaskRunnable(client, queryText, callback, 21)).start();
                    } else {
                        activity.showAccessDialog();
                    }
                }
                break;
        }
    }
}
