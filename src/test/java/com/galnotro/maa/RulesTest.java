/*
 * Robolectric tests of rules in the connection and data layers, each run after signIn(). A refused
 * refresh token starts AuthActivity with a forced logout. A 409 reply reaches the caller as a
 * ConnectionException carrying that code. A body that does not fit its parser becomes a
 * ConnectionException with code 0. Table observers are told of each table a load writes, and only
 * while they are registered.
 */
package com.galnotro.maa;

import android.content.ContentValues;
import android.content.Intent;

import com.galnotro.maa.common.ConnectionException;
import com.galnotro.maa.connection.EventsServiceManager;
import com.galnotro.maa.data.AppDataLoader;
import com.galnotro.maa.data.User;
import com.galnotro.maa.data.db.DbProvider;
import com.galnotro.maa.data.parsers.SimpleParser;
import com.galnotro.maa.ui.AuthActivity;
import com.galnotro.maa.ui.BaseActivity;
import com.galnotro.maa.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

/** The rules the jobs rest on: a refused refresh logs out, a conflict is reported, a bad body is a connection error, table observers. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppTest {
    @Test
    public void refusedTokenRefreshForcesLogout() throws Exception {
        MainActivity main = start(signIn());
        User user = User.getCurrent();
        // Saves a refresh token the server refuses, as the test name shows, so that the next
        // refresh fails.
        user.setRefreshToken("re-revoked");
        user.saveCurrent();
        // The refresh is called directly, so the logout intent is already started when it is
        // looked for.
        AppDataLoader.Companion.getInstance().refreshAccessToken();
        Intent logout = started(main, AuthActivity.class);
        assertNotNull("the forced logout", logout);
        // The logout is marked as forced by its action and by a message extra.
        assertEquals(BaseActivity.ACTION_LOGOUT, logout.getAction());
        assertNotNull(logout.getStringExtra(BaseActivity.ARG_FORCE_LOGOUT_MESSAGE));
    }

    @Test
    public void conflictIsReportedWithItsStatus() throws Exception {
        start(signIn());
        try {
            // Following u2 again is a conflict, as the fail message states, so the call must throw
            // rather than return.
            EventsServiceManager.getInstance().followParticipant("u2");
            fail("following twice is a conflict");
        } catch (ConnectionException e) {
            assertEquals(409, e.responseCode);
        }
    }

    @Test
    public void unreadableBodyIsAConnectionError() throws Exception {
        start(signIn());
        try {
            // The time-zones endpoint returns a list, which cannot be parsed as a single User.
            EventsServiceManager.getInstance().execute("https://api.sample-org.example/events/v1/timezones", "GET", null,
                    new SimpleParser<>(User.class), null, null, null);
            fail("a list is no user");
        } catch (Exception e) {
            // The cast makes any other exception type fail the test with a ClassCastException.
            assertEquals(0, ((ConnectionException) e).responseCode);
            assertEquals("Json error!", ((ConnectionException) e).error);
        }
    }

    @Test
    public void observersHearOfEachTableALoadWrites() throws Exception {
        start(signIn());
        List<String> tables = new CopyOnWriteArrayList<>();
        // The observer is given each written table's name, and the list tolerates additions from
        // other threads.
        DbProvider.DBObserver observer = tables::add;
        DbProvider.getInstance().registerObserver(observer);
        // The flags are combined with |, so one load writes both the room and the venue tables.
        AppDataLoader.Companion.getInstance().load(AppDataLoader.ROOMS | AppDataLoader.VENUES);
        assertNotNull(await(() -> tables.contains("room") && tables.contains("venue") ? true : null));
        DbProvider.getInstance().unregisterObserver(observer);
        // The count is taken after unregistering, so anything added by the insert below would be
        // visible.
        int heard = tables.size();
        ContentValues room = new ContentValues();
        room.put("room_id", "r9");
        DbProvider.getInstance().insert("room", room);
        // An unchanged count shows the unregistered observer heard nothing of the insert.
        assertEquals(heard, tables.size());
    }
}
