/*
 * Wraps one private SharedPreferences file named prinerel. It holds the country under a single key
 * and each zone config as JSON text under cache_ plus the zone's id. newInstance must run before
 * getInstance is used, and each call replaces the instance. Writes use apply, so they reach disk
 * in the background while reads see them at once.
 */
package prinerel.sdk.base;

import prinerel.sdk.model.PrineRelBannerResponse;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the looked-up country and a copy of each zone's config in SharedPreferences.
 */
public class PrineRelPreferences {

    private static final String COUNTRY = "country";
    private static final String CACHE = "cache_";
    private static PrineRelPreferences INSTANCE;
    private SharedPreferences PREFS;

    private PrineRelPreferences(Context _ctx) {
        // Taking the application context means the instance holds on to no Activity.
        PREFS = _ctx.getApplicationContext().getSharedPreferences("prinerel", Context.MODE_PRIVATE);
    }

    public static PrineRelPreferences newInstance(Context _ctx) {
        INSTANCE = new PrineRelPreferences(_ctx);
        return INSTANCE;
    }

    /**
     * @return null until newInstance has run
     */
    public static PrineRelPreferences getInstance() {
        return INSTANCE;
    }

    /**
     * @return "" until a country lookup has answered
     */
    public String getCountry() {
        return PREFS.getString(COUNTRY, "");
    }

    public void setCountry(String country) {
        PREFS.edit().putString(COUNTRY, country).apply();
    }

    /**
     * Stores the zone's config under its id, whether or not it came from the HTTP cache, so that
     * getCache can answer when the network fails.
     */
    public PrineRelBannerResponse setCache(JSONObject json, boolean fromCache) throws JSONException {
        // Parsing comes first, so a config without an id throws before anything is stored. For
        // example, {"id":"home"} is stored under cache_home.
        PrineRelBannerResponse response = new PrineRelBannerResponse(json);
        PREFS.edit().putString(CACHE + response.getId(), json.toString()).apply();
        return response;
    }

    /**
     * @throws JSONException when no copy is stored under id, or the copy does not parse
     */
    public PrineRelBannerResponse getCache(String id) throws JSONException {
        return new PrineRelBannerResponse(new JSONObject(PREFS.getString(CACHE + id, "")));
    }

    public void removeCache(String id) {
        PREFS.edit().remove(CACHE + id).apply();
    }
}
