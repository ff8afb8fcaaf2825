/* Stand-in for Grails' grails.boot.GrailsApp: starts the Spring application. */
package grails.boot

import org.springframework.boot.SpringApplication
import org.springframework.context.ConfigurableApplicationContext

class GrailsApp {
    static ConfigurableApplicationContext run(Class application, String[] args) {
        SpringApplication.run(application, args)
    }
}
