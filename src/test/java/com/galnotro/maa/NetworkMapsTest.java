/*
 * Checks the People tab's network maps with a device placed in Zurich. It checks that the map
 * opens, that a visibility chosen in the map settings reaches the server's location resource, and
 * that a hidden user is sent back to the settings. The location comes from Robolectric's shadow
 * LocationManager, holding a last known GPS fix once permissions are granted. The nearby test
 * posts other users' locations over HTTP, then restarts StandInServer in a finally block so the
 * seeded locations are back for the other tests.
 */
package com.galnotro.maa;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galnotro.maa.connection.AuthServiceManager;
import com.galnotro.maa.ui.ToplinkActivity;
import com.galnotro.maa.ui.fragments.toplink.PeopleFragment;
import com.galnotro.maa.ui.fragments.toplink.networkmaps.NetworkMapsContainerFragment;
import com.galnotro.maa.ui.fragments.toplink.networkmaps.NetworkMapsFragment;
import com.galnotro.maa.ui.fragments.toplink.networkmaps.NetworkMapsLocationManager;
import com.galnotro.maa.ui.fragments.toplink.networkmaps.NetworkMapsSettingsFragment;
import com.galnotro.standin.StandInServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The network maps and where Ada shows on them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetworkMapsTest extends ToplinkModeTest {

    /** Signs Ada in on a device that knows where it is (Zurich) and lets the app read it. */
    private static ToplinkActivity openInZurich() throws Exception {
        ToplinkActivity main = openToplink();
        // Both fine and coarse location are granted before the fix is set, so either permission
        // check the app makes passes.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // Location must be on and the GPS provider enabled, because the last known fix below is
        // stored under that provider only.
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location zurich = new Location(LocationManager.GPS_PROVIDER);
        zurich.setLatitude(47.37);
        zurich.setLongitude(8.54);
        // The time is set to now; a new Location's time starts at zero otherwise.
        zurich.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, zurich);
        return main;
    }

    /** Taps the People tab's network maps header. */
    private static void tapNetworkMaps(ToplinkActivity main) throws InterruptedException {
        main.getBottomNavigation().setSelectedItemId(R.id.action_people);
        PeopleFragment people = awaitFragment(main, PeopleFragment.class);
        assertNotNull("the people tab", people);
        TextView header = await(() -> shown(people.requireView(), "Network maps"));
        assertNotNull("the network maps header", header);
        tap(header);
    }

    /** Picks a visibility in the map settings, once the choices take taps (a second after the screen opens). */
    private static void choose(NetworkMapsSettingsFragment settings, int button) throws InterruptedException {
        RadioButton choice = (RadioButton) awaitView(settings.requireView(), button);
        assertNotNull(choice);
        // Idling the main looper for two seconds moves past the one-second delay before the
        // choices take taps, so the click below is not lost.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        choice.performClick();
    }

    @Test
    public void mapOpensAndAdaShowsHerCity() throws Exception {
        ToplinkActivity main = openInZurich();
        tapNetworkMaps(main);
        NetworkMapsContainerFragment maps = awaitFragment(main, NetworkMapsContainerFragment.class);
        assertNotNull("the network maps", maps);
        assertNotNull("the map", awaitFragment(main, NetworkMapsFragment.class));
        Screens.shot(main, "network-maps");

        assertTrue("the settings", pickMenuItem(main, R.id.menu_settings));
        NetworkMapsSettingsFragment settings = awaitFragment(main, NetworkMapsSettingsFragment.class);
        assertNotNull("the map settings", settings);
        choose(settings, R.id.button_city);
        // Polls the location resource until the visibility reads city and the latitude 47.37 from
        // the Zurich fix appears.
        assertNotNull("Ada's city on the server", await(() -> {
            String location = api("/users/v1/location", token());
            return location.contains("\"visibility\":\"city\"") && location.contains("47.37") ? true : null;
        }));
        Screens.shot(main, "network-maps-settings");
    }

    @Test
    public void hiddenUserIsOffTheMapAndSentToTheSettings() throws Exception {
        ToplinkActivity main = openInZurich();
        tapNetworkMaps(main);
        assertTrue("the settings", pickMenuItem(main, R.id.menu_settings));
        NetworkMapsSettingsFragment settings = awaitFragment(main, NetworkMapsSettingsFragment.class);
        assertNotNull("the map settings", settings);
        choose(settings, R.id.button_hidden);
        // Choosing hidden must drop the coordinates from the server's answer, so the wait ends
        // once no latitude field is left.
        assertNotNull("Ada off the map", await(() -> !api("/users/v1/location", token()).contains("latitude") ? true : null));
        // The local manager's visibility must read hidden too, besides the server's copy.
        assertNotNull("the answer taken", await(() -> NetworkMapsLocationManager.VISIBILITY_HIDDEN.equals(
                NetworkMapsLocationManager.Companion.getInstance().getLocallyUserVisibility()) ? true : null));

        // Two pops undo the two back-stack entries opened above, so the next tap on the header
        // starts from the People tab.
        main.getSupportFragmentManager().popBackStack();
        main.getSupportFragmentManager().popBackStack();
        tapNetworkMaps(main);
        NetworkMapsSettingsFragment again = awaitFragment(main, NetworkMapsSettingsFragment.class);
        assertNotNull("a hidden user is sent to the settings", again);
        // assertNotSame shows that the tap opened the settings anew instead of leaving the old
        // screen in place, and the hidden choice must show as checked there.
        assertNotSame(settings, again);
        assertTrue(((RadioButton) again.requireView().findViewById(R.id.button_hidden)).isChecked());
    }

    @Test
    public void othersNearbyAreListedAndOneWithoutCoordinatesIsLeftOff() throws Exception {
        try {
            // Grace gets coordinates near the Zurich fix and is visible to everyone; Alan is
            // visible to everyone but has no latitude or longitude.
            postLocation("grace", "password2", "{\"location\":{\"latitude\":\"47.38\",\"longitude\":\"8.55\",\"visibility\":\"everyone\"}}");
            postLocation("alan", "password3", "{\"location\":{\"visibility\":\"everyone\"}}");
            ToplinkActivity main = openInZurich();
            main.getBottomNavigation().setSelectedItemId(R.id.action_people);
            PeopleFragment people = awaitFragment(main, PeopleFragment.class);
            // Only Grace is asserted in the nearby list, and the map must still open with Alan's
            // record lacking coordinates.
            assertNotNull("Grace nearby", await(() -> shown(people.requireView().findViewById(R.id.nearby_list), "Grace Hopper")));
            tapNetworkMaps(main);
            assertNotNull("the map", awaitFragment(main, NetworkMapsFragment.class));
        } finally {
            // Back to the seed's locations for the other tests.
            StandInServer.stop();
            // Because this runs in finally, the restart happens even when an assert above fails.
            StandInServer.start();
        }
    }

    /** The user signs in and sets their location on the server. */
    private static void postLocation(String username, String password, String body) throws Exception {
        // The sign-in comes first so that token(), read below, puts this user's bearer token in
        // the Authorization header.
        AuthServiceManager.getInstance().authenticateWithPassword(username, password);
        HttpURLConnection post = (HttpURLConnection) new URL("https://api.sample-org.example/users/v1/location").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Authorization", "Bearer " + token());
        post.setRequestProperty("Content-Type", "application/json");
        // Writing the body before getResponseCode sends the POST, and any status other than 200
        // fails the test.
        post.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, post.getResponseCode());
    }
}
