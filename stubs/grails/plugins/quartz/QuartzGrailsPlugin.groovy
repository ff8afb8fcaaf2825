/*
 * Stand-in for the Grails Quartz plugin's setup: a started RAM-store Quartz scheduler bean named
 * quartzScheduler, every job class registered in the default job group with its static cron
 * triggers and the QuartzJob statics; when Quartz fires a job, the Spring bean of its class runs execute(context).
 */
package grails.plugins.quartz

import grails.core.GrailsApplication

import org.quartz.CronScheduleBuilder
import org.quartz.Job
import org.quartz.JobBuilder
import org.quartz.JobDataMap
import org.quartz.JobExecutionContext
import org.quartz.Scheduler
import org.quartz.Trigger
import org.quartz.TriggerBuilder
import org.quartz.TriggerKey
import org.quartz.impl.StdSchedulerFactory
import org.quartz.spi.JobFactory
import org.springframework.context.ApplicationContext
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class QuartzGrailsPlugin {

    @Bean(destroyMethod = 'shutdown')
    Scheduler quartzScheduler(GrailsApplication grailsApplication, ApplicationContext context) {
        Properties settings = new Properties()
        settings.putAll(['org.quartz.scheduler.instanceName': 'quartzScheduler', 'org.quartz.threadPool.threadCount': '10',
                         'org.quartz.scheduler.skipUpdateCheck': 'true'])
        Scheduler scheduler = new StdSchedulerFactory(settings).scheduler
        scheduler.jobFactory = { bundle, s -> new BeanJob(bean: context.getBean(Class.forName(bundle.jobDetail.key.name, true, context.classLoader))) } as JobFactory
        for (DefaultGrailsJobClass jobClass in grailsApplication.jobClasses) {
            // Every job is stored as a plain durable BeanJob, so static job options of the real
            // plugin, such as concurrent = false, have no effect in this stub.
            def detail = JobBuilder.newJob(BeanJob).withIdentity(jobClass.fullName, GrailsJobClassConstants.DEFAULT_JOB_GROUP).storeDurably().build()
            scheduler.addJob(detail, true)
            def statics = jobClass.clazz.metaClass.'static'
            statics.triggerNow = { Map params -> scheduler.triggerJob(detail.key, new JobDataMap(params)) }
            statics.schedule = { Trigger trigger -> scheduler.scheduleJob(trigger.triggerBuilder.forJob(detail).build()) }
            statics.unschedule = { String name, String group -> scheduler.unscheduleJob(new TriggerKey(name, group)) }
            jobClass.triggers.each { String name, Map trigger ->
                scheduler.scheduleJob(TriggerBuilder.newTrigger().withIdentity(name, GrailsJobClassConstants.DEFAULT_TRIGGERS_GROUP).forJob(detail)
                        .withSchedule(CronScheduleBuilder.cronSchedule(trigger.triggerAttributes.cronExpression as String)).build())
            }
        }
        scheduler.start()
        scheduler
    }

    static class BeanJob implements Job {
        def bean

        void execute(JobExecutionContext context) {
            // This stub always calls execute(context), so a job bean without that method fails
            // here, while the real plugin also runs an execute method that takes no arguments.
            bean.execute(context)
        }
    }
}
