/*
 * Two callbacks: onResponse gets the parsed zone config, onError gets a text message.
 */
package prinerel.sdk.listener;

import prinerel.sdk.model.PrineRelBannerResponse;

/**
 * Receives a zone's banner config.
 */
public interface PrineRelRequestListener {

    void onResponse(PrineRelBannerResponse response);

    void onError(String msg);
}
