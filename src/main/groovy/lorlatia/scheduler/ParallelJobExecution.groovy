/*
 * Tracks jobs launched in parallel: execute records an incomplete entry under the id's string form
 * and triggers JobExecutorJob with this tracker; done stores the exit code; allJobsCompleted
 * reports whether every entry finished.
 */
package lorlatia.scheduler

import grails.gorm.multitenancy.Tenants

import java.util.concurrent.ConcurrentHashMap

class ParallelJobExecution {
    // Worker threads read it while the launcher still adds entries.
    Map<Serializable, ParallelJob> jobs = new ConcurrentHashMap<>()

    void execute(Serializable id) {
        // String keys let any id type match later lookups.
        jobs.put(id as String, new ParallelJob())
        JobExecutorJob.triggerNow(jobId: id, tenantId: Tenants.currentId(), parallelExecution: this )
    }

    void done(Serializable id, String exitCode) {
        String stringId = id as String
        jobs[stringId].complete = true
        jobs[stringId].exitCode = exitCode
    }

    Boolean allJobsCompleted() {
        for (job in jobs) {
            if (!job.value.complete)
                return false
        }
        return true
    }

    String getExitCode(Serializable id) {
        String stringId = id as String
        return jobs[stringId].exitCode
    }
}
