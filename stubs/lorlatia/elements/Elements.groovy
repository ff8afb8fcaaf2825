/* Stand-in for the lorlatia elements module's Elements: beans by class name and the request being served. */
package lorlatia.elements

import grails.util.Holders

class Elements {
    static final ThreadLocal<Map> REQUEST = ThreadLocal.withInitial { [params: [:]] }

    static Object getBean(String className) {
        Holders.applicationContext.getBean(Class.forName(className, true, Holders.applicationContext.classLoader))
    }

    static def applicationService() {
        Holders.applicationContext.getBean('applicationService')
    }
}
