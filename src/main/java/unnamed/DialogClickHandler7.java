/*
 * Handles a dialog choice in one of two ways, picked by mode, by unwrapping the stored outer
 * listener to reach the objects it needs.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import cc.mibevo.dashforge.CompareActivity;
import cc.mibevo.dashforge.OutputTestActivity;
import cc.mibevo.dashforge.StartsActivity;

import java.io.File;

public final class DialogClickHandler7 implements DialogInterface.OnClickListener {
    public final int mode;
    public final DialogInterface.OnClickListener listener;
    public final int index;

    @Override
    public final void onClick(DialogInterface d, int which) {
        int index = this.index;
        DialogInterface.OnClickListener listener = this.listener;
        switch (this.mode) {
            case 0: {
                // Mode 0 reaches the output test activity and its request through the
                // DialogClickListener2's target, then toggles the output at the stored index with
                // false.
                OutputTestActivity activity = ((OutputClickListener)((DialogClickListener2)listener).target).activity;
                PacketField request = ((OutputClickListener)((DialogClickListener2)listener).target).request;
                String[] outputNames = OutputTestActivity.testOutputNames;
                activity.toggleOutput(request, index, false);
                return;
            }
            default: {
                // Any other mode opens CompareActivity with two file paths: "a" is the file at the
                // index fixed when this handler was built, and "b" is the file at the clicked
                // position, so clicking 3 with a stored 1 compares files[1] with files[3].
                Intent intent = new Intent((Context)(StartsActivity)((DialogButtonListener)listener).payload2, CompareActivity.class);
                File[] files = (File[])((DialogButtonListener)listener).payload1;
                intent.putExtra("a", files[index].getAbsolutePath());
                intent.putExtra("b", files[which].getAbsolutePath());
                ((StartsActivity)((DialogButtonListener)listener).payload2).startActivity(intent);
            }
        }
    }

    public DialogClickHandler7(DialogInterface.OnClickListener listener, int index, int mode) {
        this.mode = mode;
        this.listener = listener;
        this.index = index;
    }
}
