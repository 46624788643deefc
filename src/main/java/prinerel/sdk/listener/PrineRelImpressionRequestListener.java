/*
 * Two callbacks: onResponse gets the parsed reply, onError gets a text message.
 */
package prinerel.sdk.listener;

import org.json.JSONObject;

/**
 * Receives the server's JSON reply to an impression count or a country lookup.
 */
public interface PrineRelImpressionRequestListener {

    void onResponse(JSONObject object);

    void onError(String msg);
}
