/*
 * Lists the four status values an AssistantResult can carry.
 */
package com.dralevo.aparte.core.storage

enum class AssistantStatus { STREAMING, DONE, FAILED, REFUSED }
