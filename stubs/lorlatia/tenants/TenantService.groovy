/* Stand-in for the lorlatia tenants module: the tenants of the settings `lorlatia.tenants.<id>.private-dir`. */
package lorlatia.tenants

import grails.gorm.multitenancy.Tenants
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.context.properties.bind.Bindable
import org.springframework.boot.context.properties.bind.Binder
import org.springframework.core.env.Environment

class TenantService {
    @Autowired Environment environment

    Map<String, Map> getTenants() {
        Binder.get(environment).bind('lorlatia.tenants', Bindable.mapOf(String, Object)).orElse([:])
    }

    List<String> getTenantIds() {
        tenants.keySet() as List
    }

    String getPrivateDir() {
        String dir = tenants[Tenants.currentId()]?.'private-dir'
        dir.endsWith(File.separator) ? dir : dir + File.separator
    }

    void eachTenant(Closure c) {
        tenantIds.each { String id -> Tenants.withId(id) { c.call(id) } }
    }
}
