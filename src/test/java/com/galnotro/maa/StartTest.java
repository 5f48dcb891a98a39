package com.galnotro.maa;

import android.app.Activity;
import android.content.Intent;

import com.galnotro.maa.ui.AuthActivity;
import com.galnotro.maa.ui.IntroActivity;
import com.galnotro.maa.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start, as the README's start command runs it: the Application, then the launcher; with nobody signed in
 * it leads to sign-in, and once signed in to the main screen, whose screenshot is target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {
    @Test
    public void launcherLeadsThroughSignInToTheMainScreen() throws Exception {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());

        while (shadowOf(intro).getNextStartedActivity() != null) {
            // the launcher's other starts, if any, are not looked at
        }
        installBrowser();
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, next).setup().get();
        signInInBrowser(auth);
        Intent main = started(auth, MainActivity.class);
        assertNotNull("the screen after sign-in", main);
        Activity screen = start(main);
        Screens.shot(screen, "start");
    }
}
