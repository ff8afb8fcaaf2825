/* Stand-in for the Grails Quartz plugin's QuartzJob trait: the statics that fire, schedule and unschedule a job class on the quartzScheduler bean. */
package grails.plugins.quartz

import grails.util.Holders

import org.quartz.JobDataMap
import org.quartz.JobKey
import org.quartz.Scheduler
import org.quartz.Trigger
import org.quartz.TriggerKey

trait QuartzJob {
    private static Scheduler quartz() {
        Holders.applicationContext.getBean('quartzScheduler', Scheduler)
    }

    static void triggerNow(Map params) {
        quartz().triggerJob(new JobKey(this.name, GrailsJobClassConstants.DEFAULT_JOB_GROUP), new JobDataMap(params))
    }

    static Date schedule(Trigger trigger) {
        quartz().scheduleJob(trigger.triggerBuilder.forJob(new JobKey(this.name, GrailsJobClassConstants.DEFAULT_JOB_GROUP)).build())
    }

    static boolean unschedule(String name, String group) {
        quartz().unscheduleJob(new TriggerKey(name, group))
    }
}
