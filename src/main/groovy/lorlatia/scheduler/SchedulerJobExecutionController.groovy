/*
 * Serves a screen, limited to holders of ROLE_SCHEDULER, for browsing scheduler job executions.
 * buildResults is the shared path: it declares the filters, columns and per-row rendering of a
 * table, then loads one page of rows and the total count from the execution service. index shows
 * that table, and onRefresh rebuilds it but swaps only its dataset into the page already shown.
 * log opens one execution's log text in a wide modal, and onDelete removes an execution and then
 * shows the index again.
 */
package lorlatia.scheduler

import lorlatia.commons.utils.TimeUtils
import lorlatia.elements.ElementsController
import lorlatia.elements.components.Label
import lorlatia.elements.components.ProgressBar
import lorlatia.elements.components.TableRow
import lorlatia.elements.contents.ContentForm
import lorlatia.elements.contents.ContentTable
import lorlatia.elements.controls.DateField
import lorlatia.elements.controls.Select
import lorlatia.elements.style.TextAlign
import lorlatia.elements.style.TextWrap
import lorlatia.security.SecurityService
import grails.plugin.springsecurity.ControllerMixin
import grails.plugin.springsecurity.annotation.Secured

@Secured(['ROLE_SCHEDULER'])
class SchedulerJobExecutionController implements ElementsController, ControllerMixin {
    SecurityService securityService
    SchedulerJobExecutionService schedulerJobExecutionService
    SchedulerScheduleService schedulerScheduleService

    def index() {
        def c = buildResults()
        return display(content: c)
    }

    private def buildResults() {
        def c = createContent(ContentTable)
        c.with {
            header.removeNextButton()
            table.with {
                filters.with {
                    addField(
                        class: Select,
                        id: 'schedule',
                        optionsFromRecordset: schedulerScheduleService.listAll(),
                        cols: 6
                    )
                    addField(
                        class: Select,
                        id: 'status',
                        optionsFromEnum: JobExecutionStatus,
                        search: false,
                        noSelection: true,
                        cols: 2
                    )
                    addField(
                        class: DateField,
                        id: 'dateFrom',
                        cols: 2
                    )
                    addField(
                        class: DateField,
                        id: 'dateTo',
                        cols: 2
                    )
                }
                // Without a sort chosen by the user, the newest executions, by start time, come
                // first.
                sortable = ['dateTimeStarted': 'desc']
                columns = [
                    'id',
                    'progress',
                    'scheduleName',
                    'taskName',
                    'taskType',
                    'status',
                    'dateTimeStarted',
                    'dateTimeEnded',
                    'duration',
                    'scheduleVariables',
                    'jobVariables',
                    'recordCount',
                    'recordSuccess',
                    'recordError',
                    'successCodes',
                    'exitCode',
                    'exitMessage'
                ]

                // Start and end times are rendered with seconds because runs can be short, and the
                // duration column is derived from these two values.
                prettyPrinterProperties = [
                    dateTimeStarted: [
                        renderSeconds: true
                    ],
                    dateTimeEnded: [
                        renderSeconds: true
                    ],
                ]

                // The default row action is replaced so that choosing a row opens its execution
                // log through the log action, keyed by the row id.
                actions.removeDefaultAction()
                actions.addDefaultAction(
                    action: 'log',
                    icon: 'fa-receipt'
                )

                // The tail action stays only for super admins and is removed for every other user
                // of this screen.
                if (!securityService.isSuperAdmin()) {
                    actions.removeTailAction()
                }

                // This closure runs once per row as the rows are rendered; it fills in the
                // computed duration and gives error rows red text and running rows blue text.
                body.eachRow { TableRow row, Map values ->
                    row.cells.successCodes.textAlign = TextAlign.CENTER
                    row.cells.exitCode.textAlign = TextAlign.CENTER
                    values.duration = TimeUtils.renderElapsedSeconds(values.dateTimeStarted, values.dateTimeEnded)
                    if (values.status == JobExecutionStatus.ERROR)
                        row.textColor = '#cc0000'
                    else if (values.status == JobExecutionStatus.RUNNING)
                        row.textColor = '#0000cc'

                    // With a known recordCount, the bar goes from 0 to recordCount and its value
                    // is successes plus errors, with nulls taken as 0. For example, 200 records,
                    // 150 successes and a null error count give 150 of 200. Without a count, a
                    // running execution shows 0 of 0 and any other status shows a full 100 of 100.
                    // The safe call skips rows that have no progress cell.
                    row.cells.progress?.component = [
                        class: ProgressBar,
                        id: 'progress' + values.id,
                        max: values.recordCount != null ? values.recordCount : (values.status == JobExecutionStatus.RUNNING ? 0 : 100),
                        now: values.recordCount != null ? ((values.recordSuccess ?: 0) + (values.recordError ?: 0)) : (values.status == JobExecutionStatus.RUNNING ? 0 : 100)
                    ]
                }
            }
        }
        // The same filter values feed both the row query and the count, so the pagination total
        // matches the filtered rows.
        def filters = c.table.filterParams
        c.table.body = schedulerJobExecutionService.list(filters, params)
        c.table.paginate = schedulerJobExecutionService.count(filters)
        return c
    }

    def onRefresh() {
        def t = createTransition()
        // Only the table dataset is replaced, so the rest of the page, such as the filter inputs,
        // is left as it is.
        t.replace('table.dataset', buildResults().table.dataset)
        return display(transition: t)
    }

    def log() {
        def c = createContent(ContentForm)
        c.header.with {
            removeNextButton()
        }
        c.form.with {
            addField(
                class: Label,
                id: 'log',
                text: schedulerJobExecutionService.getExecutionLog(params.id),
                textWrap: TextWrap.LINE_BREAK,
                monospace: true,
                displayLabel: false,
                cols: 12
            )
        }

        return display(content: c, modal: true, wide: true)
    }

    def onDelete() {
        // If the delete throws, the exception is displayed to the user; if it succeeds, the index
        // is shown again.
        try {
            schedulerJobExecutionService.delete(params.id)
            return display(action: 'index')
        } catch (Exception e) {
            return display(exception: e)
        }
    }
}
