/* Stand-in for the Spring Security plugin's ControllerMixin trait; no member of it is called. */
package grails.plugin.springsecurity

trait ControllerMixin {
}
