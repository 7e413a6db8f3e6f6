/*
 * Asserts nothing, so it passes whatever the app shows. It starts no server itself, so the API
 * must already be listening.
 */
package net.torvitro.easypokemonmap;

import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: opens MainActivity under Robolectric (the device) as a person meets it, with a Google
 * account and a location fix at the point the app loads first, against the sightings API on this
 * machine. With -Dsight=NAME[#CHANNEL] it reports that sighting through the form first. It prints
 * what the screen shows. Run: mvn test -Dtest=Start [-Dsight=pikachu]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Screen screen = new Screen("you@example.com", null);
        // One fix after opening places the app's marker; with no last fix planted, there is no
        // device location before it.
        screen.fix(-6.176656, 106.826917);
        String sight = System.getProperty("sight");
        // Without -Dsight the report form is never opened.
        if (sight != null) {
            screen.tap(R.id.pokeball);
            screen.type(R.id.new_sight_id, sight);
            screen.tap(R.id.new_sight_send);
        }
        System.out.println("== " + screen.activity.getTitle() + " ==");
        for (Marker marker : screen.map.markers) {
            System.out.println("marker: " + marker);
        }
        // camera stays null until the app first moves the camera.
        if (screen.map.camera != null) {
            System.out.println("camera: " + screen.map.camera.target + " zoom " + screen.map.camera.zoom);
        }
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }
}
