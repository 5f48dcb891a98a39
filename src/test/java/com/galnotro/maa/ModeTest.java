/*
 * Checks moving from toplink mode into an event's own mode and back, and what a fresh app start
 * does afterwards. The mode is read from App.instance, and each move between modes is an intent
 * caught on the activity that fired it and then built by hand. The second test rewrites the stored
 * CurrentEvent so it ended eight days ago, marks the process as newly started and builds
 * IntroActivity. That start must send the user to toplink mode with the too-old flag, and
 * ToplinkActivity must then show a notice naming the event.
 */
package com.galnotro.maa;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galnotro.maa.data.AppDataLoader;
import com.galnotro.maa.data.CurrentEvent;
import com.galnotro.maa.ui.AuthActivity;
import com.galnotro.maa.ui.EventTooOldDialogFragment;
import com.galnotro.maa.ui.EventsActivity;
import com.galnotro.maa.ui.IntroActivity;
import com.galnotro.maa.ui.ToplinkActivity;
import com.galnotro.maa.ui.fragments.events.EventsMoreFragment;
import com.galnotro.maa.ui.fragments.toplink.DiscoverFragment;
import com.galnotro.maa.ui.fragments.toplink.EventDetailsFragment;
import com.galnotro.maa.ui.fragments.toplink.EventsWithChipFiltersListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.LocalDate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Switching between toplink mode and event mode, and starting the app once the event is over. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModeTest extends ToplinkModeTest {

    /** Opens an event's detail from the Discover tab's events list, as a user does in toplink mode. */
    private static EventDetailsFragment event(ToplinkActivity main, String name) throws InterruptedException {
        // Goes from the Discover tab to its events list and then to the named row. Each step waits
        // for its own fragment, so a name missing from the list fails at its own assert and not at
        // a later step.
        DiscoverFragment discover = discover(main);
        tap(awaitView(discover.requireView(), R.id.events_button));
        EventsWithChipFiltersListFragment list = awaitFragment(main, EventsWithChipFiltersListFragment.class);
        assertNotNull("the events list", list);
        TextView row = await(() -> shown(list.requireView(), name));
        assertNotNull(name, row);
        tap(row);
        EventDetailsFragment detail = awaitFragment(main, EventDetailsFragment.class);
        assertNotNull("the event detail", detail);
        return detail;
    }

    @Test
    public void switchesToEventModeAndBack() throws Exception {
        ToplinkActivity toplink = openToplink();
        EventDetailsFragment detail = event(toplink, "Annual Meeting");
        // Tapping this button must lead to EventsActivity; App.instance is checked only after
        // start has built that activity.
        tap(awaitView(detail.requireView(), R.id.test_current_event_mode));
        Intent toEvent = started(toplink, EventsActivity.class);
        assertNotNull("event mode", toEvent);
        EventsActivity events = start(toEvent);
        assertFalse(App.instance.isInToplinkMode());
        Screens.shot(events, "mode-event");

        events.getBottomNavigation().setSelectedItemId(R.id.action_more);
        EventsMoreFragment more = awaitFragment(events, EventsMoreFragment.class);
        assertNotNull("the event's More tab", more);
        // The More tab's rows live in a RecyclerView that binds only the rows on screen. The
        // lambda therefore scrolls to each position and idles the main looper so that row is laid
        // out before it looks for the text.
        RecyclerView rows = more.requireView().findViewById(R.id.empty_list);
        TextView leave = await(() -> {
            // The adapter is checked on every pass because it may not be set yet; with no adapter
            // the loop ends at once and this pass gives null.
            for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getItemCount(); i++) {
                rows.scrollToPosition(i);
                shadowOf(Looper.getMainLooper()).idle();
                TextView found = shown(rows, "Leave event mode");
                if (found != null) return found;
            }
            return null;
        });
        assertNotNull("leave event mode", leave);
        tap(leave);
        Intent toToplink = started(events, ToplinkActivity.class);
        assertNotNull("toplink mode", toToplink);
        start(toToplink);
        assertTrue(App.instance.isInToplinkMode());

        // The app starts again in toplink mode, not on the way to the event's app.
        IntroActivity again = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // started must find an intent for ToplinkActivity among those IntroActivity fired, and the
        // companion's GoToFOrumLive flag must read false.
        assertNotNull("toplink mode kept", started(again, ToplinkActivity.class));
        assertFalse(ToplinkActivity.Companion.getGoToFOrumLive());
    }

    @Test
    public void startingAWeekAfterTheEventEndedOpensToplinkWithANotice() throws Exception {
        // The test begins outside toplink mode, so the sign-in below runs on the event side.
        App.instance.setInToplinkMode(false);
        AuthActivity auth = ssoSignIn();
        // The sign-in starts its own main screen once done, taking the one old-event check of the process's start.
        assertNotNull("the sign-in done", await(() -> auth.isFinishing() ? true : null));
        // Its data load then stores the event as the server has it; the event is dated back after that.
        assertNotNull("the event loaded", await(() -> loaded(AppDataLoader.EVENT)));
        // The stored event is loaded and redated to start ten days back and end eight days back,
        // each as ISO year-month-day text from LocalDate.toString, then saved so the next start
        // reads the old dates.
        CurrentEvent event = CurrentEvent.Companion.load();
        event.setStartDate(LocalDate.now().minusDays(10).toString());
        event.setEndDate(LocalDate.now().minusDays(8).toString());
        event.save();
        // Setting started again gives IntroActivity a second old-event check in this process,
        // since the sign-in already took the first.
        App.Companion.setStarted(true); // the app's process starts anew

        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        Intent next = started(intro, ToplinkActivity.class);
        assertNotNull("toplink mode", next);
        // The extra must be present and true under the companion's EVENT_TOO_OLD key; a missing
        // extra falls back to false and fails the assert.
        assertTrue(next.getBooleanExtra(ToplinkActivity.Companion.getEVENT_TOO_OLD(), false));
        ToplinkActivity main = start(next);
        EventTooOldDialogFragment notice = awaitFragment(main, EventTooOldDialogFragment.class);
        assertNotNull("the notice", notice);
        // dialogView gives the notice's content view, and the event's name must be shown there.
        assertNotNull("the event named", shown(dialogView(notice), "Annual Meeting"));
        dialogView(notice).findViewById(R.id.btn_close).performClick();
        // The lambda gives null while the dialog still shows, and true once the dialog is gone or
        // hidden.
        assertNotNull("the notice closed", await(() -> notice.getDialog() == null || !notice.getDialog().isShowing() ? true : null));
    }
}
