/* Stand-in for the lorlatia elements module's components: table rows with cells and actions, labels, separators, progress bars. */
package lorlatia.elements.components

import lorlatia.elements.controls.Control

class Separator extends Control {}

class Label extends Control {}

class ProgressBar extends Control {}

class RowActions {
    Map defaultAction
    List<Map> actions = []
    Map tailAction

    void addAction(Map action) { actions << action }

    void addSeparator() { actions << [separator: true] }

    void removeTailAction() { tailAction = null }

    void removeDefaultAction() { defaultAction = null }

    void addDefaultAction(Map action) { defaultAction = action }

    void removeAllActions() { defaultAction = null; actions = []; tailAction = null }

    List<Map> render() { ([defaultAction] + actions + [tailAction]).findAll() }
}

class TableRow {
    Map<String, Map> cells = [:].withDefault { [:] }
    RowActions actions = new RowActions()
    String textColor
}
