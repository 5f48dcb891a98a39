/*
 * Shows a single button that either opens the separately installed forum app or, when it cannot be
 * launched, sends the user to get it. The choice is made once in onViewCreated, which sets both
 * the button text and the click intent.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.galnotro.maa.App
import com.galnotro.maa.R

class GoToForumLiveFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.go_to_forum_live, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val pm = App.instance.packageManager
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launchable activity, and that null picks the download branch.
        val launchIntentForPackage = pm.getLaunchIntentForPackage(forumLivePackageName)

        // Each branch yields its button label and intent together as one pair, so the text always
        // matches the action. The pair is destructured just below.
        val action: Pair<Int, Intent>
        if (launchIntentForPackage == null) {
            // Open the store listing when Play services are present, otherwise a web link
            val forumLiveUrl =
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(App.instance) == ConnectionResult.SUCCESS) {
                    "market://details?id=$forumLivePackageName"
                } else {
                    "http://app-link.example/m"
                }
            action = R.string.download_forum_live to Intent(Intent.ACTION_VIEW, Uri.parse(forumLiveUrl))
        } else {
            action = R.string.open_forum_live to launchIntentForPackage
        }
        val (brnContentRes, onClick) = action

        // If the layout has no such button, the lookup gives null and nothing is set.
        view.findViewById<Button>(R.id.brn_forum_live)?.apply {
            setText(brnContentRes)
            setOnClickListener {
                // The intent was chosen before the click, so installing or removing the app while
                // this screen is shown does not change what the button does.
                startActivity(onClick)
            }
        }
    }

    companion object {
        /**
         * The same package name is used both for the launch lookup and in the store link.
         */
        val forumLivePackageName = "com.galnotro.forumevents"
    }
}
