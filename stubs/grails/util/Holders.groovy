/* Stand-in for Grails' grails.util.Holders: the running application context. */
package grails.util

import org.springframework.context.ApplicationContext

class Holders {
    static ApplicationContext applicationContext
}
