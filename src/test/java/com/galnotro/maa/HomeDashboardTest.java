package com.galnotro.maa;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.galnotro.maa.ui.EventsActivity;
import com.galnotro.maa.ui.fragments.events.OngoingEventFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Jobs 17-18: the event home dashboard and the spotlight. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeDashboardTest extends EventModeTest {

    @Test
    public void homeShowsTheEventTheAccessCardAndWhatIsNextInTheAgenda() throws Exception {
        EventsActivity main = openEvent();
        OngoingEventFragment home = awaitFragment(main, OngoingEventFragment.class);
        assertNotNull("the home dashboard", home);
        View root = home.requireView();
        assertNotNull("the event", await(() -> shown(root, "Annual Meeting")));
        assertNotNull("the access card", await(() -> shown(root, "Access granted")));
        assertNotNull("next in the agenda", await(() -> shown(root, "Next in your agenda")));
        RecyclerView agenda = root.findViewById(R.id.upcoming_agenda);
        assertTrue("upcoming agenda items", agenda.getAdapter().getItemCount() > 0);
        Screens.shot(main, "home-dashboard");
    }
}
