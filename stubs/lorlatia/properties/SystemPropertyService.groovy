/* Stand-in for the lorlatia properties module: per-tenant system properties; a directory is read back ending with a separator. */
package lorlatia.properties

import grails.gorm.multitenancy.Tenants
import java.util.concurrent.ConcurrentHashMap

class SystemPropertyService {
    Map<String, Map<String, String>> directories = new ConcurrentHashMap<>()

    void setDirectory(String name, String path) {
        directories.computeIfAbsent(Tenants.currentId()) { new ConcurrentHashMap<>() }[name] = path
    }

    String getDirectory(String name) {
        String path = directories[Tenants.currentId()]?.get(name)
        path == null || path.endsWith(File.separator) ? path : path + File.separator
    }
}
