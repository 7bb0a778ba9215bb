/*
 * Enumerates three prompt kinds, OPEN, LOCK and CREATE, with no data attached.
 */
package com.dralevo.aparte.feature.notes

enum class LockPrompt { OPEN, LOCK, CREATE }
