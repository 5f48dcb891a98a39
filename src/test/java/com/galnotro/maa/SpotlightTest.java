/*
 * Walks through event mode from the home dashboard: bell, notification centre, the event's detail,
 * then the spotlight and its user menu. It also checks that the image cache tells apart two
 * gradient transformations of one URL. Each screen is awaited as a fragment of the single
 * EventsActivity that openEvent returns, and text is found with shown. The walk taps through the
 * UI in the order a user would, so each fragment is found only after the tap that leads to it.
 */
package com.galnotro.maa;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galnotro.maa.common.ImageUtils;
import com.galnotro.maa.ui.EventsActivity;
import com.galnotro.maa.ui.fragments.events.EventsViewPagerFragment;
import com.galnotro.maa.ui.fragments.events.OngoingEventFragment;
import com.galnotro.maa.ui.fragments.events.SpotlightFragment;
import com.galnotro.maa.ui.fragments.toplink.EventDetailsFragment;
import com.galnotro.maa.ui.fragments.toplink.ToplinkNotificationsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The spotlight of the current event, reached in event mode: what is on, its delegators, and the switch-event screen it opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpotlightTest extends EventModeTest {

    @Test
    public void theEventsNotificationLeadsToItsSpotlightWhichShowsWhatIsOnAndSwitchesEvent() throws Exception {
        EventsActivity main = openEvent();
        assertNotNull("the home dashboard", awaitFragment(main, OngoingEventFragment.class));
        // The toolbar's menu action may not exist or be visible yet, so the supplier yields it
        // only once it is shown.
        View bell = await(() -> {
            View action = menuActionView(main, R.id.test_menu_notifications);
            return action != null && action.isShown() ? action : null;
        });
        assertNotNull("the bell", bell);
        bell.performClick();
        ToplinkNotificationsFragment centre = awaitFragment(main, ToplinkNotificationsFragment.class);
        assertNotNull("the notification centre", centre);
        RecyclerView rows = centre.requireView().findViewById(R.id.notifications_list);
        // The oldest notification is last: scroll down to it as a user does.
        TextView aboutEvent = await(() -> {
            // Rereads the adapter and its item count on every pass. With no adapter the loop ends
            // at once and returns null, so await tries again.
            for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getItemCount(); i++) {
                rows.scrollToPosition(i);
                // Lets the row scrolled to be bound before its text is searched.
                shadowOf(Looper.getMainLooper()).idle();
                TextView found = shown(rows, "the programme is published");
                if (found != null) return found;
            }
            return null;
        });
        assertNotNull("the notification about the event", aboutEvent);
        tap(aboutEvent);
        EventDetailsFragment detail = awaitFragment(main, EventDetailsFragment.class);
        assertNotNull("the event's detail", detail);
        // Turns on current-event mode from the detail, which is what leads to the spotlight.
        tap(awaitView(detail.requireView(), R.id.test_current_event_mode));

        SpotlightFragment spotlight = awaitFragment(main, SpotlightFragment.class);
        assertNotNull("the spotlight", spotlight);
        assertNotNull("the event", await(() -> shown(spotlight.requireView(), "Annual Meeting")));
        // Started ten minutes ago: what's on now.
        assertNotNull("the session on now", await(() -> shown(spotlight.requireView(), "Open Data Hour")));
        Screens.shot(main, "spotlight");

        tap(awaitView(spotlight.requireView(), R.id.user_avatar));
        // getLatestDialog is null until a dialog has been shown, so await waits for the avatar's
        // menu.
        Dialog menu = await(ShadowDialog::getLatestDialog);
        assertNotNull("the user's menu", menu);
        TextView switchEvent = await(() -> shown(menu.getWindow().getDecorView(), "Switch event"));
        assertNotNull("switch event offered", switchEvent);
        // Ada acts for a delegator (Katherine): the menu offers to switch to her.
        assertNotNull("switch user offered", shown(menu.getWindow().getDecorView(), "Switch user"));
        tap(switchEvent);
        EventsViewPagerFragment events = awaitFragment(main, EventsViewPagerFragment.class);
        assertNotNull("the switch-event screen", events);
        // The "Upcoming" page title shows that the switch-event screen opened with its pages.
        assertNotNull("its coming events page", await(() -> shown(events.requireView(), "Upcoming")));
        Screens.shot(main, "switch-event");
    }

    @Test
    public void oneImageWithTwoGradientsIsNotServedFromOneCacheEntry() throws Exception {
        EventsActivity main = openEvent();
        String url = "https://portal.sample-org.example/images/e1.png";
        ImageView normal = new ImageView(main);
        ImageView dark = new ImageView(main);
        // Attaching both views at 64 by 64 gives them a size, which the image loads need.
        main.addContentView(normal, new ViewGroup.LayoutParams(64, 64));
        main.addContentView(dark, new ViewGroup.LayoutParams(64, 64));
        ImageUtils.loadImageInto(normal, url, null, null, ImageUtils.Transformation.GRADIENT_NO_BLUR, 0f, null);
        // The second load starts only once the first has shown a drawable, so the first result is
        // already cached when the same URL is asked for again.
        assertNotNull(await(normal::getDrawable));
        ImageUtils.loadImageInto(dark, url, null, null, ImageUtils.Transformation.DARK_GRADIENT_NO_BLUR, 0f, null);
        assertNotNull(await(dark::getDrawable));
        // Lets the crossfade end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(centre(normal), centre(dark));
    }

    /** The colour at the centre of the view's picture. */
    private static int centre(ImageView view) {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        view.getDrawable().setBounds(0, 0, 64, 64);
        view.getDrawable().draw(new Canvas(bitmap));
        return bitmap.getPixel(32, 32);
    }
}
