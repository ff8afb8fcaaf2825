/* Stand-in for the lorlatia elements module's form controls: attributes as given, options and request values. */
package lorlatia.elements.controls

import java.time.LocalDate

class Control {
    Map attributes = [:]
    def value

    def propertyMissing(String name) { attributes[name] }

    def propertyMissing(String name, v) { attributes[name] = v }

    Object fromRequest(String text) { text }

    Map render(Closure prettyPrint) {
        Map out = [type: getClass().simpleName, value: prettyPrint(value != null ? value : attributes.defaultValue)]
        attributes.each { k, v -> if (!(k in ['class', 'options', 'optionsFromList', 'optionsFromEnum', 'optionsFromRecordset'])) out[k] = v instanceof Enum || v instanceof Class ? v.toString() : v }
        out
    }
}

class TextField extends Control {}

class NumberField extends Control {}

class Textarea extends Control {}

class DateField extends Control {
    Object fromRequest(String text) { LocalDate.parse(text) }
}

class Select extends Control {
    Map render(Closure prettyPrint) {
        Map options = attributes.options ?: [:]
        attributes.optionsFromList?.each { options[it.toString()] = it.toString() }
        attributes.optionsFromEnum?.values()?.each { options[it.name()] = it.name() }
        attributes.optionsFromRecordset?.each { options[it.id.toString()] = prettyPrint(it) }
        def v = value?.hasProperty('id') ? value.id : value
        super.render(prettyPrint) + [options: options, value: v?.toString()]
    }
}
