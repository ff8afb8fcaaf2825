/*
 * Provides tenant-scoped lookup, listing, counting, creation, update and deletion of TSchedulerJob
 * records, plus variable merging and on-demand triggering. Every read goes through buildQuery,
 * which turns a filter map into a chained DetachedCriteria. get and listAll run that criteria with
 * the same eager joins, except that listAll selects executions apart so that a page holds one row
 * per job, while countAll only counts. list and count add a deletable=true default on
 * top of listAll and countAll. update and delete first load the job through get.
 */
package lorlatia.scheduler

import lorlatia.commons.utils.StringUtils
import lorlatia.exceptions.ArgsException

import grails.artefact.Artefact
import grails.gorm.DetachedCriteria
import grails.gorm.multitenancy.CurrentTenant
import grails.gorm.multitenancy.Tenants

@Artefact('Service')
@CurrentTenant
class SchedulerJobService {

    static final String NOTIFICATION_TEMPLATE_SUCCESS = 'JOB_COMPLETE_SUCCESS'
    static final String NOTIFICATION_TEMPLATE_ERROR = 'JOB_COMPLETE_ERROR'

    private DetachedCriteria<TSchedulerJob> buildQuery(Map filters) {
        // Starts with no constraints; each filter that is present adds another where, and these
        // combine with AND.
        def query = TSchedulerJob.where{}

        //
        // Filters
        //
        if (filters.id != null) {
            query = query.where { eq("id", filters.id) }
        }
        // The null check, rather than truthiness, lets deletable:false still filter.
        if (filters.deletable != null) {
            query = query.where { eq("deletable", filters.deletable) }
        }

        // Task and schedule use truthiness, so a 0 or empty id is ignored instead of matched.
        if (filters.task) {
            query = query.where { task { eq("id", filters.task) } }
        }
        if (filters.schedule) {
            query = query.where { schedule { eq("id", filters.schedule) } }
        }

        if (filters.find) {
            // '*' in the search text works as a wildcard
            String search = filters.find.replaceAll("\\*", "%")
            query = query.where {
                or {
                    task {
                        ilike("name", "%${search}%")
                    }
                    task {
                        ilike("description", "%${search}%")
                    }
                }
            }
        }

        return query
    }

    TSchedulerJob get(Serializable id) {
        Map fetch = [
            parent : "join",
            task : "join",
            executions: "join",
            onSuccess : "join",
            onError : "join"
        ]
        return this.buildQuery(id:id).get(fetch:fetch)
    }

    List<TSchedulerJob> listAll(Map filters=[:], Map params=[:]) {
        // Defaults are written into the caller's params map, so the caller's map is modified.
        if (!params.sort) {
            params["sort"] = "sequence"
        }
        if (!params.order) {
            params["order"] = "asc"
        }

        params["fetch"] = [
            parent : "join",
            task : "join",
            executions: "select",
            onSuccess : "join",
            onError : "join"
        ]
        def query = this.buildQuery(filters)
        return query.list(params)
    }

    Integer countAll(Map filters=[:]) {
        def query = this.buildQuery(filters)

        return query.count()
    }

    List<TSchedulerJob> list(Map filters=[:], Map params=[:]) {
        // Only a missing deletable is defaulted, so an explicit false still lists non-deletable
        // jobs; the caller's filters map is modified.
        if (filters.deletable == null) {
            filters["deletable"] = true
        }
        return this.listAll(filters, params)
    }

    Integer count(Map filters=[:]) {
        if (filters.deletable == null) {
            filters["deletable"] = true
        }
        return this.countAll(filters)
    }

    TSchedulerJob create(Map args=[:]) {
        if (args.failOnError == null) {
            args.failOnError = false
        }
        if (args.deletable == null) {
            args.deletable = true
        }
        if (args.enabled == null) {
            args.enabled = true
        }
        if (args.stopOnError == null) {
            args.stopOnError = false
        }
        if (args.logExecution == null) {
            args.logExecution = true
        }
        TSchedulerJob obj = new TSchedulerJob(args)
        // With failOnError false, a validation failure does not throw, and the unsaved object is
        // returned.
        obj.save(flush:true, failOnError: args.failOnError)
        return obj
    }

    TSchedulerJob update(Map args=[:]) {
        Serializable id = ArgsException.requireArgument(args, "id")
        if (args.failOnError == null) {
            args.failOnError = false
        }

        TSchedulerJob obj = this.get(id)

        // Binds every key in args onto the loaded job.
        obj.properties = args

        obj.save(flush:true, failOnError: args.failOnError)
        return obj
    }

    void delete(Serializable id) {
        TSchedulerJob obj = this.get(id)
        // Unlike create and update, delete always passes failOnError true.
        obj.delete(flush:true, failOnError: true)
    }

    Map mergeVariables(TSchedulerJob job) {
        Map scheduleVars = StringUtils.parseVariablesString(job.schedule.variables)
        Map jobVars = StringUtils.parseVariablesString(job.variables)
        // On map addition the right operand wins, so schedule variables override job variables.
        // Example: job a=1 and schedule a=2 give a=2.
        return jobVars + scheduleVars
    }

    void triggerNow(Serializable id) {
        // Passes the current tenant id, and forceExecution is set to true.
        Map params = [
            jobId: id,
            tenantId: Tenants.currentId(),
            forceExecution: true
        ]
        JobExecutorJob.triggerNow(params)
    }
}
