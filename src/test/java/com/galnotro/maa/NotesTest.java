package com.galnotro.maa;

import android.app.Dialog;
import android.view.View;

import com.galnotro.maa.data.CurrentEvent;
import com.galnotro.maa.ui.EventsActivity;
import com.galnotro.maa.ui.MainActivity;
import com.galnotro.maa.ui.fragments.events.ParticipantDetailFragment;
import com.galnotro.maa.ui.fragments.events.SpotlightFragment;
import com.galnotro.maa.ui.widgets.NoteEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertNotNull;

/**
 * A note on a participant, written on the participant's detail and sent to the event's notes when the screen is
 * left. The app does not read notes back (the local note tables are dropped and no notes list is loaded), so a reopened
 * detail starts with an empty note.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotesTest extends EventModeTest {

    @Test
    public void noteWrittenOnAParticipantReachesTheEventsNotes() throws Exception {
        EventsActivity main = openEvent();
        main.navigateTo(SpotlightFragment.class, null, MainActivity.Companion.getLIST_TAG(), null);
        SpotlightFragment spotlight = awaitFragment(main, SpotlightFragment.class);
        assertNotNull("the spotlight", spotlight);
        // The avatar's menu, "View profile": the event-mode way to a participant detail with its note.
        View avatar = awaitView(spotlight.requireView(), R.id.user_avatar);
        assertNotNull("the avatar", avatar);
        avatar.performClick();
        Dialog menu = await(ShadowDialog::getLatestDialog);
        assertNotNull("the avatar menu", menu);
        menu.findViewById(R.id.view_profile).performClick();
        ParticipantDetailFragment detail = awaitFragment(main, ParticipantDetailFragment.class);
        assertNotNull("the participant detail", detail);
        // The profile comes from the service, as the participant query (joining the dropped note table) falls back to it.
        assertNotNull("the profile", await(() -> shown(detail.requireView(), "Mathematician working on engines")));
        NoteEditText note = (NoteEditText) awaitView(detail.requireView(), R.id.participant_note);
        assertNotNull("the note field", note);
        note.setText("Bring the engine drawings.");
        Screens.shot(main, "participant-note");
        String path = "/events/v1/events/" + CurrentEvent.Companion.load().getId() + "/notes/participants/u1";
        // Leaving the screen saves the note.
        main.onBackPressed();
        assertNotNull("the note on the server", await(() -> api(path, token()).contains("Bring the engine drawings.") ? true : null));
    }
}
