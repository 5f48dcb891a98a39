/*
 * Loads the contributors of one session from the local database in the background and delivers
 * them through LiveData. getContributors first rebinds the caller's observer, then queries
 * contributions joined with participant, follow and note data, and posts the resulting array.
 */
package com.galnotro.maa.ui.fragments.base

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.galnotro.maa.data.db.DbHelper
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.data.toplink.Toplink

class SessionViewModel : BaseLiveViewModel() {
    /**
     * Holds the latest result. It is null when the provider returned no cursor and an empty array
     * when no rows matched.
     */
    private val ldContributors = MutableLiveData<Array<Toplink.Session.Contributor>?>()

    fun getContributors(owner: LifecycleOwner, sessionId: String, observer: (Array<Toplink.Session.Contributor>?)->Unit) {
        // Removing first stops repeated calls from the same owner from stacking duplicate
        // observers.
        ldContributors.removeObservers(owner)
        ldContributors.observe(owner, Observer { observer(it) })

        executeAsync {
            // Left joins keep contributions that have no matching participant, follow or note row;
            // those columns come back null.
            var from = DbHelper.Tables.from("contribution", null)
            from = from.leftJoin("participant").on("participant_id", "contribution_participantId")
            from = from.leftJoin("followedParticipant").on("participant_id", "followedParticipant_id")
            from = from.leftJoin("participantNote").on("participant_id", "participantNote_participantId")

            val query = from.toString()

            val columns = arrayOf(
                    "contribution._id",
                    "contribution_participantId",
                    "contribution_photoURL",
                    "contribution_participantName",
                    "contribution_organizationName",
                    "contribution_organizationId",
                    "contribution_position",
                    "contribution_type",
                    "followedParticipant_id",
                    "participantNote_note",
                    "participant_id",
                    "participant_englishFullName")

            val where = "contribution_sessionId = ?"
            val whereArgs = arrayOf(sessionId)
            val groupBy: String? = null
            val having: String? = null
            // Rows are grouped by contribution type, then sorted case-insensitively by sort name
            // and first name.
            val orderBy = "contribution_type, participant_sortByName COLLATE NOCASE, participant_firstName COLLATE NOCASE"
            val limit: String? = null

            val c = DbProvider.getInstance().query(false, query, columns, where, whereArgs, groupBy, having, orderBy, limit)

            // use closes the cursor even if loadFromCursor throws. An empty cursor yields an empty
            // array, not null.
            val data = if(c == null) null else c.use {
                val contributors = ArrayList<Toplink.Session.Contributor>()
                if(it.moveToFirst()) {do {contributors.add(Toplink.Session.Contributor.loadFromCursor(it))}while(it.moveToNext())}
                contributors.toTypedArray()
            }

            // postValue can be called from a background thread and delivers the value to observers
            // on the main thread.
            ldContributors.postValue(data)
        }
    }


}
