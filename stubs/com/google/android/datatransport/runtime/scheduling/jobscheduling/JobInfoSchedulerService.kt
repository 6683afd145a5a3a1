// Stand-in for the data-transport library's upload job service: it starts a job and leaves it running
// until jobFinished is called.
package com.google.android.datatransport.runtime.scheduling.jobscheduling

import android.app.job.JobParameters
import android.app.job.JobService

class JobInfoSchedulerService : JobService() {
    override fun onStartJob(params: JobParameters) = true

    override fun onStopJob(params: JobParameters) = true
}
