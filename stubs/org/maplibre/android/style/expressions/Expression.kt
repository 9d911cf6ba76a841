// Stand-in for MapLibre's style expressions (its native renderer can't load on the JVM): built and passed along, never kept or evaluated.
package org.maplibre.android.style.expressions

class Expression(operator: String, vararg arguments: Any) {
    companion object {
        fun get(key: String) = Expression("get", key)

        fun has(key: String) = Expression("has", key)

        fun not(input: Expression) = Expression("!", input)

        fun switchCase(vararg input: Expression) = Expression("case", *input)

        fun literal(value: Any) = Expression("literal", value)

        fun concat(vararg input: Expression) = Expression("concat", *input)

        fun toString(input: Expression) = Expression("to-string", input)

        fun coalesce(vararg input: Expression) = Expression("coalesce", *input)
    }
}
