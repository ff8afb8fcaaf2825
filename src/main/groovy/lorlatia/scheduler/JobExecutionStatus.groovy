/*
 * Status of one job execution: running, or ended with success or error.
 */
package lorlatia.scheduler

enum JobExecutionStatus {
    RUNNING, SUCCESS, ERROR
}
