// Stand-in for the maker's ad service (not rebuilt here): a client that is ready and has no ads.
package com.privenex.tafad.client;

import android.content.Context;

import com.privenex.tafad.ads.AdResource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdsClient {

    public interface Listener {
        void onClientReady();
        void onAdsReady(List<AdResource> ads);
    }

    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();

    public AdsClient(Context context) {
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public boolean isReady() {
        return true;
    }

    public boolean areAdsAvailable() {
        return false;
    }

    /** There is no ad service, so no ad. */
    public AdResource requestAd() {
        return null;
    }
}
