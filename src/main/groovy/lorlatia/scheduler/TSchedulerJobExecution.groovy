/*
 * A multi-tenant GORM entity that records one run of a scheduled job: when it started and ended,
 * which schedule and task ran, its status and exit result, and counts of records handled, each row
 * owned by a TSchedulerJob.
 */
package lorlatia.scheduler

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import grails.gorm.MultiTenant
import grails.gorm.annotation.Entity

import java.time.LocalDateTime

@Entity
@JsonIgnoreProperties(value = ["dirtyPropertyNames", "errors", "dirty", "attached", "version", "properties", "metaClass", "tenantId", "dbo"])
class TSchedulerJobExecution implements MultiTenant<TSchedulerJobExecution> {

    LocalDateTime dateTimeStarted
    /**
     * Allowed to be null, so a row can be saved before the run ends.
     */
    LocalDateTime dateTimeEnded
    String scheduleName
    String taskName
    String taskType
    String taskCommand
    String scheduleVariables
    String jobVariables
    JobExecutionStatus status
    Boolean stopOnError
    String successCodes
    BigDecimal recordId
    BigDecimal recordCount
    BigDecimal recordSuccess
    BigDecimal recordError
    String exitCode
    String exitMessage

    static belongsTo = [job: TSchedulerJob]

    static constraints = {
        dateTimeEnded nullable: true
        taskCommand nullable: true
        scheduleVariables nullable: true
        jobVariables nullable: true
        recordId nullable: true
        recordCount nullable: true
        recordSuccess nullable: true
        recordError nullable: true
        exitCode nullable: true
        exitMessage nullable: true, maxSize: 500
    }

    /**
     * jobId is derived from the association, so it is not stored as a column.
     */
    static transients = ["jobId"]

    // Missing counters count as zero
    Integer getRecordProcessed() {
        (recordSuccess ?: 0) + (recordError ?: 0)
    }

    def getJobId() {
        // Reads the id held on the job association rather than a property of this row.
        getAssociationId("job")
    }
}
