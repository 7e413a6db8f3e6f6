/*
 * The constructor plants the account and last fix in Robolectric's shadow services before setup,
 * because the activity reads them while it starts, and then keeps the GoogleMap the fragment hands
 * out. Every action that may start a load ends in settle, which runs posted main-thread work and
 * waits out the app's requests. A caller therefore reads markers and toasts only after the answer
 * has been drawn.
 */
package net.torvitro.easypokemonmap;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

/** The device a person holds: opens MainActivity, sends it fixes, taps its views, reads its map. */
class Screen {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    /**
     * Set by the getMapAsync callback, which runs during the constructor's settle; it is null
     * before that.
     */
    GoogleMap map;

    /** With an account, the Google account the app reads; a last fix of null means none yet. */
    Screen(String account, Location lastFix) {
        if (account != null) {
            shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(account, "com.google"));
        }
        if (lastFix != null) {
            shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, lastFix);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        settle();
    }

    static Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private static LocationManager locationManager() {
        return RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
    }

    /** Runs the main thread until no load or post is under way (the progress bar is hidden again). */
    void settle() {
        // Up to 500 rounds of 10 ms, about 5 seconds in all. The sleep gives work off the main
        // thread time to finish, while idle runs whatever that work posts back.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Any state other than VISIBLE ends the wait, including a bar that never showed
            // because nothing was sent.
            if (view(R.id.progress).getVisibility() != View.VISIBLE) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("the app is still loading");
    }

    void fix(double latitude, double longitude) {
        // Each fix comes 2 simulated seconds after the previous one, so successive fixes carry
        // later times.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        shadowOf(locationManager()).simulateLocation(at(latitude, longitude));
        settle();
    }

    View view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Typing starts no load, so no settle follows.
     */
    void type(int field, String text) {
        ((EditText) view(field)).setText(text);
    }

    void tap(int id) {
        view(id).performClick();
        settle();
    }

    void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        settle();
    }

    List<String> titles() {
        List<String> titles = new ArrayList<>();
        // map is null if the fragment never answered, and this loop then throws.
        for (Marker marker : map.markers) {
            titles.add(marker.options.title);
        }
        return titles;
    }
}
