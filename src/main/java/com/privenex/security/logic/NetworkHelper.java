/*
 * Offers two connectivity probes: whether the system reports an active network, and whether a URL
 * answers a HEAD request with HTTP 200. Both catch any Exception and log it, so neither passes an
 * Exception on to callers. The network check then reports false, while the URL check returns the
 * caller-supplied default.
 */
package com.privenex.security.logic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.privenex.taflib.helpers.LogHelper;

import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkHelper {
    public static String TAG = NetworkHelper.class.getSimpleName();

    /**
     * A missing or failing ConnectivityManager call is caught and logged, leaving the result
     * false.
     */
    public static boolean isOnline(Context context) {

        boolean result = false;
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();

            // A network still connecting also counts as online.
            if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                result = true;
            }

        }catch(Exception e){
            LogHelper.logx(e);
        }
        return result;
    }

    public static boolean isUrlReachable(String url){
        // Uses a 2000 ms total budget and treats a thrown probe as unreachable.
        return isUrlReachable(url, 2000, false );
    }

    public static boolean isUrlReachable(String urlString, int timeout, boolean defaultValue){
        boolean reachable = false;
        HttpURLConnection urlConn = null;
        try {
		// This setter is static and process-wide, so it turns off redirect following for every
		// HttpURLConnection created afterwards; here a 3xx reply is simply not 200 and counts as
		// unreachable.
		HttpURLConnection.setFollowRedirects(false);
        final URL url = new URL(urlString);
        urlConn = (HttpURLConnection)url.openConnection();
        // The budget is split evenly, e.g. 2000 gives 1000 ms to connect and 1000 ms to read.
        urlConn.setConnectTimeout(timeout/2);
            urlConn.setReadTimeout(timeout/2);
        // HEAD asks for status and headers only, so no page body is downloaded.
        urlConn.setRequestMethod("HEAD");
        urlConn.connect();
         int statusCode = urlConn.getResponseCode();
       // Any other status, e.g. 404 or 301, leaves reachable false without consulting
       // defaultValue, which applies only when an exception is thrown.
       if (statusCode == HttpURLConnection.HTTP_OK) { // check if url available

           reachable = true;
         }
        } catch (final Exception e) {
            LogHelper.log(TAG, "url : "+urlString);
            LogHelper.logx(e);
            // the check itself failed: fall back to the caller's default
            reachable = defaultValue;
        }
        // Disconnect runs in its own try so a failure here is logged without changing the result
        // already decided above.
        try {
         if (urlConn != null) urlConn.disconnect();
        } catch (final Exception e) {
            LogHelper.log(TAG, "url : "+urlString);
            LogHelper.logx(e);
        }
        return reachable;
    }

}
