/* Stand-in for GORM's @CurrentTenant: the callers (HTTP request, Quartz job, lifecycle) set the tenant, so no transform is needed. */
package grails.gorm.multitenancy

import java.lang.annotation.Retention
import java.lang.annotation.RetentionPolicy

@Retention(RetentionPolicy.RUNTIME)
@interface CurrentTenant {
}
