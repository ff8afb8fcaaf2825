/*
 * Completion flag and exit code of one tracked parallel job.
 */
package lorlatia.scheduler

class ParallelJob {
    Boolean complete = false
    String exitCode = ''
}
