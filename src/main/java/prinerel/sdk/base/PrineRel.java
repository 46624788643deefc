/*
 * Keeps the SDK's process-wide state in one lazily made instance: the age and gender the app sets,
 * a cached thread pool, and an inited flag. getExecutor returns null until init has run. init also
 * has to make the PrineRelPreferences instance before it starts the country lookup, because that
 * lookup's answer is written into those preferences.
 */
package prinerel.sdk.base;

import prinerel.sdk.listener.PrineRelImpressionRequestListener;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The SDK's entry point: holds the user's age and gender that the app sets, and, once inited
 * with a Context, the executor that runs the SDK's requests.
 */
public class PrineRel {

    private static PrineRel INSTANCE;
    private ExecutorService EXECUTOR;
    private boolean INITED;
    /**
     * In years. 0 or below means unknown.
     */
    private int AGE;
    /**
     * 0 male, 1 female, anything else unknown.
     */
    private int GENDER = -1;

    /**
     * Makes the instance on the first call. Age and gender set before init are kept, because init
     * never touches them.
     */
    public static PrineRel getInstance() {
        if (INSTANCE == null) INSTANCE = new PrineRel();
        return INSTANCE;
    }

    /**
     * Makes the executor and the preferences, then looks up the country that zone requests carry.
     */
    public void init(Context _ctx) {
        // A second init keeps the existing pool instead of making another. The preferences,
        // however, are made anew on every call.
        if (EXECUTOR == null) EXECUTOR = Executors.newCachedThreadPool();
        // Must come before the lookup below, whose onResponse writes through
        // PrineRelPreferences.getInstance().
        PrineRelPreferences.newInstance(_ctx);
        INITED = true;
        new PrineRelRequestCountryGet(_ctx, new PrineRelImpressionRequestListener() {
            @Override
            public void onResponse(JSONObject object) {
                // optString gives an empty string when the reply has no country, so an empty
                // country is stored.
                PrineRelPreferences.getInstance().setCountry(object.optString("country"));
            }

            @Override
            public void onError(String msg) {
                PrineRelLog.log("Country lookup failed: " + msg);
            }
        }).go();
    }

    public boolean isInited() {
        return INITED;
    }

    public ExecutorService getExecutor() {
        return EXECUTOR;
    }

    public int getAge() {
        return AGE;
    }

    public void setAge(int age) {
        AGE = age;
    }

    public int getGender() {
        return GENDER;
    }

    public void setGender(int gender) {
        GENDER = gender;
    }
}
