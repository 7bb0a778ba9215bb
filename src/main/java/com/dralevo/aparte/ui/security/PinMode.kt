package com.dralevo.aparte.ui.security

/** Which PIN flow the form is running. */
enum class PinMode { CREATE, CHANGE, REMOVE, TOUCH_ID }
