/*
 * Stand-in for the event transport library's upload job (the library is not on Maven Central).
 * The job starts the transport runtime, rebuilds the upload context from the job's extras (as
 * the first commit's scheduler writes them) and has the runtime's uploader send that context's
 * stored events; then it reports the job finished, since the uploader schedules any retry itself.
 */
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;
import android.util.Base64;

import unnamed.CctTransport;
import unnamed.JobFinisher;
import unnamed.PriorityMapper;
import unnamed.TransportContext;

public class JobInfoSchedulerService extends JobService {
    public static int b;

    @Override
    public boolean onStartJob(JobParameters params) {
        CctTransport.initialize(getApplicationContext());
        PersistableBundle extras = params.getExtras();
        String encoded = extras.getString("extras");
        TransportContext context = new TransportContext(extras.getString("backendName"),
                encoded == null ? null : Base64.decode(encoded, 0), PriorityMapper.fromValue(extras.getInt("priority")));
        CctTransport.getInstance().configResolver.upload(context, extras.getInt("attemptNumber"),
                new JobFinisher(this, params));
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
