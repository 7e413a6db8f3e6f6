/*
 * Drives MainActivity end to end through Screen, against a SightsServer that each test starts on
 * the fixed port and the After method stops, so the port is free for the next test. seed writes
 * sightings into the server's list before a Screen is built, because opening the activity loads
 * sightings at once. Expected texts come from the app's resources through text, so assertions
 * follow string changes rather than fixed wording.
 */
package net.torvitro.easypokemonmap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.IOException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import sightsapi.SightsServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String SEEN = "2026-12-16 09:30";
    private SightsServer api;
    private Screen screen;

    @Before
    public void startApi() throws IOException {
        api = new SightsServer(SightsServer.PORT, SightsServer.KEY);
    }

    @After
    public void stopApi() {
        api.stop();
        // Passing null restores the JVM's own default zone, undoing the change made by
        // reportSendsTheSightingAtTheMarker.
        TimeZone.setDefault(null);
    }

    private void seed(String identifier, double lat, double lng, String channel) {
        api.sights.add(Map.of("identifier", identifier, "lat", "" + lat, "lng", "" + lng, "channel", channel, "modified_at", SEEN));
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private String text(int id, Object... args) {
        return screen.activity.getString(id, args);
    }

    private List<String> search(String keyword) {
        screen.type(R.id.keyword, keyword);
        screen.tap(R.id.search_pokemon);
        return screen.titles();
    }

    private void report(String sight) {
        screen.type(R.id.new_sight_id, sight);
        screen.tap(R.id.new_sight_send);
    }

    @Test
    public void openDrawsTheSightingsNearTheFirstLoadPoint() {
        // There is no last fix and no simulated fix, so the sighting near (-6.17, 106.82) appears
        // only if the app loads around that point on its own.
        seed("Pikachu", -6.17, 106.82, "public");
        screen = new Screen("ash@example.com", null);
        Marker pikachu = screen.map.markers.get(0);
        // The stored name "Pikachu" is shown upper-cased as the title, and its icon is the
        // drawable whose name is in lower case.
        assertEquals(List.of("PIKACHU"), screen.titles());
        assertEquals(text(R.string.submitted_at, SEEN), pikachu.options.snippet);
        assertEquals(R.drawable.pikachu, pikachu.options.icon.resourceId);
    }

    @Test
    public void openWithoutAccountToastsAndStillLoads() {
        seed("mew", -6.17, 106.82, "public");
        screen = new Screen(null, null);
        // Without an account the app toasts read_account_failed but still loads and draws the
        // sightings.
        assertEquals(text(R.string.read_account_failed), toast());
        assertEquals(List.of("MEW"), screen.titles());
    }

    @Test
    public void fixesMoveTheDraggableMarkerAndTheFirstCentresTheCamera() {
        screen = new Screen("ash@example.com", null);
        // The client may connect before the map is ready.
        Robolectric.buildActivity(MainActivity.class).create().get().onConnected(null);
        // The first fix adds the one draggable marker and centres the camera at zoom 14.
        screen.fix(1, 2);
        Marker me = screen.map.markers.get(0);
        assertEquals(text(R.string.pokemon_location_marker), me.options.title);
        assertTrue(me.options.draggable);
        assertEquals(14, screen.map.camera.zoom, 0);
        // A second fix at (3, 4) moves that same marker, so there is still one marker, while the
        // camera stays on latitude 1.
        screen.fix(3, 4);
        assertEquals(1, screen.map.markers.size());
        assertEquals(3, screen.map.markers.get(0).getPosition().latitude, 0);
        assertEquals(1, screen.map.camera.target.latitude, 0);
        // Once destroyed, the activity gets no more fixes, so (5, 6) leaves the marker at latitude
        // 3.
        screen.controller.destroy();
        screen.fix(5, 6);
        assertEquals(3, screen.map.markers.get(0).getPosition().latitude, 0);
    }

    @Test
    public void aDraggedMarkerStaysUntilRefresh() {
        screen = new Screen("ash@example.com", null);
        screen.fix(1, 2);
        Marker me = screen.map.markers.get(0);
        // Dragged to latitude 1.01, the marker ignores the fix at (3, 4) until the refresh menu
        // item, after which (5, 6) moves it again.
        screen.map.drag(me, new LatLng(1.01, 2));
        assertEquals(text(R.string.pokemon_location_marker), me.options.title);
        screen.fix(3, 4);
        assertEquals(1.01, screen.map.markers.get(0).getPosition().latitude, 0);
        screen.menu(R.id.action_refresh);
        screen.fix(5, 6);
        assertEquals(5, screen.map.markers.get(0).getPosition().latitude, 0);
    }

    @Test
    public void searchMenuShowsAndHidesTheSearchCard() {
        screen = new Screen("ash@example.com", null);
        screen.menu(R.id.action_search);
        assertEquals(View.VISIBLE, screen.view(R.id.card_view).getVisibility());
        screen.menu(R.id.action_search);
        assertEquals(View.GONE, screen.view(R.id.card_view).getVisibility());
    }

    @Test
    public void searchesByNameChannelOrBoth() {
        seed("pikachu", 1, 2, "public");
        seed("eevee", 1, 2, "public");
        seed("pikachu", 1, 2, "red");
        seed("mew", 50, 60, "red");
        screen = new Screen("ash@example.com", null);
        search("pikachu");
        assertEquals(text(R.string.get_location_fail), toast());
        screen.fix(1, 2);
        // A plain name matches only public sightings near the fix, so the red-channel pikachu is
        // left out. "#red" lists the whole channel at any distance, including mew at (50, 60), and
        // "mew#red" needs both.
        assertEquals(List.of("PIKACHU"), search("pikachu"));
        assertEquals(List.of("PIKACHU", "MEW"), search("#red"));
        assertEquals(List.of("MEW"), search("mew#red"));
        assertEquals(List.of(), search("zubat"));
        assertEquals(text(R.string.data_not_found), toast());
        // The slash adds segments to the request path, which the server does not route, and the
        // app toasts no_map_data.
        search("a/b#c");
        assertEquals(text(R.string.no_map_data), toast());
        // A lone "#" leaves name and channel empty. Clicked without settle, the progress bar is
        // still invisible, so no request was started.
        screen.type(R.id.keyword, "#");
        screen.view(R.id.search_pokemon).performClick();
        assertEquals(View.INVISIBLE, screen.view(R.id.progress).getVisibility());
    }

    @Test
    public void refreshReloadsTheSightingsNearTheDevice() {
        screen = new Screen("ash@example.com", null);
        screen.menu(R.id.action_refresh);
        assertEquals(text(R.string.get_location_fail), toast());
        screen.fix(1, 2);
        // 0.001 degrees of latitude is about 0.11 km, well inside the 5 km the server searches
        // around (1, 2).
        seed("eevee", 1.001, 2, "public");
        screen.menu(R.id.action_refresh);
        assertEquals(List.of("EEVEE"), screen.titles());
    }

    @Test
    public void contactMailsTheAddressWhenAnAppTakesIt() {
        screen = new Screen("ash@example.com", null);
        screen.menu(R.id.action_contact);
        // No app resolves mailto yet, so nothing is started.
        assertNull(shadowOf(screen.activity).getNextStartedActivity());
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "Mail";
        // Once an app answers ACTION_SENDTO with a mailto: URI, contact starts that intent with
        // the address and subject taken from resources.
        shadowOf(screen.activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mailApp);
        screen.menu(R.id.action_contact);
        Intent mail = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[] {text(R.string.email_address)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(text(R.string.email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void reportSendsTheSightingAtTheMarker() {
        // An afternoon here: the time sent is on the 24-hour clock.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours((27 - ZonedDateTime.now(ZoneOffset.UTC).getHour()) % 24 - 12)));
        // The last known fix at (1.5, 2.5) places the marker before any simulated fix.
        screen = new Screen("ash@example.com", Screen.at(1.5, 2.5));
        screen.tap(R.id.pokeball);
        assertEquals(View.VISIBLE, screen.view(R.id.new_sight_view).getVisibility());
        report("pikachu");
        assertEquals(text(R.string.submit_success, "pikachu"), toast());
        assertEquals(View.GONE, screen.view(R.id.new_sight_view).getVisibility());
        assertEquals(List.of("PIKACHU"), screen.titles());
        report("eevee#red");
        Map<String, String> sent = api.sights.get(1);
        assertEquals(List.of("ash@example.com", "eevee", "1.5", "2.5", "red"), List.of(sent.get("email"),
                sent.get("identifier"), sent.get("lat"), sent.get("lng"), sent.get("channel")));
        // Hour 16 is allowed in case the clock passes the hour between setting the zone and
        // sending.
        assertTrue(sent.get("modified_at"), sent.get("modified_at").matches(".* 1[56]:\\d\\d"));
        screen.fix(3, 4);
        // This first simulated fix still centres the camera, even though the last known fix came
        // before it.
        assertEquals(3, screen.map.camera.target.latitude, 0);
        report("missingno");
        assertEquals(text(R.string.pokemon_name_not_recognized), toast());
        // With the server gone the report cannot connect, and the app toasts host_uncreachable.
        api.stop();
        report("mew");
        assertEquals(text(R.string.host_uncreachable), toast());
    }

    @Test
    public void reportWithoutMarkerSendsNothing() {
        screen = new Screen("ash@example.com", null);
        // With neither a fix nor a last location there is no marker, so send starts no request and
        // the server stores nothing.
        screen.type(R.id.new_sight_id, "mew");
        screen.view(R.id.new_sight_send).performClick();
        assertEquals(View.INVISIBLE, screen.view(R.id.progress).getVisibility());
        assertTrue(api.sights.isEmpty());
    }

    @Test
    public void aServerWithAnotherKeyRefusesTheApp() throws IOException {
        api.stop();
        // A server with a different key rejects the app's signature, and opening the app toasts
        // authorization_fail.
        api = new SightsServer(SightsServer.PORT, "another key");
        screen = new Screen("ash@example.com", null);
        assertEquals(text(R.string.authorization_fail), toast());
    }
}
