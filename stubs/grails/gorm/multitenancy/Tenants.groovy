/* Stand-in for GORM's grails.gorm.multitenancy.Tenants: the current tenant id of the running thread. */
package grails.gorm.multitenancy

class Tenants {
    private static final ThreadLocal<String> CURRENT = new ThreadLocal<>()

    static String currentId() {
        CURRENT.get()
    }

    static <T> T withId(Serializable tenantId, Closure<T> callable) {
        String previous = CURRENT.get()
        CURRENT.set(tenantId as String)
        try {
            return callable.call()
        } finally {
            CURRENT.set(previous)
        }
    }
}
