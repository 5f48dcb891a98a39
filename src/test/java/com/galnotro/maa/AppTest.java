package com.galnotro.maa;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnotro.maa.connection.ToplinkServiceManager;
import com.galnotro.maa.data.AppDataLoader;
import com.galnotro.maa.data.CurrentEvent;
import com.galnotro.maa.data.User;
import com.galnotro.maa.data.db.DbProvider;
import com.galnotro.maa.ui.AuthActivity;
import com.galnotro.maa.ui.IntroActivity;
import com.galnotro.maa.ui.MainActivity;
import com.galnotro.standin.StandInServer;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;

import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.json.JSONException;

import java.io.IOException;
import java.lang.reflect.Field;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the stand-in server, waiting on the app's threads, and the browser step of sign-in. */
public abstract class AppTest {
    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    /** Runs the main looper until the condition gives a value, while the app's background work goes on. */
    static <T> T await(Supplier<T> condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(50);
        }
        return null;
    }

    /** Whether the app's data load has finished the given calls (AppDataLoader keeps its record of finished calls to itself). */
    static boolean loaded(long calls) {
        try {
            Field done = AppDataLoader.class.getDeclaredField("mResult");
            done.setAccessible(true);
            return (done.getLong(AppDataLoader.Companion.getInstance()) & calls) == calls;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Does what the browser does for AppAuth: opens the authorization request the activity started, signs in at the
     * stand-in server and hands the redirect back to the activity as the authorization result.
     */
    static void signInInBrowser(Activity activity) throws Exception {
        Intent started = await(() -> {
            // Passes over other starts (the launcher's) to AppAuth's authorization request.
            for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
                if (next.intent.hasExtra("authRequest")) return next.intent;
            }
            return null;
        });
        assertNotNull("the authorization request", started);
        AuthorizationRequest request = AuthorizationRequest.jsonDeserialize(started.getStringExtra("authRequest"));
        HttpURLConnection connection = (HttpURLConnection) new URL(request.toUri().toString()).openConnection();
        connection.setInstanceFollowRedirects(false);
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        AuthorizationResponse response = new AuthorizationResponse.Builder(request).fromUri(Uri.parse(location)).build();
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, response.toIntent());
    }

    /** Signs Ada in through AuthActivity and its browser step, then starts the app as a signed-in user does. */
    static Intent signIn() throws Exception {
        ssoSignIn();
        assertNotNull("the signed-in user and current event", await(() -> User.getCurrent() == null ? null : CurrentEvent.Companion.load()));
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        Intent main = started(intro, MainActivity.class);
        assertNotNull("the main screen", main);
        return main;
    }

    /** Opens the sign-in screen and signs Ada in at the browser step; gives the sign-in screen. */
    static AuthActivity ssoSignIn() throws Exception {
        installBrowser();
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        signInInBrowser(auth);
        return auth;
    }

    /** Puts a web browser on the device, as AppAuth needs one to show the sign-in page. */
    static void installBrowser() {
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        browser.signatures = new Signature[]{new Signature(new byte[]{1})};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(browser);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = browser.packageName;
        info.activityInfo.name = "Browser";
        info.filter = new IntentFilter(Intent.ACTION_VIEW);
        info.filter.addCategory(Intent.CATEGORY_BROWSABLE);
        info.filter.addDataScheme("http");
        info.filter.addDataScheme("https");
        // The intent AppAuth looks browsers up with.
        Intent view = new Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.fromParts("http", "", null));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(view, info);
    }

    /** Builds and shows the activity an intent names. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits until the given activity starts one of the given type, passing over others it starts. */
    static Intent started(Activity from, Class<?> type) throws InterruptedException {
        return await(() -> {
            for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
                try {
                    if (next.getComponent() != null && type.isAssignableFrom(Class.forName(next.getComponent().getClassName()))) return next;
                } catch (ClassNotFoundException ignored) {
                }
            }
            return null;
        });
    }

    /** The first visible TextView under root whose text holds the given text, or null. */
    static TextView shown(View root, String text) {
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().contains(text)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = shown(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the view, or the nearest parent that takes taps (a list row). */
    static void tap(View view) {
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }

    /** A finger's touch at the centre of the view: down and up at that place of its window, delivered from the window's root. */
    static void touch(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        assertTrue("the centre lies on the screen", view.getWidth() > 0 && view.getHeight() > 0 && x < root.getWidth() && y < root.getHeight());
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            root.dispatchTouchEvent(event);
            event.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Asks the stand-in server for a path of the API gateway as a signed-in client would: "status body". */
    static String api(String path, String accessToken) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("https://api.sample-org.example" + path).openConnection();
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            int code = connection.getResponseCode();
            byte[] body = (code < 400 ? connection.getInputStream() : connection.getErrorStream()).readAllBytes();
            return code + " " + new String(body, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The number of rows of a table of the app's database that match the selection (null: all). */
    static int rows(String table, String selection, String... args) {
        try (Cursor cursor = DbProvider.getInstance().query(false, table, null, selection, args, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    static int rows(String table) {
        return rows(table, null);
    }
}
