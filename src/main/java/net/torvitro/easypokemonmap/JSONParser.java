/*
 * Sends one request and blocks until the whole reply is read, so callers run it off the main
 * thread. Every failure, from a bad URL through an HTTP error status to a body that is not JSON,
 * is logged and ends in the same empty object.
 */
package net.torvitro.easypokemonmap;

import android.content.Context;
import android.util.Log;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * POSTs a JSON object to the API with the signature header and returns the parsed answer. With no
 * answer it returns an empty object, which has no metaData.
 */
public class JSONParser {
    /**
     * Read only to fetch the identifier string that the signature header is built from.
     */
    private final Context context;

    public JSONParser(Context context) {
        this.context = context;
    }

    public JSONObject getJSONFromUrl(String url, JSONObject params) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("signature", CommonUtilities.getHeader(context.getString(R.string.identifier)));
            OutputStream out = conn.getOutputStream();
            out.write(params.toString().getBytes("UTF-8"));
            out.close();
            StringBuilder json = new StringBuilder();
            // getInputStream throws for a status of 400 or more, so an error reply also ends in
            // the empty object.
            InputStreamReader in = new InputStreamReader(conn.getInputStream(), "UTF-8");
            char[] buff = new char[1024];
            int read;
            while ((read = in.read(buff)) != -1) {
                json.append(buff, 0, read);
            }
            return new JSONObject(json.toString());
        } catch (Exception e) {
            Log.e(MainActivity.TAG, "Error posting to service", e);
            return new JSONObject();
        } finally {
            // conn stays null when the URL is malformed or opening the connection failed.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
