/* Stand-in for Grails' grails.plugins.Plugin: base of plugin descriptors, whose hooks the host calls. */
package grails.plugins

abstract class Plugin {
}
