/* Stand-in for Spring Security's @Secured of the Grails plugin: the roles a controller needs; the HTTP stand-in enforces it. */
package grails.plugin.springsecurity.annotation

import java.lang.annotation.Retention
import java.lang.annotation.RetentionPolicy

@Retention(RetentionPolicy.RUNTIME)
@interface Secured {
    String[] value()
}
