package com.galnotro.maa.sendbird.main

import com.sendbird.android.SendBird
import com.sendbird.syncmanager.SendBirdSyncManager
import com.galnotro.maa.sendbird.utils.SendbirdPreferenceUtils

object ConnectionManager {

    /**
     * Logs in to Sendbird Chat server using the given user ID and auth code.
     *
     * @param userId A unique identifier describing the user.
     * @param sendbirdAuthCode The auth code used to connect the user.
     * @param handler A handler which is called when the connect call completes.
     */

    fun loginWithAuthCode(userId: String, sendbirdAuthCode: String, handler: SendBird.ConnectHandler?) {
        // The callback is wrapped so a null handler is allowed; the user and error are passed
        // through unchanged.
        SendBird.connect(userId, sendbirdAuthCode, SendBird.ConnectHandler { user, e ->
            handler?.onConnected(user, e)
        })
    }


    /**
     * Ends the current session and disconnects from Sendbird Chat server.
     */
    fun logout(handler: SendBird.DisconnectHandler?) {
        // A null handler is allowed; the disconnect still runs.
        SendBird.disconnect(SendBird.DisconnectHandler {
            handler?.onDisconnected()
        })
    }

    /**
     * Manages current Sendbird Chat connection.
     *
     * Registers a connection handler that pauses synchronizing while reconnecting, resumes it when
     * reconnection succeeds and tries to reconnect again when reconnection fails.
     * If the connection is already open, the handler is notified right away; if it is closed,
     * the handler is notified of the failure and a new connection is made with the stored user ID.
     *
     * @param handlerId : ID under which the connection handler is registered.
     * @param handler : Handler to manage the connection between Sendbird application and Sendbird server.
     */
    fun addConnectionManagementHandler(handlerId: String, handler: ConnectionManagementHandler?) {
        SendBird.addConnectionHandler(handlerId, object : SendBird.ConnectionHandler {
            override fun onReconnectStarted() {
                // Sync is paused here and resumed only after a successful reconnect, so after a
                // failed attempt it stays paused until a later success.
                SendBirdSyncManager.getInstance().pauseSync()
                handler?.onConnectingStarted()
            }

            override fun onReconnectSucceeded() {
                SendBirdSyncManager.getInstance().resumeSync()
                handler?.onConnected(true)
            }

            override fun onReconnectFailed() {
                handler?.onConnectingFailed()
                // The handler is told of each failure before another reconnect is started, and
                // this code sets no retry limit.
                SendBird.reconnect()
            }
        })

        // Any state other than OPEN or CLOSED gets no immediate callback; the handler registered
        // above reports the outcome later.
        if (SendBird.getConnectionState() == SendBird.ConnectionState.OPEN) {
            // Passes false because this is the current connection, not one restored by the
            // reconnect callbacks.
            handler?.onConnected(false)
        } else if (SendBird.getConnectionState() == SendBird.ConnectionState.CLOSED) {
            // Failure is reported first, then a fresh connect is made with the stored user ID and
            // no auth code.
            handler?.onConnectingFailed()
            SendBird.connect(SendbirdPreferenceUtils.getUserId()) { user, e ->
                if (e != null) {    // Cannot login to Sendbird.
                    // On error no further callback is made and sync is not resumed.
                    return@connect
                }
                SendBirdSyncManager.getInstance().resumeSync()
                handler?.onConnected(false)
            }
        }
    }

    /**
     * Removes previously added custom handler from this class.
     *
     * @param handlerId The unique ID of `ConnectionHandler`
     */
    fun removeConnectionManagementHandler(handlerId: String) {
        SendBird.removeConnectionHandler(handlerId)
    }

    /**
     * [ConnectionManagementHandler] is used to help Sendbird Chat connection establishment smoothly.
     */
    interface ConnectionManagementHandler {

        /**
         * Called when `SendBirdChat connection` is done or reconnection succeeds.
         *
         * @param reconnect : If this is true, `SendBirdChat connection` is reconnected.
         */
        fun onConnected(reconnect: Boolean)

        /**
         * onConnectingStarted and onConnectingFailed have empty default implementations,
         * so implementers only need to override them when they need these callbacks.
         */
        fun onConnectingStarted() {}
        fun onConnectingFailed() {}
    }
}
