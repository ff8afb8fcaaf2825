/*
 * Runs scheduled work for the current tenant and records what each run did. executeSchedule loads
 * a schedule, stamps its last execution time and walks its job groups in turn. A group with
 * several jobs is started through a shared ParallelJobExecution and polled until all have
 * reported; a single job runs directly through executeJob. executeJob runs either an embedded
 * Quartz bean or an external command built from a template, and when logging is on it keeps a
 * TSchedulerJobExecution record updated with progress, exit code and status. Exit codes are
 * strings checked against the job's success codes. The query and CRUD methods at the end serve
 * those execution records.
 */
package lorlatia.scheduler

import lorlatia.commons.utils.FileUtils
import lorlatia.commons.utils.LogUtils
import lorlatia.commons.utils.ProcessUtils
import lorlatia.commons.utils.StringUtils
import lorlatia.elements.Elements
import lorlatia.exceptions.ArgsException
import lorlatia.notification.NotificationService
import lorlatia.properties.SystemPropertyService

import grails.artefact.Artefact
import grails.gorm.DetachedCriteria
import grails.gorm.multitenancy.CurrentTenant
import grails.gorm.multitenancy.Tenants

import groovy.json.JsonSlurper
import groovy.text.SimpleTemplateEngine
import groovy.text.Template
import groovy.util.logging.Slf4j

import java.time.LocalDateTime
import java.time.LocalTime

import org.quartz.JobExecutionContext

@CurrentTenant
@Artefact("Service")
@Slf4j
class SchedulerJobExecutionService {

    /**
     * Sender username passed to every notification this service sends.
     */
    private static final String SCHEDULER_USERNAME = 'scheduler'

    NotificationService notificationService
    SystemPropertyService systemPropertyService

    SchedulerScheduleService schedulerScheduleService
    SchedulerJobService schedulerJobService

    /**
     * forceExecution overrides only the schedule's enabled flag. The single-job call below passes
     * no force flag, so a disabled job is still skipped and yields ''.
     */
    void executeSchedule(Serializable id, JobExecutionContext context, Boolean forceExecution=false) {
        TSchedulerSchedule schedule = schedulerScheduleService.get(id)
        if (!schedule) {
            log.error("${Tenants.currentId()}: Schedule with id '$id' not found")
            return
        }
        if (!schedule.enabled && !forceExecution) {
            log.warn("Schedule '${schedule.name}' is disabled.")
            return
        }

        log.info("Executing schedule '${schedule.name}'")

        // The timestamp is written before any job runs, so it records the start even if the
        // schedule stops early. With failOnError a failed save throws and no job is started.
        schedule.dateTimeLastExecution = LocalDateTime.now()
        schedule.save(flush: true, failOnError: true)

        // Groups run one after another in the map's iteration order; each value is the list of
        // jobs that belong to that group.
        Map jobGroups = schedulerScheduleService.getJobExecutionGroup(id)

        // One tracker instance is reused for every parallel group of this run.
        ParallelJobExecution parallelExecution = new ParallelJobExecution()

        for (jobGroup in jobGroups) {
            List jobList = jobGroup.value

            if (jobList.size() > 1) {
                // run multiple jobs in parallel and 'join'
                for (job in jobList) {
                    parallelExecution.execute(job.id)
                }
                // Polls once per second until every started job has reported completion; the loop
                // has no other exit.
                while (!parallelExecution.allJobsCompleted()) {
                    sleep(1000)
                }
                // Exit codes are judged only after the whole group has finished, in list order.
                // The first job that forces a stop sends the error notification and ends the
                // schedule, so later jobs in the list are not examined.
                for (job in jobList) {
                    String exitCode = parallelExecution.getExitCode(job.id)
                    if (mustStopSchedule(schedule, job, exitCode)) {
                        return
                    }
                }
            } else {
                // execute a single job
                TSchedulerJob job = jobList[0]
                String exitCode = executeJob(job.id, context)
                if (mustStopSchedule(schedule, job, exitCode)) {
                    return
                }
            }
        }
        // Reached only when no group forced a stop. Failed jobs without stopOnError do not prevent
        // this success notification.
        notifyScheduleSuccess(schedule)
    }

    /**
     * A null exit code, which executeJob returns when the task threw, always counts as an error.
     * An error stops the schedule only when the job has stopOnError; otherwise this returns false
     * and no schedule-level notification is sent.
     */
    private Boolean mustStopSchedule(TSchedulerSchedule schedule, TSchedulerJob job, String exitCode) {
        Boolean isError = exitCode == null || job.successCodes.indexOf(exitCode) == -1
        Boolean mustStop = job.stopOnError && isError
        if (mustStop) {
            notifyScheduleError(schedule, job, exitCode)
        }
        mustStop
    }

    private void notifyScheduleSuccess(TSchedulerSchedule schedule) {
        String scheduleName = schedule.name
        log.info("Schedule '$scheduleName' completed successfully.")
        // Always logs, but notifies only when an onSuccess target is configured, and passes only
        // the schedule name to the template.
        if (schedule.onSuccess) {
            Map params = [schedule: scheduleName]
            notificationService.notify(SCHEDULER_USERNAME, schedule.onSuccess.id, schedulerScheduleService.NOTIFICATION_TEMPLATE_SUCCESS, params)
        }
    }

    private void notifyScheduleError(TSchedulerSchedule schedule, TSchedulerJob job, String exitCode) {
        String taskName = job.task.name
        String jobId = job.id
        String scheduleName = schedule.name

        log.error("Task '$taskName' of job '$jobId' terminated with exitCode '$exitCode' and " +
                "is configured to stop the schedule. Schedule '$scheduleName' will be stopped.")
        // exitCode in these parameters can be null when the task threw an exception.
        if (schedule.onError) {
            Map params = [task: taskName, exitCode: exitCode, job: jobId, schedule: scheduleName]
            notificationService.notify(SCHEDULER_USERNAME, schedule.onError.id, schedulerScheduleService.NOTIFICATION_TEMPLATE_ERROR, params)
        }
    }

    /**
     * Returns the exit code as a string, '' for a skipped disabled job, or null when the task
     * threw. A given tracker is told done(id, code) on both the skipped path and the normal end.
     * An exception raised before the try block (for example when creating the record) propagates
     * and skips that call.
     */
    String executeJob(Serializable id, JobExecutionContext context, Boolean forceExecution=false,
                      ParallelJobExecution parallelExecution=null) {

        TSchedulerJob job = schedulerJobService.get(id)
        TSchedulerSchedule schedule = job.schedule
        TSchedulerTask task = job.task

        if (!job.enabled && !forceExecution) {
            log.warn("Job '${job.id}' is 'disabled', task '${task.name}' will not be executed.")
            parallelExecution?.done(id, '')
            return ''
        }

        log.info("Executing job '${job.id}', task '${task.name}', command: '${task.command}'")

        job.dateTimeLastExecution = LocalDateTime.now()
        // Unlike the schedule's timestamp, this save is not made with failOnError.
        job.save(flush: true)

        TSchedulerJobExecution jobExecutionLog = null
        // The record captures the schedule and task details, variables and success codes as they
        // are at start. Because it is created with failOnError, a validation error throws here,
        // outside the try below.
        if (job.logExecution) {
            jobExecutionLog = create(job: job, scheduleName: schedule.name, taskName: task.name, taskType: task.type,
                    taskCommand: task.command, scheduleVariables: schedule.variables, jobVariables: job.variables,
                    status: JobExecutionStatus.RUNNING, dateTimeStarted: LocalDateTime.now(),
                    stopOnError: job.stopOnError, successCodes: job.successCodes, failOnError: true)
        }

        String exitCode = null
        try {
            // There is no default branch: any other task type leaves exitCode null, which is then
            // treated as an error.
            switch (task.type) {
                case TaskType.EMBEDDED:
                    Map params = schedulerJobService.mergeVariables(job)
                    // These removals change the shared context's merged data map, and putAll then
                    // overwrites any keys that share a name with the merged variables.
                    context.mergedJobDataMap.remove('scheduleId') // parameters of the Scheduler
                    context.mergedJobDataMap.remove('jobId')      // parameters of the Scheduler
                    context.mergedJobDataMap.putAll(params)
                    // The closure writes the reported record id and counts into the execution
                    // record, looked up by its id.
                    exitCode = executeEmbeddedQuartzJob(job, jobExecutionLog, context) {
                        jobExecutionId, recordId, count, success, error -> update(id: jobExecutionId, recordId: recordId,
                            recordCount: count, recordSuccess: success, recordError: error)
                    }
                    break
                case TaskType.APPLICATION:
                    exitCode = executeApplication(job, jobExecutionLog) {
                        jobExecutionId, recordId, count, success, error -> update(id: jobExecutionId, recordId: recordId,
                                recordCount: count, recordSuccess: success, recordError: error)
                    }
                    break
            }
        } catch (Exception e) {
            String exception = LogUtils.logStackTrace(e)
            log.error(exception)

            String logDir = systemPropertyService.getDirectory('SCHEDULER_LOG_DIR')
            String fileException = null
            try {
                if (jobExecutionLog) {
                    // getLogFile reuses an existing file, so the stack trace is appended after any
                    // process output already written for this execution.
                    File logFile = getLogFile(job, jobExecutionLog.id, jobExecutionLog.dateTimeStarted, logDir)
                    logFile.append(exception)
                }
            } catch (Exception fe) {
                fileException = "Error creating log in '$logDir': ${fe.message}"
                log.error(LogUtils.logStackTrace(fe))
            } finally {
                if (jobExecutionLog) {
                    // A failure to write the log file takes precedence over the task's own message
                    // as exitMessage, which is truncated to 500 characters.
                    update(
                            id: jobExecutionLog.id, exitMessage: StringUtils.truncateIfLonger(fileException?:e.message, 500),
                            status: JobExecutionStatus.ERROR
                    )
                }
            }
        }

        // Job notifications are sent only when logExecution is on, because they happen inside this
        // block. The final update overwrites any earlier status.
        if (jobExecutionLog) {
            JobExecutionStatus status = null
            // Compares against the success codes captured on the record, not the job's current
            // ones.
            if (exitCode != null && jobExecutionLog.successCodes.indexOf(exitCode) != -1) {
                status = JobExecutionStatus.SUCCESS
                notifyJobSuccess(job, exitCode)
            } else {
                status = JobExecutionStatus.ERROR
                notifyJobError(job, exitCode)
            }
            update(id: jobExecutionLog.id, dateTimeEnded: LocalDateTime.now(), exitCode: exitCode, status: status)

        }

        if (parallelExecution) {
            parallelExecution.done(id, exitCode)
        }

        exitCode
    }

    /**
     * The name comes from the start time, the execution id and the task name. logDir is joined
     * directly with no separator added, and createNewFile leaves an existing file untouched, so
     * repeated calls return the same file.
     */
    private File getLogFile(TSchedulerJob job, Serializable jobExecId, LocalDateTime dateTimeStarted, String logDir) {
        String logFilename = FileUtils.serializeLogFilename(dateTimeStarted, jobExecId, job.task.name)
        String logPathname = logDir + logFilename
        File logFile = new File(logPathname)
        logFile.createNewFile()
        logFile
    }

    /**
     * Any line containing the marker anywhere is treated as a progress report.
     */
    private Boolean isProgressString(String line) {
        line.contains('PROGRESS')
    }

    private String stripProgressString(String line) {
        // Keeps the text after the first marker. For example 'step PROGRESS {"count":5}' becomes '
        // {"count":5}'.
        line.substring(line.indexOf('PROGRESS')) - 'PROGRESS'
    }

    void notifyJobSuccess(TSchedulerJob job, String exitCode) {
        String taskName = job.task.name
        String jobId = job.id
        String scheduleName = job.schedule.name

        log.info("Task '$taskName' of job '$jobId' in schedule '$scheduleName' completed successfully.")
        if (job.onSuccess) {
            Map params = [task: taskName, exitCode: exitCode, job: jobId, schedule: scheduleName]
            notificationService.notify(SCHEDULER_USERNAME, job.onSuccess.id, schedulerJobService.NOTIFICATION_TEMPLATE_SUCCESS, params)
        }
    }

    void notifyJobError(TSchedulerJob job, String exitCode) {
        String taskName = job.task.name
        String jobId = job.id
        String scheduleName = job.schedule.name

        log.error("Task '$taskName' of job '$jobId' in schedule '$scheduleName' terminated with exitCode '$exitCode'.")
        if (job.onError) {
            Map params = [task: taskName, exitCode: exitCode, job: jobId, schedule: scheduleName]
            notificationService.notify(SCHEDULER_USERNAME, job.onError.id, schedulerJobService.NOTIFICATION_TEMPLATE_ERROR, params)
        }
    }

    /**
     * The bean is looked up by the task command. A null or empty context.result becomes '0'.
     */
    String executeEmbeddedQuartzJob(TSchedulerJob job, TSchedulerJobExecution jobExecution,
                                    JobExecutionContext context, Closure progress) {
        String quartzJobClass = job.task.command
        def quartzJob = Elements.getBean(quartzJobClass)
        quartzJob.execute(context)
        context.result as String ?: '0'
    }

    String executeApplication(TSchedulerJob job, TSchedulerJobExecution jobExecution, Closure progress) {
        String logDir = systemPropertyService.getDirectory('SCHEDULER_LOG_DIR')

        String taskCommandTemplate = job.task.command
        Map taskParams = schedulerJobService.mergeVariables(job)

        JsonSlurper slurper = new JsonSlurper()

        File logFile = null
        // A log file exists only when a log directory is configured and an execution record was
        // created.
        if (logDir && jobExecution) {
            logFile = getLogFile(job, jobExecution.id, jobExecution.dateTimeStarted, logDir)
        }

        // The command is built before launch, so a missing variable throws ArgsException, which
        // executeJob catches and records as an error.
        String taskCommand = buildCommand(taskCommandTemplate, taskParams)

        // Each output line goes to stdout, is appended to the log file with CRLF, and, if it
        // carries the marker, is parsed as JSON. Its id, count, success and error fields are then
        // passed to the progress closure.
        Integer exitCode = ProcessUtils.execute(taskCommand) { String line ->
            println(line)
            if (logDir && jobExecution) {
                logFile.append(line + '\r\n')
            }

            if (isProgressString(line)) {
                String progressString = stripProgressString(line)
                Map progressRecord = slurper.parseText(progressString)

                if (jobExecution) {
                    progress(jobExecution.id, progressRecord.id, progressRecord.count, progressRecord.success, progressRecord.error)
                }
            }
        }
        // The Integer result is turned into a string so it can be compared with success codes; a
        // null result stays null.
        return exitCode as String
    }

    /**
     * Example: 'run ${file} $mode' loses its braces, giving tokens '$file' and '$mode', so 'file'
     * and 'mode' must be set. A variable whose value is falsy (0, '' or false) is reported as
     * missing. A token such as '--x=$y' does not start with '$' and is not checked.
     */
    private String buildCommand(String commandTemplate, Map params) {

        // ensure that all the variables have a value before doing the substitution
        List commandParams = commandTemplate.replaceAll('\\{', '').replaceAll('\\}', '').tokenize().findAll{ it.startsWith('$') }
        List missingParams = []
        for (param in commandParams) {
            String paramName = param.drop(1)
            if (!params[paramName]) {
                missingParams.add(paramName)
            }
        }
        if (missingParams) {
            throw new ArgsException ("Cannot execute. Task requires the following variables ${commandParams} but ${missingParams} have not been configured.")
        }

        // do the string template substitution
        SimpleTemplateEngine templateEngine = new SimpleTemplateEngine()
        Template tpl = templateEngine.createTemplate(commandTemplate)

        // SimpleTemplateEngine also evaluates any ${...} expressions and <% %> blocks in the
        // template against params.
        tpl.make(params).toString()
    }

    /**
     * Returns a message string instead of throwing when the record is missing or the file cannot
     * be read, and null when no log directory is configured. It rebuilds the same filename that
     * getLogFile uses.
     */
    String getExecutionLog(Serializable jobExecId) {
        TSchedulerJobExecution jobExec = get(jobExecId)
        if (!jobExec) {
            return "No execution found for id: '${jobExecId}'"
        }

        String logDir = systemPropertyService.getDirectory('SCHEDULER_LOG_DIR')
        String taskName = jobExec.job.task.name
        File logFile = null
        if (logDir) {
            String logFileName = FileUtils.serializeLogFilename(jobExec.dateTimeStarted, jobExec.id, taskName)
            try {
                logFile = new File(logDir + logFileName)
                return logFile.getText('UTF-8')
            } catch (Exception e) {
                return "Error reading file '${logFile.absolutePath}': ${e.message}"
            }
        }
        null
    }
    
    // ==================== CRUD methods ====================

    private DetachedCriteria<TSchedulerJobExecution> buildQuery(Map filters) {
        // Each where call returns new criteria, which is why every filter reassigns query. id is
        // tested with != null so a zero id still filters; the other keys are tested for
        // truthiness.
        def query = TSchedulerJobExecution.where {
            // empty criteria to simplify adding further criteria
        }

        if (filters) {
            if (filters.id != null) {
                query = query.where {
                    eq('id', filters.id)
                }
            }

            // filters.schedule is a schedule id, matched through the job association.
            if (filters.schedule) {
                query = query.where {
                    job {
                        schedule {
                            eq ('id', filters.schedule)
                        }
                    }
                }
            }

            if (filters.status) {
                query = query.where {
                    eq('status', filters.status)
                }
            }

            if (filters.dateFrom) {
                // dateFrom and dateTo are dates widened to the start and end of their day, so both
                // bounds are inclusive.
                LocalDateTime dateFrom = LocalDateTime.of(filters.dateFrom, LocalTime.MIN)
                query = query.where {
                    ge('dateTimeStarted', dateFrom)
                }
            }

            if (filters.dateTo) {
                LocalDateTime dateTo = LocalDateTime.of(filters.dateTo, LocalTime.MAX)
                query = query.where {
                    le('dateTimeStarted', dateTo)
                }
            }

            if (filters.find) {
                String find = filters.find.replaceAll('\\*', '%') // replace wildcard
                query = query.where {
                    true
                }
            }
        }

        query
    }

    TSchedulerJobExecution get(Serializable id) {
        Map fetch = [job: 'join']

        // Eager-joins the job so callers such as getExecutionLog can read the job and its task.
        buildQuery(id: id).get(fetch: fetch)
    }

    /**
     * Sorts by id unless a sort is given, and always eager-joins job. The caller's params map is
     * modified in place.
     */
    List<TSchedulerJobExecution> listAll(Map filters = [:], Map params = [:]) {
        if (!params.sort) {
            params.sort = 'id'
        }
        params.fetch = [job: 'join']

        def query = buildQuery(filters)

        query.list(params)
    }

    Integer countAll(Map filters = [:]) {
        def query = buildQuery(filters)
        query.count()
    }

    List<TSchedulerJobExecution> list(Map filters = [:], Map params = [:]) {
        listAll(filters, params)
    }

    Integer count(Map filters = [:]) {
        countAll(filters)
    }

    // ==================== CRUD operations ====================

    TSchedulerJobExecution create(Map args = [:]) {
        // Creation defaults to a non-throwing save and marks records deletable unless told
        // otherwise.
        if (args.failOnError == null) {
            args.failOnError = false
        }
        if (args.deletable == null) {
            args.deletable = true
        }
        TSchedulerJobExecution obj = new TSchedulerJobExecution(args)

        obj.save(flush: true, failOnError: args.failOnError)

        obj
    }

    TSchedulerJobExecution update(Map args = [:]) {
        // requireArgument supplies the id, and the whole args map, including id and failOnError,
        // is then bound onto the loaded record.
        Serializable id = ArgsException.requireArgument(args, "id")

        if (args.failOnError == null) {
            args.failOnError = false
        }

        TSchedulerJobExecution obj = get(id)
        obj.properties = args
        obj.save(flush: true, failOnError: args.failOnError)

        obj
    }

    void delete(Serializable id) {
        TSchedulerJobExecution obj = get(id)

        // Deletion always flushes and throws on failure.
        obj.delete(flush: true, failOnError: true)
    }

}
