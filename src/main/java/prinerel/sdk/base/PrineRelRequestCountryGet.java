/*
 * Fetches a JSON object from a fixed country endpoint on a background thread and passes it to a
 * PrineRelImpressionRequestListener on the main thread. requestAndParse opens the connection and
 * read collects the body. Any failure is printed, its message is stored in ERROR, and null is
 * returned. onPostExecute then calls onResponse with the object, or onError with that message,
 * which is null for exceptions that carry none.
 */
package prinerel.sdk.base;

import prinerel.sdk.listener.PrineRelImpressionRequestListener;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class PrineRelRequestCountryGet extends AsyncTask<String, Integer, JSONObject> {

    private PrineRelImpressionRequestListener LISTENER;
    /**
     * In milliseconds, used for both the connect timeout and the read timeout.
     */
    private int TIMEOUT = 5000;
    private String ERROR;

    public PrineRelRequestCountryGet(Context _ctx, PrineRelImpressionRequestListener listener) {
        LISTENER = listener;
    }

    private void onError(String msg) {
        if (LISTENER != null) LISTENER.onError(msg);
    }

    private void onResponse(JSONObject object) {
        if (LISTENER != null) LISTENER.onResponse(object);
    }

    /**
     * A read failure is thrown on to requestAndParse, which reports it.
     */
    private String read(InputStream in) throws IOException {
        String s = "";
        try {
            in = new BufferedInputStream(in);
            BufferedReader rd = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            // Lines are joined without separators.
            while ((line = rd.readLine()) != null) {
                sb.append(line);
            }
            s = sb.toString();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        return s;
    }

    private JSONObject requestAndParse() {
        HttpURLConnection httpcon = null;
        try {
            URL url = new URL("https://med-api.prinerel.com/v1/country");
            httpcon = (HttpURLConnection) (url.openConnection());
            httpcon.setConnectTimeout(TIMEOUT);
            httpcon.setReadTimeout(TIMEOUT);
            httpcon.setRequestProperty("Accept-Charset", "UTF-8");
            // The status is not checked; HttpURLConnection.getInputStream throws for error
            // statuses, so these end in the catch like network failures.
            String res = read(httpcon.getInputStream());
            // A body that is not a JSON object throws JSONException here and is reported the same
            // way.
            return new JSONObject(res);
        } catch (Exception e) {
            e.printStackTrace();
            // Kept for onPostExecute, which reports it on the main thread.
            ERROR = e.getMessage();
            return null;
        } finally {
            if (httpcon != null) httpcon.disconnect();
        }
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        // The arguments are ignored because the URL is fixed.
        return requestAndParse();
    }

    /**
     * Chooses the executor the same way as PrineRelRequest.get.
     */
    public void go() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && PrineRel.getInstance().isInited()) {
            executeOnExecutor(PrineRel.getInstance().getExecutor());
        } else {
            execute();
        }
    }

    @Override
    protected void onPostExecute(JSONObject json) {
        // Only the catch in requestAndParse yields null, so ERROR is set whenever this path
        // reaches onError.
        if (json != null) {
            onResponse(json);
        } else {
            onError(ERROR);
        }
    }

}
