// Stand-in for the maker's ad service (not rebuilt here): a viewer that only shows and hides the
// views it is given.
package com.privenex.tafad.client;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privenex.tafad.ads.AdResource;

public class AdsViewer {
    private ViewGroup mContainer;
    private ViewGroup mContent;
    private View mAttached;
    private View mAdView;
    private boolean mShowing;

    public AdsViewer(Context context, AdsClient client) {
    }

    public void setAdContainer(ViewGroup container) { mContainer = container; }
    public void setAdContent(ViewGroup content) { mContent = content; }
    public void setAttachedView(View attached) { mAttached = attached; }
    public void setAdView(View adView) { mAdView = adView; }
    public void setTitleView(TextView title) { }
    public void setIconView(ImageView icon) { }
    public void setActionButton(ImageView button) { }

    public boolean isShowing() {
        return mShowing;
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    /** Puts the ad's view into the content container. */
    public void showAd(AdResource ad) {
        if (mContent != null && mAdView != null) {
            mContent.addView(mAdView);
        }
    }

    public void recycle() {
        if (mContent != null) mContent.removeAllViews();
    }

    public void release() {
        hide();
        recycle();
        mContainer = null;
        mContent = null;
        mAttached = null;
        mAdView = null;
    }

    private void setVisibility(int visibility) {
        mShowing = visibility == View.VISIBLE;
        if (mContainer != null) mContainer.setVisibility(visibility);
        if (mAttached != null) mAttached.setVisibility(visibility);
    }
}
