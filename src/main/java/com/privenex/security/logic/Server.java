/*
 * Runs as a foreground Android service that turns protection on and off through start intents.
 * Each start command is queued as a task on a single background handler, which dispatches
 * activate, deactivate or recover. Activation starts the scan radar, registers receivers for
 * screen changes and added packages, subscribes to the event bus and listens for preference
 * changes; deactivation undoes these and stops the service. Screen off pauses the radar and any
 * other screen action resumes it, while a new install is scanned at once and added to the radar's
 * list. mActivated guards these steps and the public actions are synchronized on the service.
 */
package com.privenex.security.logic;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;

import com.privenex.security.App;
import com.privenex.security.db.DbHelper;
import com.privenex.security.db.IgnoredAppDB;
import com.privenex.security.db.ThreatAppEntity;
import com.privenex.security.events.OnAppInstalledEvent;
import com.privenex.security.model.ThreatInfo;
import com.privenex.security.prefs.SettingsHelper;
import com.privenex.taflib.helpers.BasePrefsHelperMultiProcess;
import com.privenex.taflib.helpers.LogHelper;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

public class Server extends Service implements BasePrefsHelperMultiProcess.PrefsListener {
    public static String TAG = Server.class.getSimpleName();

    public static String EXTRA_ARGS =  "extraArgs";
    public static String KEY_RECEIVER = "dataReceiver";
    public static String KEY_RESULT = "dataResult";
    public static String KEY_STATE = "dataState";

    public static String KEY_ERROR = "keyError";

    /**
     * These names are prefixed with the app's package name, read through the application context
     * when the class is first loaded.
     */
    public static String ARG_FROM_WIDGET = App.getContext().getPackageName() + ".arg.fromWidget";
    public static String ARG_FROM_NOTIFICATION = App.getContext().getPackageName() + ".arg.fromNotification";
    public static String ARG_APP = App.getContext().getPackageName() + ".arg.app";

    public static String ACTION_ACTIVATE = App.getContext().getPackageName() + ".action.activate";
    public static String ACTION_DEACTIVATE = App.getContext().getPackageName() + ".action.deactivate";
    public static String ACTION_RECOVER = App.getContext().getPackageName() + ".action.recover";



    Context mContext;
    ScanManager mScanManager;
    boolean mActivated;
    protected volatile HandlerThread mThread = null;
    protected volatile Handler mAsyncHandler = null;
    ThreatAlertManager mThreatAlertManager;
    ScanRadar mScanRadar;
    OnAppInstalledReceiver mOnInstallAppReceiver;



    @Override
    public void onCreate() {
        LogHelper.log(TAG, "onCreate");

        mContext = getApplicationContext();

        // Called first, because a service started with startForegroundService must enter the
        // foreground promptly. The same notification id is reused wherever the notification is
        // updated.
        startForeground(NotificationUtil.SERVER_NOTIFICATION_ID, NotificationUtil.buildEmptyNotification(mContext));

        super.onCreate();
        init();
    }


    /**
     * The scan and alert managers share the service's single background handler, while the radar
     * builds its own thread when started.
     */
    private void init(){
        startThreads();

        mActivated = false;

        mScanManager = new ScanManager(mAsyncHandler);

        mThreatAlertManager = new ThreatAlertManager(mContext, mAsyncHandler);
        mScanRadar = new ScanRadar(mScanManager, mThreatAlertManager);

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // On Android 9 and later the foreground notification is replaced by the full one at every
        // start command.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            startForeground(NotificationUtil.SERVER_NOTIFICATION_ID, NotificationUtil.buildNotification(mContext));
        }

        String action = null;
        ResultReceiver receiver = null;
        // A sticky service restarted by the system receives a null intent; it is treated as a
        // recover request so earlier protection is restored.
        if(intent == null){
            LogHelper.log(TAG, "onStartCommand   intent is null");
            action = ACTION_RECOVER;
            intent = new Intent(action);
        }else{
            LogHelper.log(TAG, "onStartCommand   action : " + intent.getAction());
            action = intent.getAction();
            receiver = intent.getParcelableExtra(KEY_RECEIVER);
        }

        if(action != null){
            try{
                if(action == null){
                    throw new Exception("Action is null");
                }
                // Actions are queued on the background thread, so they run one at a time, off the
                // main thread, in arrival order.
                mAsyncHandler.post(new ProcessActionTask(this, intent, receiver));
            }catch (Exception e){
                LogHelper.logx(e);
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, which leads to
        // the null-intent path above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        LogHelper.log(TAG, "onDestroy");
        super.onDestroy();
        stopThreads();
    }



    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Only a language change matters here: the localized context is rebuilt and handed to the
     * alert manager, and the notification is redrawn in the new language.
     */
    @Override
    public void onPrefChanged(String prefKey) {
        if (prefKey.equals(SettingsHelper.KEY_PREF_LANGUAGE)) {
            mContext = App.getLocalizedContext();
            mThreatAlertManager.updateContext(mContext);
            NotificationUtil.notify(mContext, NotificationUtil.SERVER_NOTIFICATION_ID, NotificationUtil.buildNotification(mContext));

        }
    }

    /**
     * Runs on the background handler because scanning and database writes must stay off the
     * posting thread.
     */
    public void onEvent(final OnAppInstalledEvent e){
        LogHelper.log(TAG, "AppInstalledEvent");
        final String app = e.getPackage();

        mAsyncHandler.post(new Runnable() {
            @Override
            public void run() {
                // A reinstalled app is removed from the ignored list so it is scanned and alerted
                // like any new app.
                IgnoredAppDB.i().delete(app);

                // No earlier threat info is passed, and an unsafe result is saved and alerted
                // without comparing to any stored record.
                ThreatInfo info = mScanManager.scanApp(app, null);
                if ( !info.isSafe()){
                    ThreatAppEntity threatAppEntity = ThreatAppEntity.createFromInfo(info).save();

                    if(info.getState() > App.settings().getThreatState()){
                        App.settings().setThreatState(info.getState());
                    }

                    mThreatAlertManager.alertThreat(threatAppEntity);
                }
                mScanRadar.addApp(app);
            }
        });
    }


    /**
     * Holds the service through a weak reference, so a task still queued does not keep a destroyed
     * service alive; if it was collected, the task does nothing.
     */
    protected static class ProcessActionTask implements Runnable {
        WeakReference<Server> outerPtr;
        Intent intent;
        ResultReceiver receiver;

        public ProcessActionTask(Server service, Intent intent, ResultReceiver receiver) {
            outerPtr = new WeakReference<>(service);
            this.intent = intent;
            this.receiver = receiver;
        }

        @Override
        public void run() {
            Server outer = outerPtr.get();
            if(outer != null) {

                // Each action first refreshes the localized context and redraws the notification,
                // so text follows the current language.
                outer.mContext = App.getLocalizedContext();
                NotificationUtil.notify(outer.mContext, NotificationUtil.SERVER_NOTIFICATION_ID, NotificationUtil.buildNotification(outer.mContext));

                outer.processAction(intent, receiver);
            }
        }
    }


    /**
     * After reloading the database, a service that is not activated stops itself.
     */
    public  synchronized boolean reloadDB(ResultReceiver receiver){
        boolean success = false;
        try{
            DbHelper.reloadInstance();
            if(!mActivated){
                unloadAction(null, null);
            }
            success = true;
        }catch(Exception e){
            LogHelper.logx(e);
        }
        return success;
    }
    /**
     * Only acts when not activated: it activates when protection is enabled in settings and start
     * conditions hold, and otherwise stops the service. Returns true unless an exception is
     * thrown.
     */
    public  synchronized boolean recoverAction(ResultReceiver receiver){

        boolean success = false;

        try{
            if(!mActivated){
                if(ServerManager.hasStartConditions()
                        && App.settings().getProtectionEnabled()
                ){
                    activateAction(null, null);
                }else{
                    unloadAction(null, null);
                }
            }
            success = true;
        }catch(Exception e){
            LogHelper.logx(e);
        }
        return success;
    }

    public synchronized boolean unloadAction(Intent intent, ResultReceiver receiver){
        LogHelper.log(TAG, "unloadAction");
        boolean success = false;
        try{
            stopSelf();
            success = true;
        }catch(Exception e){
            LogHelper.logx(e);
        }
        return success;
    }

    /**
     * Returns true at once if already activated. Settings are marked enabled only after every
     * registration succeeded; any exception is logged and false is returned.
     */
    public  synchronized boolean activateAction(Intent intent, ResultReceiver receiver){
        LogHelper.log(TAG, "activateAction");

        boolean success = false;
        try{
            if(mActivated) return true;

            mThreatAlertManager.updateContext(mContext);
            registerScreenReceiver();
            mScanRadar.start();

            mOnInstallAppReceiver = new OnAppInstalledReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addDataScheme("package");
            registerReceiver(mOnInstallAppReceiver, filter);
            EventBus.getDefault().register(this);

            App.settings().setProtectionEnabled(true);
            App.settings().setServerActivated(true);
            App.settings().addPrefsListener(this);

            mActivated = true;

            success = true;
        }catch(Exception e){
            LogHelper.logx(e);
        }

        return success;

    }


    /**
     * Tears down in roughly the reverse order of activation, then always stops the service, even
     * when it was not activated.
     */
    public synchronized boolean deactivateAction(Intent intent, ResultReceiver receiver){
        LogHelper.log(TAG, "deactivateAction");

        boolean success = false;
        try{
            if(mActivated){
                unregisterScreenReceiver();
                mScanRadar.stop();
                ThreatAlertManager.clear();
                unregisterReceiver(mOnInstallAppReceiver);
                EventBus.getDefault().unregister(this);

                App.settings().setServerActivated(false);
                App.settings().setProtectionEnabled(false);

                App.settings().removePrefsListener(this);
                mActivated = false;
            }
            unloadAction(null, null);

            success = true;
        }catch(Exception e){
            LogHelper.logx(e);
        }
        return success;
    }

    /**
     * Matches the action string exactly; an action other than the three known ones is ignored, and
     * true is returned in every case.
     */
    protected boolean processAction(Intent intent, ResultReceiver receiver){
        if(intent.getAction().equals(ACTION_ACTIVATE)){
            activateAction(intent, receiver);

        }else if(intent.getAction().equals(ACTION_DEACTIVATE)){
            deactivateAction(intent, receiver);

        }else if(intent.getAction().equals(ACTION_RECOVER)){
            recoverAction(receiver);
        }
        return true;
    }


    void processScreenIntent(String action){

        LogHelper.log(TAG, "processScreenIntent  " + action);
        if(mActivated){

            // Screen on and user present both resume, so unlocking resumes scanning even if the
            // screen-on broadcast was missed.
            if(action.equals(Intent.ACTION_SCREEN_OFF)){
                mScanRadar.pause();
            }else{
                mScanRadar.resume();
            }
        }
    }


    void registerScreenReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);

        registerReceiver(mScreenReceiver, filter);
    }

    void unregisterScreenReceiver(){
        // unregisterReceiver throws when the receiver is not registered; that case is logged and
        // ignored.
        try{
            unregisterReceiver(mScreenReceiver);
        }catch(Exception e){
            LogHelper.log(TAG, "");
        }
    }


    BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // Runs on the main thread; pause and resume only flip a flag, so this returns quickly.
            if(intent == null || intent.getAction()==null) return;
            processScreenIntent(intent.getAction());

        }
    };


    /**
     * Reports with error code 0.
     */
    protected void sendResult(ResultReceiver receiver, int code, boolean success){
        sendResult(receiver, code, success, 0);

    }

    /**
     * The result travels back in a Bundle under KEY_RESULT and KEY_ERROR; receiver must not be
     * null, as send is called on it directly.
     */
    protected void sendResult(ResultReceiver receiver, int code, boolean success, int error){
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_RESULT, success);
        bundle.putInt(KEY_ERROR, error);

        receiver.send(code, bundle);

    }


    private  void startThreads(){
        try{
            mThread = new HandlerThread("");
            mThread.start();

            mAsyncHandler = new Handler(mThread.getLooper());
        }catch(Exception e){
            LogHelper.logx(e);
        }
    }

    private void stopThreads(){

        try{
            if(mThread!=null){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
                    mThread.quitSafely();
                }else{
                    mThread.quit();
                }

                mThread = null;
            }

            if(mAsyncHandler!=null){
                mAsyncHandler = null;
            }
        }catch(Exception e){
            LogHelper.logx(e);
        }
    }

    protected  Context getContext() {
        return mContext;
    }

}
