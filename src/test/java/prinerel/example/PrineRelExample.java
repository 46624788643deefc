/*
 * Runs the SDK end to end under Robolectric against a local PrineRelApiStub. The test plays the
 * app: it inits the SDK, sets age 34 and gender 0, and feeds a GPS fix. It then prints what each
 * ad network's object from PrineRelSDKSettings carries and what each request kind answers. Every
 * listener callback bumps a shared counter that the test thread polls, and idle() runs queued
 * main-looper work between polls. The test prints rather than asserts; it fails only when answers
 * stop arriving.
 */
package prinerel.example;

import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.withSettings;
import static org.robolectric.Shadows.shadowOf;

import prinerel.sdk.PrineRelSDKSettings;
import prinerel.sdk.base.PrineRel;
import prinerel.sdk.base.PrineRelLocation;
import prinerel.sdk.base.PrineRelPreferences;
import prinerel.sdk.base.PrineRelRequest;
import prinerel.sdk.base.PrineRelRequestCountryGet;
import prinerel.sdk.base.PrineRelRequestGet;
import prinerel.sdk.base.PrineRelRequestPost;
import prinerel.sdk.listener.PrineRelImpressionRequestListener;
import prinerel.sdk.listener.PrineRelRequestListener;
import prinerel.sdk.listener.PrineRelRequestListenerJSON;
import prinerel.sdk.model.PrineRelBannerResponse;
import prinerel.stub.PrineRelApiStub;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.flurry.android.ads.FlurryAdTargeting;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.smaato.soma.internal.requests.settings.UserSettings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: an app's and a device's part around the SDK, against the PrineRel API
 * stand-in. Run it with {@code mvn -q test -Dtest=PrineRelExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class PrineRelExample {

    /**
     * Counts the callbacks of all Printers. The run ends at 5, one for each request started below.
     */
    private volatile int answers;
    /**
     * Counts idle() calls over the whole run, so it bounds the total waiting rather than each
     * single wait.
     */
    private int idles;

    /** Prints what a listener of each kind receives. */
    class Printer implements PrineRelRequestListenerJSON, PrineRelImpressionRequestListener, PrineRelRequestListener {
        private final String job;

        Printer(String job) { this.job = job; }

        /**
         * Every callback, whether a response or an error, counts as one answer, so a failing
         * request still ends the wait.
         */
        private void print(Object what) {
            System.out.println(job + ": " + what);
            answers++;
        }

        public void onResponse(JSONObject object) { print(object); }
        public void onResponse(PrineRelBannerResponse response) { print("zone " + response.getId() + " " + response); }
        public void onError(String msg) { print("error " + msg); }
        public void onError(String type, Exception e) { print("error " + e); }
    }

    @Test
    public void run() throws Exception {
        // Serves country DE and the zones home and article. Any other zone gets a 404.
        PrineRelApiStub api = new PrineRelApiStub("DE", "home", "article");
        api.start();

        // The app: opened with a content URL, it inits the SDK, tells the user's age and gender,
        // and starts location; the device then reports a fix.
        Activity activity = Robolectric.buildActivity(Activity.class,
                new Intent().putExtra("PRINEREL_CONTENT_URL", "https://news.example/article/42")).setup().get();
        // init starts its own country lookup with a listener that is not a Printer, so that lookup
        // does not count toward answers.
        PrineRel.getInstance().init(activity);
        PrineRel.getInstance().setAge(34);
        // 0 means male, by PrineRel's gender rule.
        PrineRel.getInstance().setGender(0);
        // Granted before start so that registering the providers does not fail.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PrineRelLocation.start(activity);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        // The fix reaches PrineRelLocation once the main looper runs, which the country wait below
        // does.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        while (PrineRelPreferences.getInstance().getCountry().isEmpty()) idle();
        System.out.println("Country stored by init: " + PrineRelPreferences.getInstance().getCountry());

        // The activity's intent holds PRINEREL_CONTENT_URL with an https URL, which the settings
        // test expects to be passed through as the content URL.
        AdRequest adMob = PrineRelSDKSettings.getAdRequestBuilder(activity).build();
        System.out.println("AdMob: location " + adMob.getLocation() + ", gender " + adMob.getGender()
                + ", birthday " + adMob.getBirthday() + ", content URL " + adMob.getContentUrl());
        PublisherAdRequest dfp = PrineRelSDKSettings.getPublisherAdRequest(activity).build();
        System.out.println("DFP: location " + dfp.getLocation() + ", gender " + dfp.getGender()
                + ", birthday " + dfp.getBirthday() + ", content URL " + dfp.getContentUrl());
        // Flurry's targeting keeps nothing readable, so its calls are printed as they are made.
        try (var flurry = mockConstruction(FlurryAdTargeting.class, withSettings().defaultAnswer(call -> {
            System.out.println("Flurry: " + call);
            return null;
        }))) {
            PrineRelSDKSettings.getFlurryAdTargeting();
        }
        // Prints in the m_age:N,m_gender:X form that PrineRelSDKSettingsTest checks.
        System.out.println("MoPub keywords: " + PrineRelSDKSettings.getMopubKeywords());
        UserSettings smaato = PrineRelSDKSettings.getSmaatoUserSettings();
        System.out.println("Smaato: latitude " + smaato.getLatitude() + ", longitude " + smaato.getLongitude()
                + ", age " + smaato.getAge() + ", gender " + smaato.getUserGender());

        // Five requests start here, each with its own Printer, so each adds one to answers when it
        // calls back.
        new PrineRelRequestCountryGet(activity, new Printer("Country lookup")).go();
        new PrineRelRequestGet(activity, "home", new Printer("Zone config")).go();
        new PrineRelRequestGet(activity, "article", new Printer("Zone config")).go();
        // The base URL plus this path names the country route that PrineRelApiStub serves.
        new PrineRelRequest("https://med-api.prinerel.com", new Printer("JSON GET")).get("/v1/country");
        // Posts per-zone counts. PrineRelApiStub adds them to its running totals and answers with
        // those totals.
        new PrineRelRequestPost(new Printer("Impression count")).go("{\"home\":1,\"article\":2}");
        while (answers < 5) idle();
        // Stops the server so that port 443 is free again.
        api.stop();
    }

    private void idle() throws InterruptedException {
        // 500 passes of a 20 ms sleep give the 10 s named in the message. The counter is never
        // reset, so this caps the whole run.
        if (++idles > 500) throw new AssertionError("the SDK gave no answer in 10 s");
        Thread.sleep(20);
        // Runs callbacks queued on the main looper, where location updates are delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
