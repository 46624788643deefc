/*
 * Wraps a zone's JSON config. The constructor reads the required id and keeps the whole object,
 * which toString gives back as JSON text.
 */
package prinerel.sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A zone's banner config, read from the JSON that the zone endpoint answers.
 */
public class PrineRelBannerResponse {

    private String ID;
    private JSONObject JSON;

    /**
     * @throws JSONException when the config has no id
     */
    public PrineRelBannerResponse(JSONObject json) throws JSONException {
        ID = json.getString("id");
        // The same object is kept rather than a copy, so later changes to it show up in toString.
        JSON = json;
    }

    public String getId() {
        return ID;
    }

    @Override
    public String toString() {
        return JSON.toString();
    }
}
