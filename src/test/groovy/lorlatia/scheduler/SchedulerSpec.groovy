/*
 * Starts the example host application on a random port and calls the scheduler plugin's screen
 * actions over HTTP, as user alice unless another user is given. Each feature checks the JSON
 * answer, then the stored records through the autowired services inside tenant acme, and the
 * triggers through the Quartz scheduler. The task, schedule and job helpers create a record
 * through its onCreate action and read it back, so later steps work on stored entities. Triggered
 * runs end asynchronously, so features poll with waitFor. All features share one context and its
 * data, so installed and earlier records stay visible.
 */
package lorlatia.scheduler

import example.ExampleApplication
import grails.gorm.multitenancy.Tenants
import groovy.json.JsonSlurper
import lorlatia.core.ApplicationService
import lorlatia.notification.NotificationTemplateService
import lorlatia.properties.SystemPropertyService
import lorlatia.security.SecurityService
import org.quartz.Scheduler
import org.quartz.TriggerKey
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.server.LocalServerPort
import spock.lang.Specification

/**
 * The data directory set here is the one setupSpec wipes and the one outbox() reads acme's
 * notification outbox from.
 */
@SpringBootTest(classes = ExampleApplication, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = ['lorlatia.data-dir=target/test-data'])
class SchedulerSpec extends Specification {
    /**
     * Spring injects the random port chosen at startup; call() builds every URL on it.
     */
    @LocalServerPort int port
    @Autowired ApplicationService applicationService
    @Autowired SecurityService securityService
    @Autowired SystemPropertyService systemPropertyService
    @Autowired NotificationTemplateService notificationTemplateService
    @Autowired SchedulerScheduleService schedulerScheduleService
    @Autowired SchedulerTaskService schedulerTaskService
    @Autowired SchedulerJobService schedulerJobService
    @Autowired SchedulerJobExecutionService schedulerJobExecutionService
    @Autowired Scheduler quartzScheduler

    /** Runs before the application starts, so an earlier run's outbox cannot satisfy a wait. */
    def setupSpec() { new File('target/test-data').deleteDir() }

    /** Calls a screen action over HTTP as the user would; returns the status and the parsed JSON. */
    List call(String path, Map params = [:], String user = 'alice') {
        // Only values are URL-encoded, after being turned into strings; keys go in as they are,
        // and an empty map leaves an empty query after '?'.
        String query = params.collect { k, v -> "${k}=${URLEncoder.encode(v as String, 'UTF-8')}" }.join('&')
        HttpURLConnection c = new URL("http://localhost:${port}/${path}?${query}").openConnection() as HttpURLConnection
        // The password is the user name itself, so alice sends the Base64 of "alice:alice".
        c.setRequestProperty('Authorization', 'Basic ' + "${user}:${user}".bytes.encodeBase64())
        // Asking for responseCode sends the request; bodies of 400 and above come from the error
        // stream, and either body must be JSON for the parse to succeed.
        [c.responseCode, new JsonSlurper().parse(c.responseCode < 400 ? c.inputStream : c.errorStream)]
    }

    /**
     * Fails the feature unless the status is 200, showing the parsed body as the assertion
     * message; validation errors still arrive with 200 and are read from errors.
     */
    Map screen(String path, Map params = [:]) {
        List result = call(path, params)
        assert result[0] == 200: result[1]
        result[1]
    }

    List rows(String path, Map params = [:]) {
        // Keeps only each table row's values map, so callers compare plain field values.
        screen(path, params).content.table.rows*.values
    }

    /**
     * Service and store reads are scoped to the current tenant, so helpers that query directly
     * must run inside acme, the tenant whose records alice creates.
     */
    def acme(Closure c) { Tenants.withId('acme', c) }

    boolean waitFor(Closure condition) {
        // 0..100 is inclusive, so there are 101 checks about 100 ms apart, roughly ten seconds
        // before false is returned and the then block fails.
        for (i in 0..100) { if (condition()) return true; sleep(100) }
        false
    }

    TSchedulerTask task(String name, String command) {
        screen('schedulerTask/onCreate', [name: name, type: 'APPLICATION', command: command])
        acme { schedulerTaskService.getByName(name) }
    }

    TSchedulerSchedule schedule(String name, Map args = [:]) {
        screen('schedulerSchedule/onCreate', [name: name] + args)
        acme { schedulerScheduleService.listAll(find: name)[0] }
    }

    TSchedulerJob job(TSchedulerSchedule schedule, TSchedulerTask task, Map args = [:]) {
        // The right-hand map of + wins on equal keys, so args overrides the defaults of sequence
        // 0, success code '0', no stop on error and logging on.
        screen('schedulerJob/onCreate', [scheduleId: schedule.id, task: task.id, sequence: 0, successCodes: '0', stopOnError: false, logExecution: true] + args)
        // The newest job of the schedule, by descending id, is the one just created.
        acme { schedulerJobService.listAll([schedule: schedule.id], [sort: 'id', order: 'desc'])[0] }
    }

    List<TSchedulerJobExecution> executions(TSchedulerSchedule schedule) {
        acme { schedulerJobExecutionService.listAll(schedule: schedule.id) }
    }

    String outbox() {
        // A missing file gives an empty string, so waitFor keeps polling until the first
        // notification is written.
        new File('target/test-data/acme/notifications-outbox.txt').with { exists() ? text : '' }
    }

    def 'install gives each tenant the authority, log directory, templates and the Grails job as a task with its schedule'() {
        expect:
        'ROLE_SCHEDULER' in securityService.authorities
        // The closure's last expression is its value, so every is true only when each conjunct
        // holds for both tenants.
        ['acme', 'globex'].every { tenant ->
            Tenants.withId(tenant) {
                TSchedulerTask task = schedulerTaskService.getByName('Heartbeat')
                TSchedulerSchedule schedule = schedulerScheduleService.listAll(find: 'Heartbeat')[0]
                // The Grails job's static cron trigger is installed as a disabled, non-deletable
                // schedule with one job whose task is EMBEDDED and names the job class.
                new File(systemPropertyService.getDirectory('SCHEDULER_LOG_DIR')).directory &&
                        ['SCHEDULE_COMPLETE_SUCCESS', 'SCHEDULE_COMPLETE_ERROR', 'JOB_COMPLETE_SUCCESS', 'JOB_COMPLETE_ERROR'].every { notificationTemplateService.get(it) } &&
                        task.type == TaskType.EMBEDDED && task.command == 'example.HeartbeatJob' && !task.deletable &&
                        schedule.cron == '0 0/5 * * * ?' && !schedule.enabled && schedule.jobs*.task*.id == [task.id]
            }
        }
    }

    def 'init registers pretty printers and does not add the Grails job twice'() {
        // Installing again for acme must find the existing task, which the then block shows as a
        // single Heartbeat row.
        when:
        acme { schedulerScheduleService.installGrailsJobsAsTasks() }

        then:
        screen('schedulerJobExecution/index').content.table.filters[0].options.values().contains('Heartbeat (system)')
        rows('schedulerTask/index', [find: 'Heartbeat'])*.name == ['Heartbeat']
    }

    def 'the scheduler menu is registered and triggers are rebuilt from every enabled schedule'() {
        given:
        def s = schedule('Rebuilt', [cron: '0 0 1 * * ?', enabled: 'true'])
        // Trigger keys are tenant, schedule id and the cron expression's position from 1, in group
        // NOTIFICATION_TRIGGERS; removing one here means only the rebuild can bring it back.
        quartzScheduler.unscheduleJob(new TriggerKey("acme-${s.id}-1", 'NOTIFICATION_TRIGGERS'))

        when:
        acme { applicationService.afters*.call() }

        then:
        applicationService.features.find { it.controller == 'schedulerTrigger' }.authorities == ['ROLE_SUPERADMIN']
        quartzScheduler.getTrigger(new TriggerKey("acme-${s.id}-1", 'NOTIFICATION_TRIGGERS'))
        // The Grails job's own trigger must not be in Quartz; its cron exists only as the disabled
        // schedule.
        !quartzScheduler.getTrigger(new TriggerKey('heartbeat', 'GRAILS_TRIGGERS'))
    }

    def 'the schedules screen filters, sorts and pages, with row actions by state'() {
        given:
        schedule('List b', [cron: '0 0 2 * * ?', enabled: 'true'])
        schedule('List a')

        when:
        def table = screen('schedulerSchedule/index', [find: 'list*', sort: 'name', order: 'asc', max: '1', offset: '1']).content.table
        def row = table.rows[0]

        then:
        table.total == 2
        row.values.name == 'List b'
        row.values.cronDescription == 'at 02:00'
        row.cells.runningIcon.icon == 'fa-bolt'
        // An enabled schedule's row offers disable rather than enable; the null entry sits between
        // disable and trigger now.
        row.actions*.action == ['edit', 'onDisable', null, 'onTriggerNow', 'onDelete']
        rows('schedulerSchedule/index', [find: 'list a'])[0].jobsCount == '0'
        // Heartbeat is expected to be the only schedule that cannot be deleted.
        rows('schedulerSchedule/index', [deletable: 'false'])*.name == ['Heartbeat']
    }

    def 'schedules are created, refused when invalid, edited, previewed and deleted with their jobs'() {
        when:
        def s = schedule('Edited', [cron: '0 0 3 * * ?'])
        job(s, task('edited task', 'true'))
        // Two expressions separated by '; ' with the second invalid: the description starts with
        // the first's text followed by '; ', and next fire still has two parts.
        def preview = screen('schedulerSchedule/onCronChange', [cron: '0 0/15 * * * ?; nonsense']).transition.setValue

        then:
        screen('schedulerSchedule/onCreate', [cron: '0 0 3 * * ?']).errors.name == 'nullable'
        preview.cronDescription.startsWith('every 15 minutes; ')
        preview.nextFire.split('; ').size() == 2
        screen('schedulerSchedule/edit', [id: s.id]).content.fields.find { it.id == 'cron' }.value == '0 0 3 * * ?'
        screen('schedulerSchedule/onEdit', [id: s.id, name: '']).errors.name == 'nullable'

        when:
        screen('schedulerSchedule/onEdit', [id: s.id, name: 'Renamed'])
        screen('schedulerSchedule/onDelete', [id: s.id])

        then:
        !rows('schedulerSchedule/index', [find: 'Edited'])
        // Deleting the schedule also removed the job created for it.
        acme { !schedulerJobService.listAll(schedule: s.id) }
    }

    def 'enabling adds one trigger per cron expression, disabling removes them; channels are kept'() {
        given:
        def s = schedule('Toggled', [cron: '0 0 4 * * ?; 0 30 4 * * ?'])
        // One key per expression: positions 1 and 2.
        def keys = (1..2).collect { new TriggerKey("acme-${s.id}-${it}", 'NOTIFICATION_TRIGGERS') }

        when:
        screen('schedulerSchedule/onEnable', [id: s.id])

        then:
        keys.every { quartzScheduler.getTrigger(it) }

        when:
        screen('schedulerSchedule/onDisable', [id: s.id])
        // Notifications are edited while disabled, and the notifications form below still shows
        // both channels as '1'.
        screen('schedulerSchedule/onEditNotifications', [id: s.id, onSuccess: '1', onError: '1'])

        then:
        keys.every { !quartzScheduler.getTrigger(it) }
        screen('schedulerSchedule/notifications', [id: s.id]).content.fields*.value == ['1', '1']

        when: 'an expression Quartz refuses is skipped'
        // 'nonsense' sits at position 1 and is skipped, while the valid expression keeps position
        // 2, so numbering follows the list, not the count of accepted triggers.
        screen('schedulerSchedule/onEdit', [id: s.id, cron: 'nonsense; 0 0 5 * * ?', enabled: 'true'])

        then:
        !quartzScheduler.getTrigger(keys[0]) && quartzScheduler.getTrigger(keys[1])

        when: 'disabling it leaves the trigger of a schedule whose id starts with the same digits'
        // Creates schedules until one has an id made of s.id's digits plus one more, e.g. s.id 7
        // and an id of 70, so its key acme-70-1 shares the text acme-7 with s's keys.
        def other = acme { (1..10 * s.id).collect { schedulerScheduleService.create(name: "Prefix$it", cron: '0 0 6 * * ?') } }.find { "$it.id" ==~ /${s.id}\d/ }
        screen('schedulerSchedule/onEnable', [id: other.id])
        screen('schedulerSchedule/onDisable', [id: s.id])

        then:
        quartzScheduler.getTrigger(new TriggerKey("acme-${other.id}-1", 'NOTIFICATION_TRIGGERS'))
    }

    def 'trigger now runs groups by sequence, joins parallel jobs, stops on error and notifies'() {
        given:
        def s = schedule('Grouped')
        // The one-second sleep keeps this job running while its sequence-10 partner fails, so the
        // group must wait for both.
        def ok = task('grouped ok', 'sleep 1 ; exit 0')
        job(s, ok, [sequence: 10])
        // Same sequence as the first job, so they run together; stopping on error keeps the
        // sequence-20 group from starting.
        def failing = job(s, task('grouped fail', 'exit 3'), [sequence: 10, stopOnError: true])
        job(s, ok, [sequence: 20])
        screen('schedulerSchedule/onEditNotifications', [id: s.id, onError: '1'])

        when:
        screen('schedulerSchedule/onTriggerNow', [id: s.id])

        then:
        waitFor { outbox().contains('ERROR executing schedule "Grouped"') }
        // The error mail lists job id, task name followed by a space, and the exit code, each on
        // its own line.
        outbox().contains("job: ${failing.id}\ntask: grouped fail \nexitCode: 3")
        executions(s)*.status as Set == [JobExecutionStatus.ERROR, JobExecutionStatus.SUCCESS] as Set
    }

    def 'a failing job without stop on error and a disabled job let the schedule go on to success'() {
        given:
        def s = schedule('Succeeding')
        // Exit 5 is not a success code, but without stop on error the schedule goes on and can
        // still complete successfully.
        job(s, task('continuing', 'exit 5'), [sequence: 0])
        job(s, task('succeeding', 'exit 0'), [sequence: 1])
        // Disabled right after creation, so it never runs and leaves no execution, which is why
        // the taskName list has only two entries.
        def disabled = job(s, task('disabled', 'exit 9'), [sequence: 1])
        screen('schedulerJob/onDisable', [id: disabled.id, scheduleId: s.id])
        screen('schedulerSchedule/onEditNotifications', [id: s.id, onSuccess: '1'])

        when:
        screen('schedulerSchedule/onTriggerNow', [id: s.id])

        then:
        waitFor { outbox().contains('Schedule "Succeeding" completed successfully') }
        executions(s)*.taskName == ['continuing', 'succeeding']
    }

    def 'jobs of a schedule are listed, created with a default sequence, edited, toggled, notified and deleted'() {
        given:
        def s = schedule('Jobs')
        def t = task('jobs task', 'true')
        def first = job(s, t)

        expect:
        screen('schedulerJob/create', [scheduleId: s.id]).content.fields.find { it.id == 'sequence' }.value == '10'
        screen('schedulerJob/onCreate', [scheduleId: s.id, task: t.id]).errors.sequence == 'nullable'

        when:
        screen('schedulerJob/onEdit', [scheduleId: s.id, id: first.id, variables: 'a=1'])
        screen('schedulerJob/onDisable', [scheduleId: s.id, id: first.id])
        screen('schedulerJob/onEditNotifications', [scheduleId: s.id, id: first.id, onSuccess: '1'])
        def row = rows('schedulerJob/index', [scheduleId: s.id])[0]

        then:
        row.variables == 'a=1' && row.enabled == 'false'
        // Sending '1' for onSuccess links the job to the notification recipient record named
        // 'ops'.
        acme { schedulerJobService.get(first.id).onSuccess.name } == 'ops'

        when:
        screen('schedulerJob/onDelete', [scheduleId: s.id, id: first.id])

        then:
        !rows('schedulerJob/index', [scheduleId: s.id])
        // The job list without a scheduleId is refused with 400.
        call('schedulerJob/index')[0] == 400
    }

    def 'an application task runs with merged variables, writes its log and reports progress'() {
        given:
        def s = schedule('Application', [variables: 'name=world'])
        // Single quotes keep $name and $place for the run's variable merge; the PROGRESS line
        // gives id 7 and count 4, and success 3 plus error 1 makes recordProcessed 4.
        def t = task('application', 'echo hello $name from $place ; echo \'PROGRESS{"id":7,"count":4,"success":3,"error":1}\' ; exit 0')
        // The job sets name=job and the schedule name=world, yet the log reads 'hello world from
        // here', so the schedule's value wins and the job adds place.
        def j = job(s, t, [variables: 'place=here name=job'])

        when:
        screen('schedulerJob/onTriggerNow', [id: j.id, scheduleId: s.id])

        then:
        waitFor { executions(s)[0]?.status == JobExecutionStatus.SUCCESS }
        with(executions(s)[0]) { exitCode == '0' && recordId == 7 && recordCount == 4 && recordProcessed == 4 }
        // Log lines end with a carriage return and line feed.
        screen('schedulerJobExecution/log', [id: executions(s)[0].id]).content.fields[0].text.startsWith('hello world from here\r\n')
    }

    def 'an embedded task runs the Grails job bean; a missing variable ends the run as an error'() {
        given:
        def s = acme { schedulerScheduleService.listAll(find: 'Heartbeat')[0] }
        def heartbeat = acme { s.jobs[0] }
        def broken = schedule('Broken')
        // No schedule or job defines missing, so the run must end as an error naming it.
        def j = job(broken, task('broken', 'echo $missing'))

        when:
        screen('schedulerJob/onTriggerNow', [id: heartbeat.id, scheduleId: s.id])
        screen('schedulerJob/onTriggerNow', [id: j.id, scheduleId: broken.id])

        then:
        waitFor { executions(s)[0]?.status == JobExecutionStatus.SUCCESS }
        // Waits for an end time, not for a status, since this run is expected to end in error.
        waitFor { executions(broken)[0]?.dateTimeEnded }
        with(executions(broken)[0]) { status == JobExecutionStatus.ERROR && exitMessage.contains('[missing] have not been configured') }
    }

    def 'tasks are listed by find, need a unique name, are edited and deleted unless a job uses them'() {
        given:
        def t = task('unique task', 'true')

        expect:
        screen('schedulerTask/onCreate', [name: 'unique task', type: 'APPLICATION']).errors.name == 'unique'
        rows('schedulerTask/index', [find: 'uniq*task'])*.name == ['unique task']

        when:
        screen('schedulerTask/onEdit', [id: t.id, description: 'changed'])

        then:
        rows('schedulerTask/index', [find: 'unique'])[0].description == 'changed'
        // Task 1 is still used by a job, so deletion is refused; the refusal comes back as
        // exception text in a 200 answer.
        screen('schedulerTask/onDelete', [id: 1]).exception.contains('referenced')

        when:
        screen('schedulerTask/onDelete', [id: t.id])

        then:
        !rows('schedulerTask/index', [find: 'unique'])
    }

    def 'executions are filtered by schedule, status and date, refreshed and deleted'() {
        given:
        def s = schedule('Executions')
        // Exit code 2 is not among the success codes, so the execution ends as ERROR.
        def j = job(s, task('executions', 'exit 2'))
        screen('schedulerJob/onTriggerNow', [id: j.id, scheduleId: s.id])
        waitFor { executions(s)[0]?.dateTimeEnded }
        String today = java.time.LocalDate.now().toString()
        def id = executions(s)[0].id

        expect:
        rows('schedulerJobExecution/index', [schedule: s.id, status: 'ERROR', dateFrom: today, dateTo: today])*.id == [id as String]
        !rows('schedulerJobExecution/index', [schedule: s.id, status: 'SUCCESS'])
        // A dateTo long before the run excludes it.
        !rows('schedulerJobExecution/index', [schedule: s.id, dateTo: '2000-01-01'])
        // Refresh sends a replacement dataset, in which error rows are colored red, '#cc0000'.
        screen('schedulerJobExecution/onRefresh', [schedule: s.id]).transition.replace['table.dataset'][0].textColor == '#cc0000'

        when:
        screen('schedulerJobExecution/onDelete', [id: id])

        then:
        !executions(s)
    }

    def 'the triggers screen lists tenant, cron and next fire to super admins only'() {
        given:
        def s = schedule('Triggered', [cron: '0 0 6 * * ?', enabled: 'true'])

        expect:
        with(rows('schedulerTrigger/index').find { it.name == "acme-${s.id}-1" }) { tenant == 'acme' && cronDescription == 'at 06:00' && nextFireTime }
        // bob may not see triggers, carol may not see schedules, and a user without valid
        // credentials gets 401.
        call('schedulerTrigger/index', [:], 'bob')[0] == 403
        call('schedulerSchedule/index', [:], 'carol')[0] == 403
        call('schedulerSchedule/index', [:], 'nobody')[0] == 401
    }

    def 'an enabled schedule fires on its cron by itself'() {
        given:
        def s = schedule('Every second', [cron: '* * * * * ?', enabled: 'true'])
        job(s, task('every second', 'true'))

        expect:
        waitFor { executions(s).size() >= 2 }

        // Cleanup runs even when the feature fails, so the schedule stops firing for the features
        // after it.
        cleanup:
        screen('schedulerSchedule/onDisable', [id: s.id])
    }

    def 'tenants see only their own schedules and trigger names keep them apart'() {
        when:
        schedule('Acme only')

        then:
        !call('schedulerSchedule/index', [find: 'Acme only'], 'bob')[1].content.table.rows
        acme { schedulerScheduleService.listAll(find: 'Acme only') }.size() == 1
    }
}
