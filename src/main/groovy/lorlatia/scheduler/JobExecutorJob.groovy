/*
 * Quartz job that unpacks its data map and hands the job id, context, force flag and parallel
 * tracker to SchedulerJobExecutionService under the given tenant.
 */
package lorlatia.scheduler

import grails.artefact.Artefact
import grails.gorm.multitenancy.Tenants
import grails.plugins.quartz.QuartzJob
import org.quartz.JobDataMap
import org.quartz.JobExecutionContext
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired

@Artefact('Job')
class JobExecutorJob  implements QuartzJob {
    @Autowired SchedulerJobExecutionService jobExecutionService

    def description = "Executes a job"

    private static final transient Logger log = LoggerFactory.getLogger('lorlatia.scheduler.JobExecutorJob')

    def execute(JobExecutionContext context) {
        // Merged map includes trigger data, where triggerNow puts its arguments.
        JobDataMap params = context.mergedJobDataMap
        String jobId = params.get('jobId')
        String tenantId = params.get('tenantId')
        ParallelJobExecution parallelExecution = params.get('parallelExecution') as ParallelJobExecution
        // A missing flag means no forced run.
        Boolean forceExecution = params.get('forceExecution') == null ? false : params.get('forceExecution')

        // Makes tenantId the current tenant during the service call.
        Tenants.withId(tenantId) {
            jobExecutionService.executeJob(jobId, context, forceExecution, parallelExecution)
        }
    }
}
