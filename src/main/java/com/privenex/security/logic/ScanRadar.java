/*
 * Scans installed user apps one at a time on a background handler thread, looping over the list
 * without end while running. start() builds the thread and queues the first step; each
 * scanNextApp() call handles one app and then posts the next call, so the chain lives only in the
 * scheduler's queue. Apps scanned within the last day are skipped quickly, and at the end of a
 * round the next step waits until the soonest app is due again. Screen state drives
 * pause()/resume(), which block the scan thread through a shared lock rather than cancelling
 * posts. Unsafe results are stored and passed to the alert manager.
 */
package com.privenex.security.logic;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.privenex.security.App;
import com.privenex.security.db.IgnoredAppDB;
import com.privenex.security.db.ThreatAppDB;
import com.privenex.security.db.ThreatAppEntity;
import com.privenex.security.model.ThreatInfo;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PackageHelper;

import java.util.ArrayList;
import java.util.List;

public class ScanRadar {
    public static String TAG = ScanRadar.class.getSimpleName();

    /**
     * One day in milliseconds (86,400,000): an app is scanned again only once this long has passed
     * since its last scan time.
     */
    private static int APP_SCAN_DELAY = 1000 * 60 * 60 * 24;
    /**
     * Three minutes (180,000 ms) between steps when an app was actually scanned, and before the
     * first step of a round.
     */
    private static int SCAN_PERIOD     = 1000 * 60 * 3;
    /**
     * Three seconds between steps when the current app was skipped, so throttled or removed apps
     * are passed over quickly.
     */
    private static int SCAN_SKIP_PERIOD = 1000 * 3;


    ScanManager mScanManager;
    Context mContext = App.getContext();
    protected volatile HandlerThread mThread = null;
    protected volatile Handler mAsyncHandler = null;
    protected volatile Handler mScheduler = null;

    private List<String> mApps;
    /**
     * Position of the app handled by the latest step; -1 before the first step, so the first
     * increment lands on 0.
     */
    private int mCurrentAppIndex;
    private ThreatAlertManager mThreatAlertManager;

    Boolean mRunning;
    Boolean mScanning;
    private Boolean mPaused ;
    Object mPauseLock ;

    public ScanRadar(ScanManager scanManager, ThreatAlertManager threatAlertManager){
        mScanManager = scanManager;
        mThreatAlertManager = threatAlertManager;
        mRunning = false;
        mScanning = false;
        mApps = new ArrayList<String>();
        mCurrentAppIndex = 0;
        mPaused =false;
        mPauseLock = new Object();
    }

    /**
     * startThreads must run before startScanning, because startScanning posts to mScheduler, which
     * only exists once the thread is built. mRunning makes repeated calls do nothing.
     */
    public synchronized void start(){
        if(!mRunning){
            startThreads();
            startScanning();
            mRunning = true;
        }
    }

    /**
     * Scanning is stopped before the threads so that a step blocked in a pause is released before
     * the looper quits.
     */
    public synchronized void stop(){
        if(mRunning){
            mRunning = false;
            stopScanning();
            stopThreads();
        }
    }

    /**
     * Only sets the flag; the running step notices it at its next start and waits on mPauseLock
     * there.
     */
    public void pause(){
        LogHelper.log(TAG, "pause start ");
        synchronized (mPauseLock) {
            if(mPaused){
                return;
            }
            mPaused = true;
        }
        LogHelper.log(TAG, "pause end ");

    }

    /**
     * Clears the flag and wakes the step waiting in scanNextApp, if any; notify wakes one waiter,
     * which matches the single scan thread.
     */
    public void resume(){
        LogHelper.log(TAG, "resume start ");
        synchronized (mPauseLock) {
            mPaused = false;
            mPauseLock.notify();
        }
        LogHelper.log(TAG, "resume  end ");

    }

    /**
     * Shares the object lock with scanNextApp's main block, so an app added from another thread
     * never changes the list in the middle of a step.
     */
    public synchronized void addApp(String packageName){
        if(!mApps.contains(packageName)) mApps.add(packageName);
    }


    private void startScanning(){
        LogHelper.log(TAG, "startScanning ");
        synchronized (mScanning){
            if(!mScanning){
                mScanning = true;
                // Replaces the list with a fresh set of enabled user apps, so apps added earlier
                // through addApp are folded into this snapshot.
                mApps = SystemUtil.getUserApps(mContext);
                mCurrentAppIndex = -1;

                mScheduler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scanNextApp();
                    }
                }, SCAN_PERIOD);
            }
        }
    }

    private synchronized void stopScanning(){
        LogHelper.log(TAG, "stopScanning ");
        if(mScanning){
            mScanning = false;
            mApps.clear();
            // Drops the pending step so the chain ends; a step already running finishes its
            // current app first.
            mScheduler.removeCallbacksAndMessages(null);

            LogHelper.log(TAG, "mPaused start ");
            synchronized (mPauseLock) {
                // Releases a step that is waiting in a pause; it then finds mScanning false and
                // posts nothing, which ends the chain.
                if(mPaused){
                    mPaused = false;
                    mPauseLock.notify();
                }
            }
            LogHelper.log(TAG, "stopScanning end");
        }
    }

    private void scanNextApp(){
        LogHelper.log(TAG, "scanNextApp ");

        LogHelper.log(TAG, "mPaused " + mPaused );
        synchronized (mPauseLock) {
            // Runs on the scheduler thread, so while paused no later step can run either; a loop
            // is used so a wake-up with the flag still set waits again.
            while (mPaused) {
                try {
                    mPauseLock.wait();
                } catch (InterruptedException e) {
                    LogHelper.logx(e);
                }
            }
        }

        synchronized (this) {
            LogHelper.log(TAG, "mScanning " + mScanning );
            // An empty list, e.g. after its only app was uninstalled, has no app to step to.
            if(mScanning && !mApps.isEmpty()){
                mCurrentAppIndex++;

                // Wraps past the end, e.g. with five apps, index 4 becomes 5 and then 0.
                if(mCurrentAppIndex >= mApps.size()){
                    mCurrentAppIndex = 0;
                }

                LogHelper.log(TAG, "mCurrentAppIndex "+ mCurrentAppIndex);
                String app = mApps.get(mCurrentAppIndex);
                LogHelper.log(TAG, "app " + app);

                long lastScanTime = App.settings().getAppLastScanTime(app);
                LogHelper.log(TAG, "lastScanTime "+ lastScanTime);

                long timeElapsedSinceLastScan = System.currentTimeMillis() - lastScanTime;

                boolean skip = false;
                if(!PackageHelper.isPackageInstalled(mContext, app)){
                    // The next app moves into this index, so the index steps back to reach it next.
                    mApps.remove(app);
                    mCurrentAppIndex--;
                    skip = true;
                }else if(timeElapsedSinceLastScan < APP_SCAN_DELAY){
                    LogHelper.log(TAG, "throttling" );
                    skip = true;
                }else{
                    // Apps in the ignored list get no scan but still count as scanned, so the next
                    // step waits the full three minutes.
                    if(!IgnoredAppDB.i().exists(app)){
                        ThreatAppEntity lastThreat = ThreatAppDB.i().getOneByPackage(app);
                        ThreatInfo threatInfo = null;

                        if(lastThreat != null){
                            threatInfo = lastThreat.getInfo();
                        }

                        // The stored threat info, if any, is passed in so the scan can be compared
                        // against what was found before.
                        ThreatInfo info = mScanManager.scanApp(app, threatInfo);
                        if ( !info.isSafe()){
                            ThreatAppEntity threatAppEntity = ThreatAppEntity.createFromInfo(info);

                            // The global threat state only ever rises here, to the highest state
                            // seen.
                            if(info.getState() > App.settings().getThreatState()){
                                App.settings().setThreatState(info.getState());
                            }

                            if(lastThreat == null){
                                threatAppEntity.save();
                                mThreatAlertManager.alertThreat(threatAppEntity);

                            }else{
                                // A threat already on record is updated and alerted again only
                                // when its signals changed, so an unchanged threat does not alert
                                // on every round.
                                if (!threatAppEntity.hasSameSignals(lastThreat)) {
                                    lastThreat.importInfo(threatAppEntity).save();
                                    mThreatAlertManager.alertThreat(threatAppEntity);
                                }
                            }

                        }
                    }
                }

                // The last index, including one reached after a removal, goes to the end-of-round
                // branch instead of stepping on.
                if(mCurrentAppIndex < mApps.size()-1){
                    if(skip){
                        mScheduler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scanNextApp();
                            }
                        }, SCAN_SKIP_PERIOD);
                    }else{
                        mScheduler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scanNextApp();
                            }
                        }, SCAN_PERIOD);
                    }
                }else {
                    // End of the round: wait until the earliest app is due for a new scan
                    long sleepDelay = Integer.MAX_VALUE;
                    for(String appPackage : mApps){
                        long lastAppScanTime = App.settings().getAppLastScanTime(appPackage);
                        // Time left until this app is due; e.g. scanned 20 hours ago gives
                        // 86,400,000 - 72,000,000 = 14,400,000 ms, four hours.
                        long sleep = APP_SCAN_DELAY-(System.currentTimeMillis()-lastAppScanTime);
                        if(sleep < sleepDelay){
                            sleepDelay = sleep;
                        }
                    }
                    LogHelper.log(TAG, "sleepDelay " + sleepDelay);
                    LogHelper.log(TAG, "mCurrentAppIndex "+ mCurrentAppIndex);
                    // Overdue apps give a negative value, which becomes an immediate post; the
                    // next step then wraps to index 0 and the throttle decides again per app.
                    sleepDelay  = sleepDelay<0?0:sleepDelay;
                    mScheduler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scanNextApp();
                        }
                    }, sleepDelay);
                }
            }
        }
    }


    private  void startThreads(){
        try{
            mThread = new HandlerThread("");
            mThread.start();
            mAsyncHandler = new Handler(mThread.getLooper());
            // Both handlers share one looper, so every step runs in order on this single thread.
            mScheduler = new Handler(mThread.getLooper());

        }catch(Exception e){
            LogHelper.logx(e);
        }
    }

    private void stopThreads(){

        try{
            if(mThread!=null){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
                    // quitSafely lets messages already due run before the looper ends, while quit
                    // drops everything still queued.
                    mThread.quitSafely();
                }else{
                    mThread.quit();
                }
                mThread = null;
            }

            if(mAsyncHandler!=null){
                mAsyncHandler.removeCallbacksAndMessages(null);
                mAsyncHandler = null;
            }

            if(mScheduler!=null){
                mScheduler.removeCallbacksAndMessages(null);
                mScheduler = null;
            }

        }catch(Exception e){
            LogHelper.logx(e);
        }
    }


}
