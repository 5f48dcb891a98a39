/*
 * Walks the event-mode participants tab and the member and participant profiles under Robolectric,
 * checking lists, detail screens, following, messaging and photo upload against the server's API.
 * Most tests start from openEvent and reach the tab through network(). They then tap a row or open
 * a profile and wait for its fragment and a known text. The photo tests grant permissions and
 * click the own profile's image to raise the photo dialog. They share
 * choosePhotoAndAwaitItsUpload, which compares the user record read before and after the gallery
 * pick. settle() drains ParticipantViewModel's background work and the values it posts, so the
 * cursor test can check state between its two calls.
 */
package com.galnotro.maa;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.galnotro.maa.ui.EventsActivity;
import com.galnotro.maa.ui.fragments.events.MemberDetailFragment;
import com.galnotro.maa.ui.fragments.events.NetworkFragment;
import com.galnotro.maa.ui.fragments.events.OrganizationDetailFragment;
import com.galnotro.maa.ui.fragments.events.OrganizationListFragment;
import com.galnotro.maa.ui.fragments.events.ParticipantDetailFragment;
import com.galnotro.maa.ui.fragments.events.ParticipantViewModel;
import com.galnotro.maa.ui.fragments.events.ParticipantsFragment;
import com.galnotro.maa.ui.fragments.events.ParticipantsListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The participants directory, organizations, member profiles, following, and one's own photo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ParticipantsTest extends EventModeTest {
    /**
     * Selects the participants item in the bottom navigation and returns the tab's fragment; the
     * enabled state is awaited first because selecting a disabled item would leave the tab
     * unopened.
     */
    private static NetworkFragment network(EventsActivity main) throws InterruptedException {
        // The tab is enabled once the profile with its permissions has loaded.
        assertNotNull("the participants tab enabled", await(() -> main.getBottomNavigation().getMenu().findItem(R.id.action_participants).isEnabled()));
        main.getBottomNavigation().setSelectedItemId(R.id.action_participants);
        NetworkFragment network = awaitFragment(main, NetworkFragment.class);
        assertNotNull("the participants tab", network);
        return network;
    }

    @Test
    public void participantsDirectoryListsAndOpensAParticipant() throws Exception {
        EventsActivity main = openEvent();
        NetworkFragment network = network(main);
        // The row is polled for because the list fills after the tab opens; until then no view
        // shows the name.
        TextView row = await(() -> shown(network.requireView(), "Grace Hopper"));
        assertNotNull("the participants list", row);
        Screens.shot(main, "participants");
        tap(row);
        MemberDetailFragment member = awaitFragment(main, MemberDetailFragment.class);
        assertNotNull("the participant's profile", member);
        assertNotNull(await(() -> shown(member.requireView(), "Naval Research Laboratory")));
    }

    @Test
    public void organizationsAreListedAndOpen() throws Exception {
        EventsActivity main = openEvent();
        NetworkFragment network = network(main);
        // The organizations segment switches the list inside the same fragment, so the
        // organization row can only appear after this click.
        network.requireView().findViewById(R.id.test_segmented_button_organizations).performClick();
        TextView row = await(() -> shown(network.requireView(), "Naval Research Laboratory"));
        assertNotNull("the organizations list", row);
        Screens.shot(main, "organizations");
        tap(row);
        OrganizationDetailFragment detail = awaitFragment(main, OrganizationDetailFragment.class);
        assertNotNull("the organization", detail);
        assertNotNull(await(() -> shown(detail.requireView(), "Research for the fleet.")));
        Screens.shot(main, "organization-detail");
    }

    @Test
    public void followedShowsEachFollowedPersonOnceByName() throws Exception {
        EventsActivity main = openEvent();
        network(main).requireView().findViewById(R.id.chip_followed).performClick();
        ParticipantsFragment.FollowedListFragment followed = awaitFragment(main, ParticipantsFragment.FollowedListFragment.class);
        assertNotNull("the followed list", followed);
        // ViewModelProvider on the fragment returns the instance already scoped to it, the one
        // driving the list, rather than a fresh model.
        ParticipantsListFragment.ParticipantsViewModel pages = new ViewModelProvider(followed).get(ParticipantsListFragment.ParticipantsViewModel.class);
        // A list offset of -1 marks that paging reached its end, so the count below covers every
        // page and not just the first.
        assertNotNull("every page loaded", await(() -> pages.getListOffset() == -1 ? true : null));
        RecyclerView list = followed.requireView().findViewById(R.id.list);
        // Exactly one item, for u2, once all pages have been added, so the same person is never
        // listed twice.
        assertEquals("Ada follows Grace alone", 1, list.getAdapter().getItemCount());
        assertNotNull("by name", await(() -> shown(list, "Grace Hopper")));
    }

    @Test
    public void messageOnAParticipantsProfileOpensTheChatWithThem() throws Exception {
        EventsActivity main = openEvent();
        ParticipantDetailFragment grace = open(main, ParticipantDetailFragment.Companion.newInstance("u2", "Grace Hopper", null, null), "Grace Hopper");
        View message = awaitView(grace.requireView(), R.id.button_compose);
        assertNotNull("the message button", message);
        Screens.shot(main, "participant-detail");
        // The chat opened from the compose button must contain exactly u1, whose images the
        // own-profile tests upload under the u1- prefix, and u2.
        touch(message);
        assertEquals(Set.of("u1", "u2"), chatMembers(main));
    }

    @Test
    public void ownPhotoIsChosenAndUploaded() throws Exception {
        EventsActivity main = openEvent();
        // Storage permission is granted up front so the photo flow is not stopped at a permission
        // prompt.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MemberDetailFragment me = open(main, MemberDetailFragment.Companion.newInstance("u1", null, null, false), "Ada Lovelace");
        View photo = awaitView(me.requireView(), R.id.edit_photo);
        assertNotNull("the edit-photo control on my own profile", photo);
        // Clicking the expanded toolbar image on one's own profile raises the photo dialog that
        // the shared helper then works with.
        me.requireView().findViewById(R.id.test_imageview_collapsing_toolbar_when_expanded).performClick();
        choosePhotoAndAwaitItsUpload(main);
    }

    /** Takes "Choose photo" in the photo dialog, picks a picture in the gallery and waits for it on the server. */
    private static void choosePhotoAndAwaitItsUpload(EventsActivity main) throws Exception {
        // The record is read before the pick so the poll below can require a change, not merely an
        // image path that was already there.
        String before = api("/users/v1/user/me", token());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The neutral button is the choose-photo action; the simulated gallery pick then returns a
        // picture to the activity.
        pickAPhotoInTheGallery(main);
        assertNotNull("the new photo on the server", await(() -> {
            String now = api("/users/v1/user/me", token());
            // Both checks are needed: an older u1 image would already match the path prefix, so
            // the record must also differ from the one read before.
            return now.contains("/users/v1/images/u1-") && !now.equals(before) ? true : null;
        }));
    }

    @Test
    public void memberIsFollowedFromTheirProfile() throws Exception {
        EventsActivity main = openEvent();
        MemberDetailFragment member = open(main, MemberDetailFragment.Companion.newInstance("u3", null, null, false), "Alan Turing");
        View follow = awaitView(member.requireView(), R.id.follow);
        assertNotNull("the follow button", follow);
        // A tap made while the profile is still loading its followed state is not taken; the user taps again.
        assertNotNull("following on the server", await(() -> {
            // The server is checked before each tap, so once a tap has landed the loop stops
            // instead of tapping again and toggling the follow off.
            if (api("/users/v1/user/me/flags?objectType=account", token()).contains("\"u3\"")) return true;
            // Taps go only to a visible button, so a poll that finds it hidden during reloading
            // simply waits for the next round.
            if (follow.isShown()) tap(follow);
            return null;
        }));
        // The unfollow control appearing confirms that the screen, not just the server, now shows
        // the follow.
        assertNotNull("shown as followed", awaitView(member.requireView(), R.id.unfollow));
        Screens.shot(main, "member-followed");
    }

    @Test
    public void memberProfileShowsWhoTheyAreAndWhatTheyLead() throws Exception {
        EventsActivity main = openEvent();
        MemberDetailFragment member = open(main, MemberDetailFragment.Companion.newInstance("u3", null, null, false), "Alan Turing");
        // The organization shows only after the profile has loaded, hence the poll rather than an
        // immediate lookup.
        assertNotNull("the organization", await(() -> shown(member.requireView(), "Bletchley Institute")));
        Screens.shot(main, "member-profile");
    }

    @Test
    public void ownPhotoIsTakenWithTheCameraOrChosenOnTheProfileAndUploaded() throws Exception {
        EventsActivity main = openEvent();
        // Camera and storage are both granted so that the capture intent and then the gallery
        // route can run without permission prompts.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ParticipantDetailFragment me = open(main, ParticipantDetailFragment.Companion.newInstance("u1", "Ada Lovelace", null, null), "Ada Lovelace");
        assertNotNull("the edit-photo control on my own profile", awaitView(me.requireView(), R.id.edit_photo));
        me.requireView().findViewById(R.id.participant_detail_avatar).performClick();
        // The capture intent started by the avatar click is answered with RESULT_CANCELED, so no
        // photo comes back from the camera.
        Intent capture = cameraWithAWritableFile(main);
        shadowOf(main).receiveResult(capture, Activity.RESULT_CANCELED, null);

        // A second avatar click after the cancelled capture must still raise the photo dialog, and
        // this time the gallery route uploads a picture.
        me.requireView().findViewById(R.id.participant_detail_avatar).performClick();
        choosePhotoAndAwaitItsUpload(main);
        // Idling the main looper for a second lets delayed work queued by the upload run before
        // the test ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void checkingTheFollowStateLeavesTheShownProfileOpen() throws Exception {
        EventsActivity main = openEvent();
        ParticipantDetailFragment grace = open(main, ParticipantDetailFragment.Companion.newInstance("u2", "Grace Hopper", null, null), "Grace Hopper");
        // This is the model scoped to the shown fragment, so its queries act on the same state the
        // screen uses.
        ParticipantViewModel model = new ViewModelProvider(grace).get(ParticipantViewModel.class);
        AtomicReference<Cursor> shown = new AtomicReference<>();
        // The second callback receives the stored profile's Cursor, kept to check later; the
        // member callback is ignored.
        model.getParticipant(grace, "u2", member -> { }, shown::set);
        settle(model);
        Cursor profile = shown.get();
        assertNotNull("the profile's stored row", profile);
        assertFalse(profile.isClosed());
        // The follow-state query runs on the same model, and the assertion below requires that it
        // leave the Cursor the shown profile still uses open.
        model.getParticipantFollowed("u2");
        settle(model);
        assertFalse("the shown profile's row still open", profile.isClosed());
    }

    /** Waits for the view model's queued work and the values it posted. */
    private static void settle(ParticipantViewModel model) throws InterruptedException {
        // The flag is set by a task queued behind the model's earlier work; idling the main looper
        // afterwards delivers the values that work posted to the main thread.
        AtomicBoolean done = new AtomicBoolean();
        model.executeAsync(() -> done.set(true));
        assertNotNull(await(() -> done.get() ? true : null));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
