/*
 * Checks the event-mode home screens: the ongoing event's dashboard, and, for a user whose event
 * is still ahead, the registration carousel and the flight list that one of its cards opens. The
 * first test opens the event directly. The second signs in through the password screen and follows
 * the intent that screen starts, so it also covers sign-in leading into event mode.
 */
package com.galnotro.maa;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.galnotro.maa.connection.AuthServiceManager;
import com.galnotro.maa.ui.EventsActivity;
import com.galnotro.maa.ui.LoginPasswordActivity;
import com.galnotro.maa.ui.MainActivity;
import com.galnotro.maa.ui.fragments.events.OngoingEventFragment;
import com.galnotro.maa.ui.fragments.events.RegistrationsListFragment;
import com.galnotro.maa.ui.fragments.events.UpcomingEventFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The event home dashboard, the spotlight, and the registration summary before an event. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeDashboardTest extends EventModeTest {

    @Test
    public void homeShowsTheEventTheAccessCardAndWhatIsNextInTheAgenda() throws Exception {
        EventsActivity main = openEvent();
        OngoingEventFragment home = awaitFragment(main, OngoingEventFragment.class);
        assertNotNull("the home dashboard", home);
        View root = home.requireView();
        assertNotNull("the event", await(() -> shown(root, "Annual Meeting")));
        assertNotNull("the access card", await(() -> shown(root, "Access granted")));
        assertNotNull("next in the agenda", await(() -> shown(root, "Next in your agenda")));
        // The upcoming agenda is checked through its adapter's item count, not through laid-out
        // rows.
        RecyclerView agenda = root.findViewById(R.id.upcoming_agenda);
        assertTrue("upcoming agenda items", agenda.getAdapter().getItemCount() > 0);
        Screens.shot(main, "home-dashboard");
    }

    @Test
    public void beforeHerEventMaryIsShownHerRegistrationAndFlight() throws Exception {
        // Mary's current event, the Summer Summit, is still to come.
        App.instance.setInToplinkMode(false);
        // The second test user's name is passed to the auth manager before the login screen is
        // built.
        AuthServiceManager.getInstance().getAuthenticationToken("mary");
        LoginPasswordActivity login = Robolectric.buildActivity(LoginPasswordActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.test_password_edit)).setText("password5");
        login.findViewById(R.id.test_password_login_button).performClick();
        Intent next = started(login, MainActivity.class);
        assertNotNull("the screen after sign-in", next);
        // The intent sign-in starts must name EventsActivity, so signing in leads straight into
        // event mode.
        assertEquals(EventsActivity.class.getName(), next.getComponent().getClassName());
        EventsActivity main = start(next);
        UpcomingEventFragment home = awaitFragment(main, UpcomingEventFragment.class);
        assertNotNull("the upcoming event's home", home);
        RecyclerView summary = home.requireView().findViewById(R.id.upcoming_event_registration);
        // The adapter is null until the summary data arrives; more than one item is required
        // because the registration and flight cards are separate.
        assertNotNull("the summary's items", await(() -> summary.getAdapter() != null && summary.getAdapter().getItemCount() > 1 ? true : null));
        // One card shows at a time: swipe along the carousel as a user does.
        boolean register = false;
        // -1 means no flight card has been seen yet; otherwise it holds the first position showing
        // one.
        int flight = -1;
        for (int i = 0; i < summary.getAdapter().getItemCount(); i++) {
            // The carousel shows one card at a time, so each position is scrolled to and the main
            // looper idled, letting the card lay out before its text is read.
            summary.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            // The OR keeps the flag true once any position has shown the registration card.
            register |= shown(summary, "Register") != null;
            // Only the first flight card's position is kept; that is the one tapped below.
            if (flight < 0 && shown(summary, "Flight") != null) flight = i;
        }
        assertTrue("the registration", register);
        assertTrue("the arrival flight", flight >= 0);
        Screens.shot(main, "home-upcoming-event");

        // The flight card opens the list of her flights.
        summary.scrollToPosition(flight);
        // Idling after the scroll lets the flight card lay out again before it is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        tap(shown(summary, "Flight"));
        RegistrationsListFragment flights = awaitFragment(main, RegistrationsListFragment.class);
        assertNotNull("her flights", flights);
        assertNotNull("the arrival flight", await(() -> shown(flights.requireView(), "Arrival flight info")));
        // The route text is matched exactly, including the two spaces on each side of the bar.
        assertNotNull("its number and route", shown(flights.requireView(), "CA 934  |  Edinburgh Tianjin"));
        Screens.shot(main, "registration-flights");
    }
}
