/*
 * Builds the events settings screen as one RecyclerView whose rows are
 * GeneralListConfiguratorObject items, each pairing a data object with a prebuilt view holder
 * whose click override performs that row's action. reloadDatasource rebuilds the whole row list
 * from the current user, shared preferences and package info, then replaces the adapter. It runs
 * when the view is created and again whenever the calendar sync setting may have changed. Enabling
 * calendar sync goes from a row click through a runtime permission request and
 * onRequestPermissionsResult to the calendar chooser, whose result in onActivityResult reloads the
 * list. Logout goes through a confirmation dialog whose OK result clears the sync preference and
 * shows the logout dialog.
 */
package com.galnotro.maa.ui.fragments.events

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.common.runIfStarted
import com.galnotro.maa.data.AppDataLoader
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.data.RequestCode
import com.galnotro.maa.data.User
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.base.general.GeneralAdapter
import com.galnotro.maa.ui.fragments.base.general.GeneralListConfiguratorObject
import com.galnotro.maa.ui.fragments.base.general.viewholders.ImageTextCheckmarkViewHolder
import com.galnotro.maa.ui.fragments.base.general.viewholders.ImageTextObject
import com.galnotro.maa.ui.fragments.base.general.viewholders.ImageTextViewHolder
import com.galnotro.maa.ui.fragments.base.general.viewholders.SimpleListHeaderTextViewHolder
import com.galnotro.maa.ui.fragments.base.general.viewholders.UserViewHolder
import com.galnotro.maa.ui.fragments.dialogs.CalendarChooserSupportFragment
import com.galnotro.maa.ui.fragments.dialogs.ClearCacheDialogFragment
import com.galnotro.maa.ui.fragments.dialogs.ConfirmationDialogFragment
import com.galnotro.maa.ui.fragments.dialogs.EventsPrivacySettingsDialogFragment
import com.galnotro.maa.ui.fragments.dialogs.LogoutDialogFragment
import java.util.Locale

class EventsSettingsFragment : Fragment() {

    /**
     * The RecyclerView found in the inflated layout. It is null until onViewCreated runs, and
     * every row view is inflated with it as the parent without attaching.
     */
    private var mList: RecyclerView? = null

    // region Lifecycle
    override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
    ): View? {
        // The layout must contain a view with id empty_list, because onViewCreated uses that view
        // as the RecyclerView.
        return inflater.inflate(R.layout.empty_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mList = view?.findViewById(R.id.empty_list)
        mList?.run {
            layoutManager = LinearLayoutManager(this@EventsSettingsFragment.context)
        }
        // The layout manager is already set here, so the adapter that reloadDatasource assigns at
        // its end can lay out at once.
        reloadDatasource()
    }
    // endregion

    private fun reloadDatasource() {

        // Rows are shown in the order they are added.
        var dataSet = arrayListOf<GeneralListConfiguratorObject>()

        //view my profile
        val currentUser = User.current?.takeUnless { it.id.isNullOrBlank() || it.id == "guest" }

        if (null != currentUser) {
            val myCell = GeneralListConfiguratorObject()
            myCell.dataObject = currentUser
            // Each row gets its own view holder built here rather than by the adapter, so every
            // reload inflates new row views.
            myCell.viewHolder = object:UserViewHolder(LayoutInflater.from(context).inflate(R.layout.member_list_item, mList, false)){
                override fun onItemClick(dataObject: Any) {

                    // The member detail opens only after the permission check passes. If the
                    // activity is not a MainActivity, nothing is shown.
                    checkUserPermissionAndAccessFeature(context, "people:access", "User") {
                        val userDetailsFragment = MemberDetailFragment.newInstance((dataObject as User).id)
                        (activity as? MainActivity)?.showDetail(userDetailsFragment, false)
                    }
                }

                override fun onSomethingElseClick(dataObject: Any) {
                    // This override only writes a log line.
                    Utils.logInfo("Do something if we need the context")
                }
            }
            dataSet.add(myCell)

            //preferences header
            val preferencesHeader = GeneralListConfiguratorObject()
            val preferencesHeaderObject = ImageTextObject()
            // Header text is upper-cased with the device's default locale.
            preferencesHeaderObject.text = resources.getString(R.string.preferences).uppercase(Locale.getDefault())
            preferencesHeader.dataObject = preferencesHeaderObject
            preferencesHeader.viewHolder = SimpleListHeaderTextViewHolder(LayoutInflater.from(context).inflate(R.layout.simple_text_list_header, mList, false))
            dataSet.add(preferencesHeader)

            //view privacy settings option
            if (currentUser.getPermission("user:privacy_settings")) {
                val editProfileCell = GeneralListConfiguratorObject()
                val editProfileObject = ImageTextObject()
                editProfileObject.text = resources.getString(R.string.privacy_settings)
                editProfileObject.imageResId = R.drawable.icon_more_preferences
                editProfileCell.dataObject = editProfileObject
                editProfileCell.viewHolder = object:ImageTextViewHolder(LayoutInflater.from(context).inflate(R.layout.image_text_list_item, mList, false)){
                    override fun onItemClick(dataObject: Any) {
                        // fragmentManager is null when the fragment is detached. The click then
                        // does nothing, and tracking happens only when the dialog is actually
                        // shown.
                        fragmentManager?.let {
                            EventsPrivacySettingsDialogFragment().show(it, null)
                            Tracker.track(context, "Browse page", "page", "Settings", "subpage", "Privacy Preferences")
                        }
                    }
                }
                dataSet.add(editProfileCell)
            }

            //sync agenda with calendar
            if (currentUser.run { getPermission("my_agenda:personal_entries") || getPermission("my_agenda:selections")
                    || getPermission("my_agenda:invitations") || getPermission("my_agenda:responsibilities")
                    || getPermission("my_agenda:signups") || getPermission("my_watchlist") }) {
                // The agenda sync row appears when the user holds any one of the six agenda or
                // watchlist permissions checked above.
                val agendaSyncCell = GeneralListConfiguratorObject()
                val agendaSyncObject = ImageTextObject()
                agendaSyncObject.text = resources.getString(R.string.agenda_sync)
                agendaSyncObject.imageResId = R.drawable.icon_more_sync_calendar
                // The stored flag is read once when the list is built, and the click handler below
                // keeps this value. After any change, the list must be rebuilt so that the next
                // click acts on the current state.
                val isSynced = App.instance.sharedPrefs.getBoolean(getString(R.string.pref_sync_agenda_with_calendar), false)
                agendaSyncObject.checked = isSynced
                agendaSyncCell.dataObject = agendaSyncObject
                agendaSyncCell.viewHolder = object:ImageTextCheckmarkViewHolder(LayoutInflater.from(context).inflate(R.layout.image_text_checkmark_list_item, mList, false)){
                    override fun onItemClick(dataObject: Any) {
                        // When sync is on, a click turns it off and rebuilds the list. When it is
                        // off, this path writes no preference itself; the list is rebuilt when the
                        // chooser reports back under SYNC_CALENDAR.
                        if (isSynced) {
                            App.instance.sharedPrefs.edit().putBoolean(getString(R.string.pref_sync_agenda_with_calendar), false).apply()
                            this@EventsSettingsFragment.updateUIForCalendarSyncOption()
                        } else {
                            val permissions = arrayOf<String>(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS)
                            // If the system has to ask the user, the answer arrives in
                            // onRequestPermissionsResult under PERMISSION_SYNC_CALENDAR, which
                            // opens the same chooser.
                            Utils.checkForPermission(this@EventsSettingsFragment, permissions, RequestCode.PERMISSION_SYNC_CALENDAR) {
                                fragmentManager?.let {
                                    CalendarChooserSupportFragment().run {
                                        // Setting the target fragment lets the chooser report back
                                        // through this fragment's onActivityResult with
                                        // SYNC_CALENDAR.
                                        setTargetFragment(this@EventsSettingsFragment, RequestCode.SYNC_CALENDAR)
                                        show(it, null)
                                    }
                                }
                            }
                        }
                    }
                }
                dataSet.add(agendaSyncCell)
            }
        }

        //app version
        //show the current app version
        var appVersion:String? = null
        // Any exception from the package lookup is logged and leaves appVersion null, which omits
        // the version row.
        try {
            val packageManager = App.instance.packageManager
            if (null != packageManager) {
                val pInfo = packageManager.getPackageInfo(App.instance.packageName, 0)
                if (null != pInfo) {
                    appVersion = pInfo.versionName
                }
            }
        } catch (e: Exception) {
            Utils.printStackTrace(e)
        }

        // The version row uses the header view holder, so a versionName of 2.3 shows as the header
        // "Version 2.3".
        if (appVersion != null) {
            val versionCell = GeneralListConfiguratorObject()
            val headerObject = ImageTextObject()
            headerObject.text = "Version $appVersion"
            versionCell.dataObject = headerObject
            versionCell.viewHolder = SimpleListHeaderTextViewHolder(LayoutInflater.from(context).inflate(R.layout.simple_text_list_header, mList, false))
            dataSet.add(versionCell)
        }

        //app feedback
        val feedbackCell = GeneralListConfiguratorObject()
        val feedbackObject = ImageTextObject()
        feedbackObject.text = resources.getString(R.string.send_feedback)
        feedbackCell.dataObject = feedbackObject
        feedbackCell.viewHolder = object:ImageTextViewHolder(LayoutInflater.from(context).inflate(R.layout.image_text_list_item, mList, false)){
            override fun onItemClick(dataObject: Any) {
                // The feedback mail is built only when CurrentEvent.load() returns an event;
                // otherwise the click does nothing.
                CurrentEvent.load()?.let {
                    // The body opens with a blank line and a separator, leaving room above for the
                    // user's text. The result is " \n -- \nEvent: <name> \nOS version: <release>
                    // \nDevice model: <model>".
                    val stringBuilder = StringBuilder()
                    stringBuilder.append(" " + "\n")
                    stringBuilder.append(" -- " + "\n")
                    stringBuilder.append("Event: " + it.name)
                    stringBuilder.append(" " + "\n")
                    stringBuilder.append("OS version: " + Build.VERSION.RELEASE)
                    stringBuilder.append(" " + "\n")
                    stringBuilder.append("Device model: " + Build.MODEL)

                    val emailIntent = Intent(Intent.ACTION_SEND)
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@mail.example"))
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Android Forum Events app feedback")
                    emailIntent.putExtra(Intent.EXTRA_TEXT, stringBuilder.toString())
                    emailIntent.type = "text/html"

                    // The chooser lets the user pick which app sends the mail.
                    startActivity(Intent.createChooser(emailIntent, "Send mail"))
                }
            }
        }
        dataSet.add(feedbackCell)

        //sync
        val syncHeaderCell = GeneralListConfiguratorObject()
        val syncHeaderObject = ImageTextObject()
        syncHeaderObject.text = resources.getString(R.string.sync).uppercase(Locale.getDefault())
        syncHeaderCell.dataObject = syncHeaderObject
        syncHeaderCell.viewHolder = SimpleListHeaderTextViewHolder(LayoutInflater.from(context).inflate(R.layout.simple_text_list_header, mList, false))
        dataSet.add(syncHeaderCell)

        val updateCell = GeneralListConfiguratorObject()
        val updateContentObject = ImageTextObject()
        updateContentObject.text = resources.getString(R.string.update_content)
        updateCell.dataObject = updateContentObject
        updateCell.viewHolder = object:ImageTextViewHolder(LayoutInflater.from(context).inflate(R.layout.centered_text_list_item, mList, false)){
            override fun onItemClick(dataObject: Any) {
                // Hands off to AppDataLoader's delta update, passing true.
                AppDataLoader.instance.doDelta(true)
            }
        }
        dataSet.add(updateCell)

        val clearCacheCell = GeneralListConfiguratorObject()
        val clearCacheObject = ImageTextObject()
        clearCacheObject.text = resources.getString(R.string.clear_cache)
        clearCacheCell.dataObject = clearCacheObject
        clearCacheCell.viewHolder = object:ImageTextViewHolder(LayoutInflater.from(context).inflate(R.layout.centered_text_list_item, mList, false)){
            override fun onItemClick(dataObject: Any) {
                fragmentManager?.let { fm->
                    this@EventsSettingsFragment.runIfStarted {
                        ClearCacheDialogFragment().show(fm)
                    }
                }
            }
        }
        dataSet.add(clearCacheCell)

        //empty cell header
        val emptySpaceCell = GeneralListConfiguratorObject()
        val emptySpaceCellObject = ImageTextObject()
        // A single-space header text gives an empty spacer row before logout.
        emptySpaceCellObject.text = " "
        emptySpaceCell.dataObject = emptySpaceCellObject
        emptySpaceCell.viewHolder = SimpleListHeaderTextViewHolder(LayoutInflater.from(context).inflate(R.layout.simple_text_list_header, mList, false))
        dataSet.add(emptySpaceCell)

        //log out
        val signOutCell = GeneralListConfiguratorObject()
        val signOutConfiguratorObject = ImageTextObject()
        signOutConfiguratorObject.run{
            text = resources.getString(R.string.logout)
            // textColor holds a color resource id, not a resolved color value.
            textColor = R.color.red
        }
        signOutCell.dataObject = signOutConfiguratorObject
        signOutCell.viewHolder = object: ImageTextViewHolder(LayoutInflater.from(context).inflate(R.layout.centered_text_list_item, mList, false)){
            override fun onItemClick(dataObject: Any) {

                // Track
                Tracker.track(this@EventsSettingsFragment.context, "Logout")

                val dialog = ConfirmationDialogFragment()

                // The confirmation result comes back to onActivityResult under
                // LOGOUT_CONFIRMATION.
                dialog.setTargetFragment(this@EventsSettingsFragment, RequestCode.LOGOUT_CONFIRMATION)

                val title = App.instance.getString(R.string.logout)
                // Unlike the sync row, this reads the flag at click time. When sync is on, the
                // message becomes logout_confirmation_calendar.
                val isSynced = App.instance.sharedPrefs.getBoolean(getString(R.string.pref_sync_agenda_with_calendar), false)
                val msg = App.instance.getString(if (isSynced) R.string.logout_confirmation_calendar else R.string.logout_confirmation)

                this@EventsSettingsFragment.runIfStarted {
                    dialog.show(this@EventsSettingsFragment.fragmentManager, title, msg)
                }
            }
        }
        dataSet.add(signOutCell)

        //set data source
        mList?.run {
            // Each reload installs a new adapter, which fully replaces the previous rows.
            adapter = GeneralAdapter(dataSet)
        }

    }

    /**
     * Public entry point to rebuild the list. It is needed because the sync row's click handler
     * keeps the flag value read at build time.
     */
    fun updateUIForCalendarSyncOption() {
        reloadDatasource()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only an OK result continues; a cancelled confirmation changes nothing.
        if (RequestCode.LOGOUT_CONFIRMATION == requestCode) {
            if (Activity.RESULT_OK == resultCode) {

                // The sync flag is cleared before the logout dialog is shown, so a later login
                // starts with sync off.
                App.instance.sharedPrefs.edit().putBoolean(getString(R.string.pref_sync_agenda_with_calendar), false).apply()

                runIfStarted {
                    LogoutDialogFragment().show(fragmentManager)
                }
            }
        }

        // Any result code for SYNC_CALENDAR rebuilds the list, cancel included, so the checkmark
        // follows whatever the chooser stored.
        if (RequestCode.SYNC_CALENDAR == requestCode) {
            updateUIForCalendarSyncOption()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (RequestCode.PERMISSION_SYNC_CALENDAR == requestCode) {
            // The chooser opens only when Utils.arePermissionsGranted accepts the grant results.
            // Otherwise nothing opens and the row stays unchecked.
            if (Utils.arePermissionsGranted(grantResults)) {
                fragmentManager?.let {
                    CalendarChooserSupportFragment().run {
                        setTargetFragment(this@EventsSettingsFragment, RequestCode.SYNC_CALENDAR)
                        show(it, null)
                    }

                }

            }
        }
    }
}
