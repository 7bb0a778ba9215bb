/*
 * Enumerates twelve block kinds, from three heading levels to rows.
 */
package com.dralevo.aparte.feature.notes

enum class BlockKind { H1, H2, H3, PARAGRAPH, ITEM, QUOTE, CALLOUT, RULE, CODE, EMBED, MEETING, ROW }
