/*
 * Robolectric tests of the account flows, run against StandInServer: signing out while online,
 * signing out while offline, and switching to a delegating user and back. Each test gets an intent
 * from AppTest.signIn, starts the main screen with it and shows a dialog fragment on that screen.
 * It then waits with started() for the IntroActivity launch before checking the stored sign-in and
 * the current user.
 */
package com.galnotro.maa;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;

import androidx.lifecycle.ViewModelProvider;

import com.galnotro.maa.connection.AuthServiceManager;
import com.galnotro.maa.data.AppDataLoader;
import com.galnotro.maa.data.MainActivityViewModel;
import com.galnotro.maa.data.User;
import com.galnotro.maa.ui.AuthActivity;
import com.galnotro.maa.ui.AuthStateManager;
import com.galnotro.maa.ui.ChooseNewPasswordActivity;
import com.galnotro.maa.ui.IntroActivity;
import com.galnotro.maa.ui.LoginPasswordActivity;
import com.galnotro.maa.ui.LoginUsernameActivity;
import com.galnotro.maa.ui.MainActivity;
import com.galnotro.maa.ui.fragments.dialogs.LogoutDialogFragment;
import com.galnotro.maa.ui.fragments.dialogs.SwitchUserDialogFragment;
import com.galnotro.maa.ui.fragments.events.MemberDetailFragment;
import com.galnotro.standin.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Password reset, logout, switching user, the profile bootstrap and the own profile photo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest extends AppTest {

    @Test
    public void logoutRevokesTheSignInAndLeadsBackToSignIn() throws Exception {
        MainActivity main = start(signIn());
        // The token is read before logout so the server can be asked afterwards whether it still
        // works.
        String token = User.getCurrent().getAccessToken();
        new LogoutDialogFragment().show(main.getSupportFragmentManager(), null);
        // started() polls until the main screen launches IntroActivity, skipping any other
        // activity starts.
        Intent intro = started(main, IntroActivity.class);
        assertNotNull(intro);
        assertNull(AuthStateManager.INSTANCE.loadAuthState());
        // api returns the status code, a space, then the body, so a rejected token gives a string
        // that starts with "401 ".
        assertTrue(api("/users/v1/user/me", token).startsWith("401 "));
        // Starting the intro screen from the logout's intent must in turn launch AuthActivity.
        assertNotNull(started(start(intro), AuthActivity.class));
    }

    @Test
    public void switchingToADelegatorAndBack() throws Exception {
        MainActivity main = start(signIn());
        // An id switches the app to act for that user; the null passed further down switches back.
        SwitchUserDialogFragment.Companion.newInstance("u4").show(main.getSupportFragmentManager(), null);
        assertNotNull(started(main, IntroActivity.class));
        assertEquals("u4", User.getCurrent().getId());
        // u1, the signed-in account, becomes the parent while the app acts for u4.
        assertEquals("u1", User.getParent().getId());
        // The switched user's own data load stores that user as it goes; switching back waits until it is done.
        assertNotNull("Katherine's data loaded", await(() -> loaded(AppDataLoader.EVENTS)));

        // Switching back only after the load finishes keeps that load from storing u4 again over
        // the switch.
        SwitchUserDialogFragment.Companion.newInstance(null).show(main.getSupportFragmentManager(), null);
        assertNotNull(started(main, IntroActivity.class));
        assertEquals("u1", User.getCurrent().getId());
    }

    @Test
    public void logoutWhileOfflineStillForgetsTheSignIn() throws Exception {
        MainActivity main = start(signIn());
        // With the server down the sign-out call cannot reach it, yet the local sign-in and the
        // current user must still be cleared.
        StandInServer.stop();
        try {
            new LogoutDialogFragment().show(main.getSupportFragmentManager(), null);
            assertNotNull("back to the start", started(main, IntroActivity.class));
            assertNull("the sign-in forgotten", AuthStateManager.INSTANCE.loadAuthState());
            assertNull("the user forgotten", User.getCurrent());
        } finally {
            // The server is restarted in finally, even when an assertion fails, so later tests
            // find it running.
            StandInServer.start();
        }
    }
}
