/*
 * Keeps cron-driven schedules stored as TSchedulerSchedule rows in step with Quartz triggers that
 * fire ScheduleExecutorJob. Create and update save the entity, then call updateTriggers. That call
 * removes the schedule's triggers and adds one cron trigger per semicolon-separated expression, in
 * the NOTIFICATION_TRIGGERS group. Grails job classes can be imported as non-deletable tasks and
 * schedules, each linked by a single job step. All queries go through buildQuery; list and count
 * show only deletable rows unless told otherwise. Helpers turn cron strings into next fire times
 * and readable text.
 */
package lorlatia.scheduler

import com.cronutils.descriptor.CronDescriptor
import com.cronutils.model.Cron
import com.cronutils.model.CronType
import com.cronutils.model.definition.CronDefinition
import com.cronutils.model.definition.CronDefinitionBuilder
import com.cronutils.parser.CronParser

import lorlatia.commons.utils.DateUtils
import lorlatia.commons.utils.LogUtils
import lorlatia.exceptions.ArgsException

import grails.core.GrailsApplication
import grails.gorm.DetachedCriteria
import grails.gorm.multitenancy.CurrentTenant
import grails.gorm.multitenancy.Tenants
import grails.plugins.quartz.DefaultGrailsJobClass
import grails.plugins.quartz.GrailsJobClassConstants

import groovy.util.logging.Slf4j

import jakarta.annotation.PostConstruct

import java.time.LocalDateTime

import org.quartz.CronExpression
import org.quartz.CronScheduleBuilder
import org.quartz.CronTrigger
import org.quartz.JobDataMap
import org.quartz.Scheduler
import org.quartz.Trigger
import org.quartz.TriggerBuilder
import org.quartz.TriggerKey
import org.quartz.impl.matchers.GroupMatcher

@Slf4j
@CurrentTenant
class SchedulerScheduleService {
	GrailsApplication grailsApplication
	Scheduler quartzScheduler
	SchedulerTaskService schedulerTaskService
	SchedulerJobService schedulerJobService
	/**
	 * Job names that installGrailsJobsAsTasks skips; that method resets the list on each call, so
	 * names added earlier through excludeJob are dropped.
	 */
	private List<String> exclusions

	private static final String NOTIFICATION_TRIGGERS_GROUP = "NOTIFICATION_TRIGGERS"
	private static final String NOTIFICATION_TEMPLATE_SUCCESS = "SCHEDULE_COMPLETE_SUCCESS"
	private static final String NOTIFICATION_TEMPLATE_ERROR = "SCHEDULE_COMPLETE_ERROR"

	@PostConstruct
	void init() {
		exclusions = []
	}

	void excludeJob(String jobName) {
		exclusions.add(jobName)
	}

	/**
	 * For each Grails job that is not excluded and has no task of the same name, creates an
	 * embedded task, a schedule with the job's own cron expressions, and a job step at sequence 0
	 * linking them. The schedule is saved with updateTriggers false and enabled defaulting to
	 * false, so no Quartz trigger is added here. Reruns add nothing for names already present.
	 */
	void installGrailsJobsAsTasks() {
		exclusions = []
		excludeJob("ScheduleExecutor")
		excludeJob("JobExecutor")
		excludeJob("EmailSender")
		for (job in grailsApplication.jobClasses) {
			if (job.name in exclusions) {
				continue
			}
			if (schedulerTaskService.getByName(job.name)) {
				continue
			}
			// Used only when the job still has the default "Grails Job" description.
			String description = "quartz.job."+job.name
			TSchedulerTask task = schedulerTaskService.create(
				type: TaskType.EMBEDDED,
				name: job.name,
				description: (job.description=="Grails Job"? description:job.description),
				command: job.fullName,
				deletable: false,
				failOnError: true
			)

			String cron = getCronExpressionsFromGrailsJob(job)
			TSchedulerSchedule schedule = create(cron: cron,
				name: job.name,
				deletable: false,
				updateTriggers: false,
				failOnError: true)

			addJob(schedule: schedule,
				task: task,
				sequence: 0,
				successCodes: "0",
				deletable: false,
				failOnError: true
			)
			log.info("Added grails job '"+job.name+"' as new schedule")
		}
	}

	String getCronExpressionsFromGrailsJob(DefaultGrailsJobClass job) {
		// Joins the cronExpression of every trigger with "; ", the separator cronExpressionsToList
		// splits on; triggers "0 0 * * * ?" and "0 30 1 * * ?" give "0 0 * * * ?; 0 30 1 * * ?".
		return job.triggers.collect{it.value.triggerAttributes.cronExpression}.join("; ")
	}

	private DetachedCriteria<TSchedulerSchedule> buildQuery(Map filters) {
		// Starts from an unconditional criteria; each filter that is set narrows it with another
		// where, so conditions combine with AND.
		def query = TSchedulerSchedule.where {null}

		if (filters.id != null) {
			query = query.where {
				eq('id', filters.id)
			}
		}
		if (filters.deletable != null) {
			query = query.where {
				eq('deletable', filters.deletable)
			}
		}
		if (filters.find) {
			// "*" becomes the SQL wildcard and the term is also wrapped in "%", so "night*job"
			// matches any cron or name containing "night", then anything, then "job", ignoring
			// case.
			String search = filters.find.replaceAll("\\*","%")
			query = query.where {
				ilike('cron', "%$search%") || ilike('name', "%$search%")
			}
		}
		return query
	}

	TSchedulerSchedule get(Serializable id) {
		Map fetch = [
			jobs: "join",
			onSuccess: "join",
			onError: "join"
		]
		// Fetches the jobs and the onSuccess and onError associations eagerly with joins.
		return buildQuery(id: id).get(fetch: fetch)
	}

	List<TSchedulerSchedule> listAll(Map filters = [:], Map params = [:]) {
		// Overwrites any fetch the caller put in params, and changes the caller's map. Jobs come by
		// a select of their own, so a page holds one row per schedule.
		params.fetch = [
			jobs: "select",
			onSuccess: "join",
			onError: "join"
		]
		def query = buildQuery(filters)
		return query.list(params)
	}

	Integer countAll(Map filters = [:]) {
		def query = buildQuery(filters)
		return query.count()
	}

	List<TSchedulerSchedule> list(Map filters = [:], Map params = [:]) {
		// Sets deletable in the caller's filters map when it is absent.
		if (filters.deletable == null) {
			filters.deletable = true
		}
		return listAll(filters, params)
	}

	Integer count(Map filters = [:]) {
		if (filters.deletable == null) {
			filters.deletable = true
		}
		return countAll(filters)
	}

	/**
	 * Defaults are disabled, deletable, not failing on error, and updating triggers. With
	 * failOnError false, a failed validation returns the object with its errors and skips trigger
	 * setup.
	 */
	TSchedulerSchedule create(Map args = [:]) {
		if (args.failOnError == null) {
			args.failOnError = false
		}
		if (args.enabled == null) {
			args.enabled = false
		}
		if (args.deletable == null) {
			args.deletable = true
		}
		if (args.updateTriggers == null) {
			args.updateTriggers = true
		}

		TSchedulerSchedule obj = new TSchedulerSchedule(args)
		obj.save(flush: true, failOnError: args.failOnError)

		if (!obj.hasErrors() && args.updateTriggers) {
			updateTriggers(obj)
		}

		return obj
	}

	TSchedulerSchedule update(Map args = [:]) {
		// The id must be present in args.
		Serializable id = ArgsException.requireArgument(args, "id")
		if (args.failOnError == null) {
			args.failOnError = false
		}
		if (args.updateTriggers == null) {
			args.updateTriggers = true
		}

		TSchedulerSchedule obj = get(id)
		// Binds every key in args onto the entity; enabled is not defaulted here, so it keeps its
		// stored value unless passed.
		obj.properties = args
		obj.save(flush: true, failOnError: args.failOnError)

		if (!obj.hasErrors() && args.updateTriggers) {
			updateTriggers(obj)
		}

		return obj
	}

	void delete(Serializable id) {
		TSchedulerSchedule obj = get(id)
		// Deletes the row before removing triggers; unscheduleTriggers needs only obj.id, which
		// the in-memory object still holds.
		obj.delete(flush: true, failOnError: true)
		unscheduleTriggers(obj)
	}

	void addJob(Map args) {
		args.schedule = (TSchedulerSchedule) ArgsException.requireArgument(args, "schedule")
		args.task = (TSchedulerTask) ArgsException.requireArgument(args, "task")

		schedulerJobService.create(args)
	}

	Map<Integer, List<TSchedulerJob>> getJobExecutionGroup(Serializable scheduleId) {
		TSchedulerSchedule schedule = get(scheduleId)
		// Sorts by sequence before grouping, so groupBy's insertion-ordered result has ascending
		// keys; sequences 0, 1, 1 give {0:[a], 1:[b, c]}.
		List jobs = schedule.jobs.sort {
			it.sequence
		}

		return jobs.groupBy {
			it.sequence
		}
	}

	void triggerNow(Serializable id) {
		// Fires ScheduleExecutorJob at once with forceExecution set; the current tenant id travels
		// with the request.
		Map params = [
			scheduleId: id,
			tenantId: Tenants.currentId(),
			forceExecution: true
		]
		ScheduleExecutorJob.triggerNow(params)
	}

	void updateTriggers(TSchedulerSchedule schedule) {
		//Remove all existing triggers for this schedule
		unscheduleTriggers(schedule)

		if ((!schedule) || (!schedule.cron) || (!schedule.enabled)) {
			return
		}

		List<String> cronExpressions = schedule.cron.split(";")
		// Trigger suffixes count from 1: tenant "t1" and schedule 5 give "t1-5-1", "t1-5-2".
		Integer i = 1
		for (String cron in cronExpressions) {
			String triggerName = buildTriggerName(schedule.id)+"-${i}"
			JobDataMap params = [
				scheduleId: schedule.id,
				tenantId: Tenants.currentId()
			]
			// Gives the schedule name, then a space, then the variables in brackets when set.
			String description = schedule.name + " " + (schedule.variables? "["+schedule.variables+"]":"")
			scheduleCronTrigger(triggerName, cron, params, description)
			i++
		}
	}

	void unscheduleTriggers(TSchedulerSchedule schedule) {
		GroupMatcher matcher = GroupMatcher.triggerGroupEquals(NOTIFICATION_TRIGGERS_GROUP)
		Set<TriggerKey> triggerKeys = quartzScheduler.getTriggerKeys(matcher)
		// Removes every trigger in the group whose name begins with this tenant-and-schedule
		// prefix and the dash before the suffix, so schedule 5 leaves the triggers of schedule 50.
		String triggerBaseName = buildTriggerName(schedule.id) + "-"

		for (TriggerKey trigger in triggerKeys) {
			if (trigger.name.startsWith(triggerBaseName)) {
				unscheduleTrigger(trigger.name, NOTIFICATION_TRIGGERS_GROUP)
			}
		}
	}

	private String buildTriggerName(Serializable scheduleId) {
		// Putting the current tenant first keeps trigger names for equal schedule ids in different
		// tenants apart.
		String currentTenantId = Tenants.currentId()
		return "${currentTenantId}-${scheduleId}"
	}

	/**
	 * Returns one entry per expression, in input order; an expression Quartz cannot parse yields
	 * LocalDateTime.MIN, so results stay aligned with the input.
	 */
	List<LocalDateTime> nextScheduleFireDateTimes(String cronExpressions) {
		List<LocalDateTime> result = []

		List<String> cronList = cronExpressionsToList(cronExpressions)

		for (String cron : cronList) {
			try {
				CronExpression cronExp = new CronExpression(cron)
				Date nextFireDate = cronExp.getNextValidTimeAfter(new Date())
				LocalDateTime nextFireDateTime = DateUtils.toLocalDateTime(nextFireDate)
				result.add(nextFireDateTime)
			} catch (Exception e) {
				result.add(LocalDateTime.MIN)
			}
		}

		return result
	}

	/**
	 * An expression that fails to parse contributes the parser's error message in place of a
	 * description; parts are joined with "; ".
	 */
	String cronExpressionToHuman(String cronExpressions, Locale locale) {
		List<String> cronList = cronExpressionsToList(cronExpressions)
		List<String> result = []

		for (String cron : cronList) {
			String description = getCronDescription(cron, locale)
			result.add(description)
		}

		return result.join("; ")
	}

	private List<String> cronExpressionsToList(String cronExpressions) {
		// Null or empty input yields an empty list; each part is trimmed before parsing.
		if (!cronExpressions) {
			return []
		}
		return cronExpressions.split(";")*.trim()
	}

	private String getCronDescription(String cronExpression, Locale locale) {
		if (!cronExpression) {
			return ""
		}
		CronDefinition cronDefinition = CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ)
		CronParser parser = new CronParser(cronDefinition)

		Cron cron = null

		try {
			cron = parser.parse(cronExpression)
		} catch (Exception e) {
			return e.message
		}

		CronDescriptor descriptor = CronDescriptor.instance(locale)
		return descriptor.describe(cron)
	}

	/**
	 * Reads each trigger of this service's group back from the Quartz scheduler.
	 */
	List<CronTrigger> listAllTriggers() {
		GroupMatcher matcher = GroupMatcher.triggerGroupEquals(NOTIFICATION_TRIGGERS_GROUP)
		Set<TriggerKey> triggerKeyList = quartzScheduler.getTriggerKeys(matcher)

		List<CronTrigger> results = []

		for (TriggerKey triggerKey : triggerKeyList) {
			Trigger t = quartzScheduler.getTrigger(triggerKey)
			results.add(t)
		}

		return results
	}

	void unscheduleAllTriggers() {
		// Clears both the Grails plugin's default trigger group and this service's own group.
		unscheduleAllTriggersInGroup(GrailsJobClassConstants.DEFAULT_TRIGGERS_GROUP)
		unscheduleAllTriggersInGroup(NOTIFICATION_TRIGGERS_GROUP)
	}

	private void unscheduleAllTriggersInGroup(String group) {
		GroupMatcher matcher = GroupMatcher.triggerGroupEquals(group)
		Set<TriggerKey> triggerKeys = quartzScheduler.getTriggerKeys(matcher)

		for (TriggerKey trigger in triggerKeys) {
			unscheduleTrigger(trigger.name, group)
		}
	}

	/**
	 * Removes any trigger with the same name, then schedules the new one. Any failure, such as an
	 * invalid cron, is logged and not thrown, so updateTriggers goes on with the remaining
	 * expressions.
	 */
	void scheduleCronTrigger(String triggerName, String cron, Map params, String description = "") {
		try {
			ScheduleExecutorJob.unschedule(triggerName, NOTIFICATION_TRIGGERS_GROUP)

			CronTrigger trigger = TriggerBuilder.newTrigger()
				.withIdentity(triggerName, NOTIFICATION_TRIGGERS_GROUP)
				.withSchedule(CronScheduleBuilder.cronSchedule(cron))
				.usingJobData(new JobDataMap(params))
				.withDescription(description)
				.build()

			ScheduleExecutorJob.schedule(trigger)
		} catch (Exception e) {
			log.error(LogUtils.logStackTrace(e))
		}
	}

	/**
	 * Logs and swallows errors so loops over many triggers keep going.
	 */
	void unscheduleTrigger(String triggerName, String group) {
		try {
			ScheduleExecutorJob.unschedule(triggerName, group)
		} catch (Exception e) {
			log.error(LogUtils.logStackTrace(e))
		}
	}
}
