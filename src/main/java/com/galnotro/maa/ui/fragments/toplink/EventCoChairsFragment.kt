/*
 * Lists an event's co-chairs on the shared member list screen from BaseMembersFragment. The
 * co-chairs arrive through newInstance, are moved into EventDetailsViewModel when the view is
 * created, and are then served to the base class from there as a single page.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.data.toplink.Toplink.Member
import com.galnotro.maa.ui.fragments.base.BaseMembersFragment

class EventCoChairsFragment : BaseMembersFragment() {

    /**
     * Set only by newInstance and not saved in the arguments, so a fragment rebuilt by the system
     * starts with it null and depends on the view model still holding the list.
     */
    private var mInitCoChairs: Array<Member>? = null
    private var mViewModel: EventDetailsViewModel? = null

    companion object {
        private val CLASS: String = EventCoChairsFragment::class.java.name

        val ARG_EVENT_ID = "$CLASS.eventId"

        fun newInstance(
            coCharis: Array<Member>,
            eventId: String?,
            eventName: String?
        ): EventCoChairsFragment {
            val coChairFragment: EventCoChairsFragment = EventCoChairsFragment()
            coChairFragment.mInitCoChairs = coCharis
            val args = Bundle()
            args.putString(ARG_EVENT_ID, eventId)
            args.putString(ARG_TITLE, eventName)
            coChairFragment.arguments = args
            return coChairFragment
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mViewModel = ViewModelProvider(this).get(EventDetailsViewModel::class.java)
        // A list already held by the view model takes priority, so a recreated view keeps that
        // list; the field is cleared afterwards either way.
        if (mViewModel?.getCoChairs() == null) mViewModel?.setCoChairs(mInitCoChairs)
        mInitCoChairs = null
    }

    @Throws(ConnectionException::class)
    override fun getMembers(listOffset: Int): Array<Member>? {
        // All co-chairs are returned at offset 0 and null for any later offset, so no further
        // pages are loaded.
        return if (listOffset == 0) mViewModel?.getCoChairs() else null
    }
}
