/*
 * Extends GroupChatFragment to reload the chat when the user table changes, and to ask
 * EventsServiceManager for the channel members' user data once per fragment instance. It observes
 * DbProvider only between onStart and onStop, so reload callbacks arrive only while the fragment
 * is started. The displayed flag is set from outside through setProperlyIsDisplayed and reported
 * back through properlyIsDisplayed.
 */
package com.galnotro.maa.sendbird.groupchannel

import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.db.DbProvider
import java.util.concurrent.Executors

class SendbirdGroupChatFragment : GroupChatFragment(), DbProvider.DBObserver {

    /**
     * The flag is set before the request starts, so later calls do nothing even if that request
     * fails; only a new instance starts it at false.
     */
    private var areUsersGotFromFWS: Boolean = false
    private var isReallyDisplayed:Boolean = false

    fun setProperlyIsDisplayed(newValue:Boolean){
        isReallyDisplayed = newValue
    }

    override fun properlyIsDisplayed(): Boolean {
        return isReallyDisplayed
    }

    override fun onStart() {
        super.onStart()
        DbProvider.getInstance().registerObserver(this)
    }

    override fun onStop() {
        super.onStop()
        DbProvider.getInstance().unregisterObserver(this)
    }

    /**
     * Only the user table triggers a reload, and it is posted to the UI thread. With no activity
     * attached, the reload is skipped.
     */
    override fun reload(tableName: String?) {
        if(tableName == "user"){
            activity?.runOnUiThread {
                reloadChatAdapterWhenUserTableViewRefreshed()
            }
        }
    }

    override fun refreshUsersFromFWS() {
        if(!areUsersGotFromFWS){
            areUsersGotFromFWS = true
            getFWSUsersForSendbirdUserIDs(getAllUserIds())
        }
    }

    fun getFWSUsersForSendbirdUserIDs(memberIds: Set<String>){
        // Each call creates its own single-thread executor. Calling shutdown right after execute
        // lets the queued request finish and then frees the thread.
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            try {
                // The result is not used here, and exceptions are only printed.
                EventsServiceManager.instance.getUsers(memberIds.toTypedArray())
            } catch (e: Exception) {
                Utils.printStackTrace(e)
            }
        }
        executor.shutdown()
    }

    companion object {

        /**
         * Creates this subclass and hands it to configureFragment with all the arguments. It
         * returns the base type.
         */
        fun newInstance2(
            channelUrl: String,
            comesFromNotification: Boolean,
            isToplink:Boolean,
            sessionId: String?,
            sessionName: String?,
            origin:String?,
        ): GroupChatFragment {

            val fragment = SendbirdGroupChatFragment()
            configureFragment(
                fragment,
                channelUrl,
                comesFromNotification,
                isToplink,
                sessionId,
                sessionName,
                origin
            )
            return fragment
        }
    }
}
