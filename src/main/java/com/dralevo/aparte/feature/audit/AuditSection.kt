/*
 * Enumerates the six audit sections in declaration order, starting at OVERVIEW.
 */
package com.dralevo.aparte.feature.audit

enum class AuditSection { OVERVIEW, ALL, AI, NETWORK, PROMPTS, FOLDERS }
