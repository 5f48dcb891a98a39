/*
 * Drives each sign-in flow through the app's real activities under Robolectric, against
 * StandInServer, with native graphics so the screenshots hold real pixels. A test ends by checking
 * User.getCurrent() once the flow has started MainActivity. Mail the server sends to user u1 is
 * read back with StandInServer.lastMessageTo and parsed as JSON to get the passcode or the link
 * token. Suppliers passed to await return null to mean "not yet".
 */
package com.galnotro.maa;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.galnotro.maa.connection.AuthServiceManager;
import com.galnotro.maa.data.AppDataLoader;
import com.galnotro.maa.data.CurrentEvent;
import com.galnotro.maa.data.User;
import com.galnotro.maa.ui.AuthStateManager;
import com.galnotro.maa.ui.LoginPasswordActivity;
import com.galnotro.maa.ui.LoginUsernameActivity;
import com.galnotro.maa.ui.MainActivity;
import com.galnotro.maa.ui.ToplinkActivity;
import com.galnotro.standin.StandInServer;

import net.openid.appauth.AuthState;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Single sign-on, token refresh, and the username / passcode / password / magic-link sign-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignInTest extends AppTest {

    /**
     * Marks the stored auth state as needing a refresh, so authRun has to obtain new tokens before
     * it runs the block. The one-element array lets the lambda hand the id token back out.
     */
    @Test
    public void expiredTokensAreRefreshed() throws Exception {
        Activity main = start(signIn());
        AuthState state = AuthStateManager.INSTANCE.getAuthState();
        String oldAccess = state.getAccessToken();
        state.setNeedsTokenRefresh(true);
        String[] token = new String[1];
        AuthStateManager.INSTANCE.authRun(main, idToken -> token[0] = idToken);
        assertNotNull("the block ran with a fresh id token", await(() -> token[0]));
        // Reloads the saved state, so this checks that the refreshed access token was stored and
        // not only held in memory.
        assertNotEquals(oldAccess, AuthStateManager.INSTANCE.loadAuthState().getAccessToken());

        String userToken = User.getCurrent().getAccessToken();
        AppDataLoader.Companion.getInstance().refreshAccessToken();
        // Yields null while the user's token still equals the old one and true once it changes, so
        // await waits for the refresh to land.
        assertNotNull(await(() -> userToken.equals(User.getCurrent().getAccessToken()) ? null : true));
        // The server accepts the new token: its status line begins with "200 ".
        assertTrue(api("/users/v1/user/me", User.getCurrent().getAccessToken()).startsWith("200 "));
    }

    @Test
    public void usernameThenMailedPasscodeSignsIn() throws Exception {
        LoginUsernameActivity login = Robolectric.buildActivity(LoginUsernameActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.test_username_edit)).setText("ada");
        login.findViewById(R.id.test_username_login_button).performClick();
        assertNotNull("the password screen", started(login, LoginPasswordActivity.class));

        // Reads the passcode the server mailed to u1 when the username was submitted, before
        // switching to the passcode form.
        String passcode = new JSONObject(StandInServer.lastMessageTo("u1")).getString("passcode");
        login.findViewById(R.id.test_switch_to_passcode_login).performClick();
        ((EditText) login.findViewById(R.id.test_passcode_edit)).setText(passcode);
        // Taken after the code is entered and before submitting, so the picture shows the
        // filled-in passcode form.
        Screens.shot(login, "signin-passcode");
        login.findViewById(R.id.test_passcode_login_button).performClick();
        assertNotNull("the main screen", started(login, MainActivity.class));
        assertEquals("u1", User.getCurrent().getId());
    }

    @Test
    public void passwordSignsIn() throws Exception {
        // Runs before the password screen is built, and that screen then shows Ada's full name.
        AuthServiceManager.getInstance().getAuthenticationToken("ada");
        LoginPasswordActivity login = Robolectric.buildActivity(LoginPasswordActivity.class).setup().get();
        assertNotNull(shown(login.getWindow().getDecorView(), "Ada Lovelace"));
        ((EditText) login.findViewById(R.id.test_password_edit)).setText("password1");
        Screens.shot(login, "signin-password");
        login.findViewById(R.id.test_password_login_button).performClick();
        assertNotNull("the main screen", started(login, MainActivity.class));
        assertEquals("u1", User.getCurrent().getId());
        assertEquals("e1", CurrentEvent.Companion.load().getId());
    }

    @Test
    public void mailedMagicLinkSignsIn() throws Exception {
        AuthServiceManager.getInstance().getAuthenticationToken("ada");
        LoginPasswordActivity login = Robolectric.buildActivity(LoginPasswordActivity.class).setup().get();
        // String.valueOf turns a missing message into "null" rather than throwing, so the
        // comparison below also works before any mail has been sent.
        String before = String.valueOf(StandInServer.lastMessageTo("u1"));
        login.findViewById(R.id.test_btn_send_email).performClick();
        // Waits until u1's last message differs from the one noted before the tap, then yields the
        // new message.
        String mail = await(() -> before.equals(String.valueOf(StandInServer.lastMessageTo("u1"))) ? null : StandInServer.lastMessageTo("u1"));
        assertTrue(mail, mail.contains("Sign in: "));

        // Opens the mailed link as an intent that carries the link's token as the
        // authentication-token extra on a fresh password screen.
        Intent link = new Intent(login, LoginPasswordActivity.class)
                .putExtra(LoginPasswordActivity.ARG_AUTHENTICATION_TOKEN, new JSONObject(mail).getString("token"));
        LoginPasswordActivity linked = Robolectric.buildActivity(LoginPasswordActivity.class, link).setup().get();
        assertNotNull("the main screen", started(linked, MainActivity.class));
        assertEquals("u1", User.getCurrent().getId());
    }
}
