/*
 * Reflective field dumping, null-value filtering of maps, and direction-aware edge setters for
 * Rect.
 */
package com.talsano.surveys.utils

import android.graphics.Rect
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.HashMap

fun reflectionToString(obj: Any): String {
    val fields: MutableList<Field> = ArrayList<Field>()
    var clazz: Class<*>? = obj.javaClass

    // Collects fields from the object's class and every superclass, with the class's own fields
    // first.
    while (clazz != null) {
        fields.addAll(clazz.declaredFields)
        clazz = clazz.superclass
    }

    // Static fields are skipped; values are trimmed, and null prints as "null".
    return fields
        .filterNot { field -> Modifier.isStatic(field.modifiers) }
        .map { field -> field.isAccessible = true; field }
        .map { field -> "${field.name}=${field.get(obj)?.toString()?.trim()}" }
        .joinToString(", ")
        .let { "${obj.javaClass.simpleName}=[$it]" }
}

fun <T> filterOutNullValues(map: Map<String, T?>): HashMap<String, T> {
    return map.mapNotNull { (key, value) ->
        value?.let { key to it }
    }.toMap(HashMap())
}

/**
 * In right-to-left layouts start is the right edge, so setStart writes right and setEnd writes
 * left.
 */
fun Rect.setStart(value: Int, isRtl: Boolean) {
    if (isRtl) right = value else left = value
}

fun Rect.setEnd(value: Int, isRtl: Boolean) {
    if (isRtl) left = value else right = value
}
