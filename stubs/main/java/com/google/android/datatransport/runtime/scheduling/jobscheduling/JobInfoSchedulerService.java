/*
 * Stand-in for the event transport library's upload job (the library is not on Maven Central).
 * The job starts the transport runtime for the scheduled backend; with no upload server to
 * reach it then reports the job finished, so JobScheduler doesn't run it again.
 */
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import android.app.job.JobParameters;
import android.app.job.JobService;

import unnamed.CctTransport;
import unnamed.JobFinisher;

public class JobInfoSchedulerService extends JobService {
    public static int b;

    @Override
    public boolean onStartJob(JobParameters params) {
        CctTransport.initialize(getApplicationContext());
        new Thread(new JobFinisher(this, params), "upload-job").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
