/*
 * Stand-in for GORM's datastore: an in-memory table per entity class. Rows are snapshots of the
 * persistent properties (associations as ids), so an object that failed validation leaves the
 * stored row as it was; every read builds a fresh instance.
 */
package grails.gorm

import grails.gorm.multitenancy.Tenants

import java.lang.reflect.Modifier
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class GormStore {
    static final Map<Class, Map<Long, Map>> TABLES = new ConcurrentHashMap<>()
    static final Map<Class, AtomicLong> IDS = new ConcurrentHashMap<>()

    /** Lets `new Entity(map)` bind its map as GORM does. */
    static void register(Class entity) {
        entity.metaClass.constructor = { Map args ->
            def obj = entity.getDeclaredConstructor().newInstance()
            obj.properties = args
            obj
        }
    }

    static Map<Long, Map> table(Class entity) {
        TABLES.computeIfAbsent(entity) { new ConcurrentHashMap<>() }
    }

    static Map staticMap(Class entity, String name) {
        def field = entity.declaredFields.find { it.name == name && Modifier.isStatic(it.modifiers) }
        field?.accessible = true
        field ? (field.get(null) ?: [:]) as Map : [:]
    }

    /** Declared persistent properties with their types, belongsTo included. */
    static Map<String, Class> properties(Class entity) {
        List transients = entity.declaredFields.find { it.name == 'transients' } ? entity.transients as List : []
        Map<String, Class> props = [:]
        entity.declaredFields.findAll {
            !it.synthetic && !Modifier.isStatic(it.modifiers) && !it.name.contains('$') && !it.name.contains('__') && !(it.name in transients)
        }.each { props[it.name] = it.type }
        props + staticMap(entity, 'belongsTo')
    }

    static boolean isEntity(Class type) {
        MultiTenant.isAssignableFrom(type)
    }

    static Map constraints(Class entity) {
        Map result = [:]
        def field = entity.declaredFields.find { it.name == 'constraints' && Modifier.isStatic(it.modifiers) }
        if (field) {
            field.accessible = true
            Closure c = (field.get(null) as Closure).clone() as Closure
            c.resolveStrategy = Closure.DELEGATE_FIRST
            c.delegate = new ConstraintsBuilder(result: result)
            c.call()
        }
        result
    }

    /** Converts a bound or compared value to the property's type, as GORM's binding does. */
    static Object convert(Object value, Class type) {
        if (value instanceof String) {
            value = value.trim()
            if (value == '') {
                return null
            }
        }
        if (value == null || type.isInstance(value)) {
            return value
        }
        if (isEntity(type)) {
            return load(type, value as Long)
        }
        switch (type) {
            case String: return value.toString()
            case Boolean: return value in ['true', 'on', true]
            case Long: return value as Long
            case Integer: return new BigDecimal(value.toString()).intValueExact()
            case BigDecimal: return new BigDecimal(value.toString())
            case LocalDateTime: return LocalDateTime.parse(value.toString())
            case LocalDate: return LocalDate.parse(value.toString())
        }
        if (type.isEnum()) {
            return Enum.valueOf(type, value.toString())
        }
        value.asType(type)
    }

    static Object load(Class entity, Long id) {
        Map row = id == null ? null : table(entity)[id]
        if (!row || row.tenantId != Tenants.currentId()) {
            return null
        }
        def obj = entity.getDeclaredConstructor().newInstance()
        obj.id = id
        obj.tenantId = row.tenantId
        Map belongsTo = staticMap(entity, 'belongsTo')
        properties(entity).each { String name, Class type ->
            def value = row[name]
            if (name in belongsTo) {
                obj.associationIds[name] = value
            } else {
                obj."$name" = isEntity(type) ? load(type, value as Long) : value
            }
        }
        obj
    }

    static List rows(Class entity) {
        String tenant = Tenants.currentId()
        table(entity).findAll { it.value.tenantId == tenant }.keySet().sort().collect { load(entity, it) }
    }

    /**
     * save stores the object without checking constraints and returns nothing, unlike GORM, whose
     * save validates first and returns null when validation fails.
     */
    static void save(Object obj) {
        Class entity = obj.getClass()
        if (obj.id == null) {
            obj.id = IDS.computeIfAbsent(entity) { new AtomicLong() }.incrementAndGet()
            obj.tenantId = Tenants.currentId()
        }
        Map row = [tenantId: obj.tenantId]
        properties(entity).each { String name, Class type ->
            def value = obj."$name"
            row[name] = isEntity(type) ? value?.id : value
        }
        table(entity)[obj.id as Long] = row
    }

    /** Deletes the row, its hasMany children first; refuses while another row refers to it. */
    static void delete(Object obj) {
        Class entity = obj.getClass()
        staticMap(entity, 'hasMany').each { String name, Class child ->
            String back = staticMap(child, 'belongsTo').find { it.value == entity }?.key
            table(child).findAll { it.value[back] == obj.id }.each { delete(load(child, it.key)) }
        }
        TABLES.each { Class other, Map<Long, Map> rows ->
            properties(other).findAll { it.value == entity }.each { String name, Class type ->
                if (rows.values().any { it[name] == obj.id && !(other == entity && rows[obj.id as Long].is(it)) }) {
                    throw new IllegalStateException("${entity.simpleName} ${obj.id} is referenced by ${other.simpleName}.${name}")
                }
            }
        }
        table(entity).remove(obj.id as Long)
    }
}

/** Records `property(rules)` calls of a static constraints closure. */
class ConstraintsBuilder {
    Map result

    def methodMissing(String name, args) {
        result[name] = args[0]
    }
}
