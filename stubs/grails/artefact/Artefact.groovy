/* Stand-in for Grails' grails.artefact.Artefact: marks a class as an artefact of a kind ('Job', 'Service'). */
package grails.artefact

import java.lang.annotation.Retention
import java.lang.annotation.RetentionPolicy

@Retention(RetentionPolicy.RUNTIME)
@interface Artefact {
    String value()
}
