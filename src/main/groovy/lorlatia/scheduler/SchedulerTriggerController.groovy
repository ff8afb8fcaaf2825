/*
 * Builds a read-only table of the triggers returned by the schedule service, open only to
 * superadmins. Each row gets a tenant and a cron description in the request locale before the
 * content is displayed.
 */
package lorlatia.scheduler

import lorlatia.elements.ElementsController
import lorlatia.elements.components.TableRow
import lorlatia.elements.contents.ContentTable

import grails.plugin.springsecurity.annotation.Secured

/**
 * Controller for displaying registered triggers.
 */
@Secured(["ROLE_SUPERADMIN"])
class SchedulerTriggerController implements ElementsController {

    SchedulerScheduleService schedulerScheduleService

    /**
     * List all registered triggers.
     */
    def index() {
        def c = createContent(ContentTable)

        c.header.removeNextButton()

        c.table.with {
            filters.with {
            }
            columns = [
                    "tenant",
                    "name",
                    "description",
                    "cronExpression",
                    "cronDescription",
                    "nextFireTime"
            ]
            rowActions = false

            // A row's tenant is the part of its name before the first hyphen, so a trigger named
            // "acme-cleanup" shows tenant "acme", and a name without a hyphen shows whole.
            body.eachRow { TableRow row, Map values ->
                // Add tenant as property
                values.tenant = values.name.split('-')[0]
                values.cronDescription = schedulerScheduleService.cronExpressionToHuman(values.cronExpression, locale)
            }
        }

        c.table.filterParams
        c.table.body = schedulerScheduleService.listAllTriggers()

        display content: c
    }
}
