/*
 * Loads one participant's profile and community list for a fragment and publishes the results
 * through LiveData that the caller observes. The local database is tried first, and the remote
 * services are used only when no row matches. Database results are handed over as open Cursors
 * held in LiveData, so the view model closes the previous cursor before each new query and closes
 * both cursors in onCleared. It also tracks whether the participant is followed and toggles that
 * through the events service. It fetches a message recipient id and exports the participant to the
 * device contacts app by starting an insert or edit intent. Work run through executeAsync reports
 * back with postValue rather than setting values directly.
 */
package com.galnotro.maa.ui.fragments.events

import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.provider.ContactsContract

import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.squareup.picasso.Picasso
import com.galnotro.maa.App
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.connection.ToplinkServiceManager
import com.galnotro.maa.data.db.DbHelper
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel

import java.io.ByteArrayOutputStream

class ParticipantViewModel: BaseLiveViewModel() {

    /**
     * Remote profile of the participant. A non-null value, whether from setMember or an earlier
     * fetch, makes getParticipant skip all loading.
     */
    private val ldMember = MutableLiveData<Toplink.Member>()
    /**
     * Open cursor holding the database profile row. This view model owns it and closes it in
     * closeCursor, before the next query or when cleared.
     */
    private val ldCursor = MutableLiveData<Cursor>()
    private val ldCommunities = MutableLiveData<Array<Toplink.Community>>()
    private val ldCommunitiesCursor = MutableLiveData<Cursor>()
    /**
     * Stays null until getParticipantFollowed reads the table or followParticipant succeeds, so
     * isFollowed can return null.
     */
    private val ldFollowed = MutableLiveData<Boolean>()
    private val ldRecipientId = MutableLiveData<String>()

    val member: Toplink.Member?
        get() = ldMember.value

    fun setMember(member: Toplink.Member) {
        ldMember.value = member
    }

    fun isFollowed(): Boolean? = ldFollowed.value

    fun getRecipientId(): String? = ldRecipientId.value

    // Participant

    private fun getParticipantFromDatabase(participantId: String): Boolean {
        // Closes the cursor from a previous call before a new one replaces it in ldCursor, so
        // repeated loads do not leave cursors open.
        closeCursor()
        return try {
            // Left joins keep the participant row even when it has no organization, contributions
            // or note. Each contribution adds a joined row, and COUNT(contribution_participantId)
            // tallies them as contributionsCount. For example, a participant with 3 contributions
            // yields 3 joined rows that report 3.
            val tables: DbHelper.Tables =
                DbHelper.Tables
                    .from("participant", null)
                    .leftJoin("organization")
                    .on("participant_organizationId", "organization_id")
                    .leftJoin("contribution")
                    .on("participant_id", "contribution_participantId")
                    .leftJoin("participantNote")
                    .on("participant_id", "participantNote_participantId")
            val fields = arrayOf(
                    "participant_id",
                    "participant_photoUrl",
                    "participant_fullName",
                    "participant_englishFullName",
                    "participant_organizationName",
                    "participant_positionTitle",
                    "participant_profile",
                    "participantNote_note",
                    "participant_topLevelOrganizationId",
                    "organization_id",
                    "organization_name",
                    "organization_topLevelOrganizationId",
                    "COUNT(contribution_participantId)contributionsCount")
            val where = "participant_id = ?"
            val whereArgs = arrayOf(participantId)
            val cursor: Cursor? = DbProvider.getInstance().query(false, tables.toString(), fields, where, whereArgs, "participant_id", null, null, null)
            val cursorC: Int? = cursor?.count
            // A null cursor is turned into an exception so the catch returns false and the caller
            // falls back to the service. A non-empty cursor is posted and left open for the
            // observer. An empty one is closed and reported as false.
            when {
                cursorC == null -> throw NullPointerException()
                cursorC > 0 -> {
                    ldCursor.postValue(cursor)
                    true
                }
                else -> { cursor?.close(); false }
            }
        } catch (e: Exception) {
            Utils.printStackTrace(e)
            false
        }
    }

    /**
     * Only ConnectionException is caught here. On failure nothing is posted, so the member
     * observer simply receives no value.
     */
    private fun getMemberFromFWS(memberId: String) {
        try {
            val member = EventsServiceManager.instance.getUserInfo(memberId)
            ldMember.postValue(member)
        } catch (e: ConnectionException) {
            Utils.printStackTrace(e)
        }
    }

    /**
     * The observers are registered on every call. If a member is already held, it is handed
     * straight to memberObserver and nothing is loaded. Otherwise the database is tried first, and
     * the service is called only when that returns false, whether from no matching row or an
     * error.
     */
    fun getParticipant(lifecycleOwner: LifecycleOwner, participantId: String, memberObserver: Observer<Toplink.Member>, cursorObserver: Observer<Cursor>) {
        ldMember.observe(lifecycleOwner, memberObserver)
        ldCursor.observe(lifecycleOwner, cursorObserver)
        val value = ldMember.value
        if (value == null) {
            executeAsync {
                if (!getParticipantFromDatabase(participantId))
                    getMemberFromFWS(participantId)
            }
        } else {
            memberObserver.onChanged(value)
        }
    }

    // Actions

    fun observeFollowed(lifecycleOwner: LifecycleOwner, observer: Observer<Boolean>) {
        ldFollowed.observe(lifecycleOwner, observer)
    }

    fun getParticipantFollowed(participantId: String) {
        executeAsync {
        try {
            val fields = arrayOf("followedParticipant_id")
            val whereArgs = arrayOf(participantId)
            val cursor: Cursor = DbProvider.getInstance().query(false, "followedParticipant", fields, "followedParticipant_id = ?", whereArgs, null, null, null, null)
            // Followed means at least one followedParticipant row has this id. An empty or already
            // closed cursor counts as not followed.
            val followed = if (!cursor.isClosed && cursor.moveToFirst())
                true
            else
                false
            if (!cursor.isClosed)
                cursor.close()
            ldFollowed.postValue(followed)
        } catch (e: Exception) {
            Utils.printStackTrace(e)
        }
        }
    }

    /**
     * The followed argument is the current state, and the opposite service call is made. The
     * negated value is posted only if that call succeeds, so a ConnectionException leaves the
     * state unchanged. For example, followed = true calls unfollowParticipant and posts false.
     */
    fun followParticipant(participantId: String, followed: Boolean) {
        executeAsync {
            try {
                if (followed)
                    EventsServiceManager.instance.unfollowParticipant(participantId)
                else
                    EventsServiceManager.instance.followParticipant(participantId)
                ldFollowed.postValue(!followed)
            } catch (e: ConnectionException) {
                Utils.printStackTrace(e)
            }
        }
    }

    /**
     * Reads the participant's contact fields and hands the first row to insertOrUpdateContact.
     * Nothing happens if no row matches. Any exception thrown while building or starting the
     * contact intent is caught and printed here.
     */
    fun exportParticipant(fragment: Fragment, participantId: String) {
        executeAsync {
            try {
                val tables: DbHelper.Tables =
                    DbHelper.Tables
                        .from("participant", null)
                        .leftJoin("participantNote")
                        .on("participant_id", "participantNote_participantId")
                val columns = arrayOf(
                        "participant_photoUrl",
                        "participant_fullName",
                        "participant_phone",
                        "participant_mobilePhone",
                        "participant_email",
                        "participantNote_note")
                val where = "participant_id = ?"
                val whereArgs = arrayOf(participantId)
                val cursor: Cursor = DbProvider.getInstance().query(false, tables.toString(), columns, where, whereArgs, null, null, null, null)
                cursor.let {
                    if (!it.isClosed) {
                        if (it.moveToFirst()) {
                            val photo: String? = it.getString(it.getColumnIndex("participant_photoUrl"))
                            val name: String? = it.getString(it.getColumnIndex("participant_fullName"))
                            val phone: String? = it.getString(it.getColumnIndex("participant_phone"))
                            val mobile: String? = it.getString(it.getColumnIndex("participant_mobilePhone"))
                            val email: String? = it.getString(it.getColumnIndex("participant_email"))
                            val note: String? = it.getString(it.getColumnIndex("participantNote_note"))
                            insertOrUpdateContact(fragment, photo, name, phone, mobile, email, note)
                        }
                        it.close()
                    }
                }
            } catch (e: Exception) {
                Utils.printStackTrace(e)
            }
        }
    }

    /**
     * Looks for an existing contact by the participant's email. A match leads to ACTION_EDIT on
     * its lookup URI, and no match leads to an insert intent. The photo, phone, mobile and email
     * rows travel in the Insert.DATA extra and the name in the NAME extra. The note is sent as the
     * NOTES extra for a new contact, but is written straight into the provider for an existing
     * one.
     */
    private fun insertOrUpdateContact(fragment: Fragment, photo: String?, name: String?, phone: String?, mobile: String?, email: String?, note: String?) {
        val contactUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI, Uri.encode(email))
        val projection = arrayOf(
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.Data.RAW_CONTACT_ID,
                ContactsContract.Data._ID,
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.LOOKUP_KEY)
        val cursor = App.instance.contentResolver.query(contactUri, projection, null, null, null)!!
        var contactId: String? = null
        var rawContactId: String? = null
        var lookupUri: Uri? = null
        // Only the first matching contact is used. lookupUri stays null when no contact has this
        // email, and that null selects the insert path below.
        if (cursor.moveToFirst()) {
            contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID))
            rawContactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID))
            lookupUri = ContactsContract.Contacts.getLookupUri(cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID)), cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY)))
        }
        cursor.close()
        var intent: Intent
        if (lookupUri == null) {
            intent = Intent(ContactsContract.Intents.Insert.ACTION)
            intent.type = ContactsContract.RawContacts.CONTENT_TYPE
        } else {
            intent = Intent(Intent.ACTION_EDIT)
            intent.setDataAndType(lookupUri, ContactsContract.Contacts.CONTENT_ITEM_TYPE)
            intent.putExtra("finishActivityOnSaveCompleted", true)
        }
        val cpo = ArrayList<ContentValues>()
        // The list is stored in the intent before it is filled. The rows added below still go with
        // it, because extras are parcelled only when startActivity runs.
        intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, cpo)
        // Photo
        try {
            // Picasso's get() downloads the image synchronously and throws on failure. In that
            // case the catch below leaves only the photo row out, and the rest of the export
            // continues.
            val image: Bitmap = Picasso.with(App.instance).load(photo).get()
            val stream = ByteArrayOutputStream()
            // Quality 100 keeps the JPEG at its highest setting. The resulting bytes are what the
            // contacts app receives as the photo.
            image.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            val photoBytes = stream.toByteArray()
            val values = ContentValues()
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
            values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, photoBytes)
            cpo.add(values)
        } catch (e: Exception) {
            Utils.printStackTrace(e)
        }
        // FullName
        intent.putExtra(ContactsContract.Intents.Insert.NAME, name)
        // Phone
        val valuesPhone = ContentValues()
        valuesPhone.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
        valuesPhone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
        valuesPhone.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MAIN)
        // Marks the main number as the contact's primary phone. The mobile row below does not set
        // this flag.
        valuesPhone.put(ContactsContract.Data.IS_PRIMARY, true)
        cpo.add(valuesPhone)
        // Mobile
        val valuesMobile = ContentValues()
        valuesMobile.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
        valuesMobile.put(ContactsContract.CommonDataKinds.Phone.NUMBER, mobile)
        valuesMobile.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
        cpo.add(valuesMobile)
        // Email
        val valuesEmail = ContentValues()
        valuesEmail.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
        valuesEmail.put(ContactsContract.CommonDataKinds.Email.DATA, email)
        valuesEmail.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
        cpo.add(valuesEmail)
        // Note
        if (lookupUri == null)
            intent.putExtra(ContactsContract.Intents.Insert.NOTES, note)
        else {
            // Limits the update to the note row of the matched raw contact. If that contact has no
            // note row yet, zero rows match and the note is not written.
            val where = "${ContactsContract.Data.CONTACT_ID} = ? AND ${ContactsContract.Data.RAW_CONTACT_ID} = ? AND ${ContactsContract.Data.MIMETYPE} = ?"
            // lookupUri is non-null only in the branch that also read contactId and rawContactId
            // from the same cursor row.
            val whereArgs = arrayOf(contactId!!, rawContactId!!, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
            val operations = ArrayList<ContentProviderOperation>()
            val opUpdateNote = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
            opUpdateNote.withSelection(where, whereArgs)
            opUpdateNote.withValue(ContactsContract.CommonDataKinds.Note.NOTE, note)
            operations.add(opUpdateNote.build())
            try {
                // A failed batch is only printed, and the edit screen still opens without the new
                // note.
                App.instance.contentResolver.applyBatch(ContactsContract.AUTHORITY, operations)
            } catch (e: Exception) {
                Utils.printStackTrace(e)
            }
        }
        // The contacts screen is started from the given fragment after all extras are in place.
        fragment.startActivity(intent)
    }

    // Communities

    private fun getCommunitiesFromDatabase(participantId: String): Boolean {
        closeCommunitiesCursor()
        return try {
            // Inner joins keep only participants with at least one forum network. A participant
            // without any returns no rows, so the call reports false and the service is used.
            val tables: DbHelper.Tables =
                DbHelper.Tables
                    .from("participant", null)
                    .join("participantForumNetwork")
                    .on("participant_id", "participantForumNetwork_participantId")
                    .join("forumNetwork")
                    .on("participantForumNetwork_forumNetworkId", "forumNetwork_id")
            val columns = arrayOf(
                    "participantForumNetwork._id",
                    "forumNetwork_id",
                    "forumNetwork_forumCommunity",
                    "forumNetwork_photoUrl")
            val where = "participant_id = ?"
            val whereArgs = arrayOf(participantId)
            val cursor: Cursor = DbProvider.getInstance().query(false, tables.toString(), columns, where, whereArgs, null, null, null, null)
            // A non-empty cursor is posted and stays open until closeCommunitiesCursor runs on the
            // next load or in onCleared.
            if (cursor.count > 0) {
                ldCommunitiesCursor.postValue(cursor)
                true
            } else
                false
        } catch (e: Exception) {
            Utils.printStackTrace(e)
            false
        }
    }

    private fun getCommunitiesFromCI(memberId: String) {
        try {
            // Posts the communities returned by the service. On a ConnectionException nothing is
            // posted.
            val communities = ToplinkServiceManager.instance.getUserCommunities(memberId)
            ldCommunities.postValue(communities)
        } catch (e: ConnectionException) {
            Utils.printStackTrace(e)
        }
    }

    /**
     * The check looks only at ldCommunities, the service result. A database cursor from an earlier
     * call does not stop a reload: each call closes it and queries the database again.
     */
    fun getCommunities(lifecycleOwner: LifecycleOwner, participantId: String, observer: Observer<Array<Toplink.Community>>, cursorObserver: Observer<Cursor>) {
        ldCommunities.observe(lifecycleOwner, observer)
        ldCommunitiesCursor.observe(lifecycleOwner, cursorObserver)
        executeAsync {
        if (ldCommunities.value == null) {
                if (!getCommunitiesFromDatabase(participantId))
                    getCommunitiesFromCI(participantId)
            }
        }
    }

    /**
     * The id is fetched from the service on every call, and whatever it returns is posted,
     * including null.
     */
    fun getRecipientId(lifecycleOwner: LifecycleOwner, participantId: String, observer: Observer<String>) {
        ldRecipientId.observe(lifecycleOwner, observer)
        executeAsync {
        try {
            val recipientId: String? = EventsServiceManager.instance.getMessageRecipientId(participantId)
            ldRecipientId.postValue(recipientId)
        } catch (e: ConnectionException) {
            Utils.printStackTrace(e)
        }
        }
    }

    /**
     * Closes both cursors once the view model is cleared, since their observers no longer use
     * them.
     */
    override fun onCleared() {
        super.onCleared()
        closeCursor()
        closeCommunitiesCursor()
    }

    /**
     * Closes the cursor but leaves it stored in ldCursor. A later call therefore sees it as closed
     * and skips it.
     */
    private fun closeCursor() {
        ldCursor.value?.let {
            if (!it.isClosed)
                it.close()
        }
    }

    private fun closeCommunitiesCursor() {
        ldCommunitiesCursor.value?.let {
            if (!it.isClosed)
                it.close()
        }
    }

}
