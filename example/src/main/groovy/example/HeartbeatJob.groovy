/* The example's own Grails job: logs a heartbeat; its static trigger becomes a schedule at install. */
package example

import grails.artefact.Artefact
import org.quartz.JobExecutionContext
import org.slf4j.LoggerFactory

@Artefact('Job')
class HeartbeatJob {
    static triggers = {
        cron name: 'heartbeat', cronExpression: '0 0/5 * * * ?'
    }

    def execute(JobExecutionContext context) {
        LoggerFactory.getLogger(HeartbeatJob).info("Heartbeat ${context.mergedJobDataMap.getWrappedMap()}")
        context.result = '0'
    }
}
