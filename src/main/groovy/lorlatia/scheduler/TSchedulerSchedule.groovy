/*
 * Defines a multi-tenant GORM entity for a named cron schedule that owns jobs, records its last
 * run time and optionally links notification channels for success and error.
 */
package lorlatia.scheduler

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import lorlatia.notification.TNotificationChannel

import grails.gorm.MultiTenant
import grails.persistence.Entity

import java.time.LocalDateTime

@JsonIgnoreProperties(['dirtyPropertyNames', 'errors', 'dirty', 'attached', 'version', 'properties',
        'metaClass', 'tenantId', 'dbo'])
@Entity
class TSchedulerSchedule implements MultiTenant<TSchedulerSchedule> {
    String cron
    String name
    String variables
    Boolean enabled
    Boolean deletable
    LocalDateTime dateTimeLastExecution

    TNotificationChannel onSuccess
    TNotificationChannel onError

    static hasMany = [jobs: TSchedulerJob]

    /**
     * Only these five may be null; GORM requires the other properties by default.
     */
    static constraints = {
        cron(nullable: true)
        variables(nullable: true)
        dateTimeLastExecution(nullable: true)
        onSuccess(nullable: true)
        onError(nullable: true)
    }

    /**
     * These names are kept out of the database mapping.
     */
    static transients = ['onSuccessId', 'onErrorId']
}
