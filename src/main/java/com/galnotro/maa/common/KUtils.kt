/*
 * Shared top-level helpers used across screens: lifecycle-gated coroutine launching, view tinting
 * and strike-through, choosing which main activity to open, access-permission checks with their
 * alert dialogs, session time-zone and date-range formatting from database cursors, SQL query
 * building with inlined arguments, and span rewriting for named links and mentions. The permission
 * path runs from checkUserPermissionAndAccessFeature through displayAlertNoAccess, which relies on
 * the global isDigitalMemberRestrictAlertVisible flag to keep to one restriction popup at a time.
 * getMainActivityClass falls through to checkForOldEventOrAllowToSwitchToEventMode, which consumes
 * App.started once per launch. The time-zone helpers all route through timezone(), and
 * getSessionDisplayDate combines them with a fallback zone.
 */
package com.galnotro.maa.common

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.database.Cursor
import android.database.sqlite.SQLiteQueryBuilder
import android.graphics.Paint
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStarted
import com.google.android.material.snackbar.Snackbar
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.data.User
import com.galnotro.maa.ui.EventsActivity
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.ToplinkActivity
import java.io.InputStream
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

const val ARG_ORIGIN = "origin"

/**
 * Set when a restriction popup is shown and cleared only by its dismiss listener, so further
 * requests are ignored while one is on screen.
 */
var isDigitalMemberRestrictAlertVisible = false

/**
 * Launches on the owner's lifecycleScope, optionally waits delay milliseconds, then whenStarted
 * suspends until the owner is at least STARTED before block runs; the coroutine is cancelled with
 * that scope when the owner is destroyed.
 */
fun LifecycleOwner.runIfStarted(delay: Long? = null, block: suspend CoroutineScope.() -> Unit) {
    this.lifecycleScope.launch {
        delay?.let { delay(it) }
        whenStarted {
            block()
        }
    }
}

/** The same, for the given owner. */
@JvmName("runIfStartedFor")
fun runIfStarted(owner: LifecycleOwner, delay: Long? = null, block: suspend CoroutineScope.() -> Unit) =
    owner.runIfStarted(delay, block)

/**
 * Masks the size bits of the current screen layout and compares them with 4; infix and binds
 * tighter than ==, so the mask is applied before the comparison.
 */
fun isXlarge() = App.instance.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK == 4

fun ImageView.setTint(@ColorRes colorResId: Int) {
    // Resolves the color against the view's theme, then wraps it as a single-color state list so
    // every state uses it.
    imageTintList = ColorStateList.valueOf(context.resources.getColor(colorResId, context.theme))
}

@Suppress("deprecation")
fun ProgressBar.setTint(@ColorRes colorResId: Int) {
    indeterminateTintList = ColorStateList.valueOf(context.resources.getColor(colorResId, context.theme))
}

/**
 * Picks the activity class: the guest id always gets EventsActivity, and a user who can switch to
 * ToplinkActivity gets it only on non-xlarge screens while the app is in that mode. Every other
 * case, including no user at all, is decided by the event check below.
 */
@Synchronized
fun getMainActivityClass(user: User?, extras: Bundle?): Class<out MainActivity> {
    // An explicit user wins; otherwise the current session user is used, and it may still be null.
    val user = user ?: User.current
    return when {
        user?.id == "guest" -> EventsActivity::class.java
        user?.canSwitchToToplinkMode() == true && !isXlarge() && App.instance.isInToplinkMode -> ToplinkActivity::class.java
        else -> checkForOldEventOrAllowToSwitchToEventMode(extras)
    }
}

fun foo(block: (() -> Unit)? = null) {

}

var foundNewEvent = false

@Synchronized
fun checkForOldEventOrAllowToSwitchToEventMode(extras: Bundle?): Class<out MainActivity> {
    // App.started is cleared on the first call, so the saved-event checks run at most once per
    // launch; later calls go straight to EventsActivity.
    if (App.started) {
        App.started = false
        CurrentEvent.load()?.let { event ->
            val sdf = SimpleDateFormat("yyyy-MM-dd", LocaleUtils.locale)
            try {
                event.endDate?.let { sdf.parse(it) }?.let {
                    // The event ended more than 7 days ago
                    if ((Date().time - it.time) / 1000 / 60 / 60 / 24 > 7) {
                        // The flag is written only when the caller passed a Bundle; with null
                        // extras the activity still switches but without this marker.
                        extras?.putBoolean(ToplinkActivity.EVENT_TOO_OLD, true)
                        return ToplinkActivity::class.java
                    }
                }
            } catch (e: ParseException) {
                // An unparsable end date is only logged, and the mode check below still decides.
                Utils.printStackTrace(e)
            }
            if (!event.canSwitchToEventMode())
                return ToplinkActivity::class.java
        }
    }
    return EventsActivity::class.java
}

@JvmName("checkUserPermissionAndAccessFeatureOn")
fun Context?.checkUserPermissionAndAccessFeature(
    permissionToCheck: String,
    trackerValue: String,
    actionOnPermissionGranted: () -> Unit
) = checkUserPermissionAndAccessFeature(this, permissionToCheck, trackerValue, actionOnPermissionGranted)

/**
 * Same check with an empty not-granted callback.
 */
fun checkUserPermissionAndAccessFeature(
    context: Context?,
    permissionToCheck: String,
    trackerValue: String,
    actionOnPermissionGranted: () -> Unit
) {
    checkUserPermissionAndAccessFeature(context, permissionToCheck, trackerValue, actionOnPermissionGranted) {}
}

fun checkUserPermissionAndAccessFeature(
    context: Context?,
    permissionToCheck: String,
    trackerValue: String,
    actionOnPermissionGranted: () -> Unit,
    actionOnPermissionNotGranted: () -> Unit
) {
    val user = User.current

    // Access is granted only when the user has a permission object that allows permissionToCheck;
    // a null user or null permissions fall through to the denial branches.
    if (user?.userMePermissions != null && user.userMePermissions!!.canAccess(permissionToCheck)) { // is allowed
        actionOnPermissionGranted()
    } else if (user?.isDigitalMember == true) {
        displayAlertNoAccessForDigitalMembers(context, trackerValue)
        actionOnPermissionNotGranted()
    } else {
        context?.let {
            val description =
                context.resources.getString(R.string.regular_members_restrict_access_description)
            displayAlertNoAccess(
                context,
                trackerValue,
                description,
                "platform-access@org.example",
                "Limited access to Toplink platform"
            )
        }
        actionOnPermissionNotGranted()
    }
}

@JvmName("displayAlertNoAccessForDigitalMembersOn")
fun Context?.displayAlertNoAccessForDigitalMembers(trackerValue: String) =
    displayAlertNoAccessForDigitalMembers(this, trackerValue)

/**
 * Does nothing without a context; otherwise shows the shared restriction popup with the
 * digital-member text and contact address.
 */
fun displayAlertNoAccessForDigitalMembers(context: Context?, trackerValue: String) {
    context?.let {
        val description =
            context.resources.getString(R.string.digital_members_restrict_access_description)
        displayAlertNoAccess(
            context,
            trackerValue,
            description,
            "digital-access@org.example",
            "Digital members access"
        )
    }
}

/**
 * A null context shows nothing. Title and message are set only when non-null, and the Cancel
 * button is added only when a cancel callback is given; each button runs its callback before
 * dismissing the dialog.
 */
fun displayAlertWithTitleMessageAndAction(
    context: Context?,
    title: String?,
    message: String?,
    actionOnOkClick: () -> Unit,
    actionOnCancelClick: (() -> Unit)?,
) {
    context?.let {
        val dialog = AlertDialog.Builder(it).create()
        dialog.setIcon(R.drawable.ic_information)
        title?.let { dialog.setTitle(title) }
        message?.let { dialog.setMessage(message) }

        // ok button action
        val actionOnOkClickListener =
            DialogInterface.OnClickListener { dialogInterface, _ ->
                actionOnOkClick()
                dialogInterface.dismiss()
            }
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", actionOnOkClickListener)

        // cancel button action
        actionOnCancelClick?.let {
            val actionOnCancelClickListener =
                DialogInterface.OnClickListener { dialogInterface, _ ->
                    actionOnCancelClick()
                    dialogInterface.dismiss()
                }
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", actionOnCancelClickListener)
        }
        dialog.show()
    }
}

/**
 * Single-button variant: OK dismisses the dialog and runs the callback only if one was passed.
 */
fun displayAlertWithTitleAndAction(
    context: Context?,
    title: String?,
    actionOnOkClick: (() -> Unit)? = null,
) {
    context?.let {
        val dialog = AlertDialog.Builder(it).create()
        dialog.setIcon(R.drawable.ic_information)
        title?.let { dialog.setTitle(title) }

        // ok button action
        val actionOnOkClickListener =
            DialogInterface.OnClickListener { dialogInterface, _ ->
                actionOnOkClick?.let { it() }
                dialogInterface.dismiss()
            }
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", actionOnOkClickListener)
        dialog.show()
    }
}

/**
 * Builds the full-width, centred restriction popup: the description is shown with the contact
 * address highlighted, and the contact button starts a mail chooser to that address.
 */
private fun displayAlertNoAccess(
    context: Context,
    trackerValue: String,
    textSubtitle: String,
    emailToHighlight: String,
    emailComposeSubject: String
) {

    // While a popup is visible, calls are dropped entirely, including the tracking event.
    if (!isDigitalMemberRestrictAlertVisible) {
        isDigitalMemberRestrictAlertVisible = true

        Tracker.track(context, "No access", "from", trackerValue)

        // Preparing dialog to pop up
        val dialog = Dialog(context, R.style.Dialog_Affiliated_Events)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.popup_digital_members_restrict_access)
        dialog.window?.let { window ->
            window.setLayout(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            )
            window.attributes.windowAnimations = R.style.DialogAnimation
            window.attributes.gravity = Gravity.CENTER
        }

        // Resetting the flag here is what allows the next popup, so it runs however the dialog
        // goes away.
        dialog.setOnDismissListener {
            isDigitalMemberRestrictAlertVisible = false
        }

        val spannableStringForTextIfHighlightIsFound =
            Utils.getSpannableStringForTextIfHighlightIsFound(
                textSubtitle,
                emailToHighlight,
                R.color.blue_classic
            )
        dialog.findViewById<TextView>(R.id.digital_members_restrict_description)
            .setText(
                spannableStringForTextIfHighlightIsFound
            )

        // Member chose to contact us
        val sendEmailClickListener =
            View.OnClickListener {
                Tracker.track(context, "Contact us", "from", trackerValue)
                // ACTION_SEND with recipient, subject and body lets the chooser offer mail apps
                // with the message prefilled.
                val intent = Intent(Intent.ACTION_SEND) // Action to perform

                intent.putExtra(
                    Intent.EXTRA_EMAIL,
                    arrayOf(emailToHighlight)
                ) // Adding recipient
                intent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    emailComposeSubject
                ) // Adding subject of mail
                intent.putExtra(
                    Intent.EXTRA_TEXT,
                    "Please let me know how to gain full access to Toplink platform"
                ) // Adding content of mail
                intent.type = "text/html" // Mime type

                context.startActivity(Intent.createChooser(intent, "Send mail"))
                // Dismissing also triggers the listener that clears the visibility flag.
                dialog.dismiss()
            }

        dialog.findViewById<View>(R.id.contact_us).setOnClickListener(sendEmailClickListener)

        dialog.show()
    }
}

fun strikeThru(textView: TextView?, enabled: Boolean) = textView?.strikeThru(enabled)

/**
 * Sets or clears only the strike-through bit and leaves all other paint flags as they are.
 */
fun TextView.strikeThru(enabled: Boolean) {
    paintFlags = if (enabled) {
        paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
    } else {
        paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
    }
}

/**
 * A zone id takes priority; without one a GMT offset id is built, so offset "+05:30" gives
 * "GMT+05:30" and two nulls give "GMT+00:00".
 */
fun timezone(timezoneId: String?, timezoneOffset: String?): TimeZone? {
    return try {
        val tz = timezoneOffset ?: "+00:00"
        TimeZone.getTimeZone(timezoneId ?: "GMT$tz")
    } catch (e: Exception) {
        Utils.printStackTrace(e)
        null
    }
}

/**
 * The parse pattern reads an explicit offset such as +02:00, so the zone chosen here affects
 * formatting rather than which instant is parsed.
 */
fun getSessionDateFormatter(
    recordType: String?,
    type: String?,
    eventFormat: String?,
    sessionTimeZoneId: String?,
    sessionTimeZoneOffset: String?,
    eventTimeZone: String?,
    eventTimeZoneOffset: String?
): SimpleDateFormat {
    val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", LocaleUtils.locale)

    // Virtual community sessions use the session's own zone; non-community records whose event is
    // not virtual use the event zone; the rest, such as an in-person community session, keep the
    // device default.
    if (recordType == "Community_Session" && type == "Virtual") {
        timezone(sessionTimeZoneId, sessionTimeZoneOffset)
            ?.let { dateFormat.timeZone = it }
    } else {
        if (recordType != "Community_Session" && eventFormat != "Virtual") {
            timezone(eventTimeZone, eventTimeZoneOffset)
                ?.let { dateFormat.timeZone = it }
        }
    }

    return dateFormat
}

/**
 * Same choice of zone as above, with the inputs read from the session_* columns of the current
 * cursor row.
 */
fun getSessionDateFormatter(cursor: Cursor): SimpleDateFormat {
    val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", LocaleUtils.locale)

    val recordType = cursor.getString(cursor.getColumnIndex("session_recordType"))
    val type = cursor.getString(cursor.getColumnIndex("session_type"))
    if (recordType == "Community_Session" && type == "Virtual") {
        timezone(
            cursor.getString(cursor.getColumnIndex("session_timezone")),
            cursor.getString(cursor.getColumnIndex("session_timezoneOffset"))
        )
            ?.let { dateFormat.timeZone = it }
    } else {
        if (recordType != "Community_Session" &&
            cursor.getString(cursor.getColumnIndex("session_eventFormat")) != "Virtual"
        ) {
            timezone(
                cursor.getString(cursor.getColumnIndex("session_eventTimezone")),
                cursor.getString(cursor.getColumnIndex("session_eventTimezoneOffset"))
            )
                ?.let { dateFormat.timeZone = it }
        }
    }
    return dateFormat
}

/**
 * Returns the zone the formatters would apply, or null where they keep the device default.
 */
fun getSessionTimezone(cursor: Cursor): TimeZone? {
    val recordType = cursor.getString(cursor.getColumnIndex("session_recordType"))
    val type = cursor.getString(cursor.getColumnIndex("session_type"))
    if (recordType == "Community_Session" && type == "Virtual") {
        return timezone(
            cursor.getString(cursor.getColumnIndex("session_timezone")),
            cursor.getString(cursor.getColumnIndex("session_timezoneOffset"))
        )
    } else {
        if (recordType != "Community_Session" &&
            cursor.getString(cursor.getColumnIndex("session_eventFormat")) != "Virtual"
        ) {
            return timezone(
                cursor.getString(cursor.getColumnIndex("session_eventTimezone")),
                cursor.getString(cursor.getColumnIndex("session_eventTimezoneOffset"))
            )
        }
    }
    return null
}

fun getBilateralTimeZone(cursor: Cursor): TimeZone? {
    // A null event format counts as not virtual, so the event zone is still used.
    if (cursor.getString(cursor.getColumnIndex("agendaItem_eventFormat")) != "Virtual") {
        return timezone(
            cursor.getString(cursor.getColumnIndex("agendaItem_eventTimezone")),
            cursor.getString(cursor.getColumnIndex("agendaItem_eventTimezoneOffset"))
        )
    }
    return null
}

/**
 * Builds a range such as "<weekday> <day> <month> 09:00 - 10:30" followed by the zone note. The
 * zone comes from the row first, then existingTimezoneInDb, and otherwise the device default,
 * named by the in_your_device string. Any exception returns null.
 */
fun getSessionDisplayDate(
    cursor: Cursor?,
    existingTimezoneInDb: TimeZone? = null,
    isBilateralSession: Boolean = false
): String? {
    cursor?.apply {
        try {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", LocaleUtils.locale)
            val tz: TimeZone? =
                if (!isBilateralSession) getSessionTimezone(this) else getBilateralTimeZone(this)
            val timeZone = tz ?: existingTimezoneInDb

            timeZone?.let { dateFormat.timeZone = it }
            val startDate = getString(
                getColumnIndex(
                    if (!isBilateralSession) "session_startDatetime" else "agendaItem_startDatetime"
                )
            )?.let { dateFormat.parse(it) }
            val endDate = getString(
                getColumnIndex(
                    if (!isBilateralSession) "session_endDatetime" else "agendaItem_endDatetime"
                )
            )?.let { dateFormat.parse(it) }

            // The one formatter is reused: after both values are parsed with the ISO pattern, the
            // pattern is switched for output, full form for the start and time only for the end.
            dateFormat.applyPattern("EEEE dd MMM HH:mm")
            val startDateString = startDate?.let { dateFormat.format(it) }
            dateFormat.applyPattern("HH:mm")
            val endDateString = endDate?.let { dateFormat.format(it) }

            val timezone = timeZone?.id ?: App.instance.getString(R.string.in_your_device)

            return "$startDateString - $endDateString${
                App.instance.getString(R.string.session_time_zone, timezone)
            }"
        } catch (e: Exception) {
            Utils.printStackTrace(e)
        }
    }
    return null
}

/**
 * Builds the SQL with SQLiteQueryBuilder and then inlines selectionArgs in place of each "?" as
 * quoted literals with single quotes doubled, so the argument it's becomes 'it''s'. Arguments left
 * over are ignored, while too few make next() throw, which is caught and returns null.
 */
fun buildQueryString(
    distinct: Boolean = false,
    tables: String?,
    columns: Array<String>? = null,
    where: String? = null,
    selectionArgs: Array<String>? = null,
    groupBy: String? = null,
    having: String? = null,
    orderBy: String? = null,
    limit: String? = null
): String? {
    var q: String? = SQLiteQueryBuilder.buildQueryString(
        distinct, tables, columns, where, groupBy, having, orderBy, limit
    )
    selectionArgs?.let {
        try {
            val iter = it.iterator()
            iter?.let {
                // Each '?' is replaced by the next argument as a quoted SQL literal
                q = q?.replace(Regex("\\?")) { "'" + "${iter.next()}".replace("'", "''") + "'" }
            }
        } catch (e: Exception) {
            Utils.printStackTrace(e)
            q = null
        }
    }
    return q
}

fun Fragment.startEmailIntent() {
    // Asks for any app in the email category; with a null context nothing resolves and the
    // fallback runs.
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_EMAIL)
    val resolvedActivity = context?.packageManager?.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
    if (resolvedActivity != null) {
        startActivity(intent)
    } else {
        view?.let {
            // The message stays until dismissed, and only if the fragment still has a view.
            Snackbar.make(it, "Unable to open e-mail application.", Snackbar.LENGTH_INDEFINITE).show()
        }
    }
}

/**
 * Replaces each [name](url) with just name, carrying a URLSpan. The name is the "[name](" match
 * minus its first char and last two, and the url is the link text after name.length + 3 chars
 * ("[", name, "](") without the closing ")"; for "[Docs](u)" that gives name "Docs" and url "u".
 * The url text is passed to ToplinkUtils.makeUrl with the three schemes.
 */
fun SpannableStringBuilder.findNamedLinks(): SpannableStringBuilder {
    val matcher = Pattern.compile("\\[.+?]\\((https?:\\/\\/)?([\\w\\-])+\\.{1}([a-zA-Z]{2,63})([\\/\\w-]*)*\\/?\\??([^#\\n\\r\\s]*)?#?([^\\n\\r\\s]*)\\)").matcher(this)
    while (matcher.find()) {
        val link = matcher.group().toString()
        Pattern.compile("\\[.+?]\\(").matcher(link).run { if (!find()) null else this }?.let { m ->
            m.group()?.let { m.group().substring(1, m.group().length - 2) }?.let { name ->
                ToplinkUtils.makeUrl(link.substring(name.length + 3, link.length - 1), arrayOf("http://", "https://", "rtsp://")).let { url ->
                    val start = matcher.start()
                    replace(start, matcher.end(), name)
                    setSpan(URLSpan(url), start, start + name.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    // The replacement shortens the text, so the matcher is reset to rescan from
                    // the start; the rewritten part no longer matches because its brackets are
                    // gone.
                    matcher.reset(this)
                }
            }
        }
    }
    return this
}

/**
 * Turns each "@[label]" into "label" with a clickable span that passes the label to onClick;
 * "@[team]" becomes "team", with characters 2 to length-1 of the match kept. The underline is
 * turned off while other link styling stays.
 */
fun SpannableStringBuilder.findMentions(onClick: (String) -> Unit): SpannableStringBuilder {
    val matcher = Pattern.compile("@\\[[^]]+]", Pattern.CASE_INSENSITIVE).matcher(this)
    while (matcher.find()) {
        val start = matcher.start()
        val end = matcher.end()
        val name = matcher.group().substring(2, matcher.group().length - 1)
        replace(start, end, name)
        setSpan(object : ClickableSpan() {
            override fun onClick(view: View) {
                onClick(name)
            }

            override fun updateDrawState(textPaint: TextPaint) {
                super.updateDrawState(textPaint)
                textPaint.isUnderlineText = false
            }
        }, start, start + name.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Rescans from the start after each edit because the offsets have shifted.
        matcher.reset(this)
    }
    return this
}

/**
 * use closes the buffered reader, which closes this stream too.
 */
fun InputStream.readText(): String = reader().buffered().use { it.readText() }

/**
 * getColumnIndex returns -1 for an unknown column, and this passes it on unchecked; getOrNull
 * below returns null instead.
 */
operator fun Cursor.get(columnName: String): String? = getString(getColumnIndex(columnName))

@JvmName("getColumn")
fun get(cursor: Cursor, columnName: String): String? = cursor[columnName]

fun Cursor.getOrNull(columnName: String): String? = getColumnIndex(columnName).let { if (it < 0) null else it }?.let { getString(it) }

/**
 * If room_id is non-empty and room_name exists, returns "room, venue", or just the room when
 * venue_name is null. A null or empty room_id or a null room_name falls back to the
 * fullLocationColumn value.
 */
fun getSessionLocation(cursor: Cursor, fullLocationColumn: String): String? {
    var fullLocation : String? = cursor.getString(cursor.getColumnIndex("room_id"))?.takeIf { it.isNotEmpty() }?.let { _ ->
        cursor.getString(cursor.getColumnIndex("room_name"))?.let { roomName ->
            cursor.getString(cursor.getColumnIndex("venue_name"))?.let { venueName ->
                "$roomName, $venueName"
            } ?: roomName
        } ?: null
    }
    if (fullLocation == null) fullLocation = cursor.getString(cursor.getColumnIndex(fullLocationColumn))
    return fullLocation
}

/**
 * Runs block on the receiver and turns any Exception into null; Errors still propagate.
 */
inline fun <T, R> T.tryOrNull(block: (T) -> R): R? {
    return try {
        block(this)
    } catch (e: Exception) {
        e.print()
        null
    }
}

fun Throwable.print() : Throwable {
    return this
}

/**
 * A null array stays null; otherwise the elements are spread into a new ArrayList.
 */
fun <T> Array<T>?.toArrayList() = this?.let { arrayListOf(*it) }

fun logInfoWithStack(message: String?, depth: Int = 0) {
}

fun logInfoWithCall(message: String?, depth: Int = 0) {
}
