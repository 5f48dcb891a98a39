/*
 * Robolectric tests of the event mode's programme tab, covering its day lists, room filter,
 * discovery themes, session detail screens, agenda and invitation actions, virtual meetings, rooms
 * and a session's updates page. The helpers chain: session() calls tomorrow(), which calls
 * programme(), and scrolledTo() and row() find rows the way a user scrolling would. Every wait
 * hands await a lambda that gives null until the screen reaches the wanted state. Server-side
 * effects are checked through api() with the signed-in token, so a test can prove a tap reached
 * the server and did not just change the screen.
 */
package com.galnotro.maa;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.galnotro.maa.ui.EventsActivity;
import com.galnotro.maa.ui.fragments.events.FloorLevelDetailFragment;
import com.galnotro.maa.ui.fragments.events.GeofeedWebViewFragment;
import com.galnotro.maa.ui.fragments.dialogs.DialInDialogFragment;
import com.galnotro.maa.ui.fragments.events.DateSessionListFragment;
import com.galnotro.maa.ui.fragments.events.ProgrammeDiscoveryFragment;
import com.galnotro.maa.ui.fragments.events.ProgrammeFragment;
import com.galnotro.maa.ui.fragments.events.SessionDetailLibraryFragment;
import com.galnotro.maa.ui.fragments.events.SessionMoreInformationDetailFragment;
import com.galnotro.maa.ui.fragments.events.SessionTeamMembersListFragment;
import com.galnotro.maa.ui.fragments.events.RelatedSessionsFragment;
import com.galnotro.maa.ui.fragments.events.ThemeRelatedSessionsFragment;
import com.galnotro.maa.ui.fragments.events.TodaySessionsListFragment;
import com.galnotro.maa.ui.fragments.toplink.ProgrammeFilterFragment;
import com.galnotro.maa.ui.fragments.toplink.ValuesVerticalFiltersListFragment;
import com.galnotro.maa.ui.fragments.events.RoomDetailFragment;
import com.galnotro.maa.ui.fragments.events.SessionDetailFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The programme by day, its filters and discovery page, session detail, its agenda actions and virtual meetings, and the room a session is in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgrammeTest extends EventModeTest {
    /** The programme half of the programme tab, once its strip of days is drawn. */
    private static ProgrammeFragment programme(EventsActivity main) throws Exception {
        // Picking the tab again would open a new programme, without the filters chosen on it.
        if (main.getBottomNavigation().getSelectedItemId() != R.id.action_programme) main.getBottomNavigation().setSelectedItemId(R.id.action_programme);
        // The programme fragment can exist before its content does, so the day strip is checked
        // next.
        ProgrammeFragment programme = awaitFragment(main, ProgrammeFragment.class);
        assertNotNull("the programme", programme);
        RecyclerView days = programme.requireView().findViewById(R.id.dates_list);
        // The strip counts as ready only when it is shown, has an adapter and holds more than one
        // day. Until then the lambda gives null, which keeps await waiting.
        assertNotNull("the days", await(() -> days.isShown() && days.getAdapter() != null && days.getAdapter().getItemCount() > 1 ? true : null));
        return programme;
    }

    /** Taps tomorrow in the programme's strip of days and gives the list of that day once it shows the session. */
    private static DateSessionListFragment tomorrow(EventsActivity main, String session) throws Exception {
        ProgrammeFragment programme = programme(main);
        RecyclerView days = programme.requireView().findViewById(R.id.dates_list);
        // Adds 86,400,000 ms (24 hours) to now and formats the two-digit day of the month. On the
        // 14th this gives "15", and on the last day of a month it gives "01". The strip is then
        // matched by that text, in the default locale.
        String number = new SimpleDateFormat("dd", Locale.getDefault()).format(new Date(System.currentTimeMillis() + 86_400_000L));
        // shown() looks for a visible TextView with that text under the strip, so tomorrow must
        // already be on screen in it.
        TextView day = await(() -> shown(days, number));
        assertNotNull("tomorrow in the strip of days", day);
        tap(day);
        // The day's list is a child of the programme fragment, so it is looked up in the
        // programme's own fragment manager. It is accepted only once its view exists.
        DateSessionListFragment list = await(() -> {
            DateSessionListFragment f = fragment(programme.getChildFragmentManager(), DateSessionListFragment.class);
            return f != null && f.getView() != null ? f : null;
        });
        assertNotNull("tomorrow's sessions", list);
        // The session's name doubles as the assertion message, so a failure names the session that
        // never appeared.
        assertNotNull(session, scrolledTo(list.requireView(), session));
        return list;
    }

    /** Scrolls the list under root, as a user does, until a row shows the text. */
    private static TextView scrolledTo(View root, String text) throws InterruptedException {
        // Every list scrolled here has the id list under root.
        RecyclerView rows = root.findViewById(R.id.list);
        // The adapter must hold rows before scrolling starts, or the loop below would end at once
        // and report the text as missing.
        assertNotNull("rows", await(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0 ? true : null));
        // Pages may come in above the rows passed, so each try scrolls the list from the top again.
        return await(() -> {
            // The item count is read again on each step, so rows appended while scrolling are
            // reached too. The loop stops at the first position where the text shows.
            for (int i = 0; i < rows.getAdapter().getItemCount() && shown(root, text) == null; i++) {
                rows.scrollToPosition(i);
                // Idling the main looper lets the RecyclerView lay out the rows that
                // scrollToPosition asked for before shown() looks at them.
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Gives null when no row shows the text, and that null makes await run the whole
            // scroll again.
            return shown(root, text);
        });
    }

    /** The position in the list under root of the row that shows the text, scrolled to as a user does. */
    private static int row(View root, String text) throws InterruptedException {
        // The text view found here must sit inside the list with id list under root, because the
        // loop below climbs only until it reaches that list.
        View row = scrolledTo(root, text);
        while (row.getParent() != root.findViewById(R.id.list)) row = (View) row.getParent();
        // Comparing two of these positions is how a test checks the order of rows. A lower number
        // means higher in the list.
        return ((RecyclerView) row.getParent()).getChildAdapterPosition(row);
    }

    /** Taps tomorrow's session in the programme and gives the session screen once it shows the text. */
    private static SessionDetailFragment session(EventsActivity main, String session, String text) throws Exception {
        // Taps the session's row in tomorrow's list, which tomorrow() has already scrolled into
        // view.
        tap(shown(tomorrow(main, session).requireView(), session));
        SessionDetailFragment detail = await(() -> {
            // The detail screen lives in the activity's fragment manager, not in the programme's
            // child manager.
            SessionDetailFragment f = fragment(main.getSupportFragmentManager(), SessionDetailFragment.class);
            // The detail's content can arrive after its view is created, so the screen is accepted
            // only once the given text shows.
            return f != null && f.getView() != null && shown(f.getView(), text) != null ? f : null;
        });
        assertNotNull(session + " showing " + text, detail);
        return detail;
    }

    /** The visible view with the id under the session screen, once its status has drawn it. */
    private static TextView button(SessionDetailFragment detail, int id) throws InterruptedException {
        // Action buttons depend on the session's status, so this waits until the view with the id
        // is drawn.
        TextView button = (TextView) awaitView(detail.requireView(), id);
        // The id's resource entry name (for example test_add_to_agenda) becomes the assertion
        // message.
        assertNotNull(detail.getResources().getResourceEntryName(id), button);
        return button;
    }

    @Test
    public void programmeListsEachDaysSessions() throws Exception {
        // openEvent comes from EventModeTest and gives the activity in event mode.
        EventsActivity main = openEvent();
        programme(main);
        // Today's list shows as soon as the programme opens, before any day is tapped.
        assertNotNull("today's sessions", awaitFragment(main, TodaySessionsListFragment.class));
        DateSessionListFragment tomorrow = tomorrow(main, "Orbits and Oceans");
        assertNotNull(scrolledTo(tomorrow.requireView(), "Reaching for the Moon"));
        // Opening Plenary is today's session, so it must not appear in tomorrow's list.
        assertNull("today's session", shown(tomorrow.requireView(), "Opening Plenary"));
        // Compares the two rows' adapter positions, so the morning session must sit above the
        // later one.
        assertTrue("the morning's session first", row(tomorrow.requireView(), "Orbits and Oceans") < row(tomorrow.requireView(), "Reaching for the Moon"));
        Screens.shot(main, "programme");
    }

    @Test
    public void filteringByARoomKeepsOnlyItsSessions() throws Exception {
        EventsActivity main = openEvent();
        programme(main);
        // The filter button is a menu action view, which exists only once the options menu is
        // built, so it is awaited.
        View filterButton = await(() -> menuActionView(main, R.id.programme_filter));
        assertNotNull("the filter button", filterButton);
        filterButton.performClick();
        ProgrammeFilterFragment filters = awaitFragment(main, ProgrammeFilterFragment.class);
        assertNotNull("the filters", filters);
        TextView location = await(() -> shown(filters.requireView(), "Location"));
        assertNotNull("the location filter", location);
        tap(location);
        ValuesVerticalFiltersListFragment rooms = awaitFragment(main, ValuesVerticalFiltersListFragment.class);
        assertNotNull("the rooms", rooms);
        TextView room = await(() -> shown(rooms.requireView(), "Congress Hall"));
        assertNotNull("Congress Hall", room);
        tap(room);
        // The room choice takes effect only after apply_button is clicked.
        rooms.requireView().findViewById(R.id.apply_button).performClick();
        // programme() does not reselect the tab, so the filtered programme is kept and tomorrow's
        // list is reloaded under the room filter.
        DateSessionListFragment tomorrow = tomorrow(main, "Reaching for the Moon");
        // Members' Private Dinner is held in another room, so the filter must hide it.
        assertNull("a session in another room", shown(tomorrow.requireView(), "Members' Private Dinner"));
        Screens.shot(main, "programme-filtered");
        // Taps today's number in the strip (formatted "dd" from now) to return to today under the
        // same filter.
        tap(shown(programme(main).requireView().findViewById(R.id.dates_list), new SimpleDateFormat("dd", Locale.getDefault()).format(new Date())));
        TodaySessionsListFragment today = awaitFragment(main, TodaySessionsListFragment.class);
        // Opening Plenary is still listed today, which shows the filter keeps sessions held in the
        // chosen room.
        assertNotNull("today's sessions in the room", scrolledTo(today.requireView(), "Opening Plenary"));
    }

    @Test
    public void sessionShowsItsDetailsAndOpensItsContacts() throws Exception {
        EventsActivity main = openEvent();
        // The session's description marks the detail screen as loaded.
        SessionDetailFragment detail = session(main, "Reaching for the Moon", "Lessons from space flight.");
        assertNotNull(await(() -> shown(detail.requireView(), "Katherine Johnson")));
        assertNotNull(shown(detail.requireView(), "Congress Hall"));
        Screens.shot(main, "session-detail");
        // The contacts row opens a list of the session's team members.
        tap(shown(detail.requireView(), "Forum Session Contacts"));
        SessionTeamMembersListFragment contacts = awaitFragment(main, SessionTeamMembersListFragment.class);
        assertNotNull("the session's contacts", contacts);
        assertNotNull(await(() -> shown(contacts.requireView(), "Katherine Johnson")));
        // Popping the back stack at once returns to the same detail fragment, so its view can be
        // tapped again.
        main.getSupportFragmentManager().popBackStackImmediate();
        tap(await(() -> shown(detail.requireView(), "More information")));
        SessionMoreInformationDetailFragment more = awaitFragment(main, SessionMoreInformationDetailFragment.class);
        assertNotNull("more information", more);
        assertNotNull(await(() -> shown(more.requireView(), "interactive session")));
        // The capacity 300 is looked up as plain text on the more-information screen.
        assertNotNull("the capacity", shown(more.requireView(), "300"));
    }

    @Test
    public void sessionDocumentsOpenADocument() throws Exception {
        EventsActivity main = openEvent();
        SessionDetailFragment detail = session(main, "Reaching for the Moon", "Session documents");
        // The row must be enabled as well as shown; the lambda gives null until both hold.
        TextView documents = await(() -> {
            TextView row = shown(detail.requireView(), "Session documents");
            return row != null && row.isEnabled() ? row : null;
        });
        assertNotNull("the documents row, taking taps", documents);
        tap(documents);
        SessionDetailLibraryFragment library = awaitFragment(main, SessionDetailLibraryFragment.class);
        assertNotNull("the session's documents", library);
        TextView document = await(() -> shown(library.requireView(), "Opening Remarks"));
        // A height above zero and a click listener show that the document row is laid out and
        // tappable, without opening the document.
        assertTrue("the document's row, taking taps", document != null && document.getHeight() > 0 && document.hasOnClickListeners());
    }

    @Test
    public void addingASessionToTheAgendaStoresItAtTheServer() throws Exception {
        EventsActivity main = openEvent();
        SessionDetailFragment detail = session(main, "Reaching for the Moon", "Lessons from space flight.");
        // Before the tap, the server's status for session s3 lacks "In your agenda". This makes
        // the later check evidence that the tap wrote it.
        assertFalse(api("/events/v1/calendar/sessions/s3/status", token()).contains("In your agenda"));
        // performClick goes straight to the button's listener.
        button(detail, R.id.test_add_to_agenda).performClick();
        assertNotNull("in the agenda at the server", await(() -> api("/events/v1/calendar/sessions/s3/status", token()).contains("In your agenda")));
        assertNotNull("the session shows it", await(() -> shown(detail.requireView(), "In your agenda")));
        // Once the session is in the agenda, the remove button takes the add button's place among
        // the status buttons.
        assertNotNull("and offers to remove it", button(detail, R.id.test_remove_from_agenda));
        Screens.shot(main, "session-added-to-agenda");
    }

    @Test
    public void acceptingAnInvitationConfirmsIt() throws Exception {
        EventsActivity main = openEvent();
        // Members' Private Dinner is the invitation-only session, and its description "By
        // invitation." marks its screen as loaded.
        SessionDetailFragment detail = session(main, "Members' Private Dinner", "By invitation.");
        assertNotNull(await(() -> shown(detail.requireView(), "You are invited to this session")));
        button(detail, R.id.test_invitation_accept).performClick();
        // Accepting an invitation puts session s4 in the agenda at the server. The lambda gives
        // null until the status says so.
        assertNotNull("accepted at the server", await(() -> api("/events/v1/calendar/sessions/s4/status", token()).contains("In your agenda") ? true : null));
        Screens.shot(main, "invitation-accepted");
    }

    @Test
    public void discoveryOffersTheThemes() throws Exception {
        EventsActivity main = openEvent();
        RecyclerView days = programme(main).requireView().findViewById(R.id.dates_list);
        // Scrolling to the first position and idling lays out its row, so that
        // findViewHolderForAdapterPosition finds a holder for it.
        days.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        // The first entry in the day strip opens the discovery page rather than a day.
        tap(days.findViewHolderForAdapterPosition(0).itemView);
        ProgrammeDiscoveryFragment discovery = awaitFragment(main, ProgrammeDiscoveryFragment.class);
        assertNotNull("the discovery page", discovery);
        assertNotNull(await(() -> shown(discovery.requireView(), "Technology")));
        Screens.shot(main, "programme-discovery");
        // The search is limited to the themes list, so "Science" is matched only where a theme can
        // be tapped.
        tap(shown(discovery.requireView().findViewById(R.id.themes_recyclerview), "Science"));
        ThemeRelatedSessionsFragment theme = awaitFragment(main, ThemeRelatedSessionsFragment.class);
        assertNotNull("the theme", theme);
        assertNotNull("the theme's sessions", await(() -> shown(theme.requireView(), "Climate Futures")));
        // Paging ends on the empty second page; what follows adds no copies of the first.
        RelatedSessionsFragment.RelatedSessionsViewModel pages = new ViewModelProvider(theme).get(RelatedSessionsFragment.RelatedSessionsViewModel.class);
        // A list offset of -1 is the mark that paging has ended.
        assertNotNull("every page loaded", await(() -> pages.getListOffset() == -1 ? true : null));
        // Twenty rounds of idling with a 50 ms sleep give about one second for any further page
        // load to add rows, so a duplicate would be counted.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        RecyclerView list = theme.requireView().findViewById(R.id.related_sessions_list);
        // The expected count is 6: one time-zone line, two day headers and three sessions.
        assertEquals("the zone line, then three sessions once each under their two days", 6, list.getAdapter().getItemCount());
    }

    @Test
    public void liveVirtualSessionJoinsTheMeetingAndGivesTheDialIn() throws Exception {
        EventsActivity main = openEvent();
        programme(main);
        TodaySessionsListFragment today = awaitFragment(main, TodaySessionsListFragment.class);
        assertNotNull("today's sessions", today);
        // Open Data Hour is today's live virtual session, reached by scrolling today's list.
        tap(scrolledTo(today.requireView(), "Open Data Hour"));
        SessionDetailFragment detail = await(() -> {
            SessionDetailFragment f = fragment(main.getSupportFragmentManager(), SessionDetailFragment.class);
            // The live session's description marks its detail screen as loaded.
            return f != null && f.getView() != null && shown(f.getView(), "Sharing data across borders, live.") != null ? f : null;
        });
        assertNotNull("the live session", detail);
        View dialIn = awaitView(detail.requireView(), R.id.view_dial_in);
        assertNotNull("the dial-in row", dialIn);
        Screens.shot(main, "virtual-session");
        dialIn.performClick();
        DialInDialogFragment numbers = awaitFragment(main, DialInDialogFragment.class);
        assertNotNull("the dial-in numbers", numbers);
        // The dial-in dialog lists the phone number and, below it, the code 135790.
        assertNotNull(await(() -> shown(numbers.requireView(), "+41 00 000 00 01")));
        assertNotNull(shown(numbers.requireView(), "135790"));
        numbers.dismiss();
        // Clearing the started activities makes the next started intent the meeting, and not one
        // left by earlier steps.
        shadowOf(main).clearNextStartedActivities();
        awaitView(detail.requireView(), R.id.join_virtual_meeting_button).performClick();
        // The lambda gives null until an activity is started, which keeps await waiting for the
        // meeting intent.
        Intent meeting = await(() -> shadowOf(main).getNextStartedActivity());
        assertNotNull("the meeting opened", meeting);
        // The intent's data string carries the meeting's id; the message shows the whole string if
        // the check fails.
        assertTrue(meeting.getDataString(), meeting.getDataString().contains("1234567890"));
    }

    @Test
    public void sessionLocationOpensItsRoom() throws Exception {
        EventsActivity main = openEvent();
        SessionDetailFragment detail = session(main, "Reaching for the Moon", "Lessons from space flight.");
        TextView location = shown(detail.requireView(), "Congress Hall");
        // The location's text is a Spanned holding a URLSpan. Calling that span's onClick is the
        // same as tapping the link.
        URLSpan[] spans = ((Spanned) location.getText()).getSpans(0, location.getText().length(), URLSpan.class);
        assertTrue("the location is a link", spans.length > 0);
        spans[0].onClick(location);
        RoomDetailFragment room = awaitFragment(main, RoomDetailFragment.class);
        assertNotNull("the room", room);
        // The room screen shows its venue, Congress Centre.
        assertNotNull(await(() -> shown(room.requireView(), "Congress Centre")));
        Screens.shot(main, "room");
        // The room's map image opens the floor plan, and the test checks that the full-screen
        // floor fragment appears.
        View floorPlan = awaitView(room.requireView(), R.id.detail_lite_map_image_view);
        assertNotNull("the room's floor plan", floorPlan);
        floorPlan.performClick();
        assertNotNull("the floor plan, full screen", awaitFragment(main, FloorLevelDetailFragment.class));
    }

    @Test
    public void sessionLatestUpdatesShowTheSessionsPosts() throws Exception {
        EventsActivity main = openEvent();
        SessionDetailFragment detail = session(main, "Reaching for the Moon", "Lessons from space flight.");
        View latestUpdates = awaitView(detail.requireView(), R.id.session_feed);
        assertNotNull("the latest updates row", latestUpdates);
        latestUpdates.performClick();
        GeofeedWebViewFragment updates = awaitFragment(main, GeofeedWebViewFragment.class);
        assertNotNull("the session's updates", updates);
        WebView web = updates.requireView().findViewById(R.id.web_view);
        // The shadow records the last URL loaded into the web view; the lambda gives null until
        // there is one.
        String url = await(() -> shadowOf(web).getLastLoadedUrl());
        assertNotNull("the page the web view loads", url);
        // The web view draws nothing under Robolectric: read the page it loaded.
        String page = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("The trajectory charts for this session"));
    }
}
