/*
 * Distinguishes two roles, user and assistant, with no further values.
 */
package com.dralevo.aparte.ai.llm

enum class Role { USER, ASSISTANT }
