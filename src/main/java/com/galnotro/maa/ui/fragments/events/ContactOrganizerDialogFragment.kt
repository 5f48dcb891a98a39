/*
 * A dialog shows an organizer's avatar and name, with optional message and email actions.
 * `newInstance` stores the contact id, email, photo URL and name in the fragment arguments.
 * `onCreateDialog` inflates the layout into an AlertDialog. After the dialog exists,
 * `onActivityCreated` reads the arguments back, fills the views and wires the actions. The message
 * action appears only for a non-blank id, and the email action only for a non-empty email.
 */
package com.galnotro.maa.ui.fragments.events

import android.app.Dialog
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.content.Intent

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.sendbird.SendbirdMessagesService
import com.galnotro.maa.ui.MainActivity

class ContactOrganizerDialogFragment: DialogFragment() {
  
  /**
   * `show()` both creates and displays the dialog. Its views are filled later, in
   * `onActivityCreated`, once `dialog` is set.
   */
  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
    AlertDialog.Builder(requireActivity()).apply {
      val view = LayoutInflater.from(activity).inflate(R.layout.contact_organizer_dialog, null, false)
      setView(view)
    }.show()
  
  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    
    with(ImageUtils) {
      dialog!!.findViewById<ImageView>(R.id.avatar).loadImage(arguments?.getString(ARG_CONTACT_PHOTO_URL), R.drawable.john_doe, R.drawable.john_doe)
    }
    
    dialog!!.findViewById<TextView>(R.id.name).text = arguments?.getString(ARG_CONTACT_NAME)
    dialog!!.findViewById<TextView>(R.id.cancel).setOnClickListener {dismiss()}
    val messageView = dialog!!.findViewById<TextView>(R.id.message)
    val contactId = arguments?.getString(ARG_CONTACT_ID)
    // A null, empty or whitespace-only id hides the message action.
    if (contactId.isNullOrBlank()) {
      messageView.visibility = View.GONE
    }
    else {
      messageView.setOnClickListener {
        // When messaging is off, the dialog stays open and only a toast is shown.
        if (SendbirdMessagesService.isMessagingEnabled()) {
          (activity as MainActivity?)?.navigateToMessageForParticipantId(contactId)
          dismiss()
        } else {
          Toast.makeText(App.instance, "Cannot send message at this time", Toast.LENGTH_LONG).show()
        }
      }
      messageView.visibility = View.VISIBLE
    }
    
    val email = arguments?.getString(ARG_CONTACT_EMAIL)
    val emailView = dialog!!.findViewById<TextView>(R.id.email)
    // `isEmpty` is true for both null and "", so either one hides the email action.
    if (TextUtils.isEmpty(email)) {
      emailView.visibility = View.GONE
    }
    else {
      emailView.setOnClickListener {
        // EXTRA_EMAIL expects an array of recipients. The chooser lets the user pick which app
        // sends the email.
        val emailIntent: Intent = Intent(Intent.ACTION_SEND).apply {
          putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
          type = "text/html"
        }
        startActivity(Intent.createChooser(emailIntent, "Send email"))
        dismiss()
      }
      emailView.visibility = View.VISIBLE
    }
  }
  
  companion object {
    /**
     * Each argument key is prefixed with the class name, as in "<class name>.contactId", so it
     * cannot collide with other bundle keys.
     */
    private val CLASS = ContactOrganizerDialogFragment::class.java.name
    
    private val ARG_CONTACT_ID = CLASS + ".contactId"
    private val ARG_CONTACT_EMAIL = CLASS + ".contactEmail"
    private val ARG_CONTACT_PHOTO_URL = CLASS + ".contactPhotoUrl"
    private val ARG_CONTACT_NAME = CLASS + ".contactName"
    
    /**
     * Any value may be null. A null id removes the message action, and a null email removes the
     * email action.
     */
    fun newInstance(contactId: String?, contactEmail: String?, contactPhotoUrl: String?, contactName: String?): ContactOrganizerDialogFragment =
      ContactOrganizerDialogFragment().apply {
        arguments = Bundle().apply {
          putString(ARG_CONTACT_ID, contactId)
          putString(ARG_CONTACT_EMAIL, contactEmail)
          putString(ARG_CONTACT_PHOTO_URL, contactPhotoUrl)
          putString(ARG_CONTACT_NAME, contactName)
        }
      }
  }
}
