/*
 * Scans the user's installed apps one by one on a private background thread, shows live progress,
 * then swaps this screen for the scan result screen. onCreate starts the worker thread and gives
 * its handler to the ScanManager. onActivityCreated calls startScan, which posts startScanTask to
 * that thread. The task rebuilds the threat table, passes each package's earlier threat info to
 * the scanner, saves unsafe results and posts progress to the UI handler. The boolean mIsScanning,
 * guarded by the fragment's own lock, is checked by both threads, so the stop button or a pause
 * ends the loop and turns queued UI posts into no-ops.
 */
package com.privenex.security.main;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.privenex.security.App;
import com.privenex.security.MainActivity;
import com.privenex.security.R;
import com.privenex.security.db.IgnoredAppDB;
import com.privenex.security.db.ThreatAppDB;
import com.privenex.security.db.ThreatAppEntity;
import com.privenex.security.logic.AppController;
import com.privenex.security.logic.ScanManager;
import com.privenex.security.logic.SystemUtil;
import com.privenex.security.model.ThreatInfo;
import com.privenex.security.pro.ProHelper;
import com.privenex.security.utils.UiUtil;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PackageHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScanFragment extends Fragment {
    public static String TAG = ScanFragment.class.getSimpleName();


    AppController mAppController;
    Context mContext;
    protected Handler mUiHandler;
    DonutProgress mProgressView;
    TextView mAppNameView;
    TextView mThreatsCountView;
    View mMainLayout;
    ImageView mStopButton;
    ImageView mProgressIconView;

    ScanManager mScanManager;


    /**
     * Set by startBackgroundThread and cleared by stopBackgroundThread; volatile so the value
     * written on one thread is seen on the other, and startScan needs it non-null to post the
     * task.
     */
    protected volatile Handler mAsyncHandler;
    protected volatile HandlerThread mThread;
    /**
     * True from startScan until cancelScan; only read or written while holding the fragment's
     * monitor.
     */
    boolean mIsScanning;

    public void onCreate(Bundle savedInstanceState) {
        LogHelper.log(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Keeps the display awake while scanning; onDestroy clears the flag again.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setHasOptionsMenu(true);

        mContext = getActivity();
        mUiHandler = new Handler();
        mIsScanning = false;
        // The hosting activity must implement AppController, or this cast throws
        // ClassCastException.
        mAppController = (AppController)getActivity();
        // Must run before ScanManager is built, since it receives mAsyncHandler; if thread start
        // fails the handler stays null.
        startBackgroundThread();
        mScanManager = new ScanManager(mAsyncHandler);

        ((AppCompatActivity)getActivity()).getSupportActionBar().hide();
    }

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        LogHelper.log(TAG, "onCreateView");

        View rootView = inflater.inflate(R.layout.fragment_scan, container, false);
        initView(rootView);
        return rootView;
    }

    protected void initView(View v) {
        mProgressView = (DonutProgress) v.findViewById(R.id.progress);
        mAppNameView = (TextView)v.findViewById(R.id.app_name);
        mThreatsCountView = (TextView)v.findViewById(R.id.threats_count);
        mMainLayout = v.findViewById(R.id.main_layout);
        mStopButton = (ImageView) v.findViewById(R.id.stop);
        mProgressIconView = (ImageView) v.findViewById(R.id.progress_icon);

        // The ring shows a whole percentage from 0 to 100, matching the value computed for each
        // scanned app.
        mProgressView.setMax(100);
        mProgressView.setProgress(0);
        mProgressView.setText("0%");

        mStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelScan();
            }
        });

        UiUtil.applyDefaultTheme(((AppCompatActivity)getActivity()), true, mMainLayout, null);
        mProgressView.setTextColor(ContextCompat.getColor(mContext, R.color.state_default));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LogHelper.log(TAG, "onActivityCreated");

        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(ProHelper.getAppTitle(mContext));

        // Starting here means the views from initView already exist when progress posts reach the
        // UI thread.
        startScan();
    }

    @Override
    public void onStart() {
        super.onStart();
        LogHelper.log(TAG, "onStart");

    }

    @Override
    public void onResume() {
        super.onResume();
        LogHelper.log(TAG, "onResume");

    }

    @Override
    public void onPause() {
        super.onPause();
        LogHelper.log(TAG, "onPause");

        // Leaving the screen cancels a running scan; cancelScan takes the same lock again, which
        // Java monitors allow.
        synchronized (this) {
            if (mIsScanning) {
                cancelScan();
            }
        }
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
        // onPause ran earlier and cleared mIsScanning, so a running task returns at its next
        // package and the join below does not wait for the whole list.
        stopBackgroundThread();

        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }


    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

    }

    /**
     * Synchronized so the check and set of mIsScanning cannot interleave with cancelScan; a call
     * while a scan is running does nothing.
     */
    private synchronized void startScan(){
        if(!mIsScanning) {
            mIsScanning = true;

            mAsyncHandler.post(new Runnable() {
                @Override
                public void run() {
                    startScanTask();
                }
            });
        }
    }

    private void startScanTask() {
        // The time is recorded at the start, so a cancelled scan still counts as the last scan.
        App.settings().setLastScanTime(System.currentTimeMillis());

        // Keyed by package name; if two stored rows share a package, the later one wins.
        Map<String, ThreatAppEntity> oldThreats = new HashMap<>();

        for (ThreatAppEntity threatEntity : ThreatAppDB.i().getAll()){
            oldThreats.put(threatEntity.getPackage(), threatEntity);
        }

        // After this, only apps found not safe in this scan are saved again, and a cancelled scan
        // puts back the threats of the apps it did not reach.
        ThreatAppDB.i().deleteAll();

        // Ignored apps and this app's own package are dropped before counting, so they never
        // affect progress or the threat count.
        List<String> packages = SystemUtil.getUserApps(mContext);

        List<ThreatAppEntity> ignoredApps = IgnoredAppDB.i().getAll();
        // security app
        ignoredApps.add(new ThreatAppEntity(mContext.getPackageName()));

        for (ThreatAppEntity entity:ignoredApps) {
            packages.remove(entity.getPackage());

        }

        // With zero packages the loop body never runs, so the percentage division is skipped and
        // only the final result post is made.
        final int appsCount = packages.size();
        int counter = 0;
        int threatsCount = 0;
        int oldState = ThreatInfo.STATE_SAFE;
        for (final String app : packages) {
            synchronized (this) {
                 if (!mIsScanning) {
                    for (ThreatAppEntity entity : oldThreats.values()) {
                        ThreatAppDB.i().add(entity);
                    }
                    return;
                 }
            }
            counter++;

            ThreatInfo info = null;
            // Removing the entry marks the package as reached, so a later cancel does not put its
            // old threat back.
            if (oldThreats.containsKey(app)) {
                ThreatAppEntity entity = oldThreats.remove(app);
                info = entity.getInfo();
            }

            // The earlier info, or null for a package with no stored threat, goes to the scanner;
            // the result must be non-null because isSafe is called on it.
            info = mScanManager.scanApp(app, info);
            if (!info.isSafe()) {
                threatsCount++;

                ThreatAppEntity entity = ThreatAppEntity.createFromInfo(info);
                entity.save();
            }
            // The worst state found so far decides the theme.
            final int state = Math.max(oldState, info.getState());
            // Example: oldState 1 and an app at 3 give state 3, so the post reapplies the theme; a
            // later app at 2 keeps state 3, equal to previousState, so the theme stays.
            final int previousState = oldState;
            oldState = state;
            // Copied into finals because the Runnable captures them while counter and threatsCount
            // keep changing.
            final int finalCounter = counter;
            final int finalThreatsCount = threatsCount;
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Posts queued before a cancel still run; this check stops them from touching
                    // views afterwards.
                    synchronized (ScanFragment.this) {
                        if (!mIsScanning)
                            return;
                    }

                    // Float math then truncation, e.g. 7 of 20 apps gives 35, and the last app
                    // always gives 100.
                    int percent = (int) ((100.0f * finalCounter)/appsCount);
                    LogHelper.log(TAG, "progress  " + percent);
                    mProgressView.setProgress(percent);
                    mProgressView.setText(percent+ "%");

                    mAppNameView.setText(PackageHelper.getAppLabel(mContext, app));
                    mThreatsCountView.setText("" + finalThreatsCount);

                    // The theme is applied again only when the worst state rises.
                    if (state != previousState) {
                        UiUtil.applyTheme(((AppCompatActivity)getActivity()), state, true, mMainLayout, null);
                        mProgressView.setTextColor(UiUtil.getTintColor(mContext));
                    }
                }
            });
        }

        // Queued after every progress post on the same handler, so the result screen appears after
        // the last update.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (ScanFragment.this) {
                    // A cancelled scan has already called showResult through cancelScan, so this
                    // avoids a second navigation.
                    if (!mIsScanning)
                        return;
                }

                showResult();
            }
        });

    }
    /**
     * Shows results at once, using whatever threats were saved before the cancel.
     */
    private synchronized void cancelScan(){
        if (mIsScanning) {
            mIsScanning = false;
            showResult();
        }
    }

    void showResult()
    {
        // Always posted, so navigation runs on the UI looper whether this is reached from the stop
        // button, onPause or a scan-thread post.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {

                // Skips navigation if the fragment has left its activity or the activity is
                // finishing.
                if (isUiAvailable()) {
                    FragmentActivity activity = getActivity();
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    // If the entry beneath this one is already a result screen, it is popped too,
                    // so only one result screen ends up on the stack.
                    if ( fm.getBackStackEntryCount() > 1) {
                        LogHelper.log(TAG, "previous fragment tag " + fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 2).getName());
                        if (fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 2).getName().equals(ScanResultFragment.TAG)) {
                            fm.popBackStack();
                        }
                    }

                    // Pops this scan screen's entry before the result fragment is loaded.
                    fm.popBackStack();
                    ((MainActivity) activity).loadFragment(ScanResultFragment.TAG);
                }
            }
        });
    }

    private void startBackgroundThread() {
        try {
            // On failure the error is only logged and mAsyncHandler stays null.
            mThread = new HandlerThread("");
            mThread.start();
            mAsyncHandler = new Handler(mThread.getLooper());
        } catch(Exception e) {
            LogHelper.logx(e);
        }
    }

    private void stopBackgroundThread() {
        try {
            if (mThread != null) {

                // quitSafely, available from API 18, lets messages already due finish; older
                // systems use quit, which drops pending messages.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    mThread.quitSafely();
                } else {
                    mThread.quit();
                }
                // Blocks the calling UI thread until the looper has exited.
                mThread.join();
                mThread = null;
            }

            if (mAsyncHandler != null)
                mAsyncHandler = null;
        } catch(Exception e) {
            LogHelper.logx(e);
        }
    }


    boolean isUiAvailable() {
        Activity activity = getActivity();
        return  activity != null &&
                !activity.isFinishing() &&
                !isDetached() &&
                !isRemoving() &&
                isAdded();
    }

}
