/*
 * Stand-in for the PrineRel API (med-api.prinerel.com and cdn-api.prinerel.com), the maker's ad
 * server, which cannot be reached here. It serves HTTPS on port 443 of this machine with the
 * certificate that the build makes; the hosts file beside it points both names at 127.0.0.1.
 * Every answer is computed from the request and from the country and zones it was started with.
 */
package prinerel.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class PrineRelApiStub {

    private static final Pattern ZONE = Pattern.compile("GET cdn-api\\.prinerel\\.com/v2/zone/([^/]+)/country/([^/]*)/version/([^/]+)");
    private final String COUNTRY;
    private final List<String> ZONES;
    /**
     * Running totals of every number that impression counts have posted, per key.
     */
    private JSONObject TOTALS = new JSONObject();
    private HttpsServer SERVER;

    public PrineRelApiStub(String country, String... zones) {
        COUNTRY = country;
        ZONES = Arrays.asList(zones);
    }

    public void start() throws Exception {
        SERVER = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        SERVER.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        SERVER.createContext("/", this::handle);
        SERVER.start();
    }

    public void stop() {
        SERVER.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath();
        int status;
        String answer;
        try {
            JSONObject json = answer(route, exchange);
            status = json == null ? 404 : 200;
            answer = json == null ? "no route " + route : json.toString();
        } catch (JSONException e) {
            status = 400;
            answer = e.getMessage();
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String route, HttpExchange exchange) throws IOException, JSONException {
        if (route.equals("GET med-api.prinerel.com/v1/country")) {
            return new JSONObject().put("country", COUNTRY);
        }
        Matcher zone = ZONE.matcher(route);
        if (zone.matches() && ZONES.contains(zone.group(1))) {
            String query = exchange.getRequestURI().getQuery();
            return new JSONObject().put("id", zone.group(1)).put("country", zone.group(2)).put("version", zone.group(3))
                    .put("pkg", query != null && query.startsWith("pkg=") ? query.substring(4) : "");
        }
        if (route.equals("POST med-api.prinerel.com/v3/count/1.2")) {
            JSONObject counts = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Summed into a copy, so that a body with a non-number leaves the totals as they were.
            JSONObject totals = new JSONObject(TOTALS.toString());
            for (Iterator<String> keys = counts.keys(); keys.hasNext(); ) {
                String key = keys.next();
                totals.put(key, totals.optLong(key) + counts.getLong(key));
            }
            TOTALS = totals;
            return TOTALS;
        }
        return null;
    }
}
