/*
 * Sets up the scheduler module. install creates the scheduler authority, records and creates a log
 * directory, registers four notification templates (success and error for schedules and for jobs),
 * then registers Grails jobs as tasks. init sets how tasks and schedules are displayed and
 * registers Grails jobs as tasks again. registerFeatures builds the scheduler menu, and
 * refreshTriggers clears every trigger and rebuilds them from each tenant's stored schedules.
 */
package lorlatia.scheduler

import lorlatia.commons.utils.FileUtils
import lorlatia.core.ApplicationService
import lorlatia.notification.NotificationTemplateService
import lorlatia.properties.SystemPropertyService
import lorlatia.security.SecurityService
import lorlatia.tenants.TenantService

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class SchedulerInitService {

    ApplicationService applicationService
    SecurityService securityService
    TenantService tenantService
    SystemPropertyService systemPropertyService
    SchedulerScheduleService schedulerScheduleService
    SchedulerJobService schedulerJobService
    NotificationTemplateService notificationTemplateService

    private static final transient Logger log = LoggerFactory.getLogger('lorlatia.scheduler.SchedulerInitService')

    void install(String tenantId) {
        securityService.createAuthority('ROLE_SCHEDULER')

        // The path is joined by plain string concatenation, so privateDir must end with a
        // separator: '/data/t1/' gives '/data/t1/scheduler/logs'.
        String logDir = tenantService.privateDir + 'scheduler/logs'
        // The path is stored under SCHEDULER_LOG_DIR before the directory is created, so other
        // code can look up the log location by name.
        systemPropertyService.setDirectory('SCHEDULER_LOG_DIR', logDir)
        FileUtils.createDirectory(logDir)

        // Bodies use single-quoted strings, so Groovy keeps each ${...} literally for substitution
        // when a notification is sent; availableParams lists the names a template may use. Names
        // come from the schedule and job services' constants so their lookups match, and
        // failOnError: false is passed to each create call.
        notificationTemplateService.create(
            failOnError: false,
            name: schedulerScheduleService.NOTIFICATION_TEMPLATE_SUCCESS,
            availableParams: ['schedule', 'fullname'],
            translations: [[
                language: 'en',
                subject: 'Schedule "${schedule}" completed successfully',
                body: '''
Dear ${fullname},

the schedule "${schedule}" has completed successfully.

No further action is required,
it is safe to delete this notification.

Please do not reply, replies to this message are not monitored.
                        '''
            ]]
        )
        // The schedule error template adds job, task and exitCode so the recipient can see where
        // the schedule stopped.
        notificationTemplateService.create(
            failOnError: false,
            name: schedulerScheduleService.NOTIFICATION_TEMPLATE_ERROR,
            availableParams: ['fullname', 'schedule', 'job', 'task', 'exitCode'],
            translations: [[
                language: 'en',
                subject: 'ERROR executing schedule "${schedule}"',
                body: '''
Dear ${fullname},

the schedule "${schedule}" ended with ERROR and has been interrupted.

job: ${job}
task: ${task} 
exitCode: ${exitCode}

Manual actions may be required before to successfully execute the schedule.

Please do not reply, replies to this message are not monitored.
                        '''
            ]]
        )
        // The job templates use the job service's constant names, kept apart from the schedule
        // templates above.
        notificationTemplateService.create(
            failOnError: false,
            name: schedulerJobService.NOTIFICATION_TEMPLATE_SUCCESS,
            availableParams: ['fullname', 'schedule', 'job', 'task'],
            translations: [[
                language: 'en',
                subject: 'Task "${task}" of job "${job}" in schedule "${schedule}" completed successfully.',
                body: '''
Dear ${fullname},

the task "${task}" has completed successfully.

No further action is required,
it is safe to delete this notification.

Please do not reply, replies to this message are not monitored.
                        '''
            ]]
        )
        // exitCode appears in both the subject and the body of this template.
        notificationTemplateService.create(
            failOnError: false,
            name: schedulerJobService.NOTIFICATION_TEMPLATE_ERROR,
            availableParams: ['fullname', 'schedule', 'job', 'task', 'exitCode'],
            translations: [[
                language: 'en',
                subject: 'Task "${task}" of job "${job}" in schedule "${schedule}" terminated with exit code "${exitCode}".',
                body: '''
Dear ${fullname},

the task "${task}" terminated with exit code "${exitCode}".

schedule: ${schedule}
job: ${job}
task: ${task}
exitCode: ${exitCode}

Manual actions may be required before to successfully execute the job.

Please do not reply, replies to this message are not monitored.
                        '''
            ]]
        )

        // Runs last, after the authority, directory and templates have been set up.
        schedulerScheduleService.installGrailsJobsAsTasks()
    }

    void init() {
        // Each format string is rendered later with the object as it: a schedule named 'Nightly'
        // that is not deletable is shown as 'Nightly (system)', and a deletable one as 'Nightly'.
        applicationService.registerPrettyPrinter(TSchedulerTask, '${it.name} (${it.type})')
        applicationService.registerPrettyPrinter(TSchedulerSchedule, '${it.name}${it.deletable ? "" : " (system)"}')
        // Also called from init, not only from install, so the task registration is repeated on
        // every init.
        schedulerScheduleService.installGrailsJobsAsTasks()
    }

    void registerFeatures() {
        // Child features attach to this entry through parent: 'scheduler'. The trigger feature
        // below requires ROLE_SUPERADMIN rather than ROLE_SCHEDULER.
        applicationService.registerFeature(controller: 'scheduler', authorities: ['ROLE_SCHEDULER'])
        applicationService.registerFeature(parent: 'scheduler', controller: 'schedulerSchedule', icon: 'fa-clock', authorities: ['ROLE_SCHEDULER'])
        applicationService.registerFeature(parent: 'scheduler', controller: 'schedulerJobExecution', icon: 'fa-rocket', authorities: ['ROLE_SCHEDULER'])
        applicationService.registerFeature(parent: 'scheduler', controller: 'schedulerTask', icon: 'fa-server', authorities: ['ROLE_SCHEDULER'])
        applicationService.registerFeature(parent: 'scheduler', controller: 'schedulerTrigger', icon: 'fa-bolt', authorities: ['ROLE_SUPERADMIN'])
    }

    void refreshTriggers() {
        // Triggers are cleared once, before any tenant is visited, so the loop rebuilds them only
        // from schedules that exist now.
        schedulerScheduleService.unscheduleAllTriggers()
        tenantService.eachTenant { String tenantId ->
            List schedules = schedulerScheduleService.listAll()
            for (schedule in schedules) {
                schedulerScheduleService.updateTriggers(schedule)
            }
        }
    }
}
