/*
 * A plain holder of four strings: language, title, done and failed.
 */
package com.dralevo.aparte.core.accounts

data class ReturnPage(
    val language: String,
    val title: String,
    val done: String,
    val failed: String,
)
