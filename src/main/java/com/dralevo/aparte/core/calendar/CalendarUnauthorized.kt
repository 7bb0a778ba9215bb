/*
 * An unchecked exception that takes no arguments and always carries the message "unauthorized".
 */
package com.dralevo.aparte.core.calendar

class CalendarUnauthorized : RuntimeException("unauthorized")
