/*
 * Stand-in for the lorlatia security module and the sign-in service: the users of the settings
 * `lorlatia.users.<name>` (password, fullname, tenant, roles as a comma list), the user signed in on
 * this thread, and the authorities created.
 */
package lorlatia.security

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.context.properties.bind.Bindable
import org.springframework.boot.context.properties.bind.Binder
import org.springframework.core.env.Environment

class SecurityService {
    static final ThreadLocal<Map> CURRENT_USER = new ThreadLocal<>()

    @Autowired Environment environment
    Set<String> authorities = [] as Set

    void createAuthority(String authority) {
        authorities << authority
    }

    Map getUser(String username) {
        Map user = Binder.get(environment).bind('lorlatia.users', Bindable.mapOf(String, Object)).orElse([:])[username]
        user ? user + [username: username, roles: (user.roles ?: '').split(',')*.trim()] : null
    }

    Map authenticate(String username, String password) {
        Map user = getUser(username)
        user && user.password == password ? user : null
    }

    boolean isSuperAdmin() {
        'ROLE_SUPERADMIN' in (CURRENT_USER.get()?.roles ?: [])
    }
}
