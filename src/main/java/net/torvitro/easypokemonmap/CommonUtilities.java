/*
 * Produces a signature header value: getHeader takes the current Unix time in seconds, has encode
 * compute a Base64 HMAC-SHA256 of a fixed prefix plus that time keyed by the identifier, and
 * URL-encodes prefix, time and digest joined by '#'.
 */
package net.torvitro.easypokemonmap;

import android.util.Base64;

import java.net.URLEncoder;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CommonUtilities {
    public static String getHeader(String identifier)   {
        Long tsLong = System.currentTimeMillis()/1000;
        String timeString = tsLong.toString();
        String header = CommonUtilities.encode(identifier, "easypokemonmap&" + timeString);
        return URLEncoder.encode("easypokemonmap#" + timeString + "#" + header);

    }

    public static String encode(String key, String data) {
        String eData = "";
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(key.getBytes(), "HmacSHA256");
            sha256_HMAC.init(secret_key);
            eData = Base64.encodeToString(sha256_HMAC.doFinal(data.getBytes()), Base64.DEFAULT);
        } catch(Exception ex)   {
            // Pass
        }
        // Empty when the MAC cannot be computed, since every exception is swallowed.
        return eData;
    }
}
