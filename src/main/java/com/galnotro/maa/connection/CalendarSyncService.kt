/*
 * Mirrors the app's local agenda into the device calendar as a background IntentService. sync and
 * clear in the companion pack an action and extras into an intent, and onHandleIntent routes each
 * intent to update or deleteAllEvents on the service's worker thread. Calendar events tied to an
 * event are recognised by an eventLocation that starts with the wefEvent string, which
 * getEventsFromAgenda writes first into each location. update reads both sides into CalendarEvent
 * objects, whose equality ignores the row id, and uses set differences to insert missing items and
 * delete stale ones. Calendar reads, inserts and the bulk clear each need calendar and contacts
 * permissions, and they do nothing when any of them is missing.
 */
package com.galnotro.maa.connection

import android.Manifest
import android.app.IntentService
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.CalendarContract

import androidx.core.app.ActivityCompat

import com.galnotro.maa.App
import com.galnotro.maa.common.LocaleUtils
import com.galnotro.maa.common.Stuff
import com.galnotro.maa.common.Utils
import com.galnotro.maa.data.db.DbHelper
import com.galnotro.maa.data.db.DbProvider

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Objects

import kotlin.jvm.JvmStatic

class CalendarSyncService : IntentService(CLASS) {
    private val timeLogger: Utils.TimeLogger = Utils.TimeLogger()

    override fun onHandleIntent(intent: Intent?) {
        timeLogger.start()
        val action: String? = if (intent != null) intent.getAction() else null
        val extras: Bundle? = if (intent != null) intent.getExtras() else null
        // A missing string extra gives null. Bundle.getInt returns 0 for an absent key, so an
        // absent alarm becomes 0, not null, unless the extras themselves are null.
        val calendarId: String? = extras?.getString(EXTRA_CALENDAR_ID)
        val wefEvent: String? = extras?.getString(EXTRA_WEF_EVENT)
        val wefTimezone: String? = extras?.getString(EXTRA_WEF_TIMEZONE)
        val alarm: Int? = extras?.getInt(EXTRA_ALARM)
        // Objects.equals accepts a null action, and any other action is ignored. Clearing also
        // needs wefEvent, because it forms the location prefix to delete by.
        if (Objects.equals(action, ACTION_SYNC_CALENDAR)) {
            update(calendarId, wefEvent, wefTimezone, alarm)
        } else if (Objects.equals(action, ACTION_CLEAR_CALENDAR) && wefEvent != null) {
            deleteAllEvents(wefEvent)
        }
    }

    // Adds agenda items missing from the calendar and deletes calendar events no longer in the agenda
    private fun update(calendarId: String?, wefEvent: String?, timezone: String?, alarm: Int?) {
        // Only rows in the target calendar take part. Events with the same prefix in other
        // calendars are neither matched nor deleted.
        val calendarEvents: ArrayList<CalendarSyncService.CalendarEvent>? =
            getEventsFromCalendar(wefEvent).filterTo(ArrayList<CalendarSyncService.CalendarEvent>()) { it.calendarId == calendarId }
        // A null wefEvent skips the agenda, which leaves agEvents null, so every calendar event
        // kept above is deleted in the second pass.
        val agendaEvents: ArrayList<CalendarSyncService.CalendarEvent>? =
            if (wefEvent != null) getEventsFromAgenda(wefEvent, calendarId, timezone) else null
        val calEvents: HashSet<CalendarSyncService.CalendarEvent>? =
            if (calendarEvents != null) calendarEvents.toHashSet<CalendarSyncService.CalendarEvent>() else null
        val agEvents: HashSet<CalendarSyncService.CalendarEvent>? =
            if (agendaEvents != null) agendaEvents.toHashSet<CalendarSyncService.CalendarEvent>() else null
        if (agEvents != null) {
            // Works on a copy so agEvents stays whole for the delete pass. Example: with agenda
            // {A, B} and calendar {B, C}, A is added here and C is deleted below, while B matches
            // by value and is left alone.
            val hashSet: HashSet<CalendarSyncService.CalendarEvent> =
                agEvents.toHashSet<CalendarSyncService.CalendarEvent>()
            if (calEvents != null) {
                hashSet.removeAll(calEvents)
            }
            for (agendaEvent in hashSet) {
                addEvent(agendaEvent, alarm)
            }
        }
        if (calEvents != null) {
            val hashSet: HashSet<CalendarSyncService.CalendarEvent> =
                calEvents.toHashSet<CalendarSyncService.CalendarEvent>()
            if (agEvents != null) {
                hashSet.removeAll(agEvents)
            }
            for (agendaEvent in hashSet) {
                // Only calendar-side events carry a real row id, read in getEventsFromCalendar.
                // Agenda-built events keep the default 0.
                deleteEvent(agendaEvent.id)
            }
        }
    }

    private fun getEventsFromCalendar(wefEvent: String?): ArrayList<CalendarSyncService.CalendarEvent> {
        val events: ArrayList<CalendarSyncService.CalendarEvent> =
            ArrayList<CalendarSyncService.CalendarEvent>()
        // All three permissions must be granted. Otherwise the list comes back empty and update
        // treats the calendar as holding nothing for this wefEvent.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_CALENDAR
            ) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_CALENDAR
            ) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_CONTACTS
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            val columns: Array<String?> = arrayOf<String?>(
                "_id", "calendar_id", "title",
                "description", "eventLocation", "dtstart",
                "dtend", "eventTimezone"
            )
            // LIKE with a trailing % matches locations that begin with wefEvent, the prefix that
            // getEventsFromAgenda writes.
            val selectionArgs: Array<String?> = arrayOf(wefEvent + "%")
            // Rows flagged deleted are excluded, so events removed but not yet purged by the
            // provider are not compared again.
            val cursor: Cursor? = getContentResolver().query(
                CalendarContract.Events.CONTENT_URI,
                columns,
                "deleted != 1 AND eventLocation LIKE ? ",
                selectionArgs,
                null
            )
            // moveToFirst is false for an empty result, so the loop runs only when there is at
            // least one row.
            if (cursor != null && cursor.moveToFirst()) {
                val keyId: Int = cursor.getColumnIndex("_id")
                val calendarId: Int = cursor.getColumnIndex("calendar_id")
                val title: Int = cursor.getColumnIndex("title")
                val description: Int = cursor.getColumnIndex("description")
                val location: Int = cursor.getColumnIndex("eventLocation")
                val startTime: Int = cursor.getColumnIndex("dtstart")
                val endTime: Int = cursor.getColumnIndex("dtend")
                val timezone: Int = cursor.getColumnIndex("eventTimezone")
                do {
                    val event: CalendarSyncService.CalendarEvent =
                        CalendarSyncService.CalendarEvent()
                    event.id = cursor.getLong(keyId)
                    // Every column, including calendar_id and dtstart/dtend, is read as text.
                    // Equality with agenda events therefore compares exact strings, and dtstart
                    // must match the millisecond string built from the agenda.
                    event.calendarId = cursor.getString(calendarId)
                    event.title = cursor.getString(title)
                    event.description = cursor.getString(description)
                    event.location = cursor.getString(location)
                    event.startTime = cursor.getString(startTime)
                    event.endTime = cursor.getString(endTime)
                    event.timezone = cursor.getString(timezone)
                    events.add(event)
                } while (cursor.moveToNext())
            }
            // The cursor is closed whether or not it had rows.
            if (cursor != null) {
                cursor.close()
            }
        }
        return events
    }

    private fun getEventsFromAgenda(
        wefEvent: String?,
        calendarId: String?,
        timezone: String?
    ): ArrayList<CalendarSyncService.CalendarEvent> {
        // Left joins keep agenda items that have no room or venue; for those items the room and
        // venue names come back null.
        val tables: String = DbHelper.Tables.from("agendaItem", null)
            .leftJoin("room")
            .on("agendaItem_roomId", "room_id")
            .leftJoin("venue")
            .on("room_venueId", "venue_id").toString()
        val projection: Array<String> = arrayOf<String>(
            "agendaItem_id",
            "agendaItem_name", "agendaItem_description", "agendaItem_startDatetime",
            "agendaItem_endDatetime", "agendaItem_roomId", "room_id",
            "room_name", "venue_name"
        )
        // No selection is passed, so every stored agenda item is read, whatever the wefEvent.
        val cursor: Cursor = DbProvider.getInstance()
            .query(false, tables, projection, null, null, null, null, null, null)
        val events: ArrayList<CalendarSyncService.CalendarEvent> =
            ArrayList<CalendarSyncService.CalendarEvent>()
        if (cursor.moveToFirst()) {
            val title: Int = cursor.getColumnIndex("agendaItem_name")
            val description: Int = cursor.getColumnIndex("agendaItem_description")
            val room: Int = cursor.getColumnIndex("room_name")
            val venue: Int = cursor.getColumnIndex("venue_name")
            val startTime: Int = cursor.getColumnIndex("agendaItem_startDatetime")
            val endTime: Int = cursor.getColumnIndex("agendaItem_endDatetime")
            do {
                // A row that fails, such as one with a date in another format, is printed and
                // skipped, and the remaining rows still sync.
                try {
                    val event: CalendarSyncService.CalendarEvent =
                        CalendarSyncService.CalendarEvent()
                    event.calendarId = calendarId
                    event.title = cursor.getString(title)
                    event.description = cursor.getString(description)
                    // wefEvent is the first element of the joined location, which makes it the
                    // prefix that the calendar queries match on. The room and venue names follow.
                    event.location = Stuff.joinToString(
                        arrayOf<String?>(
                            wefEvent,
                            Stuff.joinToString(
                                arrayOf<String?>(cursor.getString(room), cursor.getString(venue)),
                                ", "
                            )
                        ),
                        " "
                    )
                    // XXX reads an ISO offset such as +02:00 or Z. For example, 09:00 with +02:00
                    // is the instant 07:00 UTC, and its epoch milliseconds are stored.
                    val fmt: SimpleDateFormat = SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ssXXX",
                        LocaleUtils.locale
                    )
                    val startTimeV: String? = cursor.getString(startTime)
                    val endTimeV: String? = cursor.getString(endTime)
                    val d1: Date? = if (startTimeV != null) fmt.parse(startTimeV) else null
                    val d2: Date? = if (endTimeV != null) fmt.parse(endTimeV) else null
                    // dtstart and dtend hold milliseconds since the epoch. They are kept as
                    // decimal strings so they compare equal to what the calendar query returns.
                    event.startTime = if (d1 != null) d1.getTime().toString() else null
                    event.endTime = if (d2 != null) d2.getTime().toString() else null
                    // Every agenda event gets the timezone passed in the intent, not one read from
                    // the agenda rows.
                    event.timezone = timezone
                    events.add(event)
                } catch (e: Exception) {
                    Utils.printStackTrace(e)
                }
            } while (cursor.moveToNext())
        }
        cursor.close()
        return events
    }

    /**
     * Returns 1 when the event row was inserted and 0 otherwise; update ignores the value.
     */
    private fun addEvent(event: CalendarSyncService.CalendarEvent, alarm: Int?): Int {
        var res: Int = 0
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_CALENDAR
            ) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_CALENDAR
            ) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_CONTACTS
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            val values: ContentValues = ContentValues()
            values.put("calendar_id", event.calendarId)
            values.put("title", event.title)
            values.put("description", event.description)
            values.put("eventLocation", event.location)
            values.put("dtstart", event.startTime)
            values.put("dtend", event.endTime)
            values.put("eventTimezone", event.timezone)
            // An alarm of 0 or more sets hasAlarm and adds a reminder that many minutes before the
            // start, while a negative alarm adds none.
            values.put("hasAlarm", alarm != null && alarm >= 0)
            val uri: Uri? =
                getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values)
            if (uri != null) {
                // The new event's row id is the last path segment of the returned URI, and the
                // reminder row points at it.
                val eventId: String? = uri.getLastPathSegment()
                if (alarm != null && alarm >= 0) {
                    val reminderValues: ContentValues = ContentValues()
                    reminderValues.put("event_id", eventId)
                    reminderValues.put("minutes", alarm)
                    reminderValues.put(
                        "method",
                        CalendarContract.Reminders.METHOD_ALERT
                    )
                    // The reminder insert's result is not checked; res becomes 1 as soon as the
                    // event row exists.
                    getContentResolver().insert(
                        CalendarContract.Reminders.CONTENT_URI,
                        reminderValues
                    )
                }
                res = 1
            }
        }
        return res
    }

    /**
     * Deletes a single row by id without its own permission check and returns the provider's count
     * of deleted rows.
     */
    private fun deleteEvent(id: Long): Int {
        val deleteUri: Uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id)
        return getContentResolver().delete(deleteUri, null, null)
    }

    /**
     * Removes every event whose location starts with wefEvent in any calendar, unlike update,
     * which works within one calendar id.
     */
    private fun deleteAllEvents(wefEvent: String) {
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_CALENDAR
            ) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_CALENDAR
            ) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_CONTACTS
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            val selectionArgs: Array<String?> = arrayOf<String?>("$wefEvent%")
            getContentResolver().delete(
                CalendarContract.Events.CONTENT_URI,
                "eventLocation LIKE ?",
                selectionArgs
            )
        }
    }

    /**
     * Holds a calendar row or an agenda item in one shape, so that both sides of update can be
     * compared in hash sets.
     */
    class CalendarEvent {
        var id: Long = 0
        var calendarId: String? = null
        var title: String? = null
        var description: String? = null
        var location: String? = null
        var startTime: String? = null
        var endTime: String? = null
        var timezone: String? = null

        /**
         * Hashes the same seven fields that equals compares and leaves out id, so a calendar row
         * and the agenda item it was made from fall into the same bucket.
         */
        override fun hashCode(): Int {
            return Objects.hash(calendarId, title, description, location, startTime, endTime, timezone)
        }

        /**
         * Two distinct instances are equal when all seven fields match through Stuff.equal; id
         * plays no part.
         */
        override fun equals(other: Any?): Boolean {
            return other != null && (other is CalendarEvent) && other !== this
                    && Stuff.equal(calendarId, other.calendarId)
                    && Stuff.equal(title, other.title)
                    && Stuff.equal(description, other.description)
                    && Stuff.equal(location, other.location)
                    && Stuff.equal(startTime, other.startTime)
                    && Stuff.equal(endTime, other.endTime)
                    && Stuff.equal(timezone, other.timezone)
        }

        /**
         * Shows the title, or an empty string when there is none.
         */
        override fun toString(): String {
            return title ?: ""
        }
    }

    companion object {
        /**
         * Action and extra keys are prefixed with the class name so they stay apart from keys used
         * by other intents.
         */
        private val CLASS: String = CalendarSyncService::class.java.getName()
        private val ACTION_SYNC_CALENDAR: String = CLASS + ".actionSyncCalendar"
        private val ACTION_CLEAR_CALENDAR: String = CLASS + ".actionClearCalendar"
        private val EXTRA_CALENDAR_ID: String = CLASS + ".calendarId"
        private val EXTRA_WEF_EVENT: String = CLASS + ".wefEvent"
        private val EXTRA_WEF_TIMEZONE: String = CLASS + ".wefTimezone"
        private val EXTRA_ALARM: String = CLASS + ".alarm"

        /**
         * Starts no service without a calendar id. wefEvent and wefTimezone may still be null.
         */
        fun sync(calendarId: String?, wefEvent: String?, wefTimezone: String?, alarm: Int) {
            if (calendarId != null) {
                val intent: Intent = Intent(App.instance, CalendarSyncService::class.java)
                intent.setAction(ACTION_SYNC_CALENDAR)
                intent.putExtra(EXTRA_CALENDAR_ID, calendarId)
                intent.putExtra(EXTRA_WEF_EVENT, wefEvent)
                intent.putExtra(EXTRA_WEF_TIMEZONE, wefTimezone)
                intent.putExtra(EXTRA_ALARM, alarm)
                App.instance.startService(intent)
            }
        }

        @JvmStatic
        fun clear(wefEvent: String?) {
            val intent: Intent = Intent(App.instance, CalendarSyncService::class.java)
            intent.setAction(ACTION_CLEAR_CALENDAR)
            intent.putExtra(EXTRA_WEF_EVENT, wefEvent)
            try {
                App.instance.startService(intent)
            } catch (e: Exception) {
                Utils.printStackTrace(e)
            }
        }
    }
}
