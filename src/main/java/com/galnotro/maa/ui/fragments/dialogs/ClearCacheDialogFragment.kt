/*
 * Clears the app's cached data on a background load run by ProgressDialogFragment, then reloads
 * everything and restarts at IntroActivity. loadInBackground stops the data loader and clears the
 * database, the stored files and the profile. onFinishedLoading either restarts the loader and
 * relaunches the intro screen, carrying this fragment's arguments along as extras, or shows an
 * error notice.
 */
package com.galnotro.maa.ui.fragments.dialogs

import android.content.Intent
import android.os.Bundle
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.IOUtils
import com.galnotro.maa.common.runIfStarted
import com.galnotro.maa.data.AppDataLoader
import com.galnotro.maa.data.Profile
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.ui.IntroActivity

class ClearCacheDialogFragment : ProgressDialogFragment(ASYNC_CLEAR_CACHE, R.string.processing) {

    override fun loadInBackground(args: Bundle?): Any? {
        // The loader is stopped before the stores are cleared, and it is restarted only in
        // onFinishedLoading after success.
        AppDataLoader.instance.stop()
        DbProvider.getInstance().clear()
        IOUtils.clear()
        Profile.clear()
        return null
    }

    override fun onFinishedLoading(success: Boolean, result: Any?) {
        if (success) {
            AppDataLoader.instance.load(AppDataLoader.ALL)
            val intent = Intent(App.instance, IntroActivity::class.java)
            // Together, these flags remove the old task, so no activity that still shows cleared
            // data remains on the back stack.
            intent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK // Start in a new task
                or Intent.FLAG_ACTIVITY_CLEAR_TASK) // Clear the existing task first
            arguments?.let {
                intent.putExtras(it)
            }
            startActivity(intent)
        } else {
            // On failure, only a notice is shown and the loader stays stopped.
            runIfStarted {
                NotificationDialogFragment()
                        .title(getString(R.string.app_name))
                        .message(getString(R.string.action_error))
                        .show(fragmentManager)
            }
        }
    }

    companion object {
        private const val ASYNC_CLEAR_CACHE = 1
    }
}
