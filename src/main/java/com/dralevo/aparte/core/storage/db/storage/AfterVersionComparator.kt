/*
 * Orders SQLDelight AfterVersion migration callbacks by their afterVersion number, so sorting puts
 * lower versions first.
 */
package com.dralevo.aparte.core.storage.db.storage

import app.cash.sqldelight.db.AfterVersion
import kotlin.comparisons.compareValues

class AfterVersionComparator : Comparator<AfterVersion> {
  override fun compare(o1: AfterVersion, o2: AfterVersion): Int {
      return compareValues(o1.afterVersion, o2.afterVersion)
  }
}
