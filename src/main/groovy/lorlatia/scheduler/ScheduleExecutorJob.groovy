/*
 * Quartz job that reads a schedule id, tenant id and optional force flag from the merged job and
 * trigger data, then runs that schedule through the execution service under that tenant.
 */
package lorlatia.scheduler

import grails.artefact.Artefact
import grails.gorm.multitenancy.Tenants
import org.quartz.JobDataMap
import org.quartz.JobExecutionContext
import org.springframework.beans.factory.annotation.Autowired

@Artefact('Job')
class ScheduleExecutorJob {
    @Autowired
    SchedulerJobExecutionService jobExecutionService

    def description = "Executes a schedule"

    def execute(JobExecutionContext context) {
        JobDataMap params = context.getMergedJobDataMap()
        String scheduleId = params.get("scheduleId")
        String tenantId = params.get("tenantId")
        // A missing forceExecution entry counts as false.
        Boolean forceExecution = params.get("forceExecution")==null?false:params.get("forceExecution")
        // Tenant-scoped GORM calls inside executeSchedule see this tenant's data.
        Tenants.withId(tenantId) {
            jobExecutionService.executeSchedule(scheduleId, context, forceExecution)
        }
    }
}
