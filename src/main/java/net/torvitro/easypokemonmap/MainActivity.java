/*
 * Shows reported sightings on a map around the device and lets the user submit new ones. onCreate
 * starts ads, reads the first Google account, connects a location client and requests the map;
 * onConnected and onLocationChanged keep latLng and a draggable position marker current, and a
 * drag sets isDragging so later fixes leave that marker in place. MarkerTask fetches sightings
 * with a signed header and redraws the markers from the JSON reply, while SendSightTask posts a
 * sighting at the marker's position and reloads on success. Location callbacks, button handlers
 * and the tasks' onPostExecute all share latLng, mGoogleMap and currLocationMarker.
 */
package net.torvitro.easypokemonmap;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    // Instance Variables
    public String              BASE_URL;
    private SupportMapFragment mFragment;
    private GoogleMap          mGoogleMap;
    private ProgressBar        progress;
    /**
     * Cached fix read once in onConnected to place the first marker; null when the provider has
     * none yet.
     */
    private Location           mLastLocation;
    private GoogleApiClient    mGoogleApiClient;
    private LocationRequest    mLocationRequest;
    /**
     * Latest device position; null until the first fix, which the search and refresh handlers
     * check before building realtime URLs, while onMapReady falls back to fixed coordinates.
     */
    private LatLng             latLng;
    /**
     * The draggable marker whose position, not latLng, is sent with a new sighting; replaced on
     * every fix while isDragging is false.
     */
    private Marker             currLocationMarker;
    /**
     * Set when a drag starts and cleared only by onConnected and the refresh action, so location
     * updates stop replacing a marker the user has moved.
     */
    private boolean            isDragging;
    /**
     * While true the next fix animates the camera there; set again after sending a sighting so the
     * view recentres on the following fix.
     */
    private boolean            isFirstTimeOpen = true;
    /**
     * Name of the first Google account on the device, sent as the email field of each sighting.
     */
    public String              mUserAccount;
    public static final String TAG =MainActivity.class.getSimpleName();

    /**
     * getCurrentFocus returns null when no view has focus; the resulting exception is swallowed
     * and the keyboard is left as it is.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        try {
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            // pass
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        MobileAds.initialize(getApplicationContext(), "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");

        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Set URL from Strings
        BASE_URL = getString(R.string.base_url);
        // Turn off progress bar at startup
		progress = (ProgressBar)findViewById(R.id.progress);
        progress.setVisibility(View.INVISIBLE);
        // With no Google account accounts[0] throws, the toast is shown and the location client is
        // never built or connected, so latLng stays null and onDestroy skips the client.
        try {
            AccountManager mAccountManager = AccountManager.get(this);
            Account[] accounts = mAccountManager.getAccountsByType("com.google");
            mUserAccount = accounts[0].name;
            buildGoogleApiClient();
            mGoogleApiClient.connect();
        } catch (Exception e)   {
            Toast.makeText(this, R.string.read_account_failed, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        // Retrieve the SupportMapFragment
        mFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady may arrive before or after onConnected, so each of them copes with the other
        // not having run yet.
        mFragment.getMapAsync(this);
        // Set onClick event for pokeball
        findViewById(R.id.pokeball).setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick(View view)  {
                        View newSightView = findViewById(R.id.new_sight_view);
                        // Toggles the new-sighting form: GONE becomes VISIBLE, and any other state
                        // becomes GONE.
                        if (newSightView.getVisibility() == View.GONE) {
                            newSightView.setVisibility(View.VISIBLE);
                        } else {
                            newSightView.setVisibility(View.GONE);
                        }
                    }
                }
        );
        // Search Action Handler
        Button searchPokemon = (Button) findViewById(R.id.search_pokemon);
        searchPokemon.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText keyword = (EditText)findViewById(R.id.keyword);
                    // Splitting on '#': 'abc' and 'abc#' give one part, a realtime search near
                    // latLng; 'a#b' gives two parts, a sights query for a and b; '#b' gives an
                    // empty first part, a sights query for b alone. An empty field still yields
                    // one empty part.
                    String keywords[] = keyword.getText().toString().split("#");
                    if (keywords.length == 1 && latLng == null)   {
                        // No location fix yet.
                        Toast.makeText(MainActivity.this, R.string.get_location_fail, Toast.LENGTH_SHORT).show();
                    } else if (keywords.length == 1)   {
                        MarkerTask mMarkerTask = new MarkerTask(MainActivity.this, progress);
                        // Example: keyword 'abc' at -6.2, 106.8 requests BASE_URL +
                        // '/pokemapAPI/index.php/realtime/-6.2/106.8/abc'.
                        mMarkerTask.execute(BASE_URL+"/pokemapAPI/index.php/realtime/"+
                                Double.valueOf(latLng.latitude).toString()+ "/" +
                                Double.valueOf(latLng.longitude).toString()+ "/" +
                                keywords[0]);
                    } else if (keywords.length > 1)  {
                        if (keywords[0].equals("")) {
                            MarkerTask mMarkerTask = new MarkerTask(MainActivity.this, progress);
                            mMarkerTask.execute(BASE_URL+"/pokemapAPI/index.php/sights/"+keywords[1]);
                        } else {
                            MarkerTask mMarkerTask = new MarkerTask(MainActivity.this, progress);
                            // Parts after the second, as in 'a#b#c', are ignored.
                            mMarkerTask.execute(BASE_URL+"/pokemapAPI/index.php/sights/"+
                                                keywords[0]+"/"+keywords[1]);
                        }
                    }
                    // Runs after every branch, including the no-location toast.
                    hideSoftKeyboard(MainActivity.this);
                }
            }
        );
        Button newSightSend = (Button) findViewById(R.id.new_sight_send);
        newSightSend.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText newSightId = (EditText)findViewById(R.id.new_sight_id);
                    // 24-hour clock, default time zone.
                    DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    String modifiedAt = dateFormatter.format(new Date());
                    hideSoftKeyboard(MainActivity.this);
                    try {
                        // 'abc#team' sends channel 'team'; with no '#', or with two or more, the
                        // channel stays public and only the first part is the identifier.
                        String[] newSightIds = newSightId.getText().toString().split("#");
                        String identifier = newSightIds[0];
                        String channel = "public";
                        if (newSightIds.length == 2) {
                            channel = newSightIds[1];
                        }
                        JSONObject jsonParam = new JSONObject();
                        jsonParam.put(getString(R.string.param_email), mUserAccount );
                        jsonParam.put(getString(R.string.param_identifier), identifier );
                        // Position comes from the marker, so a dragged marker sends its dragged
                        // spot; before the first marker exists this throws, the catch below logs
                        // it and nothing is sent or cleared.
                        jsonParam.put(getString(R.string.param_latitude), currLocationMarker.getPosition().latitude);
                        jsonParam.put(getString(R.string.param_longitude), currLocationMarker.getPosition().longitude);
                        jsonParam.put(getString(R.string.param_channel), channel );
                        jsonParam.put(getString(R.string.param_modified_at), modifiedAt);
                        isFirstTimeOpen = true;
                        SendSightTask mSendSightTask = new SendSightTask(MainActivity.this, progress);
                        mSendSightTask.execute(jsonParam);
                        // The input is cleared and the form hidden only after the task has been
                        // started.
                        newSightId.getText().clear();
                        View newSightView = findViewById(R.id.new_sight_view);
                        newSightView.setVisibility(View.GONE);
                    } catch (Exception e)   {
                        e.printStackTrace();
                    }
                }
            }
        );
    }
    /**
     * Inflate Options Menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)   {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }
    /**
     * Options Item Listener
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)  {
        int id = item.getItemId();
        View searchView = findViewById(R.id.card_view);
        // Search toggles the search card the same way the pokeball toggles the sighting form.
        if (id == R.id.action_search)   {
            if (searchView.getVisibility() == View.GONE) {
                searchView.setVisibility(View.VISIBLE);
            } else {
                searchView.setVisibility(View.GONE);
            }
        }   else if (id == R.id.action_refresh && latLng == null)   {
            // No location fix yet.
            Toast.makeText(MainActivity.this, R.string.get_location_fail, Toast.LENGTH_SHORT).show();
        }   else if (id == R.id.action_refresh)   {
            // Refresh resumes following the device: the next fix replaces any dragged marker at
            // the current position.
            isDragging = false;
            MarkerTask mMarkerTask = new MarkerTask(MainActivity.this, progress);
            mMarkerTask.execute(BASE_URL+"/pokemapAPI/index.php/realtime/"+
                    Double.valueOf(latLng.latitude).toString()+ "/" +
                    Double.valueOf(latLng.longitude).toString());
        }  else if (id == R.id.action_contact) {
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {getString(R.string.email_address)});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
            // Starts a mail app only when one can handle the mailto intent; otherwise the menu
            // item does nothing.
            if (emailIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(emailIntent);
            }
        }
        // Every item, handled or not, still goes to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMapReady(GoogleMap gMap) {
        mGoogleMap = gMap;
        mGoogleMap.setMyLocationEnabled(true);
        // When the map is ready before the first fix, latLng is null, the concatenation throws and
        // the catch requests the fixed fallback coordinates instead.
        try {
            MarkerTask mMarkerTask = new MarkerTask(this, progress);
            mMarkerTask.execute(BASE_URL+"/pokemapAPI/index.php/realtime/"+
                    Double.valueOf(latLng.latitude).toString()+ "/" +
                    Double.valueOf(latLng.longitude).toString());
        } catch (Exception e)   {
            MarkerTask mMarkerTask = new MarkerTask(this, progress);
            mMarkerTask.execute(BASE_URL+"/pokemapAPI/index.php/realtime/-6.176656/106.826917");
        }
    }

    /**
     * Wires this activity in as connection and failure callbacks for the fused location API;
     * connect() must follow, as in onCreate, before onConnected runs.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public void onConnected(Bundle bundle) {
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        mLocationRequest = new LocationRequest();
        // Updates come about every 10 s, or as often as every 1 s when other requests deliver
        // fixes sooner.
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        if (mLastLocation != null) {
            // A fresh connection resets dragging so the marker follows the device again.
            isDragging = false;
            latLng = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(latLng);
            markerOptions.title(getString(R.string.pokemon_location_marker));
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker));
            markerOptions.draggable(true);
            if (mGoogleMap != null) {
                currLocationMarker = mGoogleMap.addMarker(markerOptions);
            }
        }
        // The map may not be ready yet. The first fix after onMapReady then adds the marker and the
        // drag listener.
        if (mGoogleMap != null) {
            mGoogleMap.setOnMarkerDragListener(dragMarker);
        }
        // This activity's onLocationChanged receives every update until onDestroy removes it.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    @Override
    protected void onDestroy() {
        // removeLocationUpdates runs only on a connected client, while disconnect runs either way;
        // the null check covers the case where onCreate never built the client.
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }
            mGoogleApiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Pass
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Pass
    }

    @Override
    public void onLocationChanged(Location location) {
        try {
            // latLng follows the device even during a drag, so refresh and realtime searches use
            // the device position rather than the marker's.
            latLng = new LatLng(location.getLatitude(), location.getLongitude());

            // Without a drag the old marker is removed and a new one added at the fix, and the
            // drag listener is set again in case onConnected ran before the map existed.
            if (!isDragging) {
                if (null != currLocationMarker) {
                    currLocationMarker.remove();
                }
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(latLng);
                markerOptions.title(getString(R.string.pokemon_location_marker));
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker));
                markerOptions.draggable(true);
                // If the map is not ready yet mGoogleMap is null, the exception reaches the catch
                // and the toast shows; the next fix tries again.
                currLocationMarker = mGoogleMap.addMarker(markerOptions);
                mGoogleMap.setOnMarkerDragListener(dragMarker);
            }
            // Centres the camera once at zoom 14, then clears the flag so later fixes leave the
            // user's view alone.
            if (isFirstTimeOpen) {
                CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(latLng)      // Sets the center of the map to location user
                    .zoom(14)                   // Sets the zoom
                    .build();                   // Creates a CameraPosition from the builder
                mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                isFirstTimeOpen = false;
            }

        } catch (Exception e) {
            Toast.makeText(MainActivity.this, R.string.get_location_fail, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * DragListener
     */
    public GoogleMap.OnMarkerDragListener dragMarker = new GoogleMap.OnMarkerDragListener() {
        @Override
        public void onMarkerDragStart(Marker marker) {
            // Never reset on drag end, so the marker keeps its dropped place across later fixes.
            isDragging = true;
            marker.setTitle(getString(R.string.drag_start_info));
            marker.showInfoWindow();
        }

        @Override
        public void onMarkerDrag(Marker marker) {
            // PASS
        }

        @Override
        public void onMarkerDragEnd(Marker marker) {
            // Restores the normal title that was swapped for the drag hint at the start.
            marker.setTitle(getString(R.string.pokemon_location_marker));
            marker.showInfoWindow();
        }
    };
    /**
     * Get Markers class
     */
    private class MarkerTask extends AsyncTask<String, Void, String> {
        /**
         * Shared with other tasks; whichever finishes first hides it, even while another is still
         * loading.
         */
        private final ProgressBar progress;
        private final Activity parent;
        public MarkerTask(Activity parent, ProgressBar progress) {
            this.parent   = parent;
            this.progress = progress;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            // Stays empty if connecting or reading fails, including HTTP error statuses for which
            // getInputStream throws; onPostExecute then fails to parse it and only logs.
            StringBuilder json = new StringBuilder();
            HttpURLConnection conn = null;

            try {
                URL url = new URL(params[0]);
                conn = (HttpURLConnection) url.openConnection();
                // Each request carries a fresh time-stamped signature keyed by the identifier
                // string resource, built by CommonUtilities.getHeader.
                String header = CommonUtilities.getHeader(getString(R.string.identifier));
                conn.setRequestProperty("signature", header);
                // Reading response from input Stream
                InputStreamReader in = new InputStreamReader(conn.getInputStream());
                // Reads the body in 1024-char chunks with the platform default charset until end
                // of stream.
                char[] buff = new char[1024];
                int read = 0;
                while ((read = in.read(buff)) != -1) {
                    json.append(buff, 0, read);
                }
            }
            catch (IOException e) {
                Log.e(TAG, "Error connecting to service", e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return json.toString();
        }

        @Override
        protected void onPostExecute(String json) {
            progress.setVisibility(View.INVISIBLE);
            try {
                // The reply is expected as an object with metaData.code and a response array; that
                // code, not the HTTP status, picks the branch.
                int responseCode = new JSONObject(json).getJSONObject("metaData").getInt("code");
                switch (responseCode)   {
                    case 200:   {
                        JSONArray jsonArray = new JSONObject(json).getJSONArray("response");
                        // Clears all markers, including currLocationMarker, before drawing the
                        // results; with an empty list the map stays empty and a toast reports no
                        // data.
                        mGoogleMap.clear();
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObj = jsonArray.getJSONObject(i);
                                LatLng latLng = new LatLng(jsonObj.getDouble("lat"), jsonObj.getDouble("lng"));
                                try {
                                    // The icon is the drawable named after the lower-cased
                                    // identifier, e.g. 'Abc' looks up drawable 'abc';
                                    // getIdentifier gives 0 when none exists, and if building or
                                    // adding the marker throws, only the identifier is logged and
                                    // the loop moves on.
                                    int imageResourceID = getResources().getIdentifier(jsonObj.getString("identifier").toLowerCase(), "drawable", getPackageName());
                                    mGoogleMap.addMarker(new MarkerOptions()
                                                .icon(BitmapDescriptorFactory.fromResource(imageResourceID))
                                                .title(jsonObj.getString("identifier").toUpperCase())
                                                .snippet(getString(R.string.submitted_at, jsonObj.getString("modified_at")))
                                                .position(latLng));
                                } catch (Exception e)    {
                                    Log.e(TAG, jsonObj.getString("identifier"));
                                }
                            }
                        } else {
                            Toast.makeText(MainActivity.this, R.string.data_not_found, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
                    case 401:   {
                        Toast.makeText(MainActivity.this, R.string.authorization_fail, Toast.LENGTH_LONG).show();
                        break;
                    }
                    case 404:   {
                        Toast.makeText(MainActivity.this, R.string.no_map_data, Toast.LENGTH_LONG).show();
                        break;
                    }
                    // Any other code leaves the map unchanged and shows nothing.
                    default:{
                        break;
                    }
                }
            } catch (JSONException e) {
                // Malformed or empty bodies, as after a failed request, are only logged.
                Log.e(TAG, "Error processing JSON", e);
            }
        }
    }

    private class SendSightTask extends AsyncTask<JSONObject, Void, JSONObject> {
        private final Activity parent;
        private final ProgressBar progress;

        public SendSightTask(Activity parent, ProgressBar progress) {
            this.parent = parent;
            this.progress = progress;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.setVisibility(View.VISIBLE);
        }
        @Override
        protected JSONObject doInBackground(JSONObject... params) {
            // Passes the sighting object to JSONParser for the sights endpoint and returns its
            // reply unchanged.
            JSONParser jParser = new JSONParser(MainActivity.this);
            JSONObject json = jParser.getJSONFromUrl(BASE_URL+"/pokemapAPI/index.php/sights", params[0]);
            return json;
        }
        @Override
        protected void onPostExecute(JSONObject json) {
            progress.setVisibility(View.INVISIBLE);
            try {
                // The branch is chosen by metaData.code in the reply object.
                int responseCode = json.getJSONObject("metaData").getInt("code");
                switch (responseCode)   {
                    case 200: {
                        // On success markers are reloaded around latLng, the device position, not
                        // the submitted marker position; the toast names the identifier echoed in
                        // response.
                        MarkerTask mMarkerTask = new MarkerTask(MainActivity.this, progress);
                        mMarkerTask.execute(BASE_URL+"/pokemapAPI/index.php/realtime/"+
                                Double.valueOf(latLng.latitude).toString()+ "/" +
                                Double.valueOf(latLng.longitude).toString());
                        Toast.makeText(MainActivity.this,
                                getString(R.string.submit_success, json.getJSONObject("response").getString("identifier")),
                                Toast.LENGTH_SHORT).show();
                        break;
                    }
                    case 404: {
                        Toast.makeText(MainActivity.this, R.string.submit_failed, Toast.LENGTH_LONG).show();
                        break;
                    }
                    case 403: {
                        Toast.makeText(MainActivity.this, R.string.pokemon_name_not_recognized, Toast.LENGTH_LONG).show();
                        break;
                    }
                    default: {
                        break;
                    }
                }
            } catch (JSONException e)    {
                // Any missing or mistyped field in the reply, such as metaData, is reported with
                // the host-unreachable message.
                Toast.makeText(MainActivity.this, R.string.host_uncreachable, Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }
    }
}
