/*
 * Five canned replies; PrepStrings gives each a button label and a message.
 */
package com.dralevo.aparte.feature.meeting

enum class PrepReply {
    SKIP,
    SAVE_CONTEXT,
    PREPARE,
    NOT_NOW,
    SAVE_PREP,
}
