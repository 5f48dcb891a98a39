package com.galnotro.maa.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.galnotro.maa.BuildConfig
import com.galnotro.maa.R
import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.EventsServiceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Checks the app version against the versions the server publishes each time the activity starts.
 * Below the forced version the app can only be updated; below the suggested version the user is
 * offered the update once per run.
 */
abstract class AppUpdateActivity : BaseActivity() {

    private var mUpdateDialog: AlertDialog? = null

    override fun onStart() {
        super.onStart()
        if (mUpdateDialog?.isShowing == true) {
            return
        }
        lifecycleScope.launch(Dispatchers.IO) {
            val info = try {
                EventsServiceManager.instance.getAppUpdateInfo()?.android
            } catch (e: Exception) {
                Utils.printStackTrace(e)
                null
            } ?: return@launch
            val versionCode = BuildConfig.VERSION_CODE
            // A forced version applies only on an OS version that can run it.
            val osSupported = info.forceUpdateOsVersion?.let { Build.VERSION.SDK_INT >= it } ?: true
            val force = osSupported && info.forceUpdateAppVersion?.let { versionCode < it } == true
            val soft = !force && !sSoftUpdateOffered && info.softUpdateAppVersion?.let { versionCode < it } == true
            if (force || soft) {
                withContext(Dispatchers.Main) {
                    if (!isFinishing) showUpdateDialog(force)
                }
            }
        }
    }

    private fun showUpdateDialog(force: Boolean) {
        val builder = AlertDialog.Builder(this)
            .setTitle(R.string.app_name)
            .setCancelable(!force)
            .setPositiveButton(R.string.update) { _, _ -> openStore() }
        if (force) {
            builder.setMessage(R.string.app_update_force_message)
        } else {
            sSoftUpdateOffered = true
            builder.setMessage(R.string.app_update_soft_message)
                .setNegativeButton(android.R.string.cancel, null)
        }
        mUpdateDialog = builder.show()
    }

    private fun openStore() {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        }
    }

    companion object {
        /**
         * The suggested update is offered once per process.
         */
        private var sSoftUpdateOffered = false
    }
}
