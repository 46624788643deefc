/*
 * Turns the age and gender kept by the PrineRel singleton, plus the PrineRelLocation fix when one
 * exists, into request objects for AdMob, DFP, Flurry and Smaato, and into a keyword string for
 * MoPub. Each getter reads those singletons again on every call, so a value changed later applies
 * only to requests built after the change. In every getter, gender 0 means male and 1 means
 * female, and any other value leaves gender unset. The two Google builders turn age into a
 * birthday and also take a content URL from the calling activity's intent through setContentUrl.
 */
package prinerel.sdk;

import prinerel.sdk.base.PrineRel;
import prinerel.sdk.base.PrineRelLocation;
import prinerel.sdk.base.PrineRelLog;

import android.app.Activity;

import com.flurry.android.ads.FlurryAdTargeting;
import com.flurry.android.ads.FlurryGender;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.smaato.soma.internal.requests.settings.UserSettings;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Builds per-network targeting from the PrineRel age, gender and location values. Each value is
 * applied only when it is set.
 */
public class PrineRelSDKSettings {

    public static boolean CHARTBOOST_WILL_DISPLAY = false;

    /**
     * @return AdRequest.Builder for Admob
     */
    public static AdRequest.Builder getAdRequestBuilder(Activity activity) {
        AdRequest.Builder builder = new AdRequest.Builder();

        // Location is added only after PrineRelLocation has started and found a fix. Otherwise the
        // request goes out without it.
        if (PrineRelLocation.isStarted() && PrineRelLocation.getInstance().isFound())
            builder.setLocation(PrineRelLocation.getInstance().location());
        // A gender other than 0 or 1 matches no case, so the request carries no gender.
        switch (PrineRel.getInstance().getGender()) {
            case 0:
                builder.setGender(AdRequest.GENDER_MALE);
                break;
            case 1:
                builder.setGender(AdRequest.GENDER_FEMALE);
                break;
        }
        // Only a positive age is used; zero or less leaves the birthday unset.
        if (PrineRel.getInstance().getAge() > 0) {
            // Only the age in years is known, so the birthday is fixed at 1 February of the
            // current year minus the age: age 30 read in year Y gives 1 February of Y - 30.
            int birthdayYear = Calendar.getInstance().get(Calendar.YEAR) - PrineRel.getInstance().getAge();
            builder.setBirthday(new GregorianCalendar(birthdayYear, Calendar.FEBRUARY, 1).getTime());
        }

        // Runs after the targeting fields are set; it may add a content URL and never removes
        // anything set above.
        setContentUrl(activity, builder);
        return builder;
    }

    /**
     * @return FlurryAdTargeting for Flurry
     */
    public static FlurryAdTargeting getFlurryAdTargeting() {
        FlurryAdTargeting targeting = new FlurryAdTargeting();
        // isStarted is checked before getInstance is reached, and the fix is read only when
        // isFound is true; Flurry takes floats, so the coordinates are narrowed from double and
        // keep about seven significant digits.
        if (PrineRelLocation.isStarted() && PrineRelLocation.getInstance().isFound())
            targeting.setLocation((float) PrineRelLocation.getInstance().location().getLatitude(), (float) PrineRelLocation.getInstance().location().getLongitude());
        // Flurry gets the age itself rather than a derived birthday.
        if (PrineRel.getInstance().getAge() > 0)
            targeting.setAge(PrineRel.getInstance().getAge());
        switch (PrineRel.getInstance().getGender()) {
            case 0:
                targeting.setGender(FlurryGender.MALE);
                break;
            case 1:
                targeting.setGender(FlurryGender.FEMALE);
                break;
        }
        return targeting;
    }

    /**
     * @return String as keyword for Mopub
     */
    public static String getMopubKeywords() {
        // Starts empty, so with neither age nor gender set the result is the empty string.
        String s = "";
        if (PrineRel.getInstance().getAge() > 0)
            s = "m_age:" + PrineRel.getInstance().getAge();
        // The comma is chosen before the gender part is added, so it appears only after an age:
        // age 30 with gender 1 gives "m_age:30,m_gender:f", and gender 0 alone gives "m_gender:m".
        String separator = s.isEmpty() ? "" : ",";
        switch (PrineRel.getInstance().getGender()) {
            case 0:
                s += separator + "m_gender:m";
                break;
            case 1:
                s += separator + "m_gender:f";
                break;
        }
        return s;
    }

    /**
     * @return PublisherAdRequest.Builder for DFP
     */
    public static PublisherAdRequest.Builder getPublisherAdRequest(Activity activity) {
        // Follows the same steps as getAdRequestBuilder on the DFP builder; the gender constants
        // still come from AdRequest.
        PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
        if (PrineRelLocation.isStarted() && PrineRelLocation.getInstance().isFound())
            builder.setLocation(PrineRelLocation.getInstance().location());
        switch (PrineRel.getInstance().getGender()) {
            case 0:
                builder.setGender(AdRequest.GENDER_MALE);
                break;
            case 1:
                builder.setGender(AdRequest.GENDER_FEMALE);
                break;
        }
        if (PrineRel.getInstance().getAge() > 0) {
            int birthdayYear = Calendar.getInstance().get(Calendar.YEAR) - PrineRel.getInstance().getAge();
            builder.setBirthday(new GregorianCalendar(birthdayYear, Calendar.FEBRUARY, 1).getTime());
        }
        setContentUrl(activity, builder);
        return builder;
    }

    /**
     * @return UserSettings for Smaato
     */
    public static UserSettings getSmaatoUserSettings() {
        UserSettings userSettings = new UserSettings();
        // Smaato takes the coordinates as doubles, so unlike Flurry they are passed without
        // narrowing.
        if (PrineRelLocation.isStarted() && PrineRelLocation.getInstance().isFound()) {
            userSettings.setLatitude(PrineRelLocation.getInstance().location().getLatitude());
            userSettings.setLongitude(PrineRelLocation.getInstance().location().getLongitude());
        }
        // As for Flurry, the age goes in as a number and only when it is positive.
        if (PrineRel.getInstance().getAge() > 0)
            userSettings.setAge(PrineRel.getInstance().getAge());
        switch (PrineRel.getInstance().getGender()) {
            case 0:
                userSettings.setUserGender(UserSettings.Gender.MALE);
                break;
            case 1:
                userSettings.setUserGender(UserSettings.Gender.FEMALE);
                break;
        }
        return userSettings;
    }

    /**
     * Takes Object so both Google builder types share one path; the instanceof checks below pick
     * the matching setter, and any other type only gets the log line.
     */
    private static void setContentUrl(Activity activity, Object builder) {
        // Support for content_url
        if (activity != null) {
            // A null activity or a missing PRINEREL_CONTENT_URL extra leaves the builder unchanged.
            String _contentUrl = activity.getIntent().getStringExtra("PRINEREL_CONTENT_URL");
            if (_contentUrl != null) {
                // This is a plain, case-sensitive prefix test, so "https" values pass as well as
                // "http" ones.
                if (_contentUrl.startsWith("http") || _contentUrl.startsWith("site")) {
                    PrineRelLog.log("PRINEREL_CONTENT_URL " + _contentUrl);

                    if (builder instanceof PublisherAdRequest.Builder) {
                        ((PublisherAdRequest.Builder) builder).setContentUrl(_contentUrl);
                    }
                    if (builder instanceof AdRequest.Builder) {
                        ((AdRequest.Builder) builder).setContentUrl(_contentUrl);
                    }
                } else {
                    // A rejected value is only logged, and the builder gets no content URL.
                    PrineRelLog.log("Content URL must be start with 'http' or 'site' (https://support.google.com/admob/answer/6270563)");
                }
            }
        }
    }
}
