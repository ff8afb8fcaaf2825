/*
 * Registers the scheduler as a Grails plugin and turns on Spring's scheduled-task processing;
 * every lifecycle hook is empty and the Spring closure defines no beans, so the descriptor adds
 * only metadata and the annotation.
 */
package lorlatia

import grails.plugins.Plugin

import org.springframework.scheduling.annotation.EnableScheduling

@EnableScheduling
class LorlatiaSchedulerGrailsPlugin extends Plugin {

    static final String NAME = 'lorlatia-scheduler'

    def grailsVersion = '7.0.0 > *'
    /**
     * Orders startup so the notification plugin is loaded before this one.
     */
    def loadAfter = ['lorlatia-notification']

    def pluginExcludes = [
        'grails-app/views/error.gsp'
    ]

    def title = 'Lorlatia Scheduler'
    def author = 'Jane Doe, John Roe'
    def authorEmail = 'jane.doe@mail.example, john.roe@mail.example'
    def description = 'Lorlatia Scheduler'
    def profiles = ['web']

    def documentation = 'https://www.scheduler-docs.example/docs'

    Closure doWithSpring() { {->
    }}

    void doWithDynamicMethods() {
    }

    void doWithApplicationContext() {
    }

    void onChange(Map<String, Object> event) {
    }

    void onConfigChange(Map<String, Object> event) {
    }

    void onShutdown(Map<String, Object> event) {
    }
}
