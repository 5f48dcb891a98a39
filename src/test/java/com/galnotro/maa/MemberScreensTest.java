/*
 * Walks event mode from the participants tab to one member's profile, then from that profile's
 * engagements to a community screen and an initiative screen, checking each shows its own content.
 * Each detail screen is an activity, so its Intent is caught from the main activity and built by
 * hand with start. The engagements view is kept from the profile and searched for both rows. The
 * community screen is finished before the initiative row is tapped, so that tap comes from the
 * profile again.
 */
package com.galnotro.maa;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.galnotro.maa.ui.EventsActivity;
import com.galnotro.maa.ui.fragments.events.CommunityDetailActivity;
import com.galnotro.maa.ui.fragments.events.InitiativeDetailActivity;
import com.galnotro.maa.ui.fragments.events.MemberDetailFragment;
import com.galnotro.maa.ui.fragments.events.NetworkFragment;
import com.galnotro.maa.ui.fragments.toplink.CommunityDetailsFragment;
import com.galnotro.maa.ui.fragments.toplink.ProjectDetailsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertNotNull;

/** A member's community and initiative open in their own screens from the member's profile. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MemberScreensTest extends EventModeTest {

    @Test
    public void aParticipantsCommunityAndInitiativeOpenFromTheirProfile() throws Exception {
        EventsActivity main = openEvent();
        // The participants item is waited on before it is selected, so the switch to the tab is
        // asked for only once the menu has it.
        assertNotNull("the participants tab enabled", await(() -> main.getBottomNavigation().getMenu().findItem(R.id.action_participants).isEnabled()));
        main.getBottomNavigation().setSelectedItemId(R.id.action_participants);
        NetworkFragment network = awaitFragment(main, NetworkFragment.class);
        assertNotNull("the participants tab", network);
        TextView grace = await(() -> shown(network.requireView(), "Grace Hopper"));
        assertNotNull("Grace in the participants", grace);
        tap(grace);
        MemberDetailFragment member = awaitFragment(main, MemberDetailFragment.class);
        assertNotNull("Grace's profile", member);
        // The engagements view is kept here and searched again after the community screen closes,
        // so both rows come from the same profile.
        View engagements = awaitView(member.requireView(), R.id.engagements);
        assertNotNull("Grace's engagements", engagements);
        Screens.shot(main, "member-engagements");

        TextView community = await(() -> shown(engagements, "Future of Computing"));
        assertNotNull("Grace's community", community);
        tap(community);
        // The tap starts an activity, not a fragment: started picks the recorded intent aimed at
        // CommunityDetailActivity and start builds that screen from it, since Robolectric only
        // records activity starts.
        Intent opened = started(main, CommunityDetailActivity.class);
        assertNotNull("the community screen", opened);
        CommunityDetailActivity communityScreen = start(opened);
        CommunityDetailsFragment details = awaitFragment(communityScreen, CommunityDetailsFragment.class);
        assertNotNull("the community", details);
        assertNotNull("the community's content", await(() -> shown(details.requireView(), "Members who shape computing.")));
        Screens.shot(communityScreen, "member-community");
        // Finishing the community screen leaves the profile in main as the place the next tap
        // comes from.
        communityScreen.finish();

        TextView initiative = await(() -> shown(engagements, "Open Compute Atlas"));
        assertNotNull("Grace's initiative", initiative);
        tap(initiative);
        // The opened variable is reused for the second launch, and the intent is looked for on
        // main again, where the tapped profile lives.
        opened = started(main, InitiativeDetailActivity.class);
        assertNotNull("the initiative screen", opened);
        InitiativeDetailActivity initiativeScreen = start(opened);
        ProjectDetailsFragment project = awaitFragment(initiativeScreen, ProjectDetailsFragment.class);
        assertNotNull("the initiative", project);
        assertNotNull("the initiative's content", await(() -> shown(project.requireView(), "A shared map of computing capacity.")));
        Screens.shot(initiativeScreen, "member-initiative");
    }
}
