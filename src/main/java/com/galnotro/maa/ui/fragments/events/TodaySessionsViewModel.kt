/*
 * Loads pages of sessions upward and downward from a caller-supplied search, keeping a separate
 * offset for each direction, and posts each page to a LiveData. loadSessions runs the search in
 * the background, attaches role rows from the local database to the returned sessions, advances
 * that direction's offset, then posts a SessionsPage. Passing an observer starts a new stream:
 * offsets reset and the LiveData is replaced, so pages from loads started earlier are dropped.
 * getStartHour reads a session's start hour in its own time zone.
 */
package com.galnotro.maa.ui.fragments.events

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.galnotro.maa.common.LocaleUtils
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.get
import com.galnotro.maa.common.print
import com.galnotro.maa.connection.Programme
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel
import com.galnotro.maa.ui.fragments.events.TodaySessionsListFragment.SessionsPage

import java.text.SimpleDateFormat

open class TodaySessionsViewModel : BaseLiveViewModel() {

    var isLoadingDown = false
    var isLoadingUp = false

    /**
     * Each counts the sessions loaded so far in its direction; it becomes null after an empty or
     * failed load, and the next search reads null as 0.
     */
    var downOffset: Int? = 0
    var upOffset: Int? = 0

    /**
     * Replaced on each reset, so observers of an old instance get no further pages.
     */
    var ldPage = MutableLiveData<SessionsPage>()

    /**
     * A null direction takes the same path as DOWN; every search asks for 10 sessions.
     */
    fun loadSessions(owner: LifecycleOwner, search: (offset: Int, limit: Int, direction: Direction?) -> Programme.Result?, direction: Direction?, observer: Observer<SessionsPage>? = null) {
        if (observer != null) {
            upOffset = 0
            downOffset = 0

            // Reset to listen only single [observer].
            ldPage.removeObservers(owner)
            // A new instance is needed so that the identity check on page can tell in-flight loads
            // that they belong to an older stream.
            ldPage = MutableLiveData()

            ldPage.observe(owner, observer)
        }

        // Captured before the async work so a reset made while loading can be detected.
        val page = ldPage
        executeAsync {
            var newSessions: ArrayList<Toplink.Session>? = null
            if (direction == Direction.UP) {
                try {
                    // Example: with upOffset 20 and 10 sessions returned, upOffset becomes 30.
                    val result = search.invoke(upOffset ?: 0, 10, direction)
                    // A failed cast or search throws here, leaving newSessions null; the error is
                    // only printed.
                    newSessions = result?.data?.map { it.document as Toplink.Session }?.toCollection(ArrayList())
                } catch (e: Exception) {
                    print(e)
                }
                // Stop without touching offsets or posting if a reset replaced ldPage meanwhile.
                if (page !== ldPage) return@executeAsync
                // The offset becomes null when no sessions were returned.
                upOffset = newSessions?.takeIf { it.isNotEmpty() }?.let {
                    // Roles are filled in on the background thread before the page is posted.
                    getAgendaRoles(it)
                    (upOffset ?: 0) + it.size
                }
            } else {
                try {
                    val result = search.invoke(downOffset ?: 0, 10, direction)
                    newSessions = result?.data?.map { it.document as Toplink.Session }?.toCollection(ArrayList())
                } catch (e: Exception) {
                    print(e)
                }
                if (page !== ldPage) return@executeAsync
                // The offset becomes null when no sessions were returned.
                downOffset = newSessions?.takeIf { it.isNotEmpty() }?.let {
                    getAgendaRoles(it)
                    (downOffset ?: 0) + it.size
                }
            }

            // Posted even when newSessions is null, so the observer still learns which direction
            // finished.
            page.postValue(SessionsPage(newSessions, direction))

        }
    }

    /**
     * Example: a start at 09:30 in the session's zone gives 9; without a zone the formatter's
     * default applies, and no start date gives null.
     */
    fun getStartHour(session: Toplink.Session): Int? {
        val date = session.startDate()
        val format = SimpleDateFormat("HH", LocaleUtils.locale)
        session.timeZone?.let { format.timeZone = it }
        return if (date != null) format.format(date).toIntOrNull() else null
    }

    internal fun getAgendaRoles(sessions: ArrayList<Toplink.Session>) {
        try {
            val params = sessions.mapNotNull { it.id }.toTypedArray()
            // Three ids give "role_agendaItemId IN (?, ?, ?)", with the ids bound as query
            // arguments.
            val cond = "role_agendaItemId IN (${params.map { "?" }.joinToString()})"
            val cursor = DbProvider.getInstance().query(false, "role", null, cond, params, null, null, null, null)
            if (cursor != null) cursor.use { if (cursor.moveToFirst()) {
                do {
                    val agendaItemId = cursor.get("role_agendaItemId")
                    // A later row for the same session overwrites the role set by an earlier row.
                    val session = sessions.firstOrNull { it.id == agendaItemId }
                    if (session != null) {
                        val role = Toplink.Session.Role()
                        role.id = cursor.get("role_id")
                        role.badge = cursor.get("role_badge")
                        role.message = cursor.get("role_message")
                        role.color = cursor.get("role_color")
                        role.status = cursor.get("role_status")
                        role.source = cursor.get("role_source")
                        role.type = cursor.get("role_type")
                        role.constituentId = cursor.get("role_constituentId")
                        role.constituentName = cursor.get("role_constituentName")
                        session.role = role
                    }
                } while (cursor.moveToNext())
            } }
        } catch (e: Exception) {
            // On any error, sessions not yet matched are left without a role.
            Utils.printStackTrace(e)
        }
    }

}
