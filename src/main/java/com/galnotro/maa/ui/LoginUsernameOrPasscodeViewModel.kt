/*
 * Runs login requests one at a time on one background thread and reports each outcome to the
 * activity through LiveData. A passcode login authenticates, records tracking and a session start
 * and saves the current event, while a username login fetches an authentication token. Success
 * posts STATUS_OK with the caller's bundle; failure posts STATUS_ERROR with a copy of that bundle
 * plus an ARG_LOGIN_FAILED code.
 */
package com.galnotro.maa.ui

import android.app.Application
import android.os.Bundle

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.galnotro.maa.App
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.common.InvalidUserTypeException
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.AuthServiceManager
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.LoaderPayload

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class LoginUsernameOrPasscodeViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * There is a single thread, so a second request waits until the first finishes.
     */
    private val mExecutorService: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Written with postValue from the worker thread; observers receive values on the main thread,
     * and only the latest one if several are posted before delivery.
     */
    private val ldLoginResult: MutableLiveData<LoaderPayload> = MutableLiveData()

    fun observeLoginResult(owner: LifecycleOwner, observer: Observer<LoaderPayload>) {
        ldLoginResult.observe(owner, observer)
    }

    /**
     * Stops accepting new tasks; a login already running still finishes and may post its result.
     */
    override fun onCleared() {
        mExecutorService.shutdown()
        super.onCleared()
    }

    /**
     * The caller's bundle decides the mode: only a true ARG_PASSCODE_LOGIN selects a passcode
     * login, otherwise the username is used.
     */
    fun asyncLoginUsername(data: Bundle?, passcode: String?, username: String?) {
        mExecutorService.execute {
            val passcodeLogin = data?.getBoolean(LoginUsernameActivity.ARG_PASSCODE_LOGIN, false) == true
            try {
                if (passcodeLogin) {
                    // A missing passcode is reported as LOGIN_FAILED without calling the auth
                    // service.
                    if (passcode == null) {
                        val errorData = Bundle()
                        // Copying the caller's bundle keeps ARG_PASSCODE_LOGIN in the error
                        // payload, so the activity shows the passcode message.
                        data?.let {
                            errorData.putAll(data)
                        }
                        errorData.putInt(LoginUsernameActivity.ARG_LOGIN_FAILED, LoginUsernameActivity.LOGIN_FAILED)
                        ldLoginResult.postValue(LoaderPayload(LoaderPayload.STATUS_ERROR, errorData))
                        return@execute
                    }
                    AuthServiceManager.instance.authenticateWithPasscode(passcode)
                    Tracker.track(false, "Login", "type", "passcode")
                    App.trackStartSession()
                    val event = EventsServiceManager.instance.getCurrentEvent()
                    event?.save()
                } else if (username != null)
                    AuthServiceManager.instance.getAuthenticationToken(username)
                // For a username login, data is null, so the OK payload carries no bundle.
                ldLoginResult.postValue(LoaderPayload(LoaderPayload.STATUS_OK, data))
            } catch (e: ConnectionException) {
                Utils.printStackTrace(e)
                val errorData = Bundle()
                data?.let {
                    errorData.putAll(data)
                }
                errorData.putInt(LoginUsernameActivity.ARG_LOGIN_FAILED, LoginUsernameActivity.LOGIN_FAILED)
                ldLoginResult.postValue(LoaderPayload(LoaderPayload.STATUS_ERROR, errorData))
            } catch (e: InvalidUserTypeException) {
                Utils.printStackTrace(e)
                val errorData = Bundle()
                data?.let {
                    errorData.putAll(data)
                }
                // The exception message picks the code: exactly tm_user gives TM_USER_TYPE, and
                // any other message, including null, gives INVALID_USER_TYPE.
                if ("tm_user" == e.message)
                    errorData.putInt(LoginUsernameActivity.ARG_LOGIN_FAILED, LoginUsernameActivity.TM_USER_TYPE)
                else
                    errorData.putInt(LoginUsernameActivity.ARG_LOGIN_FAILED, LoginUsernameActivity.INVALID_USER_TYPE)
                ldLoginResult.postValue(LoaderPayload(LoaderPayload.STATUS_ERROR, errorData))
            }
        }
    }
}
