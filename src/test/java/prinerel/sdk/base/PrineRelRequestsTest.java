/*
 * Drives each SDK request type against a local PrineRelApiStub that serves country TR and zone
 * zone-1, with PrineRel inited on the application context before each test. One Received object
 * acts as every kind of listener. It records the last response, the last error, and whether that
 * error arrived on the main thread. finish polls until an AsyncTask reports FINISHED, idling the
 * main looper between polls. The last test stops the server midway and checks that zone configs
 * fall back to the stored copy while the other requests fail.
 */
package prinerel.sdk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import prinerel.sdk.listener.PrineRelImpressionRequestListener;
import prinerel.sdk.listener.PrineRelRequestListener;
import prinerel.sdk.listener.PrineRelRequestListenerJSON;
import prinerel.sdk.model.PrineRelBannerResponse;
import prinerel.stub.PrineRelApiStub;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrineRelRequestsTest {

    /**
     * Only zone-1 is configured, so a request for zone-9 gets a 404.
     */
    private final PrineRelApiStub api = new PrineRelApiStub("TR", "zone-1");
    private final Received received = new Received();
    private Context context;

    @Before
    public void appInits() throws Exception {
        api.start();
        context = RuntimeEnvironment.getApplication();
        // init also fires its own country lookup, which the stored-country test waits for.
        PrineRel.getInstance().init(context);
    }

    @After
    public void stopApi() {
        api.stop();
    }

    /** What a listener of each kind was called back with. */
    static class Received implements PrineRelRequestListenerJSON, PrineRelImpressionRequestListener, PrineRelRequestListener {
        /**
         * Typed as Object so that JSON and banner responses share one slot; each test casts to the
         * type it expects.
         */
        Object response;
        String error;
        boolean errorOnMainThread;

        public void onResponse(JSONObject object) { response = object; }
        public void onResponse(PrineRelBannerResponse banner) { response = banner; }
        /**
         * Notes whether the error came on the main thread, which several tests require.
         */
        public void onError(String msg) { error = msg; errorOnMainThread = Looper.getMainLooper().isCurrentThread(); }
        /**
         * Joins type and message with a bar, so an empty type gives an error that starts with the
         * bar, as the 404 test expects.
         */
        public void onError(String type, Exception e) { onError(type + "|" + e.getMessage()); }
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of a 20 ms sleep plus a main-looper idle, about 10 s. The final assert
        // fails the test if the condition still doesn't hold.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * AsyncTask sets FINISHED only after onPostExecute has returned, so any callback made there
     * has already run.
     */
    private static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        idleUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    /**
     * Starts a zone request with the shared Received listener and returns it so that finish can
     * wait on it.
     */
    private PrineRelRequestGet zone(String id) {
        PrineRelRequestGet request = new PrineRelRequestGet(context, id, received);
        request.go();
        return request;
    }

    @Test
    public void jsonGetAnswersTheParsedBody() throws Exception {
        PrineRelRequest request = new PrineRelRequest("https://med-api.prinerel.com", received);
        // Base URL plus path form med-api.prinerel.com/v1/country, the server's country route.
        request.get("/v1/country");
        finish(request);
        assertEquals("TR", ((JSONObject) received.response).getString("country"));
    }

    @Test
    public void jsonGetReportsAnErrorStatus() throws Exception {
        PrineRelRequest request = new PrineRelRequest("https://med-api.prinerel.com", received);
        // The server has no such route, so it answers 404 with a no-route body.
        request.get("/v1/nothing");
        finish(request);
        assertNull(received.response);
        // Expects an empty type before the bar and Error:404 in the message. The error text is
        // passed first so that a failure shows it.
        assertTrue(received.error, received.error.startsWith("|") && received.error.contains("Error:404"));
        assertTrue(received.errorOnMainThread);
    }

    @Test
    public void countryLookupAnswersTheCountry() throws Exception {
        PrineRelRequestCountryGet request = new PrineRelRequestCountryGet(context, received);
        request.go();
        finish(request);
        assertEquals("TR", ((JSONObject) received.response).getString("country"));
    }

    @Test
    public void initStoresTheCountryThatZoneRequestsCarry() throws Exception {
        // Waits for init's lookup so that the country is stored before the zone request builds its
        // URL.
        idleUntil(() -> PrineRelPreferences.getInstance().getCountry().equals("TR"));
        finish(zone("zone-1"));
        JSONObject config = new JSONObject(received.response.toString());
        // The server copies the URL's country, version and pkg query into the config, so these
        // checks show what the zone request sent: the stored country, version 1.0.0 and the app's
        // package name.
        assertEquals("TR", config.getString("country"));
        assertEquals("1.0.0", config.getString("version"));
        assertEquals(context.getPackageName(), config.getString("pkg"));
    }

    @Test
    public void zoneConfigIsServedForThatZone() throws Exception {
        finish(zone("zone-1"));
        assertEquals("zone-1", ((PrineRelBannerResponse) received.response).getId());
    }

    @Test
    public void unknownZoneReportsAnError() throws Exception {
        // zone-9 is not served, so the 404 must come back as an error that names the zone.
        finish(zone("zone-9"));
        assertNull(received.response);
        assertTrue(received.error, received.error.contains("zone-9"));
        assertTrue(received.errorOnMainThread);
    }

    @Test
    public void impressionCountAnswersTheTotals() throws Exception {
        PrineRelRequestPost request = new PrineRelRequestPost(received);
        // A new server object is made for each test and its totals start empty, so the answer
        // equals the posted count of 2.
        request.go("{\"zone-1\":2}");
        finish(request);
        assertEquals(2, ((JSONObject) received.response).getLong("zone-1"));
    }

    @Test
    public void withTheApiDownZonesComeFromTheStoredCopyAndRequestsFail() throws Exception {
        // The first successful fetch stores the config, which the second fetch must fall back on
        // once the server is down.
        finish(zone("zone-1"));
        api.stop();
        // Cleared so that the check below can only pass on a fresh callback.
        received.response = null;
        finish(zone("zone-1"));
        assertEquals("zone-1", ((PrineRelBannerResponse) received.response).getId());

        received.response = null;
        PrineRelRequestPost count = new PrineRelRequestPost(received);
        // Impression counts have no stored copy to fall back on, so this must report an error on
        // the main thread.
        count.go("{\"zone-1\":1}");
        finish(count);
        assertNull(received.response);
        assertNotNull(received.error);
        assertTrue(received.errorOnMainThread);

        // Cleared so that the country lookup's own error is what gets checked.
        received.error = null;
        PrineRelRequestCountryGet country = new PrineRelRequestCountryGet(context, received);
        country.go();
        finish(country);
        assertNull(received.response);
        assertNotNull(received.error);
        assertTrue(received.errorOnMainThread);
    }
}
