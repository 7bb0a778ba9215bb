package com.dralevo.aparte.core.audit

/** Thrown for a host that is not among the possible destinations. */
class BlockedHostException(val host: String) :
  RuntimeException("$host is not in Aparte's list of possible destinations")
