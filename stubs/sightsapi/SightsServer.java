/*
 * Stand-in for the app's sightings web API (BASE_URL/pokemapAPI/index.php/...), which cannot be had: a
 * JDK-only HTTP server on this machine that keeps sightings in memory. Every request must carry the
 * signature header that CommonUtilities.getHeader makes with the same key, else code 401. Answers are
 * {"metaData":{"code":N},"response":...} with HTTP status 200.
 * Start: java -cp target/classes sightsapi.SightsServer [port [key]]   (defaults 8765, the app's identifier)
 */
package sightsapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SightsServer {
    public static final int PORT = 8765;
    public static final String KEY = "7f3c9a1e5b2d4086";
    static final String ROOT = "/pokemapAPI/index.php/";
    static final String[] FIELDS = {"email", "identifier", "lat", "lng", "channel", "modified_at"};
    static final Set<String> NAMES = Set.of(("bulbasaur ivysaur venusaur charmander charmeleon charizard "
            + "squirtle wartortle blastoise caterpie metapod butterfree weedle kakuna beedrill pidgey pidgeotto "
            + "pidgeot rattata raticate spearow fearow ekans arbok pikachu raichu sandshrew sandslash nidoranf "
            + "nidorina nidoqueen nidoranm nidorino nidoking clefairy clefable vulpix ninetales jigglypuff "
            + "wigglytuff zubat golbat oddish gloom vileplume paras parasect venonat venomoth diglett dugtrio "
            + "meowth persian psyduck golduck mankey primeape growlithe arcanine poliwag poliwhirl poliwrath abra "
            + "kadabra alakazam machop machoke machamp bellsprout weepinbell victreebel tentacool tentacruel "
            + "geodude graveler golem ponyta rapidash slowpoke slowbro magnemite magneton farfetchd doduo dodrio "
            + "seel dewgong grimer muk shellder cloyster gastly haunter gengar onix drowzee hypno krabby kingler "
            + "voltorb electrode exeggcute exeggutor cubone marowak hitmonlee hitmonchan lickitung koffing weezing "
            + "rhyhorn rhydon chansey tangela kangaskhan horsea seadra goldeen seaking staryu starmie mrmime "
            + "scyther jynx electabuzz magmar pinsir tauros magikarp gyarados lapras ditto eevee vaporeon jolteon "
            + "flareon porygon omanyte omastar kabuto kabutops aerodactyl snorlax articuno zapdos moltres dratini "
            + "dragonair dragonite mewtwo mew").split(" "));
    static final Pattern PAIR = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([-\\w.+]+))");

    public final List<Map<String, String>> sights = new ArrayList<>();
    private final String key;
    private final HttpServer http;

    public SightsServer(int port, String key) throws IOException {
        this.key = key;
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext(ROOT, this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        new SightsServer(args.length > 0 ? Integer.parseInt(args[0]) : PORT, args.length > 1 ? args[1] : KEY);
        System.out.println("Sightings API stand-in on http://localhost:" + (args.length > 0 ? args[0] : PORT));
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(ROOT.length()).split("/", -1);
        boolean get = exchange.getRequestMethod().equals("GET");
        int code = 200;
        String response = "[]";
        if (!signed(exchange.getRequestHeaders().getFirst("signature"))) {
            code = 401;
        } else if (!get && path.length == 1 && path[0].equals("sights")) {
            Map<String, String> sight = new HashMap<>();
            Matcher pair = PAIR.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            while (pair.find()) {
                sight.put(pair.group(1), pair.group(2) != null ? pair.group(2).replaceAll("\\\\(.)", "$1") : pair.group(3));
            }
            code = post(sight);
            response = "{\"identifier\":" + quote(sight.get("identifier")) + "}";
        } else if (get && path[0].equals("realtime") && (path.length == 3 || path.length == 4)) {
            double lat = Double.parseDouble(path[1]), lng = Double.parseDouble(path[2]);
            String keyword = path.length == 4 ? path[3].toLowerCase() : "";
            response = list(s -> s.get("channel").equals("public") && distanceKm(s, lat, lng) <= 5
                    && s.get("identifier").toLowerCase().contains(keyword));
        } else if (get && path[0].equals("sights") && path.length == 2) {
            response = list(s -> s.get("channel").equals(path[1]));
        } else if (get && path[0].equals("sights") && path.length == 3) {
            response = list(s -> s.get("identifier").equalsIgnoreCase(path[1]) && s.get("channel").equals(path[2]));
        } else {
            code = 404;
        }
        byte[] body = ("{\"metaData\":{\"code\":" + code + "},\"response\":" + response + "}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private int post(Map<String, String> sight) {
        for (String field : FIELDS) {
            if (sight.get(field) == null) {
                return 404;
            }
        }
        if (!NAMES.contains(sight.get("identifier").toLowerCase())) {
            return 403;
        }
        try {
            Double.parseDouble(sight.get("lat"));
            Double.parseDouble(sight.get("lng"));
        } catch (NumberFormatException e) {
            return 404;
        }
        sights.add(sight);
        return 200;
    }

    /** "easypokemonmap#SECONDS#base64(HMAC-SHA256 of "easypokemonmap&SECONDS")", URL-encoded, at most 5 minutes old. */
    private boolean signed(String header) {
        try {
            String[] parts = URLDecoder.decode(header, StandardCharsets.UTF_8).split("#");
            long seconds = Long.parseLong(parts[1]);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(), "HmacSHA256"));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(("easypokemonmap&" + seconds).getBytes()));
            return parts.length == 3 && parts[0].equals("easypokemonmap") && parts[2].trim().equals(expected)
                    && Math.abs(System.currentTimeMillis() / 1000 - seconds) <= 300;
        } catch (Exception e) {
            return false;
        }
    }

    private String list(java.util.function.Predicate<Map<String, String>> wanted) {
        StringJoiner json = new StringJoiner(",", "[", "]");
        for (Map<String, String> s : sights) {
            if (wanted.test(s)) {
                json.add("{\"identifier\":" + quote(s.get("identifier")) + ",\"lat\":" + s.get("lat") + ",\"lng\":"
                        + s.get("lng") + ",\"modified_at\":" + quote(s.get("modified_at")) + "}");
            }
        }
        return json.toString();
    }

    private static double distanceKm(Map<String, String> s, double lat, double lng) {
        double dLat = Math.toRadians(Double.parseDouble(s.get("lat")) - lat);
        double dLng = Math.toRadians(Double.parseDouble(s.get("lng")) - lng) * Math.cos(Math.toRadians(lat));
        return 6371 * Math.hypot(dLat, dLng);
    }

    private static String quote(String text) {
        return text == null ? "null" : "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
