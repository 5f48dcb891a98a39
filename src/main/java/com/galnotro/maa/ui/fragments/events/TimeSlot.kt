/*
 * Mutable holder of a start and end time, both kept as strings.
 */
package com.galnotro.maa.ui.fragments.events

class TimeSlot(var startTime: String, var endTime: String)
