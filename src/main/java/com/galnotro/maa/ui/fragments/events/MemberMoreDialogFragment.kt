/*
 * Shows a small dialog of member actions and, for the contacts action, builds a contacts-app
 * intent from the member details stored in the fragment arguments. newInstance packs those details
 * into the arguments, and onCreateDialog reads them back and passes them to
 * MemberMoreViewModel.exportMember once both contacts permissions are granted. exportMember runs
 * its work inside executeAsync. It looks up an existing contact by e-mail, picks an insert or edit
 * intent, and attaches data rows for photo, phones and e-mail. It then posts the intent through
 * ldIntent, whose observer starts the activity and dismisses the dialog.
 */
package com.galnotro.maa.ui.fragments.events

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import coil.Coil
import coil.request.ImageRequest
import coil.target.Target
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.foo
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel
import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch

class MemberMoreDialogFragment : DialogFragment() {

    /**
     * Inflates the layout with a null parent, wires three click targets and wraps the view in a
     * plain AlertDialog; if the fragment has no activity, view stays null and the dialog is built
     * without content.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = activity?.layoutInflater?.inflate(R.layout.more_member, null)
        view?.findViewById<View>(R.id.more)?.setOnClickListener {
        }
        view?.findViewById<View>(R.id.contacts)?.setOnClickListener {
            // Nothing happens when the fragment is detached or was created without an id, even if
            // the other details are present.
            activity?.let { fragmentActivity ->
                if (arguments?.getString(ARG_ID) != null) {
                    // Both read and write permission must be granted before any contact lookup or
                    // update is attempted.
                    val writePermission =
                        ContextCompat.checkSelfPermission(fragmentActivity, Manifest.permission.WRITE_CONTACTS)
                    val readPermission =
                        ContextCompat.checkSelfPermission(fragmentActivity, Manifest.permission.READ_CONTACTS)
                    if (writePermission == PackageManager.PERMISSION_GRANTED &&
                        readPermission == PackageManager.PERMISSION_GRANTED
                    ) {
                        // The view model is scoped to this dialog, and the dialog is passed as
                        // lifecycle owner, so the intent is delivered only while the dialog is
                        // started.
                        ViewModelProvider(this).get(MemberMoreViewModel::class.java).exportMember(
                            this,
                            arguments?.getString(ARG_PHOTO_URL),
                            arguments?.getString(ARG_NAME),
                            arguments?.getString(ARG_PHONE),
                            arguments?.getString(ARG_MOBILE),
                            arguments?.getString(ARG_EMAIL)
                        ) {
                            startActivity(it)
                            // Dismisses once the background lookup has posted its intent.
                            dismiss()
                        }
                    } else {
                        // When either permission is missing, this click asks for both and exports
                        // nothing in this pass.
                        requestPermissions(
                            arrayOf(
                                Manifest.permission.READ_CONTACTS,
                                Manifest.permission.WRITE_CONTACTS
                            ), 1000
                        )
                    }
                }
            }
        }
        view?.findViewById<View>(R.id.share)?.setOnClickListener {
            foo()
        }
        return AlertDialog.Builder(context).setView(view).create()
    }

    /**
     * Carries the intent built inside executeAsync back to the observer through ldIntent, using
     * postValue so it can be set off the main thread.
     */
    class MemberMoreViewModel : BaseLiveViewModel() {
        val ldIntent = MutableLiveData<Intent>()

        fun exportMember(
            owner: LifecycleOwner,
            photoUrl: String?,
            name: String?,
            phone: String?,
            mobile: String?,
            email: String?,
            obserber: (intent: Intent) -> Unit,
        ) {
            // Dropping earlier observers first keeps repeated taps from stacking callbacks, so a
            // posted intent reaches only the latest observer.
            ldIntent.removeObservers(owner)
            ldIntent.observe(owner) {
                obserber(it)
            }
            // Any exception in this block is only logged, so no intent is posted and the dialog
            // stays open.
            executeAsync {
                try {
                    var contactId: String? = null
                    var rawContactId: String? = null
                    var lookUpKey: Uri? = null
                    // The e-mail lookup URI matches data rows whose address equals the member's
                    // e-mail; Uri.encode escapes it for use as a path segment.
                    val contactLookupUri = Uri.withAppendedPath(
                        ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI,
                        Uri.encode(email)
                    )
                    // Only CONTACT_ID, RAW_CONTACT_ID and LOOKUP_KEY are read below, and they are
                    // found by column name, not by the numbered positions.
                    val projectionAll = arrayOf(
                        ContactsContract.Data.CONTACT_ID, //0
                        ContactsContract.Contacts.Data.RAW_CONTACT_ID, //1
                        ContactsContract.Data._ID, //2
                        ContactsContract.Contacts._ID, //3
                        ContactsContract.Data.LOOKUP_KEY //4
                    )
                    val baseUri = App.instance.contentResolver.query(
                        contactLookupUri,
                        projectionAll,
                        null,
                        null,
                        null
                    )
                    var intent: Intent? = null
                    // Only the first matching row is used, so if several contacts share the
                    // e-mail, the one the provider returns first is edited.
                    if (baseUri?.moveToFirst() == true) {
                        contactId = baseUri.getString(baseUri.getColumnIndex(ContactsContract.Data.CONTACT_ID))
                        rawContactId = baseUri.getString(baseUri.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID))
                        // Combines the numeric contact id with the lookup key into the URI that
                        // the edit intent targets.
                        lookUpKey = ContactsContract.Contacts.getLookupUri(
                            baseUri.getLong(
                                baseUri.getColumnIndex(ContactsContract.Data.CONTACT_ID)
                            ),
                            baseUri.getString(baseUri.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY))
                        )
                    }
                    baseUri?.close()
                    // Insert a new contact, or edit the one already matching the e-mail
                    if (lookUpKey == null) {
                        // No match: ACTION_INSERT with the raw-contacts type opens a new-contact
                        // screen prefilled from the extras below.
                        intent = Intent(Intent.ACTION_INSERT)
                        intent.type = ContactsContract.RawContacts.CONTENT_TYPE
                    } else {
                        // A match opens that contact for editing, and the extra asks the editor to
                        // finish after saving.
                        intent = Intent(Intent.ACTION_EDIT).apply {
                            setDataAndType(lookUpKey, ContactsContract.Contacts.CONTENT_ITEM_TYPE)
                            putExtra("finishActivityOnSaveCompleted", true)
                        }
                    }
                    val data = ArrayList<ContentValues>()
                    // The list is attached to the intent before any rows are added, and the intent
                    // is sent only later, from the observer.
                    intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data)

                    try {
                        // The photo loads asynchronously and this thread waits for it. Its row is
                        // added only in onSuccess, and errors leave the contact without a photo.
                        val photoLatch = CountDownLatch(1)
                        // enqueue returns at once and the result arrives through the Target below,
                        // so the latch is what puts the photo row ahead of the phone and e-mail
                        // rows.
                        Coil.imageLoader(App.instance).enqueue(
                            ImageRequest.Builder(App.instance)
                                .data(photoUrl)
                                .target(
                                    object : Target {
                                        override fun onStart(placeholder: Drawable?) {
                                        }

                                        override fun onError(error: Drawable?) {
                                            photoLatch.countDown()
                                        }

                                        override fun onSuccess(result: Drawable) {
                                            val bitmap = (result as BitmapDrawable).bitmap
                                            val byteArrayOutputStream = ByteArrayOutputStream()
                                            // Re-encodes the decoded bitmap as JPEG at full
                                            // quality, because the PHOTO column takes raw image
                                            // bytes.
                                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
                                            val bitmapData: ByteArray =
                                                byteArrayOutputStream.toByteArray()

                                            val values = ContentValues()
                                            values.put(
                                                ContactsContract.Data.MIMETYPE,
                                                ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
                                            )
                                            values.put(
                                                ContactsContract.CommonDataKinds.Photo.PHOTO,
                                                bitmapData
                                            )
                                            // The row is added before countDown, so the waiting
                                            // thread sees it once await returns.
                                            data.add(values)
                                            photoLatch.countDown()
                                        }
                                    }
                                )
                                .build()
                        )
                        // Blocks until onSuccess or onError has counted down once.
                        photoLatch.await()
                    } catch (e: Exception) {
                        Utils.printStackTrace(e)
                    }

                    intent.apply {
                        // The name goes in as a plain extra, while the phone and e-mail values
                        // travel as data rows.
                        putExtra(ContactsContract.Intents.Insert.NAME, name)
                    }

                    // The office number is typed MAIN and flagged primary; a null phone still adds
                    // the row, with a null NUMBER.
                    val values1 = ContentValues()
                    values1.put(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                    )
                    values1.put(
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        phone
                    )
                    values1.put(
                        ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.TYPE_MAIN
                    )
                    values1.put(
                        ContactsContract.Data.IS_PRIMARY,
                        true
                    )
                    data.add(values1)

                    // The mobile number gets its own row typed MOBILE, without the primary flag.
                    val values2 = ContentValues()
                    values2.put(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                    )
                    values2.put(
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        mobile
                    )
                    values2.put(
                        ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
                    )
                    data.add(values2)

                    // The e-mail is sent as a work address even when the lookup above already
                    // found a contact with it.
                    val values3 = ContentValues()
                    values3.put(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
                    )
                    values3.put(
                        ContactsContract.CommonDataKinds.Email.TYPE,
                        ContactsContract.CommonDataKinds.Email.TYPE_WORK
                    )
                    values3.put(ContactsContract.CommonDataKinds.Email.ADDRESS, email)
                    data.add(values3)

                    // For an existing contact, a batch update is applied directly to its note
                    // rows, selected by contact id, raw contact id and the note MIME type. A
                    // failure here is logged and the intent is still posted.
                    if (lookUpKey != null) {
                        val noteSelection = ContactsContract.Data.CONTACT_ID + " = ? AND " +
                                ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " +
                                ContactsContract.Data.MIMETYPE + " = ?"
                        val noteSelectionArgs =
                            arrayOf(
                                contactId,
                                rawContactId,
                                ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE
                            )
                        val ops = ArrayList<ContentProviderOperation>()
                        var builder =
                            ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                        builder.withSelection(
                            noteSelection,
                            noteSelectionArgs
                        )

                        try {
                            ops.add(builder.build())
                            App.instance.contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
                        } catch (e: Exception) {
                            Utils.printStackTrace(e)
                        }
                    }
                    // Hands the intent to the main thread, where the observer set in exportMember
                    // starts the activity.
                    ldIntent.postValue(intent)
                } catch (e: Exception) {
                    Utils.printStackTrace(e)
                }
            }
        }
    }

    /**
     * Each argument key is the class's runtime name plus a suffix such as ".email".
     */
    companion object {
        private val CLASS = MemberMoreDialogFragment::class.java.name
        private val ARG_ID = "$CLASS.id"
        private val ARG_PHOTO_URL = "$CLASS.photoUrl"
        private val ARG_NAME = "$CLASS.name"
        private val ARG_ENGLISH_NAME = "$CLASS.englishName"
        private val ARG_PHONE = "$CLASS.phone"
        private val ARG_MOBILE = "$CLASS.mobile"
        private val ARG_EMAIL = "$CLASS.email"

        /**
         * All seven values are stored as strings and may be null; onCreateDialog exports only when
         * the id is non-null.
         */
        fun newInstance(
            id: String?,
            photoUrl: String?,
            name: String?,
            englishName: String?,
            phone: String?,
            mobile: String?,
            email: String?
        ) = MemberMoreDialogFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_ID, id)
                putString(ARG_PHOTO_URL, photoUrl)
                putString(ARG_NAME, name)
                putString(ARG_ENGLISH_NAME, englishName)
                putString(ARG_PHONE, phone)
                putString(ARG_MOBILE, mobile)
                putString(ARG_EMAIL, email)
            }
        }
    }
}
