/*
 * Serves the admin screens for scheduler schedules. index builds a filterable, paginated table
 * whose rows get computed columns and actions that depend on each row's state. create, edit and
 * notifications open modal forms, which submit to onCreate, onEdit and onEditNotifications. Every
 * read and write goes through SchedulerScheduleService; a successful write redisplays the index
 * action, while validation failures are shown back as errors. onCronChange is bound to the cron
 * field so its read-only companion fields follow the typed expression.
 */
package lorlatia.scheduler

import lorlatia.elements.ElementsController
import lorlatia.elements.components.TableRow
import lorlatia.elements.contents.ContentCreate
import lorlatia.elements.contents.ContentEdit
import lorlatia.elements.contents.ContentTable
import lorlatia.elements.controls.Select
import lorlatia.elements.controls.TextField
import lorlatia.elements.style.TextDefault
import lorlatia.notification.NotificationChannelService
import grails.plugin.springsecurity.annotation.Secured

/**
 * The role check on the class applies to every action below.
 */
@Secured('ROLE_SCHEDULER')
class SchedulerScheduleController implements ElementsController {

    SchedulerScheduleService schedulerScheduleService
    NotificationChannelService notificationChannelService

    def index() {
        def c = createContent(ContentTable)
        c.with {
            table.with {
                filters.with {
                    addField(class: TextField, id: 'find', label: TextDefault.FIND, cols: 10)
                    // Filters on deletable with the options false and true; noSelection lets the
                    // filter stay unset so both kinds are listed.
                    addField(class: Select, id: 'deletable', optionsFromList: [false, true], textPrefix: 'schedulerSchedule.deletable', search: false, noSelection: true, cols: 2)
                }
                sortable = [name: 'asc']
                keys = ['scheduleId']
                columns = ['runningIcon', 'name', 'jobsCount', 'dateTimeLastExecution', 'nextFire', 'cronDescription', 'system']
                // jobs is fetched with each row without being a column, so the row closure can
                // count it for jobsCount.
                includeValues = ['jobs']
                labels = [runningIcon: '']
                // Runs per row before rendering: nextFire and cronDescription are derived from the
                // raw cron text, and system is simply the negation of deletable.
                body.eachRow { TableRow row, Map values ->
                    values.nextFire = nextFireDates(values.cron)
                    values.cronDescription = schedulerScheduleService.cronExpressionToHuman(values.cron, locale)
                    values.jobsCount = values.jobs.size()
                    values.system = !values.deletable

                    // Rows that are not deletable lose their tail action.
                    if (!values.deletable) {
                        row.actions.removeTailAction()
                    }

                    // Enabled rows get a bolt icon and only a disable toggle; the jobs and
                    // notification links appear only while disabled, and enable is offered only
                    // when cron is non-empty, so a schedule without cron cannot be enabled from
                    // here.
                    if (values.enabled) {
                        row.cells.runningIcon.icon = 'fa-bolt'
                        row.actions.addAction(action: 'onDisable', icon: 'fa-regular fa-check-square', confirmMessage: 'schedulerSchedule.onDisable.message')
                    } else {
                        row.actions.addAction(controller: 'schedulerJob', icon: 'fa-list')
                        row.actions.addAction(action: 'notifications', icon: 'fa-paper-plane')
                        if (values.cron)
                            row.actions.addAction(action: 'onEnable', icon: 'fa-regular fa-square', confirmMessage: 'schedulerSchedule.onEnable.message')
                    }

                    // Trigger-now is added after a separator on every row, enabled or not.
                    row.actions.addSeparator()
                    row.actions.addAction(action: 'onTriggerNow', icon: 'fa-rocket', confirmMessage: 'schedulerSchedule.onTriggerNow.message')
                }
            }
        }

        // The same filter values feed both listAll and countAll so the pagination total matches
        // the filtered rows.
        def filters = c.table.filterParams
        c.table.body = schedulerScheduleService.listAll(filters, params)
        c.table.paginate = schedulerScheduleService.countAll(filters)

        display(content: c)
    }

    /**
     * Pretty-prints each upcoming fire time the service computes from the cron text and joins them
     * with "; ", so two dates become "A; B" and an empty list gives an empty string.
     */
    private String nextFireDates(String cronExpressions) {
        List dateList = schedulerScheduleService.nextScheduleFireDateTimes(cronExpressions)
        List result = []
        for (date in dateList) {
            result.add(prettyPrint(date))
        }
        result.join('; ')
    }

    /**
     * Without obj this builds an empty create form; with obj an edit form prefilled from it; both
     * validate against TSchedulerSchedule.
     */
    private def buildForm(TSchedulerSchedule obj = null) {
        def c = obj ? createContent(ContentEdit) : createContent(ContentCreate)
        c.with {
            form.with {
                validate = TSchedulerSchedule

                addField(class: TextField, id: 'name')
                // onLoad also calls onCronChange, so description and next-fire fields are filled
                // as soon as an edit form opens with an existing cron.
                addField(class: TextField, id: 'cron', onLoad: 'onCronChange', onChange: 'onCronChange', help: 'schedulerSchedule.cron.help', monospace: true)
                // Display-only fields: readonly and nullable because onCronChange fills them
                // rather than the user.
                addField(class: TextField, id: 'cronDescription', readonly: true, nullable: true)
                addField(class: TextField, id: 'nextFire', readonly: true, nullable: true)
                addField(class: TextField, id: 'variables', help: 'schedulerSchedule.variables.help', monospace: true)
            }
        }

        if (obj)
            c.form.values = obj

        return c
    }

    def notifications() {
        def c = createContent(ContentEdit)
        c.with {
            header.with {
                // Submitting this modal goes to onEditNotifications instead of onEdit.
                nextButton.action = 'onEditNotifications'
            }
            form.with {
                validate = TSchedulerSchedule

                // Each select gets its own call to listAll for the channel options.
                addField(class: Select, id: 'onSuccess', optionsFromRecordset: notificationChannelService.listAll())
                addField(class: Select, id: 'onError', optionsFromRecordset: notificationChannelService.listAll())
            }
        }

        def obj = schedulerScheduleService.get(params.id)

        c.form.values = obj

        display(content: c, modal: true)
    }

    def onEditNotifications() {
        // Shares the update path with onEdit; only the fields posted from the notifications form
        // are sent.
        def obj = schedulerScheduleService.update(params)

        if (obj.hasErrors()) {
            display(errors: obj)
            return
        }

        display(action: 'index')
    }

    def onCronChange() {
        def cronExpressions = params.cron
        def t = createTransition()
        // Replies with a transition that sets only the two derived fields instead of redisplaying
        // the form.
        t.setValue('cronDescription', schedulerScheduleService.cronExpressionToHuman(cronExpressions, locale))
        t.setValue('nextFire', this.nextFireDates(cronExpressions))
        display(transition: t)
    }

    def onEnable() {
        // Passes only id and enabled to update.
        schedulerScheduleService.update(id: params.id, enabled: true)
        display(action: 'index')
    }

    def onDisable() {
        schedulerScheduleService.update(id: params.id, enabled: false)
        display(action: 'index')
    }

    def onTriggerNow() {
        // A failed trigger shows the exception message and skips the index redisplay.
        try {
            schedulerScheduleService.triggerNow(params.id)
        } catch (Exception e) {
            def t = createTransition()
            t.errorMessage(e.message)
            display(transition: t)
            return
        }
        display(action: 'index')
    }

    def create() {
        def c = buildForm()
        display(content: c, modal: true)
    }

    def onCreate() {
        def obj = schedulerScheduleService.create(params)

        if (obj.hasErrors()) {
            display(errors: obj)
            return
        }

        display(action: 'index')
    }

    def edit() {
        def obj = schedulerScheduleService.get(params.id)
        def c = buildForm(obj)
        display(content: c, modal: true)
    }

    def onEdit() {
        def obj = schedulerScheduleService.update(params)

        if (obj.hasErrors()) {
            display(errors: obj)
            return
        }

        display(action: 'index')
    }

    /**
     * Any exception from delete is displayed in place of returning to the index.
     */
    def onDelete() {
        try {
            schedulerScheduleService.delete(params.id)
            display(action: 'index')
        } catch (Exception e) {
            display(exception: e)
        }
    }
}
