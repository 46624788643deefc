/*
 * onError gets a type label and the exception instead of a single message.
 */
package prinerel.sdk.listener;

import org.json.JSONObject;

/**
 * Receives the result of a PrineRelRequest GET.
 */
public interface PrineRelRequestListenerJSON {

    void onResponse(JSONObject object);

    void onError(String type, Exception e);
}
