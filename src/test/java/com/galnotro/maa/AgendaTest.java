/*
 * Robolectric tests of the agenda of an open event. They cover what today's list shows, session
 * and personal entry details with their participants, and composing, editing and deleting personal
 * entries. They also cover accepting an invitation that clashes with the agenda and syncing the
 * agenda into the calendar. Each test opens event e1 with openEvent, drives the screens by tapping
 * views found by text or test id, and polls with await while loads run on background threads.
 * Results are checked on screen and at the server through api with the current token. The one test
 * that deletes at the server removes tomorrow's entry, so today's rows that other tests look for
 * stay in place.
 */
package com.galnotro.maa;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galnotro.maa.connection.CalendarSyncService;
import com.galnotro.maa.connection.EventsServiceManager;
import com.galnotro.maa.ui.EventsActivity;
import com.galnotro.maa.ui.fragments.dialogs.InvitationConflictDialogFragment;
import com.galnotro.maa.ui.fragments.dialogs.NotificationDialogFragment;
import com.galnotro.maa.ui.fragments.events.AgendaFragment;
import com.galnotro.maa.ui.fragments.events.AgendaListFragment;
import com.galnotro.maa.ui.fragments.events.AttendeesListFragment;
import com.galnotro.maa.ui.fragments.events.MemberDetailFragment;
import com.galnotro.maa.ui.fragments.dialogs.ConfirmationDialogFragment;
import com.galnotro.maa.ui.fragments.events.PersonalEntryComposerFragment;
import com.galnotro.maa.ui.fragments.events.PersonalEntryDetailFragment;
import com.galnotro.maa.ui.fragments.events.SessionDetailFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My agenda, personal entries, syncing the agenda into the calendar; and the conflict an invitation can meet. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AgendaTest extends EventModeTest {
    /** The row of today's agenda that shows the text, looked up in the day list the agenda shows now. */
    private static TextView agendaRow(EventsActivity main, String text) throws InterruptedException {
        agenda(main);
        return await(() -> {
            // The list fragment is looked up on every poll rather than once, and a missing
            // fragment or view counts as not yet.
            AgendaListFragment today = fragment(main.getSupportFragmentManager(), AgendaListFragment.class);
            // shown gives null until the row is visible, which keeps await polling; after 300
            // polls of 50 ms, about 15 seconds, await gives null.
            return today == null || today.getView() == null ? null : shown(today.getView().findViewById(R.id.list), text);
        });
    }

    /** The personal entry composer, reached from the agenda's add button. */
    private static PersonalEntryComposerFragment composer(EventsActivity main) throws InterruptedException {
        AgendaFragment agenda = agenda(main);
        // awaitView polls because the add button can appear only after the agenda loads.
        View add = awaitView(agenda.requireView(), R.id.test_add_agenda_item);
        assertNotNull("the add button", add);
        add.performClick();
        // The choice of what to add appears as a dialog, taken as the latest one Robolectric
        // recorded.
        Dialog choice = ShadowDialog.getLatestDialog();
        assertNotNull(choice);
        choice.findViewById(R.id.test_new_personal_entry_option).performClick();
        PersonalEntryComposerFragment composer = awaitFragment(main, PersonalEntryComposerFragment.class);
        assertNotNull(composer);
        return composer;
    }

    @Test
    public void agendaListsMySessionsAndEntriesOnly() throws Exception {
        EventsActivity main = openEvent();
        AgendaFragment agenda = agenda(main);
        AgendaListFragment today = awaitFragment(main, AgendaListFragment.class);
        assertNotNull("today's agenda", today);
        View rows = today.requireView().findViewById(R.id.list);
        // Only the first row is awaited; once it shows, the list has loaded and the other rows are
        // checked at once.
        assertNotNull("a session in my agenda", await(() -> shown(rows, "Opening Plenary")));
        assertNotNull("a personal entry", shown(rows, "Lunch with the team"));
        // startTime reads the start time beside the entry's name, which must be 13:00 in the
        // event's zone.
        assertEquals("its time in the event's zone", "13:00", startTime(shown(rows, "Lunch with the team")));
        // A null here shows the list holds only sessions from my agenda.
        assertNull("a session not in my agenda", shown(rows, "Climate Futures"));
        Screens.shot(main, "agenda");
    }

    @Test
    public void sessionFromMyAgendaListsItsParticipants() throws Exception {
        EventsActivity main = openEvent();
        TextView plenary = agendaRow(main, "Opening Plenary");
        assertNotNull("the session in my agenda", plenary);
        // tap climbs from the name to the row that takes clicks.
        tap(plenary);
        SessionDetailFragment detail = awaitFragment(main, SessionDetailFragment.class);
        assertNotNull("the session", detail);
        // The row shows once the session's profile arrives, a result the status load follows at once.
        View participants = awaitView(detail.requireView(), R.id.participants);
        assertNotNull("the participants row", participants);
        // performClick is enough here, since this row's position on screen is not under test.
        participants.performClick();
        AttendeesListFragment attendees = awaitFragment(main, AttendeesListFragment.class);
        assertNotNull("the session's participants", attendees);
        View people = attendees.requireView();
        // Each row as tall as its content: the three show together, with no scrolling.
        TextView alan = await(() -> shown(people, "Ada Lovelace") != null && shown(people, "Grace Hopper") != null ? shown(people, "Alan Turing") : null);
        assertNotNull("Ada, Grace and Alan on the screen at once", alan);
        // The name is a TextView inside a list row, so tap climbs to the row.
        tap(alan);
        MemberDetailFragment member = awaitFragment(main, MemberDetailFragment.class);
        assertNotNull("Alan's profile", member);
        assertNotNull(await(() -> shown(member.requireView(), "Alan Turing")));
        // His talks arrive last; waiting for them leaves no result to land in the next test.
        assertNotNull("the sessions Alan speaks at", await(() -> shown(member.requireView(), "Speaker at")));
    }

    @Test
    public void personalEntryShowsItsDateAndItsButtonsTakeAFingersTouch() throws Exception {
        EventsActivity main = openEvent();
        TextView row = agendaRow(main, "Lunch with the team");
        assertNotNull("the entry in my agenda", row);
        tap(row);
        // The weekday, two-digit day and short month of today, then the entry's fixed 13:00 to
        // 14:00 range; the entry is expected to fall on the current date.
        String date = new SimpleDateFormat("EEEE dd MMM", Locale.getDefault()).format(new Date()) + " 13:00 - 14:00";
        // The fragment counts as found only once its whole date line is on screen, not merely once
        // it exists.
        PersonalEntryDetailFragment lunch = await(() -> {
            PersonalEntryDetailFragment f = fragment(main.getSupportFragmentManager(), PersonalEntryDetailFragment.class);
            return f != null && f.getView() != null && shown(f.getView(), date) != null ? f : null;
        });
        assertNotNull("the entry's date line", lunch);
        assertNotNull("in the event's zone", shown(lunch.requireView(), "Europe/Zurich"));
        Screens.shot(main, "personal-entry");
        // touch sends a real down and up at the button's centre and asserts that the centre lies
        // within the window, so the button must be laid out with a size and on screen.
        touch(awaitView(lunch.requireView(), R.id.test_button_edit));
        PersonalEntryComposerFragment composer = awaitFragment(main, PersonalEntryComposerFragment.class);
        assertNotNull("the composer", composer);
        assertNotNull("with the entry", await(() -> shown(composer.requireView(), "Lunch with the team")));

        // Tomorrow's entry, as the spotlight opens it; deleting it leaves today's agenda as the other tests find it.
        PersonalEntryDetailFragment call = open(main, PersonalEntryDetailFragment.Companion.newInstance("pe2", null), "Call home");
        touch(awaitView(call.requireView(), R.id.test_button_remove));
        ConfirmationDialogFragment confirm = awaitFragment(main, ConfirmationDialogFragment.class);
        assertNotNull("asked first", confirm);
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The lambda gives null while the server's list still holds "Call home", so await keeps
        // polling until the deletion is seen.
        assertNotNull("removed at the server", await(() -> api("/events/v1/events/e1/my_agenda/personal_entries", token()).contains("Call home") ? null : true));
        assertTrue("today's entry stays", api("/events/v1/events/e1/my_agenda/personal_entries", token()).contains("Lunch with the team"));
    }

    @Test
    public void acceptingAnInvitationThatOverlapsMyAgendaShowsTheConflict() throws Exception {
        EventsActivity main = openEvent();
        TextView invited = agendaRow(main, "Machines that Learn");
        assertNotNull("the invitation in my agenda", invited);
        tap(invited);
        // Polls until the detail shows the invitation text, so the accept button belongs to the
        // invitation view.
        SessionDetailFragment detail = await(() -> {
            SessionDetailFragment f = fragment(main.getSupportFragmentManager(), SessionDetailFragment.class);
            return f != null && f.getView() != null && shown(f.getView(), "You are invited to this session") != null ? f : null;
        });
        assertNotNull("the invitation", detail);
        View accept = awaitView(detail.requireView(), R.id.test_invitation_accept);
        assertNotNull("accept", accept);
        accept.performClick();
        // Accepting meets the overlap with a session already in my agenda, so a conflict dialog
        // appears.
        InvitationConflictDialogFragment conflict = awaitFragment(main, InvitationConflictDialogFragment.class);
        assertNotNull("the conflict", conflict);
        assertNotNull(await(() -> shown(dialogView(conflict), "Opening Plenary")));
        // Opening Plenary is in the stored sessions, so the dialog offers to open it.
        View go = awaitView(dialogView(conflict), android.R.id.button1);
        assertNotNull("the go-to-session button, the conflicting session being stored", go);
        Screens.shot(conflict.requireActivity(), "invitation-conflict");
        // The status is checked before go is pressed: showing the conflict must not have accepted
        // s2 at the server.
        assertTrue("still only invited", api("/events/v1/calendar/sessions/s2/status", token()).contains("\"shortMessage\":\"Invited\""));
        go.performClick();
        SessionDetailFragment plenary = await(() -> {
            SessionDetailFragment f = fragment(main.getSupportFragmentManager(), SessionDetailFragment.class);
            // f != detail asks for a second SessionDetailFragment rather than the invitation's
            // own, which would also be found.
            return f != null && f != detail && f.getView() != null && shown(f.getView(), "Opening Plenary") != null ? f : null;
        });
        assertNotNull("the conflicting session opened", plenary);
    }

    @Test
    public void personalEntryEndingBeforeItStartsIsRefused() throws Exception {
        EventsActivity main = openEvent();
        PersonalEntryComposerFragment composer = composer(main);
        TextView start = composer.requireView().findViewById(R.id.test_start_datetime);
        // Waits until the composer has filled in a start time before overwriting it.
        assertNotNull(await(() -> start.getText().length() > 0 ? true : null));
        // Kept so that after the refusal the list can be compared and shown unchanged.
        String before = api("/events/v1/events/e1/my_agenda/personal_entries", token());
        // A start of 15:00 and an end of 14:00 on the same day makes the entry end an hour before
        // it starts.
        start.setText("15:00 " + day());
        ((TextView) composer.requireView().findViewById(R.id.test_end_datetime)).setText("14:00 " + day());
        ((TextView) composer.requireView().findViewById(R.id.test_subject)).setText("Backwards meeting");
        // pickMenuItem reports whether the save item was chosen.
        assertTrue("save", pickMenuItem(main, R.id.test_menu_save));
        NotificationDialogFragment refusal = awaitFragment(main, NotificationDialogFragment.class);
        assertNotNull("the refusal", refusal);
        assertNotNull(await(() -> shown(dialogView(refusal), "End date and time cannot be earlier than start date and time")));
        // Equal responses before and after show that the refused entry was never sent.
        assertEquals("nothing sent", before, api("/events/v1/events/e1/my_agenda/personal_entries", token()));
    }

    /** The start time shown beside an agenda row's name. */
    private static String startTime(TextView name) {
        // The name's parent's parent is the row; the start time is looked up there by id.
        return ((TextView) ((View) name.getParent().getParent()).findViewById(R.id.session_time_start)).getText().toString();
    }

    /** Today in the composer's date form. */
    private static String day() {
        // Formats the current date in the "d MMM yyyy" form the composer's date fields take, after
        // the time.
        return new SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(new Date());
    }

    @Test
    public void turningCalendarSyncOnSyncsTheCurrentEvent() throws Exception {
        openEvent();
        // Clears the service starts recorded during openEvent, so the search below sees only
        // starts caused by the preference change.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // Writing calendar id 3 together with the sync switch is what leads the app to start the
        // calendar sync.
        App.instance.getSharedPrefs().edit()
                .putString("calendarId", "3")
                .putBoolean(App.instance.getString(R.string.pref_sync_agenda_with_calendar), true)
                .apply();
        Intent sync = await(() -> {
            // Goes through the recorded service starts in order and returns the first one for
            // CalendarSyncService.
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (CalendarSyncService.class.getName().equals(next.getComponent().getClassName())) return next;
            }
            return null;
        });
        assertNotNull("the calendar sync", sync);
        // Extras are matched by value, not by key: one must hold the event name, and the message
        // lists every extra if none does.
        assertTrue(sync.getExtras().toString(), sync.getExtras().keySet().stream().anyMatch(k -> "Annual Meeting".equals(sync.getExtras().get(k))));
        // Another extra must carry the calendar id "3" set above.
        assertTrue(sync.getExtras().keySet().stream().anyMatch(k -> "3".equals(sync.getExtras().get(k))));
        // Calendar and contacts permissions are granted before the service runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CONTACTS);
        // Runs the service's work for the intent on this thread, so its inserts are recorded
        // before the next statement reads them.
        Robolectric.buildIntentService(CalendarSyncService.class, sync).create().handleIntent();
        // An entry without room: the event name, a space, then no room or venue.
        assertEquals("Annual Meeting ", shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements().stream()
                .map(ShadowContentResolver.InsertStatement::getContentValues).filter(v -> "Lunch with the team".equals(v.getAsString("title")))
                .map(v -> v.getAsString("eventLocation")).findFirst().orElse(null));
    }

    @Test
    public void removingASessionFromTheWatchlistKeepsItInMyAgenda() throws Exception {
        openEvent();
        // rows counts matching rows in the app's database, and session s1 must be stored exactly
        // once.
        assertEquals("Opening Plenary stored in my agenda", 1, rows("agendaItem", "agendaItem_id = ?", "s1"));
        EventsServiceManager.getInstance().addSessionToWatchlist("s1", "e1");
        // Adding and then removing s1 from the watchlist must leave the agenda row, so the count
        // stays 1.
        EventsServiceManager.getInstance().removeSessionFromWatchlist("s1", "e1");
        assertEquals("still in my agenda", 1, rows("agendaItem", "agendaItem_id = ?", "s1"));
    }
}
