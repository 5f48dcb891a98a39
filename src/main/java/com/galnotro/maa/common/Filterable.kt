package com.galnotro.maa.common

import android.os.Bundle

interface Filterable {
  val filters: Bundle?

  /**
   * Applies [filter] to this component.
   *
   * @param filter the filter bundle to apply
   */
  fun filter(filter: Bundle?, reset: Boolean)

  companion object {
    val CLASS = Filterable::class.java.name
    val ARG_FILTERS = CLASS + ".filters"
    val FILTER_TEXT = CLASS + ".filterText"
  }
}
