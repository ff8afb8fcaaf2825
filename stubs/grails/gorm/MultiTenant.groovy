/*
 * Stand-in for GORM's grails.gorm.MultiTenant entity trait over the in-memory GormStore: id,
 * tenant, Grails-like binding, validation from static constraints, save, delete, where and get.
 */
package grails.gorm

trait MultiTenant<D> {
    Long id
    String tenantId
    Map<String, Object> associationIds = [:]
    Map<String, Object> associations = [:]
    // Errors here are a map from property name to a code such as 'nullable' or 'typeMismatch',
    // while a GORM entity's errors is a Spring Errors object.
    Map<String, String> errors = [:]

    static DetachedCriteria<D> where(Closure criteria) {
        new DetachedCriteria<D>(this).where(criteria)
    }

    static D get(Serializable id) {
        GormStore.load(this, GormStore.convert(id, Long) as Long)
    }

    void setProperties(Map args) {
        Map<String, Class> props = GormStore.properties(getClass())
        args.each { key, value ->
            String name = key as String
            if (!props.containsKey(name)) {
                return
            }
            try {
                this."$name" = GormStore.convert(value, props[name])
            } catch (Exception e) {
                errors[name] = 'typeMismatch'
            }
        }
    }

    def propertyMissing(String name) {
        Class entity = getClass()
        Map belongsTo = GormStore.staticMap(entity, 'belongsTo')
        if (name in belongsTo) {
            return associations.containsKey(name) ? associations[name] : GormStore.load(belongsTo[name], associationIds[name] as Long)
        }
        Class child = GormStore.staticMap(entity, 'hasMany')[name]
        if (child) {
            String back = GormStore.staticMap(child, 'belongsTo').find { it.value == entity }?.key
            return GormStore.rows(child).findAll { it.associationIds[back] == id } as Set
        }
        throw new MissingPropertyException(name, entity)
    }

    def propertyMissing(String name, value) {
        if (!(name in GormStore.staticMap(getClass(), 'belongsTo'))) {
            throw new MissingPropertyException(name, getClass())
        }
        associations[name] = value
    }

    def getAssociationId(String name) {
        associations.containsKey(name) ? associations[name]?.id : associationIds[name]
    }

    boolean hasErrors() {
        !errors.isEmpty()
    }

    boolean validate() {
        Class entity = getClass()
        Map constraints = GormStore.constraints(entity)
        GormStore.properties(entity).each { String name, Class type ->
            Map rules = constraints[name] ?: [:]
            def value = this."$name"
            if (value == null) {
                if (!rules.nullable) {
                    errors.putIfAbsent(name, 'nullable')
                }
            } else if (rules.blank == false && value.toString().trim() == '') {
                errors.putIfAbsent(name, 'blank')
            } else if (rules.maxSize && value.toString().length() > rules.maxSize) {
                errors.putIfAbsent(name, 'maxSize.exceeded')
            } else if (rules.unique && GormStore.rows(entity).any { it.id != id && it."$name" == value }) {
                errors.putIfAbsent(name, 'unique')
            }
        }
        !hasErrors()
    }

    D save(Map args = [:]) {
        synchronized (GormStore) {
            if (!validate()) {
                if (args.failOnError) {
                    // A failed save with failOnError throws IllegalStateException in this stub,
                    // while GORM throws its ValidationException.
                    throw new IllegalStateException("Validation of ${getClass().simpleName} failed: ${errors}")
                }
                return null
            }
            GormStore.save(this)
        }
        (D) this
    }

    void delete(Map args = [:]) {
        synchronized (GormStore) {
            GormStore.delete(this)
        }
    }
}
