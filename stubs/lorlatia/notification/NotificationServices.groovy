/*
 * Stand-in for the lorlatia notification module: channels, templates with translations, and
 * delivery, which appends the rendered notification to the tenant's outbox file
 * (<privateDir>notifications-outbox.txt) and logs it, in place of the delivery service.
 */
package lorlatia.notification

import grails.gorm.multitenancy.Tenants
import groovy.text.SimpleTemplateEngine
import groovy.util.logging.Slf4j
import jakarta.annotation.PostConstruct
import lorlatia.core.ApplicationService
import lorlatia.security.SecurityService
import lorlatia.tenants.TenantService

import java.util.concurrent.ConcurrentHashMap

class NotificationChannelService {
    ApplicationService applicationService
    TenantService tenantService

    @PostConstruct
    void init() {
        applicationService.registerPrettyPrinter(TNotificationChannel, '${it.name}')
        applicationService.onPluginInstall { String tenantId ->
            tenantService.tenants[tenantId]?.channels?.each { name, address ->
                new TNotificationChannel(name: name, address: address).save(failOnError: true)
            }
        }
    }

    List<TNotificationChannel> listAll() {
        TNotificationChannel.where {}.list(sort: 'name')
    }
}

class NotificationTemplateService {
    Map<String, Map<String, Map>> templates = new ConcurrentHashMap<>()

    Map create(Map args) {
        Map tenantTemplates = templates.computeIfAbsent(Tenants.currentId()) { new ConcurrentHashMap<>() }
        if (tenantTemplates.containsKey(args.name)) {
            if (args.failOnError) {
                throw new IllegalStateException("Template '${args.name}' exists")
            }
            return tenantTemplates[args.name]
        }
        tenantTemplates[args.name] = args.findAll { it.key != 'failOnError' }
    }

    Map get(String name) {
        templates[Tenants.currentId()]?.get(name)
    }
}

@Slf4j
class NotificationService {
    NotificationTemplateService notificationTemplateService
    SecurityService securityService
    TenantService tenantService

    void notify(String username, Serializable channelId, String templateName, Map params) {
        TNotificationChannel channel = TNotificationChannel.get(channelId)
        Map translation = notificationTemplateService.get(templateName).translations[0]
        Map binding = params + [fullname: securityService.getUser(username)?.fullname ?: username]
        SimpleTemplateEngine engine = new SimpleTemplateEngine()
        String subject = engine.createTemplate(translation.subject).make(binding).toString()
        String body = engine.createTemplate(translation.body).make(binding).toString()
        String message = "To: ${channel.name} <${channel.address}>\nSubject: ${subject}\n${body}\n"
        synchronized (this) {
            new File(tenantService.privateDir + 'notifications-outbox.txt').append(message, 'UTF-8')
        }
        log.info("Notification sent: {}", message)
    }
}
