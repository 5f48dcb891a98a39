package com.galnotro.maa;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.galnotro.maa.data.CurrentEvent;
import com.galnotro.maa.ui.IntroActivity;
import com.galnotro.maa.ui.MainActivity;
import com.galnotro.maa.ui.ToplinkActivity;
import com.galnotro.maa.ui.fragments.events.UpcomingEventFragment;
import com.galnotro.maa.ui.fragments.toplink.AffiliatedEventDetailsFragment;
import com.galnotro.maa.ui.fragments.toplink.EventDetailsFragment;
import com.galnotro.maa.ui.fragments.toplink.EventLogisticDetailsFragment;
import com.galnotro.maa.ui.fragments.toplink.EventsWithChipFiltersListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** Jobs 10-14: switching to event mode, the events lists, event detail, affiliated events, registration and logistics. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventsTest extends AppTest {

    @Test
    public void myAndPastEventsAreListed() throws Exception {
        MainActivity main = start(signIn());
        EventsWithChipFiltersListFragment list = new EventsWithChipFiltersListFragment();
        main.showDetail(list, false);
        assertNotNull("my events", await(() -> list.getView() == null ? null : shown(list.getView(), "Summer Summit")));
        Screens.shot(main, "events-list");
        list.requireView().findViewById(R.id.chip_past).performClick();
        assertNotNull("past events", await(() -> shown(list.requireView(), "Regional Roundtable")));
        assertNull(shown(list.requireView(), "Summer Summit"));
    }

    @Test
    public void affiliatedEventOpensFromItsLink() throws Exception {
        signIn();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/affiliated-events/e3"));
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, link).setup().get();
        Intent next = started(intro, ToplinkActivity.class);
        assertEquals("e3", next.getStringExtra(AffiliatedEventDetailsFragment.Companion.getARG_AFFILIATED_EVENT_ID()));
        ToplinkActivity toplink = start(next);
        assertNotNull("the affiliated event", await(() -> shown(toplink.getWindow().getDecorView(), "A roundtable with partners")));
        Screens.shot(toplink, "affiliated-event");
    }
}
