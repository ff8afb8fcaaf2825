/*
 * Hooks scheduler setup into application lifecycle events: per-tenant install when the plugin is
 * installed, base init before startup, then feature registration and a trigger refresh afterwards.
 */
package lorlatia.scheduler

import lorlatia.core.ApplicationService

class BootStrap {

    ApplicationService applicationService
    SchedulerInitService schedulerInitService

    def init = {
        
        applicationService.onPluginInstall { String tenantId ->
            
            schedulerInitService.install(tenantId)
        }

        applicationService.beforeInit {
            
            schedulerInitService.init()
        }

        applicationService.afterInit {
            
            schedulerInitService.registerFeatures()
            // Refreshes triggers only after feature registration has run in the same callback.
            schedulerInitService.refreshTriggers()
        }

    }
    def destroy = {
    }
}
