/*
 * Sends one encrypted POST to the game server and reads the whole reply as UTF-8 text; the caller
 * gets either the body or the exception, with no retry.
 */
package com.fenvero.gamebox.ad;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AdHttpRequest {

    private static String TAG = "AD_AdHttpRequest";

    /**
     * POSTs the params encrypted by RSAUtils.getEntryData and returns the response body.
     */
    public static String requestByPostAndEntry(String url, String params) throws Exception {
        LogUtil.i(TAG, "requestByPostAndEntry: " + url);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        // Five-second limits on connecting and on each read, so a silent server ends in an
        // exception instead of blocking without end.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
        OutputStream os = connection.getOutputStream();
        // The body is the encrypted form, not the raw params; the tests show it as URL-safe
        // Base64, and an empty params string gives an empty body.
        os.write(RSAUtils.getEntryData(params).getBytes("UTF-8"));
        os.close();

        // HttpURLConnection throws here for an error status, so a 404 or 500 reaches the caller as
        // an exception.
        InputStream is = connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = is.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        is.close();
        connection.disconnect();
        return out.toString("UTF-8");
    }
}
