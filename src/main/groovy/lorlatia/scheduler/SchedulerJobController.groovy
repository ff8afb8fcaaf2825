/*
 * Serves the admin screens for the jobs of one scheduler schedule: a sortable table, modal create
 * and edit forms, a notification-channel form, and row actions that enable, disable, trigger or
 * delete a job. Every read and write goes through SchedulerJobService, while the task and
 * notification-channel services only fill select options. The form actions create, edit and
 * notifications open modals whose submits go to the matching on-prefixed handler. That handler
 * redisplays validation errors, or otherwise returns to index. The scheduleId parameter is
 * required by index, create, onCreate and onEdit.
 */
package lorlatia.scheduler

import lorlatia.elements.ElementsController
import lorlatia.elements.components.TableRow
import lorlatia.elements.contents.ContentCreate
import lorlatia.elements.contents.ContentEdit
import lorlatia.elements.contents.ContentTable
import lorlatia.elements.controls.NumberField
import lorlatia.elements.controls.Select
import lorlatia.elements.controls.TextField
import lorlatia.elements.style.TextAlign
import lorlatia.elements.style.TextDefault
import lorlatia.notification.NotificationChannelService
import grails.plugin.springsecurity.annotation.Secured

/**
 * Every action in this controller needs the ROLE_SCHEDULER role.
 */
@Secured('ROLE_SCHEDULER')
class SchedulerJobController implements ElementsController {

    SchedulerJobService schedulerJobService
    SchedulerTaskService schedulerTaskService
    SchedulerScheduleService schedulerScheduleService
    NotificationChannelService notificationChannelService

    def index() {
        // The header shows this schedule's name, and scheduleId becomes a list filter further
        // down.
        def scheduleId = requireParam('scheduleId')
        def schedule = schedulerScheduleService.get(scheduleId)

        def c = createContent(ContentTable)
        c.header.with {
            addBackButton(controller:'schedulerSchedule')
            nextButton.text = TextDefault.ADD
            text = schedule.name
        }
        c.table.with {
            filters.with {
                addField(class: TextField, id: 'find', label: TextDefault.FIND)
            }
            sortable = [sequence: 'asc']
            columns = ['enabled', 'dateTimeLastExecution', 'sequence', 'task', 'variables', 'successCodes', 'stopOnError', 'logExecution', 'system']
            // Runs once per row before rendering, so cell values and row actions can be changed
            // per job.
            body.eachRow { TableRow row, Map values ->
                values.system = !values.deletable
                if (!values.deletable) {
                    row.actions.removeTailAction()
                }
                // Only rows with a truthy stopOnError get the 'stop' label, centred. Other rows
                // keep their stored value.
                if (values.stopOnError) {
                    values.stopOnError = (values.stopOnError ? 'stop' : 'continue')
                    row.cells.stopOnError.textAlign = TextAlign.CENTER
                }
                row.actions.addAction(action: 'notifications', icon: 'fa-paper-plane')
                // The toggle offers the opposite of the job's current state, and both directions
                // ask for confirmation.
                if (values.enabled) {
                    row.actions.addAction(action: 'onDisable', icon: 'fa-regular fa-check-square', confirmMessage: 'schedulerJob.onDisable.message')
                } else {
                    row.actions.addAction(action: 'onEnable', icon: 'fa-regular fa-square', confirmMessage: 'schedulerJob.onEnable.message')
                }
                row.actions.addSeparator()
                row.actions.addAction(action: 'onTriggerNow', icon: 'fa-rocket', confirmMessage: 'schedulerJob.onTriggerNow.message')
            }
        }

        // The same filter map, with the schedule forced in, drives both the listing and the count,
        // so pagination matches the rows shown.
        def filters = c.table.filterParams
        filters.schedule = scheduleId
        c.table.body = schedulerJobService.listAll(filters, params)
        c.table.paginate = schedulerJobService.countAll(filters)

        return display(content: c)
    }

    /**
     * Builds an edit form when args.obj is given and a create form otherwise. args.schedule is
     * read only in the create case.
     */
    private def buildForm(Map args) {
        TSchedulerJob obj = args.obj

        def c = obj ? createContent(ContentEdit) : createContent(ContentCreate)
        c.form.with {
            validate = TSchedulerJob
            // Readonly when editing, so an existing job's task cannot be changed from this form.
            addField(class: Select, id: 'task', optionsFromRecordset: schedulerTaskService.listAll(), readonly: obj)
            addField(class: TextField, id: 'variables', help: 'schedulerJob.variables.help', monospace: true)
            addField(class: TextField, id: 'successCodes', help: 'schedulerJob.successCodes.help', defaultValue: 0)
            addField(class: NumberField, id: 'sequence')
            // Options are keyed by the strings 'true' and 'false'. With noSelection off, one of
            // them is always submitted.
            addField(class: Select, id: 'stopOnError', options: ['false': 'continue', 'true': 'stop'], noSelection: false, search: false)
            addField(class: Select, id: 'logExecution', options: ['true': 'logExecution.do', 'false': 'logExecution.dont'], noSelection: false, search: false)
        }
        if (obj) {
            c.form.values = obj
        } else {
            def jobCount = schedulerJobService.countAll(schedule: args.schedule)
            // The default sequence is ten times the schedule's job count. For example, 3 existing
            // jobs give 30, which leaves gaps for inserting jobs between others.
            c.form['sequence'].defaultValue = jobCount * 10
        }

        return c
    }

    def notifications() {
        def c = createContent(ContentEdit)
        c.with {
            header.with {
                nextButton.action = 'onEditNotifications'
            }
            form.with {
                validate = TSchedulerJob

                // Both selects offer the full list of notification channels.
                addField(class: Select, id: 'onSuccess', optionsFromRecordset: notificationChannelService.listAll())
                addField(class: Select, id: 'onError', optionsFromRecordset: notificationChannelService.listAll())
            }
        }

        def obj = schedulerJobService.get(params.id)
        c.form.values = obj

        return display(content: c, modal: true)
    }

    def onEditNotifications() {
        // Passes only the id and the two channel choices to the service.
        def obj = schedulerJobService.update(id: params.id, onSuccess: params.onSuccess, onError: params.onError)
        if (obj.hasErrors()) {
            return display(errors: obj)
        }

        return display(action: 'index')
    }

    /**
     * Sets the enabled flag and reloads the table. onDisable mirrors this with false.
     */
    def onEnable() {
        schedulerJobService.update(id: params.id, enabled: true)
        return display(action: 'index')
    }
    
    def onDisable() {
        schedulerJobService.update(id: params.id, enabled: false)
        return display(action: 'index')
    }

    /**
     * Any failure from triggerNow is shown as an error message, and the table is not reloaded in
     * that case.
     */
    def onTriggerNow() {
        try {
            schedulerJobService.triggerNow(params.id)
        } catch (Exception e) {
            def t = createTransition()
            t.errorMessage(e.message)
            return display(transition: t)
        }
        return display(action: 'index')
    }

    def create() {
        def schedule = requireParam('scheduleId')
        def c = buildForm(schedule: schedule)

        return display(content: c, modal: true)
    }

    def onCreate() {
        // Puts the required schedule into params so the service receives it along with the form
        // fields.
        params.schedule = requireParam('scheduleId')

        def obj = schedulerJobService.create(params)

        if (obj.hasErrors()) {
            return display(errors: obj)
        }

        return display(action: 'index')
     }

    def edit() {
        def obj = schedulerJobService.get(params.id)
        def c = buildForm(obj: obj)

        return display(content: c, modal: true)
    }

    def onEdit() {
        // As in onCreate, the schedule id travels with the submitted params.
        params.schedule = requireParam('scheduleId')

        def obj = schedulerJobService.update(params)

        if (obj.hasErrors()) {
            return display(errors: obj)
        }

        return display(action: 'index')
    }

    /**
     * An exception thrown by delete is handed to display instead of propagating.
     */
    def onDelete() {
        try {
            schedulerJobService.delete(params.id)
            return display(action: 'index')
        } catch (Exception exception) {
            return display(exception: exception)
        }
    }
}
