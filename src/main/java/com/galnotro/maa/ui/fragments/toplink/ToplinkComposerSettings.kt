/*
 * Shows a publishing options screen for a composer, with an optional "notify members" row and an
 * always shown "remember" row. newInstance keeps the target object and advertise flag in plain
 * fields. onViewCreated copies them into a fragment-scoped view model and reads the settings
 * object back to build both rows. The notify row appears only for a community the user manages,
 * per isManager, and its checked state goes to the target fragment's onActivityResult when back is
 * released. The remember checkbox writes to Toplink.ComposerSettings on every change.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.galnotro.maa.R
import com.galnotro.maa.data.RequestCode
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.widgets.RoundedCornersImageView

class ToplinkComposerSettings : Fragment() {

    private var mViewModel: ToplinkComposerSettingsViewModel? = null
    /**
     * This is set only by newInstance. When it is null, onViewCreated leaves the view model's
     * current values untouched.
     */
    private var objectForInitialization: ToplinkComposerSettingsObject? = null
    private var willAdvertiseForInitialisation: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = inflater.inflate(
            R.layout.toplink_composer_settings, container, false
        )

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val mainToolbar = view.findViewById<View>(R.id.main_toolbar) as Toolbar
        (activity as AppCompatActivity?)?.setSupportActionBar(mainToolbar)

        mViewModel = ViewModelProvider(this)[ToplinkComposerSettingsViewModel::class.java]
        // The copy happens only when init values exist, so a fragment built without newInstance
        // keeps whatever the view model already holds.
        if (objectForInitialization != null) {
            if (mViewModel != null) {
                mViewModel!!.settingsObject = objectForInitialization
            }
            if (mViewModel != null) {
                mViewModel!!.advertise = willAdvertiseForInitialisation
            }
        }
        // With no view model this is null, and both rows then get null type and name.
        val settingsObject = if (mViewModel != null) mViewModel!!.settingsObject else null
        val notifyPreferenceView = view.findViewById<View>(R.id.notify_preference)
        // A null objectType hides the notify row without calling isManager.
        if (settingsObject?.objectType != null && isManager(
                settingsObject.objectType,
                settingsObject.objectId
            )
        ) {
            notifyPreferenceView.visibility = View.VISIBLE
            val imageView =
                notifyPreferenceView.findViewById<View>(R.id.image) as RoundedCornersImageView
            imageView.setImageResource(R.drawable.icon_target_rounded)
            val textView = notifyPreferenceView.findViewById<TextView>(R.id.text)
            textView.setText(R.string.notify_members)
            val footerTextView = notifyPreferenceView.findViewById<TextView>(R.id.footer_text)
            footerTextView.text = getString(
                R.string.all_members_of,
                settingsObject?.objectName
            )
            val checkBox = notifyPreferenceView.findViewById<CheckBox>(R.id.checkbox)
            // The initial state is the advertise flag given to newInstance, passed through the
            // view model, and is false when there is no view model.
            checkBox.isChecked = mViewModel != null && mViewModel!!.advertise

            // The root view must be focusable and focused to receive the back key through the
            // listener below.
            view.isFocusableInTouchMode = true
            view.requestFocus()
            // On back, hand the "notify members" choice to the target fragment
            view.setOnKeyListener { v: View?, keyCode: Int, event: KeyEvent? ->
                if (keyCode == KeyEvent.KEYCODE_BACK && event?.action == KeyEvent.ACTION_UP) {
                    val i = Intent()
                    // The result carries only the checkbox state. The result code is always 0, and
                    // nothing is sent when no target fragment is set.
                    i.putExtra(ToplinkBaseComposer.ARG_NOTIFY_MEMBERS, checkBox.isChecked)
                    if (targetFragment != null) targetFragment!!.onActivityResult(
                        RequestCode.NOTIFY_MEMBERS,
                        0,
                        i
                    )
                }
                // Returning false leaves the back event unconsumed, so normal back handling still
                // runs after the result is sent.
                false
            }
        } else {
            notifyPreferenceView.visibility = View.GONE
        }

        val rememberObjectPreferenceView = view.findViewById<View>(R.id.remember_preference)
        // Unlike the notify row, the remember row is shown whatever the target object is.
        rememberObjectPreferenceView.visibility = View.VISIBLE
        val imageView =
            rememberObjectPreferenceView.findViewById<View>(R.id.image) as RoundedCornersImageView
        imageView.setImageResource(R.drawable.icon_flag)
        val textView = rememberObjectPreferenceView.findViewById<TextView>(R.id.text)
        textView.text =
            context?.getString(R.string.remember_the, settingsObject?.objectType)
        val headerTextView = rememberObjectPreferenceView.findViewById<TextView>(R.id.header_text)
        headerTextView.setText(R.string.publishing_options)
        val footerTextView = rememberObjectPreferenceView.findViewById<TextView>(R.id.footer_text)
        footerTextView.text =
            context?.getString(R.string.your_next_post, settingsObject?.objectName)
        val checkBox = rememberObjectPreferenceView.findViewById<CheckBox>(R.id.checkbox)
        // The checkbox reflects the stored preference, not the view model, and each toggle is
        // saved at once with no confirm step.
        checkBox.isChecked = Toplink.ComposerSettings.getRememberObjectType()
        checkBox.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean -> Toplink.ComposerSettings.setRememberObjectType(isChecked) }
    }

    /**
     * This returns true only when objectType equals "community" and the id resolves through
     * Toplink.Communities.get to a community whose is_manager is set. Any other type, or an id
     * with no community, gives false.
     */
    private fun isManager(objectType: String, objectId: String?): Boolean {
        if (TextUtils.equals(
                objectType,
                "community"
            )
        ) {
            val community = Toplink.Communities.get(objectId)
            if (community != null) {
                return community.`is_manager`
            }
        }
        return false
    }

    companion object {

        fun newInstance(
            objectId: String?,
            objectType: String?,
            objectName: String?,
            willAdvertiseArticle: Boolean
        ): ToplinkComposerSettings {
            // The values wait in fields until onViewCreated hands them to the view model.
            val composer = ToplinkComposerSettings()
            composer.objectForInitialization = ToplinkComposerSettingsObject(
                objectId,
                objectType,
                objectName
            )
            composer.willAdvertiseForInitialisation = willAdvertiseArticle
            return composer
        }
    }
}
