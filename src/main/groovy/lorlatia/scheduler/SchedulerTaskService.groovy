/*
 * Provides tenant-scoped create, read, update and delete for scheduler task records. Every read
 * goes through buildQuery, which adds one where-clause per filter present, so filters that are not
 * set leave the query unrestricted. list and count default to deletable tasks only, while listAll
 * and countAll apply exactly the filters given. Writes flush immediately.
 */
package lorlatia.scheduler

import lorlatia.exceptions.ArgsException

import grails.gorm.DetachedCriteria
import grails.gorm.multitenancy.CurrentTenant

@CurrentTenant
class SchedulerTaskService {

    private DetachedCriteria<TSchedulerTask> buildQuery(Map filters) {
        def query = TSchedulerTask.where { null }

        // id and deletable use null checks, so an id of 0 or deletable false still filter; name
        // and find use truthiness, so an empty string is ignored.
        if (filters.id != null) {
            query = query.where { id == filters.id }
        }
        if (filters.name) {
            query = query.where { name == filters.name }
        }
        if (filters.deletable != null) {
            query = query.where { deletable == filters.deletable }
        }
        if (filters.type != null) {
            query = query.where { type == filters.type }
        }
        // For example "foo*bar" becomes "%foo%bar%" and matches case-insensitively against name,
        // description or command.
        if (filters.find) {
            // '*' in the search text acts as a wildcard
            String search = filters.find.replaceAll('\\*', '%')
            query = query.where { or { ilike("name", "%${search}%"); ilike("description", "%${search}%"); ilike("command", "%${search}%") } }
        }

        return query
    }

    TSchedulerTask get(Serializable id) {
        Map fetch = [:]
        return buildQuery(id: id).get(fetch: fetch)
    }

    TSchedulerTask getByName(String name) {
        Map filters = [name: name]
        if (filters.type == null) {
            filters.type = TaskType.EMBEDDED
        }

        Map fetch = [:]
        return buildQuery(name: name).get(fetch: fetch)
    }

    List<TSchedulerTask> listAll(Map filters = [:], Map params = [:]) {
        // Defaulting writes into the caller's params map.
        if (!params.sort) {
            params.sort = "id"
        }

        def query = buildQuery(filters)
        return query.list(params)
    }

    Integer countAll(Map filters = [:]) {
        def query = buildQuery(filters)
        return query.count()
    }

    List<TSchedulerTask> list(Map filters = [:], Map params = [:]) {
        // Callers must pass deletable false explicitly to see non-deletable tasks here.
        if (filters.deletable == null) {
            filters.deletable = true
        }

        return listAll(filters, params)
    }

    Integer count(Map filters = [:]) {
        if (filters.deletable == null) {
            filters.deletable = true
        }

        return countAll(filters)
    }

    TSchedulerTask create(Map args = [:]) {
        // With failOnError false, a validation failure returns the unsaved object carrying its
        // errors instead of throwing.
        if (args.failOnError == null) {
            args.failOnError = false
        }
        if (args.deletable == null) {
            args.deletable = true
        }

        TSchedulerTask obj = new TSchedulerTask(args)
        obj.save(flush: true, failOnError: args.failOnError)

        return obj
    }

    TSchedulerTask update(Map args = [:]) {
        Serializable id = ArgsException.requireArgument(args, "id")

        if (args.failOnError == null) {
            args.failOnError = false
        }

        TSchedulerTask obj = get(id)
        // Binds every entry of args onto the loaded task.
        obj.properties = args
        obj.save(flush: true, failOnError: args.failOnError)

        return obj
    }

    void delete(Serializable id) {
        TSchedulerTask obj = get(id)
        // Unlike create and update, deletion always throws on failure.
        obj.delete(flush: true, failOnError: true)
    }
}
