/*
 * Stores a per-tenant scheduled job that runs a task at a sequence within its schedule, optionally
 * under a parent job, with executions kept as child rows.
 */
package lorlatia.scheduler

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import lorlatia.notification.TNotificationChannel

import grails.gorm.MultiTenant
import grails.persistence.Entity

import java.time.LocalDateTime

/**
 * Keeps GORM internals and the tenant id out of JSON output.
 */
@JsonIgnoreProperties(['dirtyPropertyNames','errors','dirty','attached','version','properties','metaClass','tenantId','dbo'])
@Entity
class TSchedulerJob implements MultiTenant<TSchedulerJob> {
    TSchedulerJob parent
    TSchedulerTask task
    Integer sequence
    String successCodes
    String variables
    Boolean stopOnError
    Boolean logExecution
    Boolean enabled
    Boolean deletable
    LocalDateTime dateTimeLastExecution
    TNotificationChannel onSuccess
    TNotificationChannel onError

    static belongsTo = [schedule: TSchedulerSchedule]

	static hasMany   = [
		executions:  TSchedulerJobExecution
	]

	/**
	 * Fields not listed here are non-nullable by default under Grails validation.
	 */
	static constraints = {
        parent (nullable: true)
        variables (nullable: true)
		dateTimeLastExecution (nullable: true)
        onSuccess (nullable: true)
        onError (nullable: true)
	}

	/**
	 * These id names are not mapped as columns.
	 */
	static transients = [
		'parentId', 'taskId','onSuccessId', 'onErrorId','scheduleId'
	]
}
