package com.dralevo.aparte.core.sync

import kotlinx.serialization.json.JsonElement

// A decoded record's parts: the field bodies and each field's change time.
class DecodedRecord(val body: Map<String, JsonElement>, val times: Map<String, Long>)
