/*
 * Runnable that tells the scheduler service a job has ended, so the call can be posted to run
 * after the job's work.
 */
package unnamed;

import android.app.job.JobParameters;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;

public final class JobFinisher implements Runnable {
    public final JobInfoSchedulerService service;
    public final JobParameters parameters;

    public JobFinisher(JobInfoSchedulerService jobInfoSchedulerService, JobParameters jobParameters) {
        this.service = jobInfoSchedulerService;
        this.parameters = jobParameters;
    }

    @Override
    public final void run() {
        int ignored = JobInfoSchedulerService.b;
        // Passing false to jobFinished tells the system not to reschedule this job.
        this.service.jobFinished(this.parameters, false);
    }

}
