/* Stand-in for the Grails Quartz plugin's GrailsJobClassConstants: the groups of Grails jobs and their static triggers. */
package grails.plugins.quartz

class GrailsJobClassConstants {
    static final String DEFAULT_JOB_GROUP = 'GRAILS_JOBS'
    static final String DEFAULT_TRIGGERS_GROUP = 'GRAILS_TRIGGERS'
}
