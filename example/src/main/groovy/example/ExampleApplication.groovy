/* Example host application: a Grails-style application that loads the scheduler plugin. */
package example

import grails.boot.GrailsApp
import grails.boot.config.GrailsAutoConfiguration

class ExampleApplication extends GrailsAutoConfiguration {
    static void main(String[] args) {
        GrailsApp.run(ExampleApplication, args)
    }
}
