/* Stand-in for GORM's grails.gorm.annotation.Entity marker; the GORM stand-in needs no transform. */
package grails.gorm.annotation

import java.lang.annotation.Retention
import java.lang.annotation.RetentionPolicy

@Retention(RetentionPolicy.RUNTIME)
@interface Entity {
}
