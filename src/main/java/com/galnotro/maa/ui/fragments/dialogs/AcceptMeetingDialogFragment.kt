/*
 * Accepts a bilateral meeting as the background task of a progress dialog. The meeting and room
 * ids reach the task through the fragment arguments that newInstance sets.
 */
package com.galnotro.maa.ui.fragments.dialogs

import android.os.Bundle
import com.galnotro.maa.common.print
import com.galnotro.maa.connection.EventsServiceManager

/**
 * Progress dialog fragment that accepts a bilateral meeting in a given room
 */
class AcceptMeetingDialogFragment : SimpleProgressDialogFragment() {

    companion object {
        val CLASS = AcceptMeetingDialogFragment::class.java.name
        /**
         * The keys are prefixed with the class name so they stay distinct within the arguments
         * Bundle.
         */
        private val ARG_MEETING_ID = "$CLASS.meetingId"
        private val ARG_ROOM_ID = "$CLASS.roomId"

        /**
         * Helper method to initialize the dialog
         */
        fun newInstance(meetingId: String?, roomId: String?) = AcceptMeetingDialogFragment().apply {
            arguments=Bundle().apply{
                putString(ARG_MEETING_ID, meetingId)
                putString(ARG_ROOM_ID, roomId)
            }
        }
    }

    /**
     * Evaluates to true once acceptBilateralMeeting returns. A thrown exception makes the catch
     * yield null, which the elvis turns into false, and it also gives false when arguments is
     * null.
     */
    override val task = {
        arguments?.let {
            try {
                val meetingId = it.getString(ARG_MEETING_ID)
                val roomId = it.getString(ARG_ROOM_ID)
                EventsServiceManager.instance.acceptBilateralMeeting(meetingId, null, roomId, null)
                true
            } catch (e: Exception) {
                print(e)
                null
            }
        } ?: false
    }
}
