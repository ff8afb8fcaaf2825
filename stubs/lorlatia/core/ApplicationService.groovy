/*
 * Stand-in for the lorlatia core module's ApplicationService: the plugin lifecycle (onPluginInstall
 * once for each tenant, then beforeInit and afterInit under the first, default tenant), pretty
 * printers and the menu features.
 */
package lorlatia.core

import grails.gorm.multitenancy.Tenants
import groovy.text.SimpleTemplateEngine
import lorlatia.tenants.TenantService
import org.springframework.boot.ApplicationArguments
import org.springframework.boot.ApplicationRunner

class ApplicationService implements ApplicationRunner {
    TenantService tenantService

    List<Closure> installs = []
    List<Closure> befores = []
    List<Closure> afters = []
    Map<Class, groovy.text.Template> prettyPrinters = [:]
    List<Map> features = []

    void onPluginInstall(Closure c) { installs << c }

    void beforeInit(Closure c) { befores << c }

    void afterInit(Closure c) { afters << c }

    void run(ApplicationArguments args) {
        tenantService.eachTenant { String tenantId -> installs*.call(tenantId) }
        Tenants.withId(tenantService.tenantIds[0]) {
            befores*.call()
            afters*.call()
        }
    }

    void registerPrettyPrinter(Class type, String template) {
        prettyPrinters[type] = new SimpleTemplateEngine().createTemplate(template)
    }

    String prettyPrint(Object value) {
        def template = prettyPrinters.find { it.key.isInstance(value) }?.value
        template ? template.make([it: value]).toString() : null
    }

    void registerFeature(Map feature) {
        features << feature
    }
}
