/*
 * Answers package questions through the PackageManager: whether an app is enabled, a system app or
 * stopped, and which enabled apps are user or system apps. Each lookup catches and logs failures,
 * such as a package that is not installed, and falls back to a fixed default. The user-app list
 * feeds the scan radar's rounds, so what it excludes is never scanned there.
 */
package com.privenex.security.logic;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.privenex.security.App;
import com.privenex.taflib.helpers.LogHelper;

import java.util.ArrayList;
import java.util.List;

public class SystemUtil {
    public static String TAG = SystemUtil.class.getSimpleName();

    /**
     * Returns false when the package cannot be looked up, so an uninstalled app reads as not
     * enabled.
     */
    public static boolean isAppEnabled(String packageName){
        boolean exist = false;
        PackageManager pm = App.getContext().getPackageManager();
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            exist = appInfo.enabled;
        } catch (Exception e) {
            LogHelper.logx(e);
        }

        return exist;
    }


    

    /**
     * Updated system apps count as system apps; a failed lookup gives false.
     */
    public static boolean isSystemApp(String packageName){

        boolean isSystemApp = false;
        PackageManager pm = App.getContext().getPackageManager();
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            isSystemApp = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                || (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;

        } catch (Exception e) {
            LogHelper.logx(e);
        }

        return isSystemApp;
    }



    /**
     * Defaults to true, so a package that cannot be looked up reads as stopped.
     */
    public static boolean isAppStopped(String packageName){
        boolean stopped = true;
        PackageManager pm = App.getContext().getPackageManager();
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            stopped  = (appInfo.flags & ApplicationInfo.FLAG_STOPPED)!=0;

        } catch (Exception e) {
            LogHelper.logx(e);
        }

        return stopped;
    }

    /**
     * Keeps enabled packages whose flags mark neither system nor updated system, leaving out this
     * app's own package; a package that fails lookup is logged and left out while the loop goes
     * on.
     */
    public static List<String> getUserApps(Context context){
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        List<String> packageNames = new ArrayList<>();

        for (PackageInfo packageInfo : packageInfos) {
            try {
                if(packageInfo.packageName != null && !packageInfo.packageName.isEmpty()
                        && !context.getPackageName().equals(packageInfo.packageName)){
                    ApplicationInfo app = packageManager.getApplicationInfo(packageInfo.packageName, 0);
                    if( app.enabled  ){
                        if((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0
                                && (app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0){
                            // we want only user apps
                            packageNames.add(packageInfo.packageName);
                        }


                    }
                }
            } catch (Exception e) {
                LogHelper.logx(e);
            }
        }
        return packageNames;
    }

    /**
     * Unlike getUserApps, a package must also have a launch intent, so system components with no
     * launcher entry are left out.
     */
    public static List<String> getSystemApps(Context context){
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        List<String> packageNames = new ArrayList<>();

        for (PackageInfo packageInfo : packageInfos) {
            try {
                if(packageInfo.packageName != null && !packageInfo.packageName.isEmpty()
                        && !context.getPackageName().equals(packageInfo.packageName)){
                    if(context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) != null){
                        ApplicationInfo app = packageManager.getApplicationInfo(packageInfo.packageName, 0);
                        if( app.enabled  ){
                            if((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                                    || (app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0){
                                packageNames.add(packageInfo.packageName);
                            }


                        }
                    }
                }
            } catch (Exception e) {
                LogHelper.logx(e);
            }
        }
        return packageNames;
    }

}
