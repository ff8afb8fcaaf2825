/*
 * Kind of a scheduler task: a Grails job bean run in process, or a shell command.
 */
package lorlatia.scheduler

enum TaskType {
    EMBEDDED, APPLICATION
}
