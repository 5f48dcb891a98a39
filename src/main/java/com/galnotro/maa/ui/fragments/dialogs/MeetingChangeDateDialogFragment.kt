/*
 * Proposes a new time for a bilateral meeting from a progress dialog. newInstance stores the
 * meeting id, duration and date in the arguments, and the task lambda, run by the
 * SimpleProgressDialogFragment base, sends them to the event service.
 */
package com.galnotro.maa.ui.fragments.dialogs

import android.os.Bundle
import com.galnotro.maa.common.print
import com.galnotro.maa.connection.EventsServiceManager

class MeetingChangeDateDialogFragment() : SimpleProgressDialogFragment() {
    companion object {
        val CLASS: String = MeetingChangeDateDialogFragment::class.java.name
        private val ARG_MEETING_ID = "$CLASS.meetingId"
        private val ARG_DURATION = "$CLASS.duration"
        private val ARG_DATE = "$CLASS.date"

        fun newInstance(meetingId: String?, duration: String?, date: String?) = MeetingChangeDateDialogFragment().also {
            val args = Bundle()
            args.putString(ARG_MEETING_ID, meetingId)
            args.putString(ARG_DURATION, duration)
            args.putString(ARG_DATE, date)
            it.arguments = args
        }
    }

    /**
     * The task returns true only when the request returns without throwing. A thrown exception is
     * printed and gives false, and missing arguments also give false. The third request argument
     * is always null.
     */
    override val task: () -> Boolean = {
        var dateChanged = false
        arguments?.let { args ->
            try {
                EventsServiceManager.instance.proposeNewTimeToBilateral(
                        args.getString(ARG_MEETING_ID),
                        args.getString(ARG_DURATION),
                        null,
                        args.getString(ARG_DATE))
                dateChanged = true
            } catch (e: Exception) {
                print(e)
            }
        }
        dateChanged
    }
}
