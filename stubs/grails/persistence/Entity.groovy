/* Stand-in for Grails' grails.persistence.Entity marker; the GORM stand-in needs no transform. */
package grails.persistence

import java.lang.annotation.Retention
import java.lang.annotation.RetentionPolicy

@Retention(RetentionPolicy.RUNTIME)
@interface Entity {
}
