/* Stand-in for the Grails Quartz plugin's DefaultGrailsJobClass: name, full name, description and static cron triggers of a job class. */
package grails.plugins.quartz

class DefaultGrailsJobClass {
    Class clazz

    String getName() {
        clazz.simpleName - ~/Job$/
    }

    String getFullName() {
        clazz.name
    }

    String getDescription() {
        def job = clazz.getDeclaredConstructor().newInstance()
        job.hasProperty('description') ? job.description : 'Grails Job'
    }

    /** Trigger name to [triggerAttributes: [cronExpression: ...]], read from `static triggers = { cron name: ..., cronExpression: ... }`. */
    Map<String, Map> getTriggers() {
        Map<String, Map> triggers = [:]
        def field = clazz.declaredFields.find { it.name == 'triggers' }
        if (field) {
            Closure c = (clazz.triggers as Closure).clone() as Closure
            c.resolveStrategy = Closure.DELEGATE_FIRST
            c.delegate = [cron: { Map args -> triggers[args.name ?: "${clazz.simpleName}${triggers.size()}"] = [triggerAttributes: args] }]
            c.call()
        }
        triggers
    }
}
