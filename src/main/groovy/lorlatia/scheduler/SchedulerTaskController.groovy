/*
 * Runs the admin screens for scheduler tasks: a filterable, paginated task table, modal create and
 * edit forms, and a delete handler. Each action builds an Elements content object, fills it from
 * schedulerTaskService and hands it to display. The on* handlers either send errors back to the
 * open form or return the client to index. buildForm is shared by create and edit, and the
 * argument it gets decides which kind of form it builds.
 */
package lorlatia.scheduler

import lorlatia.elements.ElementsController
import lorlatia.elements.components.Separator
import lorlatia.elements.components.TableRow
import lorlatia.elements.contents.ContentCreate
import lorlatia.elements.contents.ContentEdit
import lorlatia.elements.contents.ContentTable
import lorlatia.elements.controls.Select
import lorlatia.elements.controls.TextField
import lorlatia.elements.controls.Textarea
import lorlatia.elements.style.TextDefault
import grails.plugin.springsecurity.annotation.Secured

/**
 * Every action in this controller needs the scheduler role.
 */
@Secured('ROLE_SCHEDULER')
class SchedulerTaskController implements ElementsController {
    SchedulerTaskService schedulerTaskService

    def index() {
        def c = createContent(ContentTable)
        c.with {
            table.with {
                filters.with {
                    addField(class: TextField, id: 'find', label: TextDefault.FIND, cols: 9)
                    addField(class: Select, id: 'deletable', optionsFromList: [false, true], textPrefix: 'schedulerTask.deletable', search: false, noSelection: true, cols: 3)
                }
                columns = ['type', 'name', 'description', 'command', 'system']
                sortable = [name: 'asc']
                // The closure runs once per row as the table renders, so the derived system flag
                // and the removed actions apply per task.
                body.eachRow {TableRow row, Map values ->
                    row.cells.type.tag = true
                    // Tasks that cannot be deleted are shown as system tasks without actions
                    values.system = !values.deletable
                    if (!values.deletable) {
                        row.actions.removeAllActions()
                    }
                }
            }
        }

        // Filters are read after the filter fields are declared, so the same values drive both the
        // listed page and the total count used for pagination.
        def filters = c.table.filterParams
        c.table.body = schedulerTaskService.listAll(filters, params)
        c.table.paginate = schedulerTaskService.countAll(filters)
        display([
            content: c
        ])
    }

    /**
     * Without a task it builds an empty create form; with one it builds an edit form filled with
     * that task's values.
     */
    private buildForm(TSchedulerTask obj = null) {
        def c = obj ? createContent(ContentEdit) : createContent(ContentCreate)
        c.with {
            form.with {
                validate = TSchedulerTask
                addField(class: TextField, id: 'name')
                addField(class: TextField, id: 'description')
                // The field is read-only and defaults to APPLICATION, so tasks made from this form
                // get that type.
                addField(class: Select, id: 'type', optionsFromEnum: TaskType, defaultValue: TaskType.APPLICATION, readonly: true)
                addField(class: Separator, id: 'application')
                addField(class: Textarea, id: 'command', help: 'schedulerTask.command.help', monospace: true)
            }
        }
        if (obj) {
            c.form.values = obj
        }
        return c
    }

    def create() {
        def c = buildForm()
        display([
            content: c,
            modal: true
        ])
    }

    def onCreate() {
        def obj = schedulerTaskService.create(params)
        // A task with validation errors is sent back to the modal; a valid one returns the client
        // to the index table.
        if (obj.hasErrors()) {
            display([
                errors: obj
            ])
        } else {
            display([
                action: 'index'
            ])
        }
    }

    def edit() {
        def obj = schedulerTaskService.get(params.id)
        def c = buildForm(obj)
        display([
            content: c,
            modal: true
        ])
    }

    def onEdit() {
        // Works like onCreate: errors stay in the form, and success goes back to index.
        def obj = schedulerTaskService.update(params)
        if (obj.hasErrors()) {
            display([
                errors: obj
            ])
        } else {
            display([
                action: 'index'
            ])
        }
    }

    def onDelete() {
        try {
            schedulerTaskService.delete(params.id)
            display([
                action: 'index'
            ])
        } catch (Exception e) {
            display([
                exception: e
            ])
        }
    }
}
