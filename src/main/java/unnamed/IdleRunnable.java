/*
 * Runnable whose run() reads AlarmManagerSchedulerBroadcastReceiver.a into a local and does
 * nothing else.
 */
package unnamed;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver;

public final class IdleRunnable implements Runnable {

    @Override
    public final void run() {
        int value = AlarmManagerSchedulerBroadcastReceiver.a;
    }

}
