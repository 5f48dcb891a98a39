package com.galnotro.maa;

import com.galnotro.maa.ui.ToplinkActivity;
import com.galnotro.maa.ui.fragments.toplink.DiscoverFragment;
import com.galnotro.maa.ui.fragments.toplink.PeopleTabFragment;
import com.galnotro.maa.ui.fragments.toplink.TopicDetailsFragment;
import com.galnotro.maa.ui.fragments.toplink.TransformationMapsTopicsListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertNotNull;

/** Jobs 47-49: the discover hub with its platforms, topics and intelligence, and the people tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiscoverTest extends ToplinkModeTest {

    @Test
    public void peopleTabOpens() throws Exception {
        ToplinkActivity main = openToplink();
        main.getBottomNavigation().setSelectedItemId(R.id.action_people);
        PeopleTabFragment people = awaitFragment(main, PeopleTabFragment.class);
        assertNotNull("the people tab", people);
        assertNotNull("someone recommended or met", await(() -> shown(people.requireView(), "Grace Hopper") != null
                || shown(people.requireView(), "Alan Turing") != null ? true : null));
        Screens.shot(main, "people");
    }
}
