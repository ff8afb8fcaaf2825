/*
 * Persists scheduler tasks as a multi-tenant GORM entity whose JSON form omits persistence and
 * tenant internals.
 */
package lorlatia.scheduler

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import grails.gorm.MultiTenant

@grails.persistence.Entity
@JsonIgnoreProperties(['dirtyPropertyNames', 'errors', 'dirty', 'attached', 'version', 'properties', 'metaClass', 'tenantId', 'dbo'])
class TSchedulerTask implements MultiTenant<TSchedulerTask> {

    TaskType type

    String name
    String description
    Boolean deletable
    String command

    static transients = []

    /**
     * Unlisted properties stay non-nullable by GORM default, so type and deletable are required to
     * validate.
     */
    static constraints = {
        name unique: true
        description nullable: true
        command nullable: true, maxSize: 5000
    }
}
