package work

import model.JobRecord

// A job's spec is its work id.
class JobInfo(val spec: String)

fun interface JobListener {
    fun onExecuted(record: JobRecord, reschedule: Boolean)
}

// Keeps the running jobs by id.
class JobScheduler {
    val lock = Any()
    val running = HashMap<String, JobInfo>()
    val listeners = ArrayList<JobListener>()

    fun find(id: String) = running[id]

    fun remove(id: String) = running.remove(id)

    companion object {
        const val TAG = "JobScheduler"
    }
}
