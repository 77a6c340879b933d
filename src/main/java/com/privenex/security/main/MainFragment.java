/*
 * Shows the home screen's protection summary: how many stored threat apps are still installed, how
 * many are banned, hidden or from unknown sources, an overall protection state with icon, and when
 * the last scan ran. onCreate sets up a main-thread handler, a background HandlerThread, the ad
 * listener and a sticky EventBus subscription, and onDestroy undoes all of these. Each onStart
 * calls updateStats, which tallies the threat database, drops entries for uninstalled packages,
 * works out an issue count and a threat level, then posts every view change to the main-thread
 * handler. Ads are shown on resume when the client is ready and when the client reports new ads,
 * always through the main-thread handler and only while isUiAvailable holds.
 */
package com.privenex.security.main;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.privenex.security.App;
import com.privenex.security.MainActivity;
import com.privenex.security.R;
import com.privenex.security.ad.AdHelper;
import com.privenex.security.db.ThreatAppDB;
import com.privenex.security.db.ThreatAppEntity;
import com.privenex.security.events.OnScanResultChangedEvent;
import com.privenex.security.logic.AppController;
import com.privenex.security.model.ThreatInfo;
import com.privenex.security.pro.ProHelper;
import com.privenex.security.utils.FeatureUtil;
import com.privenex.security.utils.UiUtil;
import com.privenex.tafad.ads.AdResource;
import com.privenex.tafad.client.AdsClient;
import com.privenex.tafad.client.AdsViewer;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PackageHelper;
import com.privenex.taflib.helpers.ThemeHelper;
import com.privenex.taflib.helpers.ViewHelper;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class MainFragment extends Fragment {
    public static String TAG = MainFragment.class.getSimpleName();


    View mHeaderLayout;
    View mMainLayout;

    TextView mThreatsCountView;
    TextView mBannedAppsCountView;
    TextView mHiddenAppsCountView;
    TextView mUnknownSourceAppsCountView;
    ImageView mProtectionIconView;
    TextView mProtectionStateView;
    TextView mLastScannedView;

    Button   mStartScan;

    /**
     * Set to the hosting activity in onCreate and read from both threads for resources and
     * installed-package checks.
     */
    Context mContext;

    /**
     * Written by startBackgroundThread and stopBackgroundThread; mAsyncHandler posts onto this
     * thread's looper and is null before onCreate and after onDestroy.
     */
    protected volatile HandlerThread mThread;
    protected volatile Handler mAsyncHandler;
    /**
     * Built on the main thread with the no-argument constructor, so it is bound to the main
     * looper; all view changes made after background work go through it.
     */
    protected Handler mUiHandler;


    AdsViewer mAdViewer;
    AdHelper mAdHelper;
    AdClientListener mAdClientListener;

    AppController mAppController;
    /**
     * Order is threats icon, banned icon, unknown-source icon, hidden icon, then the threats count
     * text; UiUtil receives it as one list for theming.
     */
    List<View> mStatsIcons;

    public void onCreate(Bundle savedInstanceState){
        LogHelper.log(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        mContext = getActivity();

        mUiHandler =  new Handler();
        // The host activity must implement AppController, or this cast throws ClassCastException.
        mAppController = (AppController) getActivity();
        mAdClientListener = new AdClientListener(this);
        mAdHelper = mAppController.adHelper();
        mAdViewer = new AdsViewer(mContext, mAdHelper.client());

        // The listener is added only when ads are enabled and the app is not pro, so onAdsReady
        // cannot trigger showAds otherwise.
        if(FeatureUtil.hasAds() && !App.isPro()){
            mAdHelper.client().addListener(mAdClientListener);
        }
        startBackgroundThread();
        // A sticky registration delivers the last posted sticky event right away, so mUiHandler
        // must already exist at this point.
        EventBus.getDefault().registerSticky(this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        LogHelper.log(TAG, "onCreateView");

        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        initView(rootView);

        return rootView;
    }

    protected void initView(View rootView){
        mStartScan = (Button) rootView.findViewById(R.id.start_scan);
        mThreatsCountView = (TextView) rootView.findViewById(R.id.threats_count);
        mBannedAppsCountView = (TextView) rootView.findViewById(R.id.banned_apps_count);
        mHiddenAppsCountView = (TextView) rootView.findViewById(R.id.hidden_apps_count);
        mUnknownSourceAppsCountView = (TextView) rootView.findViewById(R.id.unknown_source_apps_count);
        mMainLayout = rootView.findViewById(R.id.main_layout);
        mHeaderLayout = rootView.findViewById(R.id.header_layout);
        mProtectionStateView = (TextView) rootView.findViewById(R.id.protection_state);
        mProtectionIconView = (ImageView) rootView.findViewById(R.id.protection_icon);
        mLastScannedView = (TextView) rootView.findViewById(R.id.last_scanned);

        mStatsIcons = new ArrayList<>();
        mStatsIcons.add(rootView.findViewById(R.id.threats_icon));
        mStatsIcons.add(rootView.findViewById(R.id.banned_apps_icon));
        mStatsIcons.add(rootView.findViewById(R.id.unknown_source_apps_icon));
        mStatsIcons.add(rootView.findViewById(R.id.hidden_apps_icon));
        mStatsIcons.add(mThreatsCountView);


        // First theming uses the stored theme; updateStats later reapplies it with the freshly
        // computed threat level.
        UiUtil.applyCurrentTheme((AppCompatActivity) getActivity(), false,  mMainLayout, mStatsIcons);

        mStartScan.setTextColor(UiUtil.getTintColor(mContext));

        // Starts from the stored threat state; in the non-safe case the text stays empty until
        // updateStats fills in the issue count.
        mProtectionStateView.setText("");
        if(App.settings().getThreatState() == ThreatInfo.STATE_SAFE ){
            mProtectionStateView.setText(mContext.getResources().getString(R.string.state_protected));
            mProtectionIconView.setImageResource(R.drawable.ic_state_protected);
        }
        else{
            mProtectionIconView.setImageResource(R.drawable.ic_state_danger);
        }

        // A stored time of zero means no scan has run, and the label keeps its layout visibility.
        if(App.settings().getLastScanTime() > 0){
            mLastScannedView.setVisibility(View.VISIBLE);
            SimpleDateFormat df = new SimpleDateFormat();


            Calendar scanCalendar = GregorianCalendar.getInstance();
            scanCalendar.setTimeInMillis(App.settings().getLastScanTime());

            Calendar nowCalendar = GregorianCalendar.getInstance();
            nowCalendar.setTimeInMillis(System.currentTimeMillis());

            // Show only the time when the last scan happened today
            String pattern = "yyyy/MM/dd  HH:mm";
            // Both YEAR and DAY_OF_YEAR must match, because a day-of-year number repeats every
            // year; a scan earlier today shows only "HH:mm", while a scan on any other day shows
            // the full year, month, day and time.
            if(nowCalendar.get(Calendar.YEAR) == scanCalendar.get(Calendar.YEAR)
                    && nowCalendar.get(Calendar.DAY_OF_YEAR) == scanCalendar.get(Calendar.DAY_OF_YEAR)){
                pattern = "HH:mm";
            }
            df.applyPattern(pattern);
           String dateString =  df.format(new Date(App.settings().getLastScanTime()));
            mLastScannedView.setText(mContext.getString(R.string.last_scanned, dateString));
        }


        mStartScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ((MainActivity) getActivity()).loadFragment(ScanFragment.TAG);

            }
        });


        setupAds(rootView);

        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
    }


    /**
     * EventBus finds this handler by its onEvent name and calls it for each posted or sticky
     * OnScanResultChangedEvent; the body hands work to the main-thread handler.
     */
    public void onEvent(OnScanResultChangedEvent event) {
        LogHelper.log(TAG, "onEvent IgnoredListChangedEvent");
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
            }
        });

    }


    /**
     * When the database has rows, the tally runs on the background thread because it queries
     * installed packages and may delete rows; with zero rows it runs inline on the caller's
     * thread. Either way the views are changed only through mUiHandler. mAsyncHandler must be set,
     * so this is valid only between onCreate and onDestroy.
     */
    private void updateStats(){
        if(ThreatAppDB.i().getCount() > 0){
            mAsyncHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateStatsTask();
                }
            });
        } else {
            updateStatsTask();
        }
    }

    /**
     * Counts installed threat entries by signal, takes the highest entry state as the threat
     * level, adds issues for disabled protection and a missing first scan, then posts the results
     * to the views.
     */
    private void updateStatsTask(){

        List<ThreatAppEntity> list = ThreatAppDB.i().getAll();
        int threatsNumber = 0;
        int bannedNumber = 0;
        int hiddenNumber = 0;
        int unknownSourceNumber = 0;
       int threatLevel = ThreatInfo.STATE_SAFE;

        for(ThreatAppEntity entity : list ){
            // if package not installed anymore, we delete it
            if(!PackageHelper.isPackageInstalled(mContext, entity.getPackage())){
                ThreatAppDB.i().delete(entity);
            }
            else{
                threatsNumber++;

                if(entity.getBannedSignal()){
                    bannedNumber++;
                }
                if(entity.getHiddenSignal()){
                    hiddenNumber++;
                }

                if(entity.getUnknownSourceSignal()){
                    unknownSourceNumber++;
                }
                // The level starts at STATE_SAFE and only moves to a greater state value, so it
                // ends as the highest state among installed entries.
                if(entity.getInfo().getState() > threatLevel ){
                    threatLevel = entity.getInfo().getState();
                }
            }
        }

        // A first-scan issue counts only when no scan has run and the user has not chosen to
        // ignore the first scan.
        boolean firstScan = App.settings().getLastScanTime() == 0 && !App.settings().getIgnoreFirstScan();
        boolean protectionOff = (! App.settings().getProtectionEnabled() && ! App.settings().getIgnoreProtection());
        int issuesNumber = 0;
        // Color for counters that are zero; nonzero counters use the theme tint instead.
        int color = ContextCompat.getColor(mContext, R.color.lightTheme_alphaSecondary);
       // Disabled protection raises the level to STATE_WARNING unless it is already STATE_DANGER.
       // Example: two installed threats at STATE_SAFE, protection off and no scan yet give 1 + 2 +
       // 1 = 4 issues, and the level goes from SAFE to WARNING, then to DANGER at the first-scan
       // step.
       if(protectionOff){
           issuesNumber++;
           threatLevel = threatLevel == ThreatInfo.STATE_DANGER? threatLevel: ThreatInfo.STATE_WARNING;
        }
        issuesNumber += threatsNumber;
        // A missing first scan forces STATE_DANGER whatever the earlier steps found.
        if(firstScan){
            issuesNumber ++;
            threatLevel = ThreatInfo.STATE_DANGER;
        }

       // Final copies let the anonymous Runnable capture the computed values.
       final int finalThreatsLevel = threatLevel;
       final int finalThreatsNumber = threatsNumber;
       final int finalBannedNumber = bannedNumber;
       final int finalHiddenNumber = hiddenNumber;
       final int finalUnknownSourceNumber = unknownSourceNumber;
       final int finalIssuesNumber = issuesNumber;

       final int finalColor = color;
        // Runs on the main thread, the only place these views are touched after a tally.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                  // With at least one issue, the state text becomes a highlighted link, and both
                  // it and the threats count open the scan result screen.
                  if(finalIssuesNumber > 0){
                      UiUtil.applyTheme((AppCompatActivity) getActivity(), finalThreatsLevel, false, mMainLayout, mStatsIcons);

                      String issuesText = finalIssuesNumber == 1? mContext.getResources().getString(R.string.state_issue_found):
                            mContext.getResources().getString(R.string.state_issues_found, finalIssuesNumber);

                      mProtectionStateView.setText(issuesText+  " \u2771");
                      mProtectionStateView.setBackgroundResource(R.drawable.highlight_bg_darktheme);
                      mProtectionStateView.setOnClickListener(new View.OnClickListener() {
                          @Override
                          public void onClick(View view) {
                               ((MainActivity) getActivity()).loadFragment(ScanResultFragment.TAG);
                          }
                      });
                      mThreatsCountView.setOnClickListener(new View.OnClickListener() {
                          @Override
                          public void onClick(View view) {
                              ((MainActivity) getActivity()).loadFragment(ScanResultFragment.TAG);
                          }
                      });
                      mProtectionIconView.setImageResource(R.drawable.ic_state_danger);
                      mThreatsCountView.setBackgroundTintList(ColorStateList.valueOf(UiUtil.getTintColor(mContext)));
                    mStartScan.setTextColor(UiUtil.getTintColor(mContext));
                  }
                  else{
                      UiUtil.applyTheme((AppCompatActivity) getActivity(), finalThreatsLevel, false, mMainLayout, mStatsIcons);
                      mStartScan.setTextColor(UiUtil.getTintColor(mContext));

                      mProtectionStateView.setText(mContext.getResources().getString(R.string.state_protected));
                      // Undoes the highlight and links that an earlier "issues found" state set.
                      mProtectionStateView.setBackground(null);
                      mProtectionStateView.setOnClickListener(null);
                      mThreatsCountView.setOnClickListener(null);
                      mProtectionIconView.setImageResource(R.drawable.ic_state_protected);
                  }

                // Concatenating with an empty string passes a String to setText; passing the int
                // directly would be read as a string resource id.
                mThreatsCountView.setText(""+finalThreatsNumber);
                mBannedAppsCountView.setText(""+finalBannedNumber);
                mHiddenAppsCountView.setText(""+finalHiddenNumber);
                mUnknownSourceAppsCountView.setText(""+finalUnknownSourceNumber);

                // Zero counts are drawn in the secondary color and nonzero counts in the tint, so
                // only categories with findings stand out.
                if(finalBannedNumber == 0){
                    mBannedAppsCountView.setTextColor(finalColor);
                }
                else{
                    mBannedAppsCountView.setTextColor(UiUtil.getTintColor(mContext));
                }
                if(finalBannedNumber == 0){
                    mBannedAppsCountView.setTextColor(finalColor);
                }
                else{
                    mBannedAppsCountView.setTextColor(UiUtil.getTintColor(mContext));
                }
                if(finalHiddenNumber == 0){
                    mHiddenAppsCountView.setTextColor(finalColor);
                }
                else{
                    mHiddenAppsCountView.setTextColor(UiUtil.getTintColor(mContext));
                }

                if(finalUnknownSourceNumber == 0){
                    mUnknownSourceAppsCountView.setTextColor(finalColor);
                }
                else{
                    mUnknownSourceAppsCountView.setTextColor(UiUtil.getTintColor(mContext));
                }
            }
        });

    }

    public void onActivityCreated(Bundle savedState){

        // The title is set here because the activity is fully created by this callback.
        super.onActivityCreated(savedState);
        LogHelper.log(TAG, "onActivityCreated");
        ((MainActivity) getActivity()).setTitle(ProHelper.getAppTitle(mContext));



    }
    @Override
    public void onStart() {
        super.onStart();
        LogHelper.log(TAG, "onStart");

        // The stats are recomputed each time the fragment starts, so changes made on other screens
        // appear on return.
        updateStats();
    }

    @Override
    public void onResume() {
        super.onResume();
        LogHelper.log(TAG, "onResume");



        // If the client is not ready or has no ads yet, AdClientListener.onAdsReady calls showAds
        // later instead.
        if(FeatureUtil.hasAds() && !App.isPro() && mAdHelper.client().isReady() && mAdHelper.client().areAdsAvailable()) {
            showAds();
        }

    }
    @Override
    public void onPause() {
        super.onPause();
        LogHelper.log(TAG, "onPause");

    }
    @Override
    public void onStop() {
        super.onStop();
        LogHelper.log(TAG, "onStop");

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        LogHelper.log(TAG, "onDestroy");

        // Pairs with registerSticky in onCreate so the bus stops delivering events to a destroyed
        // fragment.
        EventBus.getDefault().unregister(this);

        if(mAdViewer != null){
            mAdViewer.release();
        }
        stopBackgroundThread();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }


    /**
     * Binds the ad viewer to the footer containers of this view and starts hidden. A viewer still
     * showing an ad from an earlier view is released first, since onCreateView can run again with
     * the same viewer.
     */
    private void setupAds(View rootView){

        ViewGroup container = (ViewGroup) rootView.findViewById(R.id.footer);
        ViewGroup adContent = (ViewGroup) rootView.findViewById(R.id.ad_content);
        View attached = rootView.findViewById(R.id.ad_shadow);

        if(mAdViewer.isShowing()){
            mAdViewer.release();
        }

        mAdViewer.setAdContainer(container);
        mAdViewer.setAdContent(adContent);

        mAdViewer.setAttachedView(attached);

        mAdViewer.hide();

    }

    /**
     * May be reached from the ad client's callback; posting moves the ad request and view
     * inflation onto the main thread. A null ad means there is nothing to show.
     */
    protected void showAds(){
        LogHelper.log(TAG, "showAds");
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                AdResource ad = mAdHelper.client().requestAd();
                if(ad != null){
                    showAd(mAdViewer, ad);
                }
            }
        });
    }
    /**
     * Does nothing once the fragment has left its activity. recycle clears the previous ad before
     * a new ad view is inflated and wired to the viewer.
     */
    void showAd(AdsViewer adViewer, AdResource ad) {
        if (isUiAvailable()) {

            adViewer.recycle();
            LayoutInflater layoutInflater = getActivity().getLayoutInflater();


           View adView = layoutInflater.inflate(R.layout.ads_layout, null);

            TextView title = (TextView) adView.findViewById(R.id.ad_title);
            ImageView icon = (ImageView) adView.findViewById(R.id.ad_icon);
            ImageView btn = (ImageView) adView.findViewById(R.id.ad_call_to_action);
            UiUtil.tintBackground(mContext, btn);

            adViewer.setAdView(adView);
            adViewer.setTitleView(title);
            adViewer.setIconView(icon);
            adViewer.setActionButton(btn);

            Drawable d = UiUtil.tintIcon(getActivity(),R.drawable.ic_getapp);
            ViewHelper.setBackground(mContext, btn, ThemeHelper.getResourceId(getActivity(), R.attr.heighlightBackground));
            btn.setImageDrawable(d);

            adViewer.showAd(ad);
            adViewer.show();
        }
    }
    /**
     * Static and holding only a weak reference, so the ad client keeping this listener does not
     * keep the fragment reachable; callbacks after the fragment is collected are ignored.
     */
    static class AdClientListener implements AdsClient.Listener{
        WeakReference<MainFragment> outerPtr;

        public AdClientListener(MainFragment parent){
            outerPtr = new WeakReference<>(parent);
        }

        @Override
        public void onClientReady() {

        }

        @Override
        public void onAdsReady(List<AdResource> ads) {
            MainFragment parent = outerPtr.get();
            if(parent != null){


                LogHelper.log(TAG, "onAdsReady "+ads.size());

                // An empty ad list leaves the current display unchanged.
                if(ads.size() > 0){
                    parent.showAds();
                }

            }
        }
    }

    /**
     * Any failure is logged, which leaves mAsyncHandler null.
     */
    private void startBackgroundThread(){
        try {
            mThread = new HandlerThread("");
            mThread.start();
            mAsyncHandler = new Handler(mThread.getLooper());

        }catch (Exception ex){
            LogHelper.logx(ex);
        }
    }

    /**
     * On API 18 and later, quitSafely lets messages already due run before the looper stops, while
     * quit drops pending ones. join makes onDestroy wait for a tally that is still running, and
     * any exception, including an interrupted join, is logged.
     */
    private void stopBackgroundThread() {
        try {


            if (mThread != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    mThread.quitSafely();
                } else {
                    mThread.quit();
                }
                mThread.join();
                mThread = null;
            }

            // The handler is cleared so that nothing posts to a looper that has already quit.
            if (mAsyncHandler != null) {
                mAsyncHandler = null;
            }

        } catch (Exception ex) {
            LogHelper.logx(ex);
        }
    }

    /**
     * True only while the fragment is added, not detached or being removed, and its activity
     * exists and is not finishing.
     */
    boolean isUiAvailable(){
        Activity activity = getActivity();
        return(activity != null && !activity.isFinishing() && !isDetached() && !isRemoving() && isAdded());
    }
}
