/*
 * Shows the scan result screen: a header with the overall threat state, issue count and icon, and
 * a list of issues. The list and the stored threat state are rebuilt on a private HandlerThread
 * from ThreatAppDB rows, plus two synthetic entries for "never scanned" and "protection disabled".
 * UI work is then posted back through mUiHandler. Refreshes are triggered by EventBus events,
 * preference changes and view creation. The worker thread lives from onCreate to onDestroy. Ads
 * are requested on resume or when the ad client reports ads through a weakly held listener.
 */
package com.privenex.security.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privenex.security.App;
import com.privenex.security.MainActivity;
import com.privenex.security.R;
import com.privenex.security.ad.AdHelper;
import com.privenex.security.db.ThreatAppDB;
import com.privenex.security.db.ThreatAppEntity;
import com.privenex.security.events.OnAppUninstalledEvent;
import com.privenex.security.events.OnAppUnwhitelistedEvent;
import com.privenex.security.events.OnIssueIgnoredEvent;
import com.privenex.security.events.OnScanResultChangedEvent;
import com.privenex.security.logic.AppController;
import com.privenex.security.model.IssueEntry;
import com.privenex.security.model.NeverScannedEntry;
import com.privenex.security.model.ProtectionDisabledEntry;
import com.privenex.security.model.ThreatAppEntry;
import com.privenex.security.model.ThreatInfo;
import com.privenex.security.prefs.SettingsHelper;
import com.privenex.security.pro.ProHelper;
import com.privenex.security.utils.FeatureUtil;
import com.privenex.security.utils.UiUtil;
import com.privenex.tafad.ads.AdResource;
import com.privenex.tafad.client.AdsClient;
import com.privenex.tafad.client.AdsViewer;
import com.privenex.taflib.helpers.BasePrefsHelperMultiProcess;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PackageHelper;
import com.privenex.taflib.helpers.ThemeHelper;
import com.privenex.taflib.helpers.ViewHelper;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements PrefsListener so that settings changes reach onPrefChanged, but only between onStart
 * and onStop, where the listener is added and removed.
 */
public class ScanResultFragment extends Fragment
        implements BasePrefsHelperMultiProcess.PrefsListener
{
    /**
     * Log tag, also used by the static AdClientListener, which has no fragment instance of its own
     * for logging.
     */
    public static String TAG = ScanResultFragment.class.getSimpleName();

    TextView mResultStateView;
    TextView mResultDescriptionView;
    TextView mResultMsgView;
    ImageView mProtectionIconView;
    Context mContext;
    /**
     * Views recoloured by UiUtil together with the header when the threat theme changes; initView
     * puts only the app bar in it.
     */
    List<View> mBgTintViews;
    View mHeaderLayout;
    View mMainLayout;

    /**
     * Worker thread and its handler are written in onCreate and onDestroy but read from posted
     * tasks, hence volatile so other threads see the current reference.
     */
    protected volatile HandlerThread mThread;
    protected volatile Handler mAsyncHandler;
    /**
     * Created in onCreate without a Looper argument, so it is bound to the main thread's looper
     * and runs posted work on the UI thread.
     */
    protected Handler mUiHandler;

    /**
     * The hosting activity must implement AppController; it supplies the shared AdHelper used
     * below.
     */
    AppController mAppController;


    protected RecyclerView mIssuesListView;
    protected IssuesAdapter mIssuesAdapter;

    AdHelper mAdHelper;
    AdClientListener mAdClientListener;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        LogHelper.log(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The activity is kept as the Context for resources, adapter entries and package checks,
        // including from the worker thread.
        mContext = getActivity();

        mUiHandler = new Handler();
        mAppController = ((AppController) getActivity());

        mAdClientListener = new AdClientListener(this);
        mAdHelper = mAppController.adHelper();
        // The listener is registered only under the same condition that onResume checks before
        // requesting ads, so pro or ad-free builds never get ad callbacks.
        if(FeatureUtil.hasAds() && !App.isPro()) {
            mAdHelper.client().addListener(mAdClientListener);
        }

        // The worker thread must exist before registerSticky, because EventBus delivers any stored
        // sticky event during registration. The OnScanResultChangedEvent handler immediately posts
        // to mAsyncHandler.
        startBackgroundThread();
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        LogHelper.log(TAG, "onCreateView");

        View rootView = inflater.inflate(R.layout.fragment_scan_result, container, false);
        // initView also performs the first header update and issue load, so the screen is filled
        // as soon as the view exists.
        initView(rootView);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Clearing first drops items contributed by the activity or other fragments, so only this
        // screen's menu is shown.
        menu.clear();
        inflater.inflate(R.menu.menu_scan_result, menu);
    }

    protected void initView(View rootView)
    {
        mMainLayout = rootView.findViewById(R.id.main_layout);

        mHeaderLayout = rootView.findViewById(R.id.header_layout);
        mResultStateView = (TextView)rootView.findViewById(R.id.result_state);
        mProtectionIconView = (ImageView) rootView.findViewById(R.id.protection_icon);
        mResultDescriptionView = (TextView)rootView.findViewById(R.id.result_description);
        mResultMsgView = (TextView)rootView.findViewById(R.id.result_msg);
        mIssuesListView = (RecyclerView) rootView.findViewById(R.id.issues_list);
        final AppBarLayout appbarLayout = (AppBarLayout) rootView.findViewById(R.id.appbarLayout);
        mBgTintViews = new ArrayList<View>();
        mBgTintViews.add(appbarLayout);


        mIssuesAdapter = new IssuesAdapter(getActivity());
        mIssuesListView.setAdapter(mIssuesAdapter);
        mIssuesListView.setLayoutManager(new LinearLayoutManager(mContext));


        // Elevation of 5dp, converted to pixels for the current display density.
        appbarLayout.setElevation(DisplayHelper.dpToPx(mContext, 5));
        // Fade the header out as the app bar collapses
        appbarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // verticalOffset runs from 0 (expanded) down to minus the total scroll range. With
                // a range of 200 and an offset of -50, the proportion is 0.25 and the header alpha
                // is 0.75; fully collapsed gives alpha 0.
                float offset = Math.abs(verticalOffset);
                float totalRange = appBarLayout.getTotalScrollRange();
                float proportion = offset/totalRange;
                mHeaderLayout.setAlpha(1-proportion);
            }
        });

        ((AppCompatActivity)getActivity()).getSupportActionBar().show();


        // updateStats runs at once with the last stored threat state, so the header is filled
        // before the background reload finishes. refresh then recomputes both the list and the
        // header.
        updateStats();
        refresh();

    }


    /**
     * Every event handler either calls refresh or posts to the worker, so database reads and
     * deletions stay off the thread that delivers the event.
     */
    public void onEvent(OnAppUnwhitelistedEvent event)
    {
        LogHelper.log(TAG, "onEvent AppUnwhitelistedEvent");
        refresh();
    }

    /**
     * Only this event uses updateStatsDeep, which recomputes the threat state without rebuilding
     * the issues list.
     */
    public void onEvent(OnScanResultChangedEvent event)
    {
        LogHelper.log(TAG, "onEvent OnScanResultChangedEvent");
        mAsyncHandler.post(new Runnable() {
            @Override
            public void run() {
                updateStatsDeep();
            }
        });
    }

    public void onEvent(OnIssueIgnoredEvent event)
    {
        LogHelper.log(TAG, "onEvent OnIssueIgnoredEvent");
        refresh();
    }

    public void onEvent(OnAppUninstalledEvent event)
    {
        LogHelper.log(TAG, "onEvent AppUninstalledEvent");
        refresh();
    }

    /**
     * loadIssues posts its task first, then this second task is queued behind it on the same
     * looper. The handler runs messages in order, so updateStats on the UI thread sees the threat
     * state that loadIssues just stored. Calling updateStats directly could read the old state.
     */
    void refresh()
    {
        loadIssues();
        mAsyncHandler.post(new Runnable() {
            @Override
            public void run() {
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateStats();
                    }
                });
            }
        });
    }


    /**
     * Builds the issue list on the worker in a fixed order: the never-scanned entry first, then
     * protection-disabled, then one ThreatAppEntry per installed database row. The largest row
     * state, starting from STATE_SAFE, is saved as the threat state. An empty table stores
     * STATE_SAFE.
     */
    private void loadIssues()
    {
        mAsyncHandler.post(new Runnable() {
            @Override
            public void run() {
                List<ThreatAppEntity> entries = ThreatAppDB.i().getAll();
                List<IssueEntry> issues = new ArrayList();

                int stateHigh = ThreatInfo.STATE_SAFE;
                // Each synthetic issue counts only if the user has not chosen to ignore it. A last
                // scan time of 0 means no scan has been recorded.
                boolean protDisabled = !App.settings().getProtectionEnabled() && !App.settings().getIgnoreProtection();
                boolean neverScanned = App.settings().getLastScanTime() == 0 && !App.settings().getIgnoreFirstScan();

                if(neverScanned)
                    issues.add(new NeverScannedEntry(mContext));

                if(protDisabled)
                    issues.add(new ProtectionDisabledEntry(mContext));

                for(ThreatAppEntity entry : entries)
                {

                    if (!PackageHelper.isPackageInstalled(mContext, entry.getPackage()))
                    {
                        // Rows for apps no longer installed are removed from the database as a
                        // side effect. Later getAll calls then count only installed apps.
                        ThreatAppDB.i().delete(entry);
                        continue;
                    }

                    int state = entry.getInfo().getState();
                    if(state > stateHigh)
                    {
                        stateHigh = state;
                    }
                    issues.add(new ThreatAppEntry(mContext, entry));
                }
                App.settings().setThreatState(stateHigh);
                mIssuesAdapter.setData(issues);
            }
        });
    }

    /**
     * Runs on the worker thread. It prunes uninstalled rows and stores the highest remaining state
     * just like loadIssues, but leaves the adapter untouched, then posts updateStats to the UI
     * thread.
     */
    private void updateStatsDeep()
    {
        int state = ThreatInfo.STATE_SAFE;
        List<ThreatAppEntity> entries = ThreatAppDB.i().getAll();
        for(ThreatAppEntity entry : entries)
        {
            if (!PackageHelper.isPackageInstalled(mContext, entry.getPackage()))
            {
                ThreatAppDB.i().delete(entry);
            }
            else
            {
                int stateTmp = entry.getInfo().getState();
                if(stateTmp>state)
                    state = stateTmp;
            }
        }
        App.settings().setThreatState(state);
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                updateStats();
            }
        });
    }

    /**
     * Runs on the UI thread and derives the header from the row count, the stored state and the
     * two settings. Example: no rows, scanned before, protection off and not ignored gives a count
     * of 1 and STATE_WARNING, shown as the singular "issue found" text. If it was also never
     * scanned, the count is 2 and the state is STATE_DANGER.
     */
    private void updateStats() {

        // Counts every row still in the table, including ones for uninstalled apps not yet pruned
        // by loadIssues or updateStatsDeep.
        int issuesCount = ThreatAppDB.i().getAll().size();
        int threatState =  App.settings().getThreatState();

        boolean protectionDisabled = !App.settings().getProtectionEnabled() && !App.settings().getIgnoreProtection();
        boolean neverScanned = (App.settings().getLastScanTime() == 0)  && !App.settings().getIgnoreFirstScan();

        if(protectionDisabled)
        {
            issuesCount++;

            // Disabled protection raises the state to STATE_WARNING but never lowers an existing
            // STATE_DANGER. A never-scanned device then forces STATE_DANGER regardless.
            if(threatState!= ThreatInfo.STATE_DANGER) {
                threatState = ThreatInfo.STATE_WARNING;
            }
        }

        if(neverScanned)
        {
            threatState = ThreatInfo.STATE_DANGER;
            issuesCount++;
        }

        LogHelper.log(TAG, "updateStats  issuesCount " + issuesCount);
        LogHelper.log(TAG, "updateStats  protectionDisabled " + protectionDisabled);
        LogHelper.log(TAG, "updateStats  neverScanned " + neverScanned);

        if(issuesCount > 0 ) {

            String issuesMsg ;

            // A count of exactly one uses the singular string; larger counts format the number
            // into the plural string.
            if(issuesCount == 1)
            {
                issuesMsg = mContext.getResources().getString(R.string.state_issue_found);
            }else {
                issuesMsg = mContext.getResources().getString(R.string.state_issues_found, issuesCount);
            }
            UiUtil.applyTheme((AppCompatActivity)getActivity(), threatState, false, mHeaderLayout, mBgTintViews);

            // Any state other than STATE_DANGER gets the warning label here, while the icon below
            // is the danger icon in both cases.
            if(threatState==ThreatInfo.STATE_DANGER) {
                mResultStateView.setText(mContext.getResources().getString(R.string.state_danger));
            }
            else {
                mResultStateView.setText(mContext.getResources().getString(R.string.state_warning));
            }
            mResultDescriptionView.setText(issuesMsg);
            mProtectionIconView.setImageResource(R.drawable.ic_state_danger);
            mResultMsgView.setVisibility(View.GONE);

        }
        else
        {
            // With no issues, the OK theme and safe texts are shown, and the extra message hidden
            // by the other branch is made visible again.
            UiUtil.applyOkTheme((AppCompatActivity)getActivity(), false,  mHeaderLayout, mBgTintViews);
            mResultStateView.setText(mContext.getResources().getString(R.string.state_safe));
            mResultDescriptionView.setText(mContext.getResources().getString(R.string.state_no_issues));
            mProtectionIconView.setImageResource(R.drawable.ic_state_protected);

            mResultMsgView.setVisibility(View.VISIBLE);
            mResultMsgView.setText(mContext.getResources().getString(R.string.msg_device_safe));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        LogHelper.log(TAG, "onActivityCreated");
        ((MainActivity)getActivity()).setTitle(ProHelper.getAppTitle(mContext));
    }

    @Override
    public void onStart()
    {
        super.onStart();
        LogHelper.log(TAG, "onStart");
        // Paired with removal in onStop, so preference changes are not delivered while the
        // fragment is stopped.
        App.settings().addPrefsListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        LogHelper.log(TAG, "onResume");

        // If the client is not ready yet, nothing is requested here. AdClientListener.onAdsReady
        // calls showAds later instead.
        if(FeatureUtil.hasAds() && !App.isPro() && mAdHelper.client().isReady()
                && mAdHelper.client().areAdsAvailable()) {
            showAds();
        }

    }

    @Override
    public void onPause()
    {
        super.onPause();
        LogHelper.log(TAG, "onPause");
    }


    @Override
    public void onStop()
    {
        super.onStop();
        LogHelper.log(TAG, "onStop");
        App.settings().removePrefsListener(this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        LogHelper.log(TAG, "onDestroy");

        // Unregistering before stopping the thread means no further event can post work to a
        // handler whose looper is quitting.
        EventBus.getDefault().unregister(this);
        stopBackgroundThread();
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
    }

    protected void showAds()
    {
        LogHelper.log(TAG, "showAds");
        // Posting to the main-thread handler makes requestAd run on the UI thread whatever thread
        // calls showAds, such as the ad client's callback.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                mAdHelper.client().requestAd();
            }
        });

    }

    /**
     * Binds a freshly inflated ad layout to the viewer and shows the given ad. It returns early if
     * the fragment is detached, being removed or its activity is finishing. The viewer's previous
     * ad is recycled first.
     */
    void showAd(AdsViewer adsViewer, AdResource adResource)
    {

        if(!isUiAvailable())
            return;

        adsViewer.recycle();


        // Inflated with no parent, so the root's layout parameters are not applied until the
        // viewer attaches it.
        View adView = getActivity().getLayoutInflater().inflate(R.layout.ads_layout, null);
        TextView titleView = (TextView)adView.findViewById(R.id.ad_title);
        ImageView iconView = (ImageView) adView.findViewById(R.id.ad_icon);
        ImageView actionButton = (ImageView) adView.findViewById(R.id.ad_call_to_action);

        adsViewer.setAdView(adView);
        adsViewer.setTitleView(titleView);
        adsViewer.setIconView(iconView);
        adsViewer.setActionButton(actionButton);

        // The call-to-action button gets a tinted icon and a background resolved from the current
        // theme's highlight attribute.
        Drawable drawable = UiUtil.tintIcon(getActivity(), R.drawable.ic_getapp);
        ViewHelper.setBackground(mContext, actionButton,
                ThemeHelper.getResourceId(getActivity(), R.attr.heighlightBackground));
        actionButton.setImageDrawable(drawable);

        adsViewer.showAd(adResource);
        adsViewer.show();

    }

    /**
     * If thread creation fails, the exception is only logged and mAsyncHandler stays unset.
     */
    private void startBackgroundThread()
    {
        try {
            mThread = new HandlerThread("");
            mThread.start();
            mAsyncHandler = new Handler(mThread.getLooper());
        }catch (Exception e)
        {
            LogHelper.logx(e);
        }
    }

    private void stopBackgroundThread()
    {
        try {
            if(mThread != null) {
                // quitSafely, from API 18, lets messages already due run before the looper stops;
                // plain quit discards pending ones. The join then waits for the worker to finish
                // before onDestroy returns.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                    mThread.quitSafely();
                else
                    mThread.quit();

                mThread.join();
                mThread = null;
            }

            if(mAsyncHandler != null)
                mAsyncHandler = null;

        }catch (Exception e)
        {
            LogHelper.logx(e);
        }
    }


    /**
     * True only while the fragment is added, not detached or being removed, and its activity
     * exists and is not finishing.
     */
    boolean isUiAvailable()
    {
        Activity activity = getActivity();
        if(activity == null || activity.isFinishing()  || isDetached() || isRemoving()
                || !isAdded())
            return false;
        else
            return true;
    }

    /**
     * For the protection key, the worker finds the first ProtectionDisabledEntry in the adapter
     * once protection is on. It then posts its removal and a header update to the UI. Turning
     * protection off adds nothing here; the entry reappears on the next loadIssues. The
     * threat-detected signal key triggers a full refresh.
     */
    @Override
    public void onPrefChanged(String s)
    {
        if(s.equals(SettingsHelper.KEY_PREF_PROTECTION_ENABLED)) {
            mAsyncHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(App.settings().getProtectionEnabled()) {
                        // pos starts at -1 and is incremented before the test, so the first item
                        // is index 0. With [NeverScanned, ProtectionDisabled, ...], index 1 is
                        // removed.
                        int pos = -1;
                        for (IssueEntry entry : mIssuesAdapter.getData()) {
                            pos++;
                            if (entry instanceof ProtectionDisabledEntry) {
                                // Copied into a final local because the anonymous Runnable can
                                // only capture final variables.
                                final int finalPos = pos;
                                mUiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mIssuesAdapter.deleteItem(finalPos);
                                        updateStats();
                                    }
                                });
                                // Returning after the first match removes at most one entry per
                                // change.
                                return;
                            }
                        }
                    }
                }
            });

        }
        else if(s.equals(SettingsHelper.KEY_PREF_THREAT_DETECTED_SIGNAL)) {
            refresh();
        }


    }

    /**
     * Static, with a WeakReference to the fragment, so the ad client's listener list does not keep
     * a destroyed fragment alive. Callbacks after collection are ignored. An ad is requested only
     * when the ready list is non-empty.
     */
    static class AdClientListener implements AdsClient.Listener {
        WeakReference<ScanResultFragment> outerPtr;
        public AdClientListener(ScanResultFragment outer)
        {
            outerPtr = new WeakReference<ScanResultFragment>(outer);
        }
        @Override
        public void onClientReady() {

        }

        @Override
        public void onAdsReady(List<AdResource> adResources) {
            ScanResultFragment outer = outerPtr.get();
            if(outer!=null) {
                LogHelper.log(TAG, "onAdsReady " + adResources.size());
                if (adResources.size() > 0) {
                    outer.showAds();
                }
            }
        }
    }

}
