/*
 * Drives the meeting flows in event mode from end to end: declining and accepting requests,
 * requesting with a place of one's own or a booked room, searching for guests, picking a slot,
 * proposing a new time, and opening a meeting from the agenda. requestForm brings up a request
 * form from a member's profile with a slot already chosen. send submits that form and gives back
 * the id of the meeting the app then shows. Tests that change a meeting read it back with the api
 * helper and the session token, then check the returned body for its status, room, guest or time.
 */
package com.galnotro.maa;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galnotro.maa.ui.EventsActivity;
import com.galnotro.maa.ui.fragments.events.AgendaListFragment;
import com.galnotro.maa.ui.fragments.events.MeetingAttendeesFragment;
import com.galnotro.maa.ui.fragments.events.MeetingDeclineFragment;
import com.galnotro.maa.ui.fragments.events.MeetingDetailFragment;
import com.galnotro.maa.ui.fragments.events.MeetingRequestChooseDateTimeFragment;
import com.galnotro.maa.ui.fragments.events.MeetingRequestConfirmedLocationFragment;
import com.galnotro.maa.ui.fragments.events.MeetingRequestCreateFragment;
import com.galnotro.maa.ui.fragments.events.MeetingRequestFreeLocationFragment;
import com.galnotro.maa.ui.fragments.events.MemberDetailFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Requesting a meeting, creating a bilateral, answering a meeting request, a meeting from my agenda. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeetingsTest extends EventModeTest {
    @Test
    public void meetingRequestIsDeclinedWithAMessage() throws Exception {
        EventsActivity main = openEvent();
        // Opens the detail of meeting b1 and waits for its Decline action to be shown.
        MeetingDetailFragment detail = open(main, MeetingDetailFragment.Companion.newInstance("b1", null), "Decline");
        Screens.shot(main, "meeting-detail");
        View decline = await(() -> shown(detail.requireView(), "Decline"));
        assertNotNull("the decline action", decline);
        tap(decline);
        MeetingDeclineFragment form = awaitFragment(main, MeetingDeclineFragment.class);
        assertNotNull("the decline form", form);
        ((EditText) form.requireView().findViewById(R.id.add_message)).setText("Sorry, I am travelling then.");
        // The send button sits in the activity's toolbar, not in the form, so it is found in the
        // window's decor view and used only once it is shown.
        View send = await(() -> {
            View v = main.getWindow().getDecorView().findViewById(R.id.sendButtonForToolbar);
            return v != null && v.isShown() ? v : null;
        });
        assertNotNull("the send button", send);
        send.performClick();
        // The server is polled until meeting b1 reads Declined, since the send completes after the
        // click returns.
        assertNotNull("declined on the server", await(() ->
                api("/bilateral/api/v2/obb/b1", token()).contains("\"Declined\"") ? true : null));
        // The helper's reply starts with the HTTP status code, here 200.
        assertTrue(api("/bilateral/api/v2/obb/b1", token()).startsWith("200"));
    }

    @Test
    public void meetingRequestIsAcceptedInARoom() throws Exception {
        EventsActivity main = openEvent();
        MeetingDetailFragment detail = open(main, MeetingDetailFragment.Companion.newInstance("b3", null), "Accept");
        tap(shown(detail.requireView(), "Accept"));
        MeetingRequestConfirmedLocationFragment location = awaitFragment(main, MeetingRequestConfirmedLocationFragment.class);
        assertNotNull("the room choice", location);
        TextView room = await(() -> shown(location.requireView(), "Meeting Room 2"));
        assertNotNull("a free meeting room", room);
        tap(room);
        View send = await(() -> {
            View v = main.getWindow().getDecorView().findViewById(R.id.sendButtonForToolbar);
            // Unlike the decline form, the send button is also waited on until it is enabled,
            // which it only becomes once a room has been chosen.
            return v != null && v.isShown() && v.isEnabled() ? v : null;
        });
        assertNotNull("the send button", send);
        Screens.shot(main, "meeting-accept-room");
        send.performClick();
        assertNotNull("confirmed in the room on the server", await(() -> {
            String meeting = api("/bilateral/api/v2/obb/b3", token());
            // Both the Confirmed status and the room id r4 must be stored before this counts as
            // done.
            return meeting.contains("\"Confirmed\"") && meeting.contains("r4") ? true : null;
        }));
    }

    /** Opens Alan's profile, taps Meet and waits for the form with a free time slot chosen. */
    private static MeetingRequestCreateFragment requestForm(EventsActivity main) throws InterruptedException {
        // Member u3's profile is opened and its name awaited before Meet is looked for.
        MemberDetailFragment member = open(main, MemberDetailFragment.Companion.newInstance("u3", null, null, false), "Alan Turing");
        View meet = awaitView(member.requireView(), R.id.btn_meet);
        assertNotNull("the meet button", meet);
        // Meet does nothing until the profile has come from the server; the user taps again.
        MeetingRequestCreateFragment request = await(() -> {
            MeetingRequestCreateFragment form = fragment(main.getSupportFragmentManager(), MeetingRequestCreateFragment.class);
            if (form == null) meet.performClick();
            return form != null && form.getView() != null ? form : null;
        });
        assertNotNull("the meeting request form", request);
        // A chosen slot shows its date and time joined by " | ", so that separator appearing means
        // a slot has been filled in.
        assertNotNull("a free time slot chosen", await(() -> shown(request.requireView(), " | ")));
        return request;
    }

    /** Sends the form once its send button is enabled and gives the id of the meeting the app then shows. */
    private static String send(EventsActivity main, MeetingRequestCreateFragment request, String shot) throws Exception {
        View send = await(() -> {
            View v = main.getWindow().getDecorView().findViewById(R.id.sendButtonForToolbar);
            // isResumed makes sure the form itself is back on top, not a picker still covering it,
            // before its send button is used.
            return request.isResumed() && v != null && v.isShown() && v.isEnabled() ? v : null;
        });
        assertNotNull("the send button", send);
        Screens.shot(main, shot);
        send.performClick();
        MeetingDetailFragment detail = awaitFragment(main, MeetingDetailFragment.class);
        assertNotNull("the new meeting", detail);
        // The id of the meeting now shown is returned, so callers can fetch that meeting from the
        // server.
        return detail.getDetailId();
    }

    @Test
    public void meetingIsRequestedWithAPlaceOfOnesOwn() throws Exception {
        EventsActivity main = openEvent();
        MeetingRequestCreateFragment request = requestForm(main);
        // The form sets the switch to its default half a second after it shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        SwitchCompat bookARoom = request.requireView().findViewById(R.id.switch_book_meeting_room);
        // The default is checked after the one-second idle, once the switch has been set.
        assertTrue("a room is booked by default", bookARoom.isChecked());
        // Turning room booking off is what lets a free-text place be chosen instead of a room.
        bookARoom.performClick();
        // Toggling the switch resets the slot, so the test waits for one to be chosen again.
        assertNotNull("a free time slot chosen again", await(() -> shown(request.requireView(), " | ")));
        request.requireView().findViewById(R.id.room_booking_container).performClick();
        MeetingRequestFreeLocationFragment location = awaitFragment(main, MeetingRequestFreeLocationFragment.class);
        assertNotNull("the location choice", location);
        ((SearchView) location.requireView().findViewById(R.id.search_view)).setQuery("Hotel lobby", true);
        // The typed query is offered as its own entry, shown in quotes, and tapping it picks that
        // place.
        TextView place = await(() -> shown(location.requireView(), "\"Hotel lobby\""));
        assertNotNull("the typed place", place);
        tap(place);
        String sent = api("/bilateral/api/v2/obb/" + send(main, request, "meeting-request"), token());
        // The stored body doubles as the failure message, and it must carry the place, the Invited
        // status and the guest u3.
        assertTrue(sent, sent.contains("Hotel lobby") && sent.contains("\"Invited\"") && sent.contains("u3"));
    }

    @Test
    public void agreedMeetingIsBookedInARoom() throws Exception {
        EventsActivity main = openEvent();
        MeetingRequestCreateFragment request = requestForm(main);
        request.requireView().findViewById(R.id.room_booking_container).performClick();
        MeetingRequestConfirmedLocationFragment rooms = awaitFragment(main, MeetingRequestConfirmedLocationFragment.class);
        assertNotNull("the room choice", rooms);
        rooms.requireView().findViewById(R.id.switch_meeting_already_confirmed).performClick();
        TextView room = await(() -> shown(rooms.requireView(), "Meeting Room 1"));
        assertNotNull("a free meeting room", room);
        tap(room);
        // The form is read only once it has resumed, that is, once the room picker has closed and
        // handed back its choice.
        assertNotNull("the room on the form", await(() -> request.isResumed() ? shown(request.requireView(), "Meeting Room 1") : null));
        String sent = api("/bilateral/api/v2/obb/" + send(main, request, "bilateral-create"), token());
        assertTrue(sent, sent.contains("\"Confirmed\"") && sent.contains("r3") && sent.contains("u3"));
    }

    @Test
    public void guestSearchMatchingNobodyListsNobody() throws Exception {
        EventsActivity main = openEvent();
        View add = awaitView(agenda(main).requireView(), R.id.test_add_agenda_item);
        assertNotNull("the add button", add);
        add.performClick();
        // The add button opens a dialog of options; the new bilateral option is taken from the
        // most recent dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.test_new_bilateral_meeting_option).performClick();
        MeetingRequestCreateFragment request = awaitFragment(main, MeetingRequestCreateFragment.class);
        assertNotNull("the meeting request form", request);
        request.requireView().findViewById(R.id.meeting_with_container).performClick();
        MeetingAttendeesFragment guests = awaitFragment(main, MeetingAttendeesFragment.class);
        assertNotNull("the guest search", guests);
        SearchView search = guests.requireView().findViewById(R.id.search_view);
        RecyclerView list = guests.requireView().findViewById(R.id.members_list);
        search.setQuery("Grace", true);
        // The list sets no layout manager, so its rows are read from its adapter.
        assertNotNull("Grace found", await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                && "Grace Hopper".equals(((MeetingAttendeesFragment.AttendeesAdapter) list.getAdapter()).getData().get(0).getName()) ? true : null));
        // A name that matches nobody must empty the list rather than leave the earlier match
        // showing.
        search.setQuery("Nobody by this name", true);
        assertNotNull("no one listed for a name that matches nobody", await(() -> list.getAdapter().getItemCount() == 0 ? true : null));
    }

    @Test
    public void slotIsPickedFromTheList() throws Exception {
        EventsActivity main = openEvent();
        MeetingRequestCreateFragment request = requestForm(main);
        // The one-second idle lets the form's delayed default settle before the date picker is
        // opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        request.requireView().findViewById(R.id.date_container).performClick();
        MeetingRequestChooseDateTimeFragment times = awaitFragment(main, MeetingRequestChooseDateTimeFragment.class);
        assertNotNull("the time choice", times);
        RecyclerView slots = times.requireView().findViewById(R.id.time_slots_recyclerview);
        // The second row is used, not the first, so the tapped slot differs from the one already
        // chosen; the wait holds until at least two rows exist.
        TextView second = await(() -> slots.getChildCount() > 1 ? (TextView) slots.getChildAt(1).findViewById(R.id.time_slot_textview_list_item) : null);
        assertNotNull("the slot rows", second);
        Screens.shot(main, "meeting-time-slots");
        // Keeps the part before " - ", so a row reading 10:00 - 10:30 gives 10:00, which the form
        // then shows after its " | " separator.
        String start = second.getText().toString().split(" - ")[0];
        tap(second);
        assertNotNull("the tapped slot on the form", await(() -> request.isResumed() ? shown(request.requireView(), "| " + start) : null));
    }

    @Test
    public void newTimeIsProposed() throws Exception {
        EventsActivity main = openEvent();
        MeetingDetailFragment detail = open(main, MeetingDetailFragment.Companion.newInstance("b4", null), "Propose new time");
        tap(shown(detail.requireView(), "Propose new time"));
        MeetingRequestChooseDateTimeFragment times = awaitFragment(main, MeetingRequestChooseDateTimeFragment.class);
        assertNotNull("the time choice", times);
        TextView day = times.requireView().findViewById(R.id.day_chosen_textview);
        // A filled day text shows the picker has loaded the meeting's date before the time is
        // changed.
        assertNotNull("the meeting's day", await(() -> day.length() > 0 ? true : null));
        TimePicker picker = times.requireView().findViewById(R.id.time_picker);
        // Setting 14 and 15 makes the proposal read T14:15:00 in the meeting's stored time, as
        // checked below.
        picker.setHour(14);
        picker.setMinute(15);
        View send = awaitView(main.getWindow().getDecorView(), R.id.sendButtonForToolbar);
        assertNotNull("the send button", send);
        send.performClick();
        assertNotNull("the picked time on the server", await(() -> api("/bilateral/api/v2/obb/b4", token()).contains("T14:15:00") ? true : null));
    }

    @Test
    public void meetingOpensFromMyAgenda() throws Exception {
        EventsActivity main = openEvent();
        // Opens the agenda; its list for today is then awaited as a separate fragment.
        agenda(main);
        AgendaListFragment today = awaitFragment(main, AgendaListFragment.class);
        assertNotNull("today's agenda", today);
        // An agenda meeting row names both people, separated by " / ".
        TextView meeting = await(() -> shown(today.requireView(), "Ada Lovelace / Grace Hopper"));
        assertNotNull("the meeting in my agenda", meeting);
        tap(meeting);
        MeetingDetailFragment detail = awaitFragment(main, MeetingDetailFragment.class);
        assertNotNull("the meeting's screen", detail);
        // The detail names the other party after "With", which shows it is the same meeting that
        // was tapped.
        assertNotNull("the meeting shown", await(() -> shown(detail.requireView(), "With Grace Hopper")));
    }
}
