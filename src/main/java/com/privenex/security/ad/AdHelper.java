package com.privenex.security.ad;

import android.content.Context;

import com.privenex.tafad.client.AdsClient;

/**
 * Hands out the one ads client of the app.
 */
public class AdHelper {
    private final AdsClient mClient;

    public AdHelper(Context context) {
        mClient = new AdsClient(context);
    }

    public AdsClient client() {
        return mClient;
    }
}
