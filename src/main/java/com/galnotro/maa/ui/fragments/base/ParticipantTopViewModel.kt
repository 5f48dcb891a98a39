/*
 * Loads one participant's details on a background task, first from the local database and, if no
 * row matches, from the events service. loadParticipantTop binds the caller's observers to the two
 * LiveData fields, then posts either the query cursor to ldCursor or the fetched member to
 * ldMember, so each call feeds at most one of them.
 */
package com.galnotro.maa.ui.fragments.base

import android.database.Cursor
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.db.DbHelper
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.data.toplink.Toplink

class ParticipantTopViewModel : BaseLiveViewModel() {

    val ldCursor = MutableLiveData<Cursor>()
    val ldMember = MutableLiveData<Toplink.Member>()

    fun loadParticipantTop(lifecycleOwner: LifecycleOwner, participantId: String?, cursorObserver: Observer<Cursor>, memberObserver: Observer<Toplink.Member?>) {

        // Removing the owner's earlier observers first means repeated calls leave only the newest
        // observer pair, instead of several observers all receiving each value.
        ldCursor.removeObservers(lifecycleOwner)
        ldCursor.observe(lifecycleOwner, cursorObserver)
        ldMember.removeObservers(lifecycleOwner)
        ldMember.observe(lifecycleOwner, memberObserver)

        executeAsync {
            // Left joins keep the participant row even when no matching organization, contribution
            // or user row exists.
            val tables = DbHelper.Tables.from("participant", null)
                    .leftJoin("organization")
                    .on("participant_organizationId", "organization_id")
                    .leftJoin("contribution")
                    .on("participant_id", "contribution_participantId")
                    .leftJoin("user")
                    .on("participant_id", "user_id")
                    .toString()

            val projection = arrayOf("participant_photoUrl", "participant_fullName",
                    "participant_organizationName", "participant_positionTitle", "participant_topLevelOrganizationId", "organization_id",
                    "organization_name", "organization_topLevelOrganizationId")
            val selection = "participant_id = ?"
            val selectionArgs = arrayOf(participantId)

            val cursor = DbProvider.getInstance().query(false, tables, projection, selection, selectionArgs,
                    null, null, null, null)

            // An empty result means the participant is not stored locally; the open cursor is
            // handed to ldCursor observers.
            if (cursor.count > 0) {
                ldCursor.postValue(cursor)
            } else {
                // This empty cursor is not passed on, so it is closed here before the service
                // fallback.
                cursor.close()
                try {
                    val member = EventsServiceManager.instance.getUserInfo(participantId)
                    ldMember.postValue(member)
                } catch (e: ConnectionException) {
                    Utils.printStackTrace(e)
                }
            }
        }
    }
}
