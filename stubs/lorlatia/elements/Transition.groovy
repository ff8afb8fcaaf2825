/* Stand-in for the lorlatia elements module's transition: changes sent to a screen already shown. */
package lorlatia.elements

class Transition {
    Map values = [:]
    Map replaced = [:]
    List<String> errors = []

    void setValue(String id, Object value) { values[id] = value }

    void replace(String path, Object value) { replaced[path] = value }

    void errorMessage(String message) { errors << message }

    Map render() { [setValue: values, replace: replaced, errorMessage: errors] }
}
