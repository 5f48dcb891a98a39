package com.galnotro.maa;

import android.view.View;
import android.widget.EditText;

import com.galnotro.maa.ui.EventsActivity;
import com.galnotro.maa.ui.fragments.events.MemberDetailFragment;
import com.galnotro.maa.ui.fragments.events.NetworkFragment;
import com.galnotro.maa.ui.fragments.events.OrganizationListFragment;
import com.galnotro.maa.ui.fragments.events.ParticipantDetailFragment;
import com.galnotro.maa.ui.fragments.events.ParticipantsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Jobs 30-34: notes on participants, the participants directory, organizations, member profiles and following. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ParticipantsTest extends EventModeTest {
    private static NetworkFragment network(EventsActivity main) throws InterruptedException {
        main.getBottomNavigation().setSelectedItemId(R.id.action_participants);
        NetworkFragment network = awaitFragment(main, NetworkFragment.class);
        assertNotNull("the participants tab", network);
        return network;
    }

    @Test
    public void memberProfileShowsWhoTheyAreAndWhatTheyLead() throws Exception {
        EventsActivity main = openEvent();
        MemberDetailFragment member = open(main, MemberDetailFragment.Companion.newInstance("u3", null, null, false), "Alan Turing");
        assertNotNull("the organization", await(() -> shown(member.requireView(), "Bletchley Institute")));
        Screens.shot(main, "member-profile");
    }
}
