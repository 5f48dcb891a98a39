/*
 * Lists the fixed reminder choices, each shown by its label; minutes holds the lead time, where -1
 * means no reminder and 0 means at start.
 */
package com.galnotro.maa.common

class Alarm private constructor(private val text: String, var minutes: Int) {

  override fun toString(): String {
    return text
  }

  companion object {
    val VALUES = arrayOf(
      Alarm("None", -1),
      Alarm("At time of event", 0),
      Alarm("5 minutes before", 5),
      Alarm("15 minutes before", 15),
      Alarm("30 minutes before", 30),
      Alarm("1 hour before", 60),
      Alarm("2 hours before", 120))
  }
}
