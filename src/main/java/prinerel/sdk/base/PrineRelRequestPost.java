/*
 * Sends the first argument of go as a POST body to a fixed counting endpoint on a background
 * thread, then parses the reply as a JSON object. The result goes to a
 * PrineRelImpressionRequestListener on the main thread. It is onResponse with the object, or
 * onError with the stored exception message if any step failed.
 */
package prinerel.sdk.base;

import prinerel.sdk.listener.PrineRelImpressionRequestListener;

import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class PrineRelRequestPost extends AsyncTask<String, Integer, JSONObject> {

    private PrineRelImpressionRequestListener LISTENER;
    /**
     * In milliseconds, used for both connecting and reading.
     */
    private int TIMEOUT = 5000;
    private String ERROR;

    public PrineRelRequestPost(PrineRelImpressionRequestListener listener) {
        LISTENER = listener;
    }

    private void onError(String msg) {
        if (LISTENER != null) LISTENER.onError(msg);
    }

    private void onResponse(JSONObject object) {
        if (LISTENER != null) LISTENER.onResponse(object);
    }

    /**
     * Keeps line breaks as '\r'. A read failure is thrown on to doInBackground, which reports it.
     */
    private String read(InputStream in) throws IOException {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuffer str = new StringBuffer();
            String line = "";
            while ((line = reader.readLine()) != null) {
                str.append(line);
                str.append('\r');
            }
            reader.close();
            return str.toString();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        HttpURLConnection httpcon = null;
        // go must be called with the body as its first argument.
        String json = params[0];
        try {
            URL url = new URL("https://med-api.prinerel.com/v3/count/1.2");
            httpcon = (HttpURLConnection) (url.openConnection());
            httpcon.setConnectTimeout(TIMEOUT);
            httpcon.setReadTimeout(TIMEOUT);
            httpcon.setRequestMethod("POST");
            httpcon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpcon.setRequestProperty("Accept-Charset", "UTF-8");

            // Content-Length is the body's byte count.
            httpcon.setRequestProperty("Content-Length", Integer.toString(json.getBytes().length));
            // Keeps the POST away from any installed HTTP response cache.
            httpcon.setUseCaches(false);

            httpcon.setDoInput(true);
            // getOutputStream below needs doOutput enabled.
            httpcon.setDoOutput(true);

            PrineRelLog.log(json);
            // The body is written and the stream closed before getInputStream is called to read
            // this request's response.
            DataOutputStream wr = new DataOutputStream(httpcon.getOutputStream());
            wr.write(json.getBytes("UTF-8"));
            wr.flush();
            wr.close();

            // The status is not checked; HttpURLConnection.getInputStream throws for error
            // statuses, so these reach the catch.
            String res = read(httpcon.getInputStream());
            PrineRelLog.log(res);
            // The '\r' separators added by read are JSON whitespace, so they do not change
            // parsing.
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

    /**
     * Chooses the executor the same way as PrineRelRequest.get, and params reach doInBackground
     * unchanged.
     */
    public void go(String... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && PrineRel.getInstance().isInited()) {
            executeOnExecutor(PrineRel.getInstance().getExecutor(), params);
        } else {
            execute(params);
        }
    }

    @Override
    protected void onPostExecute(JSONObject json) {
        if (json != null) {
            onResponse(json);
        } else {
            // Only the catch returns null, so ERROR holds that exception's message, which may
            // itself be null.
            onError(ERROR);
        }
    }

}
