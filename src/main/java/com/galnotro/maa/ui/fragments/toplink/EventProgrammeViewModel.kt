/*
 * Fetches an event's sessions through executeAsync, sorts them by start time and interleaves
 * day-header strings so a list can show one header per day. The resulting row list, or any
 * exception thrown while building it, is posted to a separate LiveData. observeProgramme attaches
 * a lifecycle owner to both streams, and getProgramme reads the last list posted.
 */
package com.galnotro.maa.ui.fragments.toplink

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel

class EventProgrammeViewModel : BaseLiveViewModel() {
    /**
     * Rows are mixed: String entries are headers, and every other entry is a session.
     */
    private val ldProgramme = MutableLiveData<ArrayList<Any>>()
    private val ldProgrammeError = MutableLiveData<Exception>()

    fun loadEventProgramme(eventId: String?) {
        executeAsync {
            try {
                // A null eventId throws at !!, and the catch below turns that into an error post.
                val programme = EventsServiceManager.instance.getToplinkEventProgrammeAllPages(eventId!!)

                if (programme.size > 1) {
                    programme.sortBy { it.startTimeMillis }
                }

                // A day header row is placed before the first session of each day
                val data = arrayListOf<Any>()
                var lastDateAdded: String? = null
                programme.forEach { session ->
                    val sessionDate = Utils.formatLocalDateTIme(session.startDatetime, "EEEE dd MMM")
                    if (sessionDate != null) {
                        // The very first row is an empty string ahead of the first header. For
                        // example, sessions on Monday, Monday and Tuesday give "", Monday, s1, s2,
                        // Tuesday, s3.
                        if (data.size == 0) {
                            data.add("")
                            data.add(sessionDate)
                            lastDateAdded = sessionDate
                        } else {
                            // Only the last header is compared, so the sort above is what keeps
                            // each day to one header.
                            if (lastDateAdded != sessionDate)
                            {
                                data.add(sessionDate)
                                lastDateAdded = sessionDate
                            }
                        }
                    }
                    data.add(session)
                }

                // postValue may be called from any thread; observers receive the value on the main
                // thread.
                ldProgramme.postValue(data)
            } catch (e: Exception) {
                Utils.printStackTrace(e)
                ldProgrammeError.postValue(e)
            }
        }
    }

    fun getProgramme(): ArrayList<Any>?
    {
        return ldProgramme.value
    }

    fun observeProgramme(owner: LifecycleOwner, observer: Observer<ArrayList<Any>>, errorObserver: Observer<Exception>) {
        ldProgramme.observe(owner, observer)
        ldProgrammeError.observe(owner, errorObserver)
    }
}
