/*
 * Binds an option's label and detail text to one command call.
 */
package com.dralevo.aparte.ai.skills

data class AppChoice(
    val label: String,
    val detail: String,
    val call: AppCommandCall,
) {
    companion object {
        const val ID = "id"
    }
}
