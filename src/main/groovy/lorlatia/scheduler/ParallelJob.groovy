/*
 * Completion flag and exit code of one tracked parallel job.
 */
package lorlatia.scheduler

class ParallelJob {
    // Written by a worker thread and polled by the launcher.
    volatile Boolean complete = false
    volatile String exitCode = ''
}
