/*
 * Stand-in for GORM's grails.gorm.DetachedCriteria over the in-memory GormStore. GORM compiles
 * where-closures into queries; here each closure is evaluated against each stored row, delegate
 * first, so eq, ilike, ge, le, or, association blocks, == and || mean what they say.
 */
package grails.gorm

class DetachedCriteria<T> {
    Class entity
    List<Closure> criteria = []

    DetachedCriteria(Class entity) {
        this.entity = entity
    }

    DetachedCriteria<T> where(Closure closure) {
        DetachedCriteria<T> result = new DetachedCriteria<T>(entity)
        result.criteria = criteria + [closure]
        result
    }

    private List<T> matching() {
        GormStore.rows(entity).findAll { row -> criteria.every { new RowCriteria(row).evaluate(it) } }
    }

    /**
     * args are ignored and the first match is returned in this stub, unlike GORM, which applies
     * them to the query.
     */
    T get(Map args = [:]) {
        List<T> rows = matching()
        rows ? rows[0] : null
    }

    List<T> list(Map params = [:]) {
        List<T> rows = matching()
        if (params.sort) {
            String sort = params.sort
            rows = rows.sort { a, b ->
                def x = valueOf(a, sort)
                def y = valueOf(b, sort)
                x == null ? (y == null ? 0 : -1) : (y == null ? 1 : (x instanceof Comparable && x.getClass() == y.getClass() ? x <=> y : x.toString() <=> y.toString()))
            }
            if (params.order == 'desc') {
                rows = rows.reverse()
            }
        }
        int offset = (params.offset ?: 0) as int
        int max = params.max ? params.max as int : rows.size()
        offset >= rows.size() ? [] : rows.subList(offset, Math.min(rows.size(), offset + max))
    }

    Integer count() {
        matching().size()
    }

    private static Object valueOf(Object row, String name) {
        try {
            row."$name"
        } catch (MissingPropertyException e) {
            null
        }
    }
}

/** A criterion's result, kept apart from plain booleans so a closure's last call is not taken as its result. */
class Criterion {
    boolean result

    boolean asBoolean() {
        result
    }
}

/** The delegate of a where-closure for one row. */
class RowCriteria {
    private final Object target
    private final List<List<Boolean>> groups = []

    RowCriteria(Object target) {
        this.target = target
    }

    boolean evaluate(Closure closure, boolean any = false) {
        Closure c = closure.clone() as Closure
        c.resolveStrategy = Closure.DELEGATE_FIRST
        c.delegate = this
        groups.push([])
        def returned = c.call()
        List<Boolean> results = groups.pop()
        returned instanceof Boolean ? returned : (any ? results.any() : results.every())
    }

    private Criterion record(boolean result) {
        if (groups) {
            groups.first() << result
        }
        new Criterion(result: result)
    }

    private Object typed(String property, Object value) {
        Class type = property == 'id' ? Long : GormStore.properties(target.getClass())[property]
        type && !GormStore.isEntity(type) ? GormStore.convert(value, type) : value
    }

    Criterion eq(String property, Object value) {
        record(target."$property" == typed(property, value))
    }

    Criterion ilike(String property, Object pattern) {
        String value = target."$property"
        // Only % is a wildcard here; an underscore matches itself, unlike SQL ilike, where _
        // matches any one character.
        String regex = pattern.toString().toLowerCase().split('%', -1).collect { it ? java.util.regex.Pattern.quote(it) : '' }.join('.*')
        record(value != null && value.toLowerCase() ==~ regex)
    }

    Criterion ge(String property, Object value) {
        def v = target."$property"
        record(v != null && v >= typed(property, value))
    }

    Criterion le(String property, Object value) {
        def v = target."$property"
        record(v != null && v <= typed(property, value))
    }

    Criterion or(Closure closure) {
        record(evaluate(closure, true))
    }

    Criterion and(Closure closure) {
        record(evaluate(closure))
    }

    def methodMissing(String name, args) {
        if (args.length == 1 && args[0] instanceof Closure && GormStore.properties(target.getClass()).containsKey(name)) {
            def associated = target."$name"
            return record(associated != null && new RowCriteria(associated).evaluate(args[0] as Closure))
        }
        throw new MissingMethodException(name, RowCriteria, args)
    }

    def propertyMissing(String name) {
        new PropertyValue(criteria: this, property: name)
    }
}

/** A row's property inside a where-closure: `==` compares after converting to the property's type. */
class PropertyValue {
    RowCriteria criteria
    String property

    boolean equals(Object other) {
        criteria.eq(property, other).result
    }

    int hashCode() {
        property.hashCode()
    }
}
