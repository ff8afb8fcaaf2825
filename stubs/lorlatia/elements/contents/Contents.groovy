/* Stand-in for the lorlatia elements module's contents: header, form and table, rendered as plain maps. */
package lorlatia.elements.contents

import grails.gorm.GormStore
import grails.gorm.MultiTenant
import lorlatia.elements.components.RowActions
import lorlatia.elements.components.TableRow

class Button {
    String text
    String action
    Map link
}

class Header {
    String text
    Button nextButton
    Map backButton

    void addBackButton(Map link) { backButton = link }

    void removeNextButton() { nextButton = null }

    Map render() { [text: text, backButton: backButton, nextButton: nextButton ? [text: nextButton.text?.toString(), action: nextButton.action] : null] }
}

class Form {
    def controller
    List fields = []
    Class validate
    def values

    def addField(Map args) {
        def field = (args['class'] as Class).getDeclaredConstructor().newInstance()
        field.attributes = args
        fields << field
        field
    }

    def getAt(String id) { fields.find { it.attributes.id == id } }

    List render() {
        fields.collect { field ->
            String id = field.attributes.id
            if (values != null && values.hasProperty(id) || values instanceof MultiTenant && GormStore.properties(values.getClass()).containsKey(id)) {
                field.value = values."$id"
            }
            field.render { controller.prettyPrint(it) }
        }
    }
}

class TableBody {
    List records = []
    Closure rowClosure

    void eachRow(Closure c) { rowClosure = c }
}

class Table {
    def controller
    Form filters
    Map sortable
    List keys = []
    List columns = []
    List includeValues = []
    Map labels = [:]
    boolean rowActions = true
    Map prettyPrinterProperties = [:]
    RowActions actions = new RowActions(defaultAction: [action: 'edit'], tailAction: [action: 'onDelete'])
    private TableBody rows = new TableBody()
    def paginate

    TableBody getBody() { rows }

    void setBody(Object records) { rows.records = records as List }

    void setSortable(Map sort) {
        sortable = sort
        if (!controller.params.sort) {
            controller.params.sort = sort.keySet()[0]
            controller.params.order = sort.values()[0]
        }
    }

    Map getFilterParams() {
        Map result = [:]
        filters.fields.each {
            String text = controller.params[it.attributes.id]
            if (text) {
                result[it.attributes.id] = it.fromRequest(text)
            }
        }
        result
    }

    List getDataset() {
        rows.records.collect { record ->
            Map values = [id: record.hasProperty('id') ? record.id : null]
            List names = record instanceof MultiTenant ? GormStore.properties(record.getClass()).keySet() as List : []
            (names + columns + includeValues).each { if (!values.containsKey(it) && (record instanceof MultiTenant ? it in names || it in includeValues : record.hasProperty(it))) values[it] = record."$it" }
            TableRow row = new TableRow(actions: new RowActions(defaultAction: actions.defaultAction, tailAction: actions.tailAction))
            rows.rowClosure?.call(row, values)
            Map link = [id: values.id] + keys.collectEntries { [it, values.id] }
            [values: columns.collectEntries { [it, row.cells[it]?.component ? row.cells[it].component.findAll { it.key != 'class' } : controller.prettyPrint(values[it], prettyPrinterProperties[it] ?: [:])] },
             cells: row.cells.findAll { it.value }, textColor: row.textColor,
             actions: rowActions ? row.actions.render().collect { it + [params: link] } : []]
        }
    }

    Map render() { [filters: filters.render(), columns: columns, rows: dataset, total: paginate] }
}

abstract class Content {
    def controller
    Header header = new Header()

    abstract Map render()
}

class ContentTable extends Content {
    Table table

    void setController(c) {
        super.setController(c)
        header.nextButton = new Button(action: 'create')
        table = new Table(controller: c, filters: new Form(controller: c))
        if (!c.params.max) {
            c.params.max = '10'
        }
    }

    Map render() { [type: 'ContentTable', header: header.render(), table: table.render()] }
}

class ContentForm extends Content {
    Form form

    void setController(c) {
        super.setController(c)
        form = new Form(controller: c)
        header.nextButton = new Button(action: nextAction())
    }

    String nextAction() { null }

    Map render() { [type: getClass().simpleName, header: header.render(), fields: form.render()] }
}

class ContentCreate extends ContentForm {
    String nextAction() { 'onCreate' }
}

class ContentEdit extends ContentForm {
    String nextAction() { 'onEdit' }
}
