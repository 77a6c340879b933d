/*
 * Checks one installed package for three risk signals and returns them in a ThreatInfo: installed
 * from outside a store, no enabled launcher entry, and not found on the store details page.
 * scanApp first settles the install origin, then skips further checks for pre-whitelisted packages
 * and for store-installed packages with stock prefixes. Otherwise it records a scan time, checks
 * visibility and, for sideloaded apps or ones at least two whole hours old, probes the store page.
 * A previous ThreatInfo, when given, supplies fallback answers for checks that cannot reach a
 * verdict.
 */
package com.privenex.security.logic;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.privenex.security.App;
import com.privenex.security.model.ThreatInfo;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PackageHelper;

import java.util.ArrayList;
import java.util.List;

public class ScanManager {
    public static String TAG = ScanManager.class.getSimpleName();
    /**
     * Taken from App when the instance is constructed, so App's context must be available by then.
     */
    Context mContext  = App.getContext();
    Handler mHandler;
    List<String>mPreWhitelistedApps;
    static String GOOGLE_PLAY_PACKAGE = "com.android.vending";
    static String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";
    /**
     * The package name is appended as is, e.g. com.example.app gives
     * ...details?id=com.example.app.
     */
    static String GOOGLE_PLAY_DETAILS_URL = "https://play.google.com/store/apps/details?id=";
    public interface ScanCallback{
        void onScanCompleted(ThreatInfo threatInfo);
    }
    /**
     * Without a handler, new Handler() binds to the calling thread's Looper, so that thread must
     * have one.
     */
    public ScanManager(Handler handler) {
        if(handler != null)
            mHandler = handler;
        else
            mHandler = new Handler();

    mPreWhitelistedApps = new ArrayList<>();
        loadPreWhitelistedApps();
    }

    private void loadPreWhitelistedApps(){
    }

    /**
     * prevThreatInfo may be null; the result carries details only when at least one flag is set,
     * otherwise it is the no-argument ThreatInfo.
     */
    public ThreatInfo scanApp(String packageName, ThreatInfo prevThreatInfo)
    {
        boolean unknownSource = false;
        boolean preWhitelisted = false;

        boolean hiddenApp = false;
        boolean banned =false;


        if(mPreWhitelistedApps.contains(packageName)) {
            unknownSource = false;
            preWhitelisted = true;
        }else{

            boolean installedFromMarket = false;
            // The previous verdict becomes the fallback, e.g. a previous unknownSource of true
            // gives a default of false; with no history the app is presumed store-installed.
            if(prevThreatInfo != null)
                installedFromMarket = !prevThreatInfo.unknownSource;
            else
                installedFromMarket = true;

            unknownSource = !isInstalledFromMarket(mContext,packageName, installedFromMarket);
        }

        // Plain prefix match, so any name starting with android, such as androidx.demo, counts as
        // stock too.
        boolean isStockApp = packageName.startsWith("com.android")
                || packageName.startsWith("com.google")
           || packageName.startsWith("android") ;

        // Stock prefixes skip the checks only when installed from a store; a sideloaded com.google
        // package still gets the full scan.
        if( preWhitelisted || (!unknownSource && isStockApp)){
            // whitelisted, or stock app installed from the market: nothing to check
        }else{
            // The scan time is stored before any check, so it is recorded even if later steps find
            // nothing.
            App.settings().setAppLastScanTime(packageName, System.currentTimeMillis());
            hiddenApp = isHidden(packageName);
            // Whole hours, truncated, e.g. installed 90 minutes ago gives 1, which fails
            // ageHours>1, so a store-installed app is looked up only from 120 minutes on.
            long ageHours = (System.currentTimeMillis()-PackageHelper.getAppFirstInstallTime(mContext, packageName))/(1000*60*60);
            if( unknownSource || ageHours>1) {
                boolean defaultValue = false;
                // Used when offline or when the probe throws: it keeps the previous listing
                // verdict, or assumes listed with no history.
                if(prevThreatInfo != null)
                    defaultValue = !prevThreatInfo.banned;
                else
                    defaultValue =true;

                banned = !isAvailableOnMarket(packageName, defaultValue);

            }
        }

        // Any one flag yields a detailed result, e.g. hidden but store-installed and listed gives
        // ThreatInfo(pkg, false, false, true).
        if(unknownSource || hiddenApp || banned)
        return new ThreatInfo(packageName, banned, unknownSource,hiddenApp);
	else
        return new ThreatInfo();

    }

    /**
     * Offline, or when the request throws, returns defaultValue unchanged. Online, only HTTP 200
     * for the store page counts as available.
     */
    private boolean isAvailableOnMarket(String packageName, boolean defaultValue)
    {
        boolean available = defaultValue;
        String url = GOOGLE_PLAY_DETAILS_URL+packageName;
        // Checking connectivity first lets an offline device skip the 2000 ms probe.
        if( NetworkHelper.isOnline(mContext))
           available = NetworkHelper.isUrlReachable(url, 2000,defaultValue);
        return available;
    }


    /**
     * Reports hidden when there is no launch intent or its launcher activity is explicitly
     * disabled; an exception is logged and reported as not hidden.
     */
    public boolean isHidden(String packageName){
        boolean hidden = true;
        LogHelper.log(TAG, "isHidden");
	try {
        PackageManager pm = mContext.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(packageName);
        if (intent == null) {
            LogHelper.log(TAG, "Launch intent null");
            return hidden;
        }
        // Only the explicit DISABLED state counts; DEFAULT, ENABLED or DISABLED_USER leave the app
        // visible.
        ComponentName name = new ComponentName(packageName, intent.getComponent().getClassName());
        int flag = pm.getComponentEnabledSetting(name);
        if (flag == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            LogHelper.log(TAG, "getComponentEnabledSetting disabled ");
            return hidden;
        }
	 }	catch (Exception e) {
                LogHelper.logx(e);
            }
        return false;
    }

    /**
     * defaultValue is the fallback answer when the origin can't be determined; nothing is fetched
     * online here.
     */
    public static boolean isInstalledFromMarket(Context context, String packageName, boolean defaultValue) {
        LogHelper.log(TAG, "installedFromMarket  " + packageName);
        boolean result = false;
        try {
            PackageManager pm = context.getPackageManager();

            // A missing package, including the store app or Play services, throws
            // NameNotFoundException, which the catch turns into defaultValue.
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            PackageInfo playPackageInfo = pm.getPackageInfo(GOOGLE_PLAY_PACKAGE, 0);
            PackageInfo playServicesPackageInfo = pm.getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            // A disabled store app makes every package count as store-installed.
            if( !playPackageInfo.applicationInfo.enabled)
               return  true;

            // no installer recorded and the app is older than the Play Store update: keep the default
            if (playServicesPackageInfo.firstInstallTime != playServicesPackageInfo.lastUpdateTime) {
                if(  null==context.getPackageManager().getInstallerPackageName(packageName) ){
                    // The comparison uses the store app's last update time, not Play services'.
                    if(packageInfo.lastUpdateTime<playPackageInfo.lastUpdateTime){
                        return  defaultValue;
                    }
                }
	      }

            // The package name of the app that has installed your app
            final String installer = context.getPackageManager().getInstallerPackageName(packageName);

            LogHelper.log(TAG, "installedFromMarket installer "+installer);
            // Any recorded installer counts as a store at first, e.g. com.android.vending gives
            // true; the checks below then veto the system installer and adb.
            result = !TextUtils.isEmpty(installer);

            // From Nougat on, installs through the system package installer are treated as
            // sideloaded.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    && (TextUtils.equals(installer,"com.google.android.packageinstaller")
                    || TextUtils.equals(installer,"com.android.packageinstaller"))){
                // means packageInstaller
                result = false;
            }

            // An installer recorded as adb returns false at once.
            if(installer!= null && TextUtils.equals(installer,"adb")){
                return false;
            }
        } catch (Exception e) {
                // Any failure falls back to the caller's default rather than false.
                result = defaultValue;
                LogHelper.logx(e);
            }

        return result;
    }

}
