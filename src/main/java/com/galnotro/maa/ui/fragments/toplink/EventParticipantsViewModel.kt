/*
 * Loads every page of an event's participants on a background task and sorts them by last name,
 * then first name. It then marks which of them appear in the locally stored followed-participant
 * table, which yields a second, separately sorted list. Both lists, or the exception on failure,
 * are posted to LiveData. Callers register through observeParticipants and can read the followed
 * list through followedParticipants.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.database.Cursor
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.db.DbHelper
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel

class EventParticipantsViewModel : BaseLiveViewModel() {

	internal val ldParticipants = MutableLiveData<ArrayList<Toplink.Member>>()
	internal val ldParticipantsError = MutableLiveData<Exception>()
	internal val ldFollowedParticipants = MutableLiveData<ArrayList<Toplink.Member>>()

	val followedParticipants: ArrayList<Toplink.Member>? get() {
		return ldFollowedParticipants.value
	}

	val participants: ArrayList<Toplink.Member>? get() {
		return ldParticipants.value
	}

	fun loadEventParticipants(eventId: String) {
		executeAsync {
			var cursor: Cursor? = null
			try {
				val participants = EventsServiceManager.instance.getToplinkEventParticipantsAllPages(eventId)
				// Uses the comparator below, for example Brown Zoe before Smith Ann, and Smith Ann
				// before Smith Bob.
				participants.sortWith(comparator)

				val tableFollowedParticipant = DbHelper.Tables.from("followedParticipant", null).toString()
				val columns = arrayOf("followedParticipant_id")

				// Indexes participants by id for the cursor lookups; members without an id are
				// dropped, and a repeated id keeps the last member.
				val participantsMap = participants.mapNotNull {
					it.id?.let { id ->
						Pair(id, it)
					}
				}.toMap(LinkedHashMap())

				val followedParticipants = ArrayList<Toplink.Member>()

				// Reads every stored followed id, including ids that belong to other events; the
				// containsKey check keeps only those in this event.
				cursor = DbProvider.getInstance().query(false, tableFollowedParticipant, columns, null, null, null, null, null, null)
				if (cursor != null && cursor.moveToFirst()) {
					do {
						val participantId =
							cursor.getString(cursor.getColumnIndex("followedParticipant_id"))
						if (participantsMap.containsKey(participantId)) {
							participantsMap[participantId]?.let { participant ->
								followedParticipants.add(participant)
							}
						}
					} while (cursor.moveToNext())
				}

				// Sorts again because the list was built in database row order, not participant
				// order.
				followedParticipants.sortWith(comparator)

				// Posting the followed list first means it is already set when participant
				// observers run.
				ldFollowedParticipants.postValue(followedParticipants)
				ldParticipants.postValue(participants)
			} catch (e: Exception) {
				Utils.printStackTrace(e)
				// On any failure the error is posted and both lists keep their previous values.
				ldParticipantsError.postValue(e)
			} finally {
				// Closes the cursor on both the success and the failure path.
				cursor?.close()
			}
		}
	}

	internal val comparator = compareBy<Toplink.Member>({
		it.last_name
	}, {
		it.first_name
	})

	fun observeParticipants(owner: LifecycleOwner, observer: Observer<ArrayList<Toplink.Member>>, errorObserver: Observer<Exception>) {
		this.ldParticipants.observe(owner, observer)
		this.ldParticipantsError.observe( owner, errorObserver )
	}

}
