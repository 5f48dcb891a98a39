package com.galnotro.maa;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galnotro.maa.ui.ToplinkActivity;
import com.galnotro.maa.ui.fragments.toplink.PeopleFragment;
import com.galnotro.maa.ui.fragments.toplink.networkmaps.NetworkMapsContainerFragment;
import com.galnotro.maa.ui.fragments.toplink.networkmaps.NetworkMapsFragment;
import com.galnotro.maa.ui.fragments.toplink.networkmaps.NetworkMapsLocationManager;
import com.galnotro.maa.ui.fragments.toplink.networkmaps.NetworkMapsSettingsFragment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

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
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location zurich = new Location(LocationManager.GPS_PROVIDER);
        zurich.setLatitude(47.37);
        zurich.setLongitude(8.54);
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
        assertNotNull("Ada off the map", await(() -> !api("/users/v1/location", token()).contains("latitude") ? true : null));
        assertNotNull("the answer taken", await(() -> NetworkMapsLocationManager.VISIBILITY_HIDDEN.equals(
                NetworkMapsLocationManager.Companion.getInstance().getLocallyUserVisibility()) ? true : null));

        main.getSupportFragmentManager().popBackStack();
        main.getSupportFragmentManager().popBackStack();
        tapNetworkMaps(main);
        NetworkMapsSettingsFragment again = awaitFragment(main, NetworkMapsSettingsFragment.class);
        assertNotNull("a hidden user is sent to the settings", again);
        assertNotSame(settings, again);
        assertTrue(((RadioButton) again.requireView().findViewById(R.id.button_hidden)).isChecked());
    }
}
