package com.galnotro.maa.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Base of the app's activities. While started, it answers a forced logout (the ACTION_LOGOUT local
 * broadcast) by opening AuthActivity with that action, which logs out and shows the message.
 */
abstract class BaseActivity : AppCompatActivity() {

    interface OnBackPressedListener {
        /**
         * @return true when the back press was handled
         */
        fun onBack(): Boolean
    }

    private var mOnBackPressedListener: OnBackPressedListener? = null

    private val logoutReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val logoutIntent = Intent(this@BaseActivity, AuthActivity::class.java).apply {
                action = ACTION_LOGOUT
                putExtra(ARG_FORCE_LOGOUT_MESSAGE, intent.getStringExtra(ARG_FORCE_LOGOUT_MESSAGE))
                // The logged-in screens are dropped, so Back cannot return to them.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            startActivity(logoutIntent)
        }
    }

    override fun onStart() {
        super.onStart()
        LocalBroadcastManager.getInstance(this).registerReceiver(logoutReceiver, IntentFilter(ACTION_LOGOUT))
    }

    override fun onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutReceiver)
        super.onStop()
    }

    fun setOnBackPressedListener(listener: OnBackPressedListener?) {
        mOnBackPressedListener = listener
    }

    override fun onBackPressed() {
        if (mOnBackPressedListener?.onBack() == true) {
            return
        }
        super.onBackPressed()
    }

    fun hideKeyboard() {
        val view = currentFocus ?: window?.decorView ?: return
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    companion object {
        private val CLASS = BaseActivity::class.java.name
        @JvmField
        val ACTION_LOGOUT = "$CLASS.logout"
        @JvmField
        val ARG_FORCE_LOGOUT_MESSAGE = "$CLASS.forceLogoutMessage"
        @JvmField
        val ARG_MESSAGE = "$CLASS.message"
    }
}
