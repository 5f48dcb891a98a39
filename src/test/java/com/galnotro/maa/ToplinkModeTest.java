package com.galnotro.maa;

import android.content.Intent;

import com.galnotro.maa.ui.ToplinkActivity;
import com.galnotro.maa.ui.fragments.toplink.DiscoverFragment;
import com.galnotro.maa.ui.fragments.events.ToplinkMoreFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** What the toplink-mode tests share: Ada signed in with the app in toplink mode. */
abstract class ToplinkModeTest extends EventModeTest {
    /** Signs Ada in as a user does with the app in toplink mode, and opens the screen sign-in leads to. */
    static ToplinkActivity openToplink() throws Exception {
        App.instance.setInToplinkMode(true);
        Intent next = signIn();
        assertEquals(ToplinkActivity.class.getName(), next.getComponent().getClassName());
        return start(next);
    }

    /** Opens the Discover tab and gives its screen. */
    static DiscoverFragment discover(ToplinkActivity main) throws InterruptedException {
        main.getBottomNavigation().setSelectedItemId(R.id.action_discover);
        DiscoverFragment discover = awaitFragment(main, DiscoverFragment.class);
        assertNotNull("the discover tab", discover);
        return discover;
    }

    /** Opens the More tab and taps its row with the given text. */
    static void more(ToplinkActivity main, String row) throws InterruptedException {
        main.getBottomNavigation().setSelectedItemId(R.id.action_more);
        ToplinkMoreFragment more = awaitFragment(main, ToplinkMoreFragment.class);
        assertNotNull("the More tab", more);
        android.widget.TextView item = await(() -> shown(more.requireView(), row));
        assertNotNull(row, item);
        tap(item);
    }
}
