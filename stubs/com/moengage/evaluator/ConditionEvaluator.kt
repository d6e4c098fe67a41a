/*
 * Stand-in for the maker's condition evaluator module, written from this library's calls. The
 * condition format is this stand-in's own (the library only ever builds `name`/`operator`/`value`
 * rules, e.g. {"name": "moe_campaign_id", "operator": "is", "value": "c1"}):
 *   condition := {"filter_operator": "and" | "or" (default "and"), "filters": [rule or condition, ...]}
 *   rule      := {"name": attribute (dots walk nested objects), "operator": op, "value": v,
 *                 "value1": upper bound for "between", "case_sensitive": false, "negate": false}
 *   op        := is, is_not, contains, does_not_contain, starts_with, ends_with, greater_than,
 *                less_than, between, in (value is an array), exists, does_not_exist
 * Numbers compare as numbers, everything else as text; an array attribute matches if one element does.
 */
package com.moengage.evaluator

import org.json.JSONArray
import org.json.JSONObject

public class ConditionEvaluator(private val condition: JSONObject, private val attributes: JSONObject) {

    /**
     * Whether [attributes] satisfy [condition]; an empty condition is satisfied. Throws on an unknown
     * operator or filter operator.
     */
    public fun evaluate(): Boolean = evaluateGroup(condition)

    private fun evaluateGroup(group: JSONObject): Boolean {
        val filters = group.optJSONArray("filters") ?: return evaluateRule(group)
        val results = (0 until filters.length()).map { filters.getJSONObject(it) }.map {
            if (it.has("filters")) evaluateGroup(it) else evaluateRule(it)
        }
        return when (group.optString("filter_operator", "and").lowercase()) {
            "and" -> results.all { it }
            "or" -> results.isEmpty() || results.any { it }
            else -> throw IllegalArgumentException("Unknown filter_operator in $group")
        }
    }

    private fun evaluateRule(rule: JSONObject): Boolean {
        if (!rule.has("name")) return true
        val actual = lookup(rule.getString("name"))
        val operator = rule.getString("operator")
        val result = when (operator) {
            "exists" -> actual != null
            "does_not_exist" -> actual == null
            else -> actual != null && anyValue(actual) { matches(it, operator, rule) }
        }
        return if (rule.optBoolean("negate", false)) !result else result
    }

    private fun lookup(name: String): Any? {
        if (attributes.has(name)) return attributes.opt(name).takeUnless { it == JSONObject.NULL }
        var current: Any? = attributes
        name.split('.').forEach { current = (current as? JSONObject)?.opt(it) ?: return null }
        return current.takeUnless { it == JSONObject.NULL }
    }

    private fun anyValue(actual: Any, test: (Any) -> Boolean): Boolean =
        if (actual is JSONArray) (0 until actual.length()).any { test(actual.get(it)) } else test(actual)

    private fun matches(actual: Any, operator: String, rule: JSONObject): Boolean {
        val caseSensitive = rule.optBoolean("case_sensitive", false)
        val expected = rule.opt("value")
        fun text(value: Any?) = value.toString().let { if (caseSensitive) it else it.lowercase() }
        fun number(value: Any?) = (value as? Number)?.toDouble() ?: value?.toString()?.toDoubleOrNull()
        fun compare(other: Any?): Int? {
            val a = number(actual)
            val b = number(other)
            return if (a != null && b != null) a.compareTo(b) else other?.let { text(actual).compareTo(text(it)) }
        }
        return when (operator) {
            "is" -> compare(expected) == 0
            "is_not" -> compare(expected) != 0
            "contains" -> text(actual).contains(text(expected))
            "does_not_contain" -> !text(actual).contains(text(expected))
            "starts_with" -> text(actual).startsWith(text(expected))
            "ends_with" -> text(actual).endsWith(text(expected))
            "greater_than" -> (compare(expected) ?: return false) > 0
            "less_than" -> (compare(expected) ?: return false) < 0
            "between" -> (compare(expected) ?: return false) >= 0 && (compare(rule.opt("value1")) ?: return false) <= 0
            "in" -> (expected as? JSONArray)?.let { list -> (0 until list.length()).any { compare(list.get(it)) == 0 } } ?: false
            else -> throw IllegalArgumentException("Unknown operator $operator")
        }
    }
}
