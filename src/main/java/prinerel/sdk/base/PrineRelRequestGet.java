/*
 * Builds one URL from the placement id, the country stored in PrineRelPreferences, the SDK version
 * string and the app's package name, then fetches it up to twice on a background thread. The first
 * pass asks only for the HTTP cache's copy, and a FileNotFoundException there triggers a second
 * pass over the network. Parsed JSON goes to PrineRelPreferences.setCache, whose return value
 * becomes the result. Other failures fall back to getCache for the zone, and a failing getCache
 * removes that entry. The listener then gets onResponse on the main thread, or onError naming the
 * zone.
 */
package prinerel.sdk.base;

import prinerel.sdk.R;
import prinerel.sdk.listener.PrineRelRequestListener;
import prinerel.sdk.model.PrineRelBannerResponse;

import android.content.Context;
import android.net.http.HttpResponseCache;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Loads a zone's banner config. It tries the HTTP response cache first and falls back to the copy
 * stored in PrineRelPreferences.
 */
public class PrineRelRequestGet extends AsyncTask<String, Integer, PrineRelBannerResponse> {

    /**
     * The placement id, also used as the key for the stored fallback copy.
     */
    private String ID = "";
    /**
     * Starts false; the first FileNotFoundException sets it so that doInBackground retries over
     * the network, and a second one sees it set and uses the stored copy.
     */
    private boolean CACHE_INVALIDATED;
    private PrineRelRequestListener LISTENER;
    private int TIMEOUT = 5000;
    /**
     * A format template with four placeholders; the constructor replaces it with the filled-in
     * URL, so it is formatted exactly once.
     */
    private String HOST = "https://cdn-api.prinerel.com/v2/zone/%s/country/%s/version/%s?pkg=%s";

    public PrineRelRequestGet(Context _ctx, String placementId, PrineRelRequestListener listener) {
        // Must run before the format call below, which reads the country from this instance.
        if (PrineRelPreferences.getInstance() == null) {
            PrineRelPreferences.newInstance(_ctx);
        }

        // installing cache
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // HttpResponseCache exists only from API 14. A cache is installed only if none is yet,
            // in an http folder under the app cache directory, with a limit of 10 * 1024 * 1024 =
            // 10,485,760 bytes; an install failure is only printed.
            if (HttpResponseCache.getInstalled() == null) {
                try {
                    File httpCacheDir = new File(_ctx.getCacheDir(), "http");
                    HttpResponseCache.install(httpCacheDir, 10 * 1024 * 1024);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        ID = placementId;

        HOST = String.format(HOST, placementId, PrineRelPreferences.getInstance().getCountry(), _ctx.getString(R.string.PrineRelSDKVersion), _ctx.getApplicationContext().getPackageName());
        LISTENER = listener;
    }

    private void onError(String msg) {
        if (LISTENER != null) LISTENER.onError(msg);
    }

    private void onResponse(PrineRelBannerResponse response) {
        if (LISTENER != null) LISTENER.onResponse(response);

    }

    /**
     * Swallows read failures and returns whatever was read, possibly the empty string, so a broken
     * read shows up later as a JSON parse error.
     */
    private String read(InputStream in) {
        String s = "";
        try {
            in = new BufferedInputStream(in);
            BufferedReader rd = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = rd.readLine()) != null) {
                sb.append(line);
            }
            s = sb.toString();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    private PrineRelBannerResponse requestAndParse(boolean useCache) {
        HttpURLConnection httpcon = null;
        try {
            URL url = new URL(HOST);
            httpcon = (HttpURLConnection) (url.openConnection());
            httpcon.setConnectTimeout(TIMEOUT);
            httpcon.setReadTimeout(TIMEOUT);
            httpcon.setRequestProperty("Accept-Charset", "UTF-8");
            // With only-if-cached, the request is answered from the installed cache and is not
            // sent over the network.
            if (useCache) httpcon.addRequestProperty("Cache-Control", "only-if-cached");
            PrineRelLog.log(httpcon.getURL().toString());
            String res = read(httpcon.getInputStream());
            PrineRelLog.log(res);
            // setCache is told whether this body came from the cache-only pass.
            return PrineRelPreferences.getInstance().setCache(new JSONObject(res), useCache);
        } catch (FileNotFoundException en) {
            if (!CACHE_INVALIDATED) {
                CACHE_INVALIDATED = true;
                return null;
            } else {
                try {
                    return PrineRelPreferences.getInstance().getCache(ID);
                } catch (Exception ex) {
                    PrineRelPreferences.getInstance().removeCache(ID);
                    return null;
                }
            }
        } catch (Exception e) {
            // Any other failure, a JSON parse error included, clears the flag so no network retry
            // follows, and falls back to the stored copy.
            CACHE_INVALIDATED = false;
            try {
                return PrineRelPreferences.getInstance().getCache(ID);
            } catch (Exception ex) {
                // A stored copy that cannot be read is removed, and the null result leads to
                // onError.
                PrineRelPreferences.getInstance().removeCache(ID);
                return null;
            }
        } finally {
            if (httpcon != null) httpcon.disconnect();
        }
    }

    @Override
    protected PrineRelBannerResponse doInBackground(String... params) {
        // Example: a cache miss that raises FileNotFoundException returns null with the flag set,
        // so the second call fetches from the network.
        PrineRelBannerResponse response = requestAndParse(true);
        // if cache is first time empty request again
        if (response == null && CACHE_INVALIDATED)
            response = requestAndParse(false);

        return response;
    }

    public void go() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && PrineRel.getInstance().isInited()) {
            executeOnExecutor(PrineRel.getInstance().getExecutor());
        } else {
            execute();
        }
    }

    @Override
    protected void onPostExecute(PrineRelBannerResponse response) {
        // When both attempts come back null, the listener gets onError.
        if (response != null) {
            onResponse(response);
        } else {
            onError("No banner config for zone " + ID);
        }
    }

}
