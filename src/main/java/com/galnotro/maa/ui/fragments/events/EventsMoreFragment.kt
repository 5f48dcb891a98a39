/*
 * Supplies Type.TYPE_MORE_EVENTS as this BaseMoreFragment's type and adds nothing else.
 */
package com.galnotro.maa.ui.fragments.events

class EventsMoreFragment : BaseMoreFragment() {
    override fun getFragmentType() = Type.TYPE_MORE_EVENTS
}
