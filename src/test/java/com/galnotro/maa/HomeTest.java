/*
 * Checks when the new-event prompt appears: it shows after a password sign-in in toplink mode and
 * leads on to joining the event, and it stays away when the event is already open in event mode.
 * Both tests clear the view model's found-new-event flag first, because it lives on the companion
 * object and so is shared by every test in the same process.
 */
package com.galnotro.maa;

import android.content.ContentValues;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galnotro.maa.data.MainActivityViewModel;
import com.galnotro.maa.data.db.DbProvider;
import com.galnotro.maa.ui.EventsActivity;
import com.galnotro.maa.ui.MainActivity;
import com.galnotro.maa.ui.NewEventAvailableAndStartingSoonDialogFragment;
import com.galnotro.maa.ui.fragments.events.OngoingEventFragment;
import com.galnotro.maa.ui.fragments.events.SessionDetailFragment;
import com.galnotro.maa.ui.fragments.events.SpotlightFragment;
import com.galnotro.maa.ui.fragments.toplink.GoToForumLiveFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The event home dashboard, the spotlight's now/next, and the "new event" prompt. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest extends EventModeTest {

    @Test
    public void upcomingEventIsPromptedInToplinkMode() throws Exception {
        // Cleared so that an earlier test having found an event cannot hold the prompt back.
        MainActivityViewModel.Companion.setFoundNewEvent(false);
        MainActivity main = start(signInWithPassword());
        NewEventAvailableAndStartingSoonDialogFragment prompt = awaitFragment(main, NewEventAvailableAndStartingSoonDialogFragment.class);
        assertNotNull("the prompt", prompt);
        // The prompt's content is read from the dialog's own view rather than from the activity's
        // layout.
        View dialog = dialogView(prompt);
        assertEquals("Annual Meeting", ((TextView) dialog.findViewById(R.id.test_event_name)).getText().toString());
        Screens.shot(main, "new-event-prompt");
        // Taking the manage-your-event action must lead to the screen for joining the event.
        dialog.findViewById(R.id.test_button_manage_your_event).performClick();
        assertNotNull("joining the event", awaitFragment(main, GoToForumLiveFragment.class));
    }

    @Test
    public void currentEventIsNotPromptedInEventMode() throws Exception {
        MainActivityViewModel.Companion.setFoundNewEvent(false);
        EventsActivity main = openEvent();
        // The flag turning true shows that the check for a new event has finished; the supplier
        // yields null until then.
        assertNotNull("the prompt check ran", await(() -> MainActivityViewModel.Companion.getFoundNewEvent() ? true : null));
        // The pause, then idling the main looper, gives a prompt posted just after the check time
        // to be added before its absence is asserted.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fragment(main.getSupportFragmentManager(), NewEventAvailableAndStartingSoonDialogFragment.class));
    }
}
