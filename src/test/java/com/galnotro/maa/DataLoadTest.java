/*
 * Checks that sign-in stores the event data in SQLite and that a delta refresh drops and refetches
 * rows, by planting rows the app's data should not keep. After clear cache from the settings
 * screen, a reload must come back without those rows. Each step polls the tables by count until
 * they match.
 */
package com.galnotro.maa;

import android.content.ContentValues;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galnotro.maa.data.AppDataLoader;
import com.galnotro.maa.data.db.DbProvider;
import com.galnotro.maa.ui.IntroActivity;
import com.galnotro.maa.ui.MainActivity;
import com.galnotro.maa.ui.fragments.events.EventsSettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertNotNull;

/** The initial load and delta refresh of the event data into SQLite, and clearing the cache. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataLoadTest extends AppTest {
    @Test
    public void signInLoadsTheEventAndDeltaBringsItUpToDate() throws Exception {
        start(signIn());
        // Exactly 4 rooms are expected after the first load; the same count is checked after the
        // reload.
        assertNotNull("sessions, rooms and participants stored", await(() ->
                rows("session") > 0 && rows("room") == 4 && rows("participant") > 0 && rows("organization") > 0 ? true : null));
        // The loader reports its calls as bit flags, so the full set is the OR of ALL with the
        // pending agenda flag.
        assertNotNull("sign-in's full load finished every call, the pending agenda items among them",
                await(() -> loaded(AppDataLoader.Companion.getALL() | AppDataLoader.PENDING_AGENDA_ITEMS)));
        addStaleRoom();
        ContentValues old = new ContentValues();
        // Setting r1's revision to "0" makes it outdated, so the delta must fetch it again and
        // store a revision other than "0".
        old.put("room_revision", "0");
        DbProvider.getInstance().update("room", old, "room_id = ?", new String[]{"r1"});

        // The delta is run directly, after the stale row and the outdated revision have both been
        // written.
        AppDataLoader.Companion.getInstance().doDelta(true);
        assertNotNull("the stale room gone, the old one fetched again", await(() ->
                rows("room", "room_id = ?", "gone") == 0 && rows("room", "room_id = ? AND room_revision <> ?", "r1", "0") == 1 ? true : null));
    }

    @Test
    public void clearCacheWipesAndReloadsTheData() throws Exception {
        MainActivity main = start(signIn());
        assertNotNull("rooms stored", await(() -> rows("room", "room_id = ?", "r1") == 1 ? true : null));
        addStaleRoom();
        EventsSettingsFragment settings = new EventsSettingsFragment();
        main.showDetail(settings, false);
        RecyclerView list = await(() -> settings.getView() == null ? null : settings.getView().findViewById(R.id.empty_list));
        // The list only binds rows that are on screen, so it scrolls to the last item, where
        // "Clear cache" sits.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        TextView clear = await(() -> shown(list, "Clear cache"));
        assertNotNull(clear);
        Screens.shot(main, "settings");
        tap(clear);
        assertNotNull(started(main, IntroActivity.class));
        assertNotNull("reloaded without the stale room", await(() -> rows("room") == 4 && rows("room", "room_id = ?", "gone") == 0 ? true : null));
    }

    /**
     * Adds a room with id "gone" that the service never returns, so any refresh that keeps the
     * table in step must delete it.
     */
    private static void addStaleRoom() {
        ContentValues stale = new ContentValues();
        stale.put("room_id", "gone");
        stale.put("room_name", "Closed Room");
        stale.put("room_revision", "1");
        DbProvider.getInstance().insert("room", stale);
    }
}
