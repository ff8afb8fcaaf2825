/*
 * Stand-in for the Grails Quartz plugin's QuartzJob trait. The plugin gives every job artefact the
 * trait's statics (triggerNow, schedule, unschedule), whether or not the class names the trait;
 * QuartzGrailsPlugin adds them to each job class when it registers the job.
 */
package grails.plugins.quartz

trait QuartzJob {
}
