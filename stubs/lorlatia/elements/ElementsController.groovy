/* Stand-in for the lorlatia elements module's controller trait: request params, contents, transitions, pretty printing and display as JSON-ready maps. */
package lorlatia.elements

import lorlatia.exceptions.ArgsException

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

trait ElementsController {
    Map getParams() { Elements.REQUEST.get().params }

    Locale getLocale() { Elements.REQUEST.get().locale ?: Locale.ENGLISH }

    def createContent(Class type) {
        def content = type.getDeclaredConstructor().newInstance()
        content.controller = this
        content
    }

    Transition createTransition() { new Transition() }

    def requireParam(String name) {
        ArgsException.requireArgument(params, name)
    }

    String prettyPrint(Object value, Map properties = [:]) {
        if (value == null) return ''
        if (value instanceof LocalDateTime) return value.format(DateTimeFormatter.ofPattern(properties.renderSeconds ? 'uuuu-MM-dd HH:mm:ss' : 'uuuu-MM-dd HH:mm'))
        if (value instanceof LocalDate || value instanceof Enum || value instanceof Date) return value.toString()
        if (value instanceof Boolean || value instanceof Number) return value
        Elements.applicationService().prettyPrint(value) ?: value.toString()
    }

    def display(Map args) {
        Map response
        if (args.action) {
            return this."${args.action}"()
        } else if (args.content) {
            response = [content: args.content.render(), modal: args.modal ?: false, wide: args.wide ?: false]
        } else if (args.errors) {
            response = [errors: args.errors.errors]
        } else if (args.transition) {
            response = [transition: args.transition.render()]
        } else if (args.exception) {
            response = [exception: args.exception.message]
        }
        Elements.REQUEST.get().response = response
        response
    }
}
