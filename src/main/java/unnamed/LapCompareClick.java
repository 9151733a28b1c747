/*
 * Click handler shared by controls of LapCompareActivity, chosen by action: 0 starts or stops
 * replay of the compared laps, any other value opens a list built from the first lap's table
 * handler, or else the second's.
 */
package unnamed;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;

import cc.mibevo.dashforge.LapCompareActivity;

public final class LapCompareClick implements View.OnClickListener {
   public final LapCompareActivity activity;
   public final int action;

   public LapCompareClick(LapCompareActivity activity, int action) {
      this.action = action;
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      int act = this.action;
      LapCompareActivity activity = this.activity;
      switch(act) {
      case 0:
         Runnable refresh = activity.refreshTask2;
         Handler handler = activity.handler;
         // Replay needs at least two points in lapA.
         if (activity.lapA.size < 2) {
            return;
         }

         boolean next = !activity.running;
         activity.running = next;
         int textId;
         if (next) {
            textId = 1995;
         } else {
            textId = 1994;
         }

         activity.lapButton.setText(TuneUtil.getStringOrFallback(activity, textId));
         // Pending refresh runs are removed before any new post, so fast toggling never leaves two
         // refresh loops running.
         handler.removeCallbacks(refresh);
         if (activity.running) {
            // Restarts from 0 when the cursor is unset (negative) or replay already reached
            // lapA.lastValue.
            if (activity.cursorMeters < 0.0F || activity.position >= activity.lapA.lastValue) {
               activity.position = 0.0D;
            }

            activity.startTime = SystemClock.elapsedRealtime();
            handler.post(refresh);
         } else {
            activity.refreshReadout();
         }

         return;
      default:
         TableHandler table = activity.lapA.listener;
         if (table == null) {
            table = activity.lapB.listener;
         }

         if (table == null) {
            activity.showLongToast(TuneUtil.getStringOrFallback(activity, 2002));
            return;
         } else {
            // Read as parallel String arrays; details must be at least as long as labels.
            String[] details = (String[])table.dataRef;
            String[] labels = (String[])table.contextRef;
            String[] items = new String[labels.length];

            for(int i = 0; i < items.length; ++i) {
               // An empty detail gives just the label, otherwise "label (detail)".
               items[i] = labels[i] + (details[i].isEmpty() ? "" : Utils.appendTwoTo(new StringBuilder(" ("), details[i], ")"));
            }

            (new AlertDialog.Builder(activity)).setTitle(TuneUtil.getStringOrFallback(activity, 2003)).setItems(items, new DialogClickListener2(11, activity, table)).show();
         }
      }
   }
}
