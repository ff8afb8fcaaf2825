/*
 * Stand-in for Grails URL mapping and the Spring Security filter: /{controller}/{action} runs that
 * action of the controller bean with the request parameters as params, under the tenant of the user
 * signed in by HTTP Basic; @Secured on the controller class is enforced (401 / 403).
 */
package grails.web

import grails.gorm.multitenancy.Tenants
import grails.plugin.springsecurity.annotation.Secured
import jakarta.servlet.http.HttpServletRequest
import lorlatia.elements.Elements
import lorlatia.elements.ElementsController
import lorlatia.security.SecurityService
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.ApplicationContext
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
class UrlMappingsDispatcher {
    @Autowired ApplicationContext context
    @Autowired SecurityService securityService

    @RequestMapping(['/{controller}', '/{controller}/{action}'])
    ResponseEntity dispatch(@PathVariable('controller') String controller, @PathVariable(value = 'action', required = false) String action, HttpServletRequest request) {
        String header = request.getHeader('Authorization')
        Map user = null
        if (header?.startsWith('Basic ')) {
            List parts = new String(header.substring(6).decodeBase64(), 'UTF-8').split(':', 2) as List
            user = securityService.authenticate(parts[0], parts[1])
        }
        if (!user) {
            return ResponseEntity.status(401).header('WWW-Authenticate', 'Basic realm="lorlatia"').body([error: 'Unauthorized'])
        }
        String beanName = controller + 'Controller'
        if (!context.containsBean(beanName) || !(context.getBean(beanName) instanceof ElementsController)) {
            return ResponseEntity.status(404).body([error: "No controller '${controller}'".toString()])
        }
        def bean = context.getBean(beanName)
        List roles = bean.getClass().getAnnotation(Secured)?.value() as List ?: []
        if (roles && !roles.any { it in user.roles }) {
            return ResponseEntity.status(403).body([error: 'Forbidden'])
        }
        Map params = request.parameterMap.collectEntries { k, v -> [k, v.length == 1 ? v[0] : v as List] }
        Elements.REQUEST.set([params: params, locale: request.locale])
        SecurityService.CURRENT_USER.set(user)
        try {
            // The action is always called with no arguments, while Grails can also bind request
            // parameters to the parameters of an action method.
            Tenants.withId(user.tenant) { bean."${action ?: 'index'}"() }
            ResponseEntity.ok(Elements.REQUEST.get().response)
        } catch (Exception e) {
            ResponseEntity.status(e.getClass().simpleName == 'ArgsException' ? 400 : 500).body([error: e.message])
        } finally {
            Elements.REQUEST.remove()
            SecurityService.CURRENT_USER.remove()
        }
    }
}
