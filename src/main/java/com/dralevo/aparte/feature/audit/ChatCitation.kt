/*
 * Pairs a numeric id with a title, compared by value as a data class.
 */
package com.dralevo.aparte.feature.audit

data class ChatCitation(val id: Long, val title: String)
