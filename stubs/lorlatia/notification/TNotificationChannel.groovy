/* Stand-in for the lorlatia notification module's channel entity; each tenant's channels come from the settings `lorlatia.tenants.<id>.channels.<name>: <address>`. */
package lorlatia.notification

import grails.gorm.MultiTenant

class TNotificationChannel implements MultiTenant<TNotificationChannel> {
    String name
    String address
}
