/*
 * Names eight categories of sensitive personal topics, such as age, health and origin.
 */
package com.dralevo.aparte.feature.meeting

enum class SensitiveTopic {
    AGE,
    PREGNANCY,
    FAMILY,
    RELIGION,
    HEALTH,
    MARITAL,
    ORIGIN,
    ORIENTATION,
}
