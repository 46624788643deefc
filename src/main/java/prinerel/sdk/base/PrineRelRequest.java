/*
 * Runs one GET on a background thread and passes the parsed JSON object to a
 * PrineRelRequestListenerJSON on the UI thread. The URL is the constructor's host with the first
 * argument of get appended. A non-200 status is logged with timing and error body and then thrown,
 * so it ends in the same catch as network and parse failures. That catch stores the exception and
 * returns null, which onPostExecute turns into onError.
 */
package prinerel.sdk.base;

import prinerel.sdk.listener.PrineRelRequestListenerJSON;

import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class PrineRelRequest extends AsyncTask<String, Integer, JSONObject> {

    /**
     * May be null, in which case both callbacks are dropped.
     */
    private PrineRelRequestListenerJSON LISTENER;
    /**
     * In milliseconds; it applies separately to connecting and to each read.
     */
    private int TIMEOUT = 10000;
    private String HOST;
    private Exception ERROR;

    public PrineRelRequest(String host, PrineRelRequestListenerJSON listener) {
        HOST = host;
        LISTENER = listener;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        HttpURLConnection httpcon = null;
        try {
            long t1 = System.currentTimeMillis();
            // Host and path are joined with no separator; calling get with no arguments fails here
            // and is reported through onError.
            URL url = new URL(HOST + params[0]);
            httpcon = (HttpURLConnection) (url.openConnection());

            httpcon.setConnectTimeout(TIMEOUT);
            httpcon.setReadTimeout(TIMEOUT);
            httpcon.setRequestProperty("Accept-Charset", "UTF-8");
            httpcon.setRequestProperty("Content-Language", "tr-TR");

            PrineRelLog.log(url.toString());
            // Only 200 counts as success; any other status, including other 2xx codes, takes this
            // branch.
            if (httpcon.getResponseCode() != HttpURLConnection.HTTP_OK) {
                String error = (System.currentTimeMillis() - t1) + " ms Error:" + httpcon.getResponseCode() + " " + httpcon.getURL().toString();
                PrineRelLog.log(error);
                // Reading the error body is best effort: a failure here is printed, and the outer
                // exception is still thrown.
                try {
                    InputStream in = new BufferedInputStream(httpcon.getErrorStream());
                    BufferedReader rd = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = rd.readLine()) != null) {
                        sb.append(line);
                    }
                    PrineRelLog.log(sb.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The outer catch receives this, so ERROR carries the message with the timing and
                // status.
                throw new Exception(error);
            }

            InputStream in = new BufferedInputStream(httpcon.getInputStream());
            BufferedReader rd = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = rd.readLine()) != null) {
                sb.append(line);
            }
            String s = sb.toString();
            in.close();
            PrineRelLog.log(s);
            // A body that is not a JSON object makes this throw, which also ends in onError.
            return new JSONObject(s);
        } catch (Exception e) {
            e.printStackTrace();
            // Kept for onPostExecute, which reports it on the UI thread like onResponse.
            ERROR = e;
            return null;
        } finally {
            if (httpcon != null) httpcon.disconnect();
        }
    }

    /**
     * Uses the SDK's shared executor once PrineRel is initialised on API 11+. Otherwise it uses the
     * default AsyncTask executor.
     */
    public void get(String... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && PrineRel.getInstance().isInited()) {
            executeOnExecutor(PrineRel.getInstance().getExecutor(), params);
        } else {
            execute(params);
        }
    }

    /**
     * Public, so callers can report their own errors through the same listener.
     */
    public void onError(String type, Exception e) {
        if (LISTENER != null) LISTENER.onError(type, e);
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        // A null result means the request failed, so onError gets what was kept.
        if (jsonObject != null) {
            onResponse(jsonObject);
        } else {
            // Only the catch returns null, so ERROR is set here; the type sent from this call is
            // always empty.
            onError("", ERROR);
        }
    }

    public void onResponse(JSONObject object) {
        if (LISTENER != null) LISTENER.onResponse(object);
    }
}
