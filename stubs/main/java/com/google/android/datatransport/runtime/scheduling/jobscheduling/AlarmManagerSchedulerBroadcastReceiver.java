/*
 * Stand-in for the event transport library's upload alarm receiver (the library is not on
 * Maven Central). An alarm starts the transport runtime. The first commit's scheduler sets no
 * alarm: uploads run as JobInfoSchedulerService jobs.
 */
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.CctTransport;

public class AlarmManagerSchedulerBroadcastReceiver extends BroadcastReceiver {
    public static int a;

    @Override
    public void onReceive(Context context, Intent intent) {
        CctTransport.initialize(context.getApplicationContext());
    }
}
