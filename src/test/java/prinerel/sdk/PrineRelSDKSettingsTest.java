/*
 * Checks that each PrineRelSDKSettings builder copies the app-set age and gender, the current
 * location fix and the activity's content URL into the matching ad-network object. Before each
 * test the app sets age 25 and gender 1 (female), and a fix at 41.5, 29.25 is delivered; single
 * tests then override what they need. PrineRel.init is never called, so the builders are expected
 * to work without it.
 */
package prinerel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import prinerel.sdk.base.PrineRel;
import prinerel.sdk.base.PrineRelLocation;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.flurry.android.ads.FlurryAdTargeting;
import com.flurry.android.ads.FlurryGender;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.smaato.soma.internal.requests.settings.UserSettings;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedConstruction;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrineRelSDKSettingsTest {

    private static final String URL = "https://news.example/story";
    /**
     * The builders are expected to turn age 25 into a birthday 25 years before the current year.
     * Only the year is compared, so the day and month don't matter.
     */
    private final int birthYear = Calendar.getInstance().get(Calendar.YEAR) - 25;

    @Before
    public void appSetsTargeting() {
        PrineRel.getInstance().setAge(25);
        PrineRel.getInstance().setGender(1);
        Activity activity = withContentUrl(URL);
        // Granted before start so that registering the providers succeeds.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PrineRelLocation.start(activity);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.5);
        fix.setLongitude(29.25);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Runs the queued fix delivery so that PrineRelLocation has found a location before any
        // test reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Activity withContentUrl(String url) {
        // setup() drives the activity through creation, so its intent, holding
        // PRINEREL_CONTENT_URL, is there for the builders to read.
        return Robolectric.buildActivity(Activity.class, new Intent().putExtra("PRINEREL_CONTENT_URL", url)).setup().get();
    }

    /**
     * Reduces a Date to its year in the default time zone, so the birthday check doesn't depend on
     * day or month.
     */
    private static int year(java.util.Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }

    @Test
    public void adMobRequestCarriesTargeting() {
        AdRequest request = PrineRelSDKSettings.getAdRequestBuilder(withContentUrl(URL)).build();
        // A delta of 0 means the latitude must come through exactly.
        assertEquals(41.5, request.getLocation().getLatitude(), 0);
        assertEquals(AdRequest.GENDER_FEMALE, request.getGender());
        assertEquals(birthYear, year(request.getBirthday()));
        assertEquals(URL, request.getContentUrl());
    }

    @Test
    public void dfpRequestCarriesTargeting() {
        // Gender 0 must map to GENDER_MALE, just as gender 1 maps to female in the AdMob test.
        PrineRel.getInstance().setGender(0);
        PublisherAdRequest request = PrineRelSDKSettings.getPublisherAdRequest(withContentUrl("site://home")).build();
        assertEquals(29.25, request.getLocation().getLongitude(), 0);
        assertEquals(AdRequest.GENDER_MALE, request.getGender());
        assertEquals(birthYear, year(request.getBirthday()));
        assertEquals("site://home", request.getContentUrl());
    }

    @Test
    public void flurryTargetingIsCalledWithTheValues() {
        try (MockedConstruction<FlurryAdTargeting> flurry = mockConstruction(FlurryAdTargeting.class)) {
            FlurryAdTargeting targeting = PrineRelSDKSettings.getFlurryAdTargeting();
            // The doubles from the fix reach Flurry as floats. 41.5 and 29.25 are exact in float,
            // so the exact match holds.
            verify(targeting).setLocation(41.5f, 29.25f);
            verify(targeting).setAge(25);
            verify(targeting).setGender(FlurryGender.FEMALE);
        }
    }

    @Test
    public void mopubKeywordsNameAgeAndGender() {
        // Age and gender are joined with a comma, and female is written as f.
        assertEquals("m_age:25,m_gender:f", PrineRelSDKSettings.getMopubKeywords());
    }

    @Test
    public void smaatoSettingsCarryTargeting() {
        UserSettings settings = PrineRelSDKSettings.getSmaatoUserSettings();
        assertEquals(41.5, settings.getLatitude(), 0);
        assertEquals(29.25, settings.getLongitude(), 0);
        assertEquals(25, settings.getAge());
        assertEquals(UserSettings.Gender.FEMALE, settings.getUserGender());
    }

    @Test
    public void unsetAgeAndGenderAreNotSent() {
        // Age 0 and gender 2 both fall in the unknown ranges noted on PrineRel's fields, so no
        // network should receive them.
        PrineRel.getInstance().setAge(0);
        PrineRel.getInstance().setGender(2);
        // A null activity is accepted as well and gives no content URL.
        AdRequest request = PrineRelSDKSettings.getAdRequestBuilder(null).build();
        assertNull(request.getBirthday());
        // Compared with a fresh builder's default, so the test holds whatever value AdMob uses for
        // an unset gender.
        assertEquals(new AdRequest.Builder().build().getGender(), request.getGender());
        // With nothing known, the keyword string is empty rather than holding empty pairs.
        assertEquals("", PrineRelSDKSettings.getMopubKeywords());
        UserSettings settings = PrineRelSDKSettings.getSmaatoUserSettings();
        assertEquals(0, settings.getAge());
        assertEquals(UserSettings.Gender.UNSET, settings.getUserGender());
    }

    @Test
    public void contentUrlIsSetOnlyForHttpOrSite() {
        assertNull(PrineRelSDKSettings.getAdRequestBuilder(withContentUrl("ftp://files/x")).build().getContentUrl());
        assertNull(PrineRelSDKSettings.getPublisherAdRequest(withContentUrl("news")).build().getContentUrl());
        assertNull(PrineRelSDKSettings.getAdRequestBuilder(null).build().getContentUrl());
    }
}
