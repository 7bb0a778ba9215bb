@file:JvmName("CalendarHttpKt")

package com.dralevo.aparte.core.calendar

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

/** A text field of an object the provider sent. Absent, null and blank all read as null. */
fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull?.ifBlank { null }

/**
 * Reads as false when the value is absent, is not a primitive, or is not a strict true/false.
 */
fun JsonObject.flag(key: String): Boolean = (this[key] as? JsonPrimitive)?.booleanOrNull == true

fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

/**
 * Elements that are not objects are dropped. An absent or non-array value gives an empty list.
 */
fun JsonObject.list(key: String): List<JsonObject> =
    ((this[key] as? JsonArray)?.mapNotNull { it as? JsonObject }) ?: emptyList()

fun JsonElement?.asObject(): JsonObject? = this as? JsonObject
