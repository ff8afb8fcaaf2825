/* Stand-in for Grails' grails.core.GrailsApplication: the job classes found by convention. */
package grails.core

import grails.plugins.quartz.DefaultGrailsJobClass

class GrailsApplication {
    List<Class> jobs = []

    List<DefaultGrailsJobClass> getJobClasses() {
        jobs.collect { new DefaultGrailsJobClass(clazz: it) }
    }
}
