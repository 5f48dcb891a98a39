/*
 * Drives the Toplink-mode app under Robolectric to check push handling and the notification
 * centre. Two tests pass a RemoteMessage straight into SendbirdFirebaseMessagingService. They read
 * the posted notification from the shadow NotificationManager and replay its content intent
 * through IntroActivity to see where a tap leads. A third goes from the newsfeed's bell to a
 * follow notification and checks the follow-back against the server's account flags. The last
 * stops the test server around a refresh of followed participants, then checks that the local
 * followedParticipant rows survive the failed request.
 */
package com.galnotro.maa;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.galnotro.maa.data.ToplinkNotificationsViewModel;
import com.galnotro.maa.sendbird.fcm.SendbirdFirebaseMessagingService;
import com.galnotro.maa.sendbird.groupchannel.GroupChatFragment;
import com.galnotro.maa.ui.IntroActivity;
import com.galnotro.maa.ui.MainActivity;
import com.galnotro.maa.ui.ToplinkActivity;
import com.galnotro.maa.ui.fragments.toplink.DiscussionDetailFragment;
import com.galnotro.maa.ui.fragments.toplink.NewsfeedFragment;
import com.galnotro.maa.ui.fragments.toplink.ToplinkNotificationsFragment;
import com.galnotro.standin.StandInServer;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The notification centre with its badge, and push notifications. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationsTest extends ToplinkModeTest {

    @Test
    public void chatPushIsShownAndOpensTheConversation() throws Exception {
        openToplink();
        // The sendbird field carries only the channel URL, and push-channel is the value followed
        // to the end, where it must come back as MainActivity's GO_TO_MESSAGES extra.
        String sendbird = "{\"channel\":{\"channel_url\":\"push-channel\"}}";
        SendbirdFirebaseMessagingService service = Robolectric.setupService(SendbirdFirebaseMessagingService.class);
        // Calling onMessageReceived directly skips Firebase delivery; the message field is
        // expected to become the notification's content text unchanged.
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm").addData("sendbird", sendbird).addData("message", "Alan: are you there?").build());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow manager returns the notification posted under id 0, or null if none was,
        // which the next assertion catches.
        Notification shown = shadowOf(manager).getNotification(0);
        assertNotNull("the notification", shown);
        assertEquals("Alan: are you there?", shadowOf(shown).getContentText().toString());

        // getSavedIntent recovers the Intent wrapped in the PendingIntent, so the tap can be
        // replayed here without the system launching anything.
        Intent tapped = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(IntroActivity.class.getName(), tapped.getComponent().getClassName());
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, tapped).setup().get();
        // IntroActivity is only the entry point; the intent it starts next must target
        // MainActivity and carry the channel URL from the push.
        Intent next = started(intro, MainActivity.class);
        assertEquals("push-channel", next.getStringExtra(MainActivity.Companion.getGO_TO_MESSAGES()));
    }

    @Test
    public void regularPushOpensTheNotificationCentre() throws Exception {
        openToplink();
        SendbirdFirebaseMessagingService service = Robolectric.setupService(SendbirdFirebaseMessagingService.class);
        // A payload with a resourceType and no sendbird field is handled as a regular
        // notification, so its tap must lead to the notification centre rather than a chat.
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm").addData("resourceType", "User").build());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(0);
        assertNotNull(shown);
        Intent tapped = shadowOf(shown.contentIntent).getSavedIntent();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, tapped).setup().get();
        MainActivity main = start(started(intro, MainActivity.class));
        // The forwarded intent must open the Toplink subclass, since the notification centre
        // checked below belongs to that mode.
        assertTrue(main instanceof ToplinkActivity);
        assertNotNull("the notification centre", awaitFragment(main, ToplinkNotificationsFragment.class));
    }

    @Test
    public void aFollowNotificationOffersToFollowBack() throws Exception {
        ToplinkActivity main = openToplink();
        // Waiting for the newsfeed first gives the toolbar menu time to be inflated before the
        // bell's action view is looked up.
        awaitFragment(main, NewsfeedFragment.class);
        View bell = await(() -> menuActionView(main, R.id.test_menu_notifications));
        assertNotNull("the bell", bell);
        bell.performClick();
        ToplinkNotificationsFragment centre = awaitFragment(main, ToplinkNotificationsFragment.class);
        assertNotNull("the notification centre", centre);
        // The follow-back button sits in the same row as the notification text, found through the
        // text view's parent; it is returned only once its container is shown, so a row still
        // hiding it keeps the poll going.
        View followBack = await(() -> {
            TextView row = shown(centre.requireView(), "Alan Turing started following you");
            View rowView = row == null ? null : (View) row.getParent();
            return rowView != null && rowView.findViewById(R.id.notifications_list_item_follow_container).isShown() ? rowView.findViewById(R.id.notifications_list_item_follow) : null;
        });
        assertNotNull("the follow-back button on Alan's follow", followBack);
        followBack.performClick();
        // Following appears as u3 in the current user's account flags; the poll re-queries the
        // server until it does.
        assertNotNull("Ada follows Alan on the server", await(() -> api("/users/v1/user/me/flags?objectType=account", token()).contains("\"u3\"") ? true : null));
    }

    @Test
    public void aFailedFollowedRefreshKeepsTheStoredFollows() throws Exception {
        openToplink();
        // Sets the baseline that the failed refresh must keep: the normal refresh on opening
        // stores exactly one followed row for u2.
        assertNotNull("Grace stored as followed", await(() -> rows("followedParticipant", "followedParticipant_id = ?", "u2") == 1 ? true : null));
        ToplinkNotificationsViewModel model = new ToplinkNotificationsViewModel();
        AtomicBoolean done = new AtomicBoolean();
        // With the server stopped the refresh request fails, yet its completion is still expected
        // to run, which is what the done flag waits for.
        StandInServer.stop();
        try {
            model.refreshFollowedParticipantsWithCompletion(() -> {
                done.set(true);
                return Unit.INSTANCE;
            });
            assertNotNull("the failed refresh ends", await(() -> done.get() ? true : null));
            // The failed refresh must leave the stored table as it was, still exactly one row for
            // u2.
            assertEquals("Grace still stored as followed", 1, rows("followedParticipant", "followedParticipant_id = ?", "u2"));
        } finally {
            // Restarting in finally brings the server back even when an assertion above throws.
            StandInServer.start();
        }
    }
}
