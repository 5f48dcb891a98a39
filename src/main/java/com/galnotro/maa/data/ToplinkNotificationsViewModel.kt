/*
 * Keeps a live notification list and a live list of followed-participant IDs in step with the
 * events service and the local database. The constructor seeds the list from the cached
 * Toplink.Notifications.all. refreshNotifications then loads the first page, and
 * getNextNotificationsForUrl appends later pages using the nextUrl that each fetch records. The
 * isLoading flag lets only one page request run at a time; it is set on the calling thread and
 * cleared in onPostExecute. Followed participants are read from the "followedParticipant" table,
 * which is refilled from the server until isFollowedParticipantsRefreshed is set.
 */
package com.galnotro.maa.data

import android.content.ContentValues
import android.database.DatabaseUtils
import android.os.AsyncTask
import androidx.lifecycle.MutableLiveData
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.connection.BaseConnectionManager
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel

class ToplinkNotificationsViewModel : BaseLiveViewModel() {
    /**
     * Newest notification first: refreshNotifications compares element 0's id with the first item
     * of a fetched page.
     */
    val ldNotifications = MutableLiveData<ArrayList<Toplink.Notification>>()
    val ldFollowedParticipantsIds = MutableLiveData<ArrayList<String>>()
    /**
     * Set only when a non-empty page arrives, from that page's "url" callback parameter; it
     * becomes null when that parameter is absent.
     */
    var nextUrl: String? = null
        private set

    var isFollowedParticipantsRefreshed = false
    /**
     * True only when the list was seeded from cache, so the first refresh still takes the fetched
     * page when its newest id matches the cached one.
     */
    private var needsRefresh = false
    private var isLoading = false

    init {
        val currentNotifications = Toplink.Notifications.all
        if (currentNotifications != null && currentNotifications.size > 0) {
            ldNotifications.postValue(currentNotifications)
            needsRefresh = true
        }
    }

    /**
     * Clears the server badge count on a background thread. Only on success are the held
     * notifications marked seen and the badge set to 0; in every case the activity view model then
     * asks for the badge count again.
     */
    fun markNotificationsAsSeen(activityViewModel: MainActivityViewModel) {
        object : AsyncTask<Void, Void, Boolean>() {
            override fun doInBackground(vararg params: Void): Boolean? {
                try {
                    EventsServiceManager.instance.clearNotificationsBadgeCount()
                    return true
                } catch (e: ConnectionException) {
                    e.printStackTrace()
                }
                return false
            }

            override fun onPostExecute(success: Boolean?) {
                success?.let {
                    if (it) {
                        ldNotifications.value?.let {
                            // Changes the notification objects in place, then reposts the same
                            // list so observers are told.
                            it.forEach { notification -> notification?.let { notif -> notif.seen = true } }

                            ldNotifications.postValue(it)
                            activityViewModel.setBadgeValue(0)
                        }
                    }
                }

                activityViewModel.getNotificationsBadgeCount()
            }
        }.execute()
    }

    /**
     * Loads the first page (a null URL) and replaces the list with it when it carries news.
     */
    fun refreshNotifications() {
        if (isLoading) return
        isLoading = true

        object : AsyncTask<Void, Void, ArrayList<Toplink.Notification>?>() {
            override fun doInBackground(vararg params: Void): ArrayList<Toplink.Notification>? {
                val newNotifications = ArrayList<Toplink.Notification>()
                try {
                    // newNotifications is returned right after this call, so only items the
                    // callback adds before it returns reach onPostExecute.
                    EventsServiceManager.instance.getNotifications(null, object : BaseConnectionManager.ResultAndNextUrlCallback<Toplink.Notification> {
                        override fun onResultAndNextUrl(resultArray: Array<Toplink.Notification>?, params: Map<String, String>) {
                            resultArray?.let {
                                if (it.isEmpty()) return@let

                                val collection = it.toList()
                                val collectionArrayList = ArrayList(collection)
                                val nextPageUrlToCall = if (params.containsKey("url")) params["url"] else null

                                var newestCurrentNotificationId: String? = null
                                if (ldNotifications.value != null && ldNotifications.value!!.size > 0) {
                                    newestCurrentNotificationId = ldNotifications.value!![0].id
                                }
                                // Example: the cached list starts with id "a" and the page also
                                // starts with "a". If needsRefresh is false, nothing is added and
                                // nextUrl stays unchanged, so onPostExecute reposts the current
                                // list. If the page starts with "b", the page replaces the whole
                                // list.
                                val newestNewNotificationId = it[0].id

                                // Same newest notification: only take the page when the cached list still needs a refresh
                                if (newestCurrentNotificationId == newestNewNotificationId) {
                                    if (needsRefresh) {
                                        nextUrl = nextPageUrlToCall
                                        newNotifications.addAll(collectionArrayList)
                                        needsRefresh = false
                                    }
                                } else {
                                    nextUrl = nextPageUrlToCall
                                    newNotifications.addAll(collectionArrayList)
                                }
                                // The fetched page is cached whichever branch ran, even when it is
                                // not shown.
                                Toplink.Notifications.set(it)
                            }
                        }
                    })
                    return newNotifications

                } catch (e: ConnectionException) {
                    e.printStackTrace()
                }
                return null
            }

            override fun onPostExecute(newCollection: ArrayList<Toplink.Notification>?) {
                if (newCollection != null && newCollection.size > 0) {
                    ldNotifications.postValue(newCollection)
                } else {
                    // Reposting the unchanged value still notifies observers when a fetch fails,
                    // is empty or brings nothing new.
                    ldNotifications.postValue(ldNotifications.value)
                }

                isLoading = false
            }
        }.execute()
    }

    /**
     * Fetches the page at urlToCall and appends it to the current list; each non-empty page moves
     * nextUrl on to the following page.
     */
    fun getNextNotificationsForUrl(urlToCall: String?) {
        if (isLoading) return
        isLoading = true

        object : AsyncTask<Void, Void, ArrayList<Toplink.Notification>?>() {
            override fun doInBackground(vararg params: Void): ArrayList<Toplink.Notification>? {
                val newNotifications = ArrayList<Toplink.Notification>()
                try {
                    EventsServiceManager.instance.getNotifications(urlToCall, object : BaseConnectionManager.ResultAndNextUrlCallback<Toplink.Notification> {
                        override fun onResultAndNextUrl(resultArray: Array<Toplink.Notification>?, params: Map<String, String>) {
                            resultArray?.let {
                                if (it.isEmpty()) return@let

                                val collection = it.toList()
                                val collectionArrayList = ArrayList(collection)
                                val nextPageUrlToCall = if (params.containsKey("url")) params["url"] else null
                                nextUrl = nextPageUrlToCall
                                newNotifications.addAll(collectionArrayList)
                            }
                        }
                    })
                    return newNotifications

                } catch (e: ConnectionException) {
                    e.printStackTrace()
                }
                return null

            }

            override fun onPostExecute(newCollection: ArrayList<Toplink.Notification>?) {
                if (newCollection != null && newCollection.size > 0) {
                    val currentList = ldNotifications.value
                    // If the list is null, nothing is appended and null is posted.
                    currentList?.addAll(newCollection)
                    ldNotifications.postValue(currentList)
                } else {
                    ldNotifications.postValue(ldNotifications.value)
                }

                isLoading = false
            }
        }.execute()
    }

    /**
     * First posts the IDs already stored. While not yet refreshed, it replaces the table from the
     * server and then runs the completion, whether the fetch worked or failed. Once refreshed, the
     * completion is never called.
     */
    fun refreshFollowedParticipantsWithCompletion(actionOnRefreshFromServerOnly: () -> Unit) {
        executeAsync {
            reloadFollowedParticipantsFromDB()

            if (!isFollowedParticipantsRefreshed) {
                // The stored rows are kept, so a failed fetch can put them back after the clear.
                val storedRows = ArrayList<ContentValues>()
                // Snapshot of every column of every stored row, taken before the table is cleared.
                DbProvider.getInstance().query(false, "followedParticipant", null, null, null, null, null, null, null)?.use {
                    while (it.moveToNext()) storedRows.add(ContentValues().apply { DatabaseUtils.cursorRowToContentValues(it, this) })
                }
                try {
                    // The table is emptied before the fetch; the reload after it reads whatever
                    // rows the table holds once getFollowedParticipants returns.
                    DbProvider.getInstance().delete("followedParticipant", null, null)
                    EventsServiceManager.instance.getFollowedParticipants()
                    isFollowedParticipantsRefreshed = true

                    reloadFollowedParticipantsFromDB()
                } catch (e: Throwable) {
                    e.printStackTrace()
                    // Clearing again before reinserting leaves the table holding just the
                    // snapshot. The flag stays false, so the next call tries the server again.
                    DbProvider.getInstance().delete("followedParticipant", null, null)
                    DbProvider.getInstance().bulkInsert("followedParticipant", storedRows)
                }

                actionOnRefreshFromServerOnly.invoke()
            }
        }
    }

    /**
     * Reads followedParticipant_id from every row into a new list and posts it. An empty table
     * posts an empty list, and a null cursor posts nothing.
     */
    private fun reloadFollowedParticipantsFromDB() {
        val followedParticipantsIds = ArrayList<String>()

        DbProvider.getInstance().query(false, "followedParticipant",
                arrayOf("followedParticipant_id"), null, null, null, null, null, null).use {
            it?.let {
                if (!it.isClosed && it.moveToFirst()) {
                    do {
                        val followedParticipantID = it.getString(it.getColumnIndex("followedParticipant_id"))
                        followedParticipantsIds.add(followedParticipantID)
                    } while (it.moveToNext())
                }

                ldFollowedParticipantsIds.postValue(followedParticipantsIds)
            }
        }
    }

}
