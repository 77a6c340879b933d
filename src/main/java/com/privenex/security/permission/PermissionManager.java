/*
 * Static permission helpers: requesting and checking the storage permissions through
 * EasyPermissions, checking usage-stats access through AppOpsManager, and building a plain dialog
 * that runs a callback when confirmed.
 */
package com.privenex.security.permission;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;

import com.privenex.security.App;
import com.privenex.security.R;
import com.privenex.taflib.helpers.ResHelper;
import com.privenex.taflib.helpers.ThemeHelper;

public class PermissionManager
{
    public static String TAG = PermissionManager.class.getSimpleName();

    /**
     * Read and write are requested and checked together, so both must be granted for
     * hasStoragePermissionsGranted to return true.
     */
    public static final String[]  STORAGE_PERMISSIONS = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};


    public static void requestStoragePermissions(Context context, PermissionCallbacks callbacks )
    {
        // Request code 11 is the one EasyPermissions hands back to the callbacks for this request.
        EasyPermissions.requestPermissions(callbacks,  context.getResources().getString(R.string.permission_storage_request),
                11 , STORAGE_PERMISSIONS);
    }

    public static boolean hasStoragePermissionsGranted()
    {
        return EasyPermissions.hasPermissions(App.getContext(), STORAGE_PERMISSIONS);
    }



    /**
     * Below Lollipop this returns true. Otherwise the app-op mode decides: MODE_ALLOWED gives
     * true, MODE_DEFAULT falls back to whether PACKAGE_USAGE_STATS is held, and any other mode
     * gives false.
     */
    public static boolean hasUsageStatsPermissionGranted ()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return  true;

        boolean granted = false;

        AppOpsManager appOps = (AppOpsManager) App.getContext().getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid()
                ,App.getContext().getPackageName());
        if (mode == AppOpsManager.MODE_DEFAULT) {
            granted = (App.getContext().checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS)
                    == PackageManager.PERMISSION_GRANTED);
        } else {
            granted = (mode == AppOpsManager.MODE_ALLOWED);
        }

        return  granted;
    }


    /**
     * Builds but does not show the dialog: the title is the app name, the message comes from
     * descResId, the icon is the launcher icon, and the theme is taken from the customDialog
     * attribute. Its only button is the positive one, which runs callback, so callback must not be
     * null.
     */
    public static  AppCompatDialog createRequestPermissionDialog(Activity activity, int descResId, int okResId, final Runnable callback)
    {

        String title  = ResHelper.getResString(App.getContext(), R.string.app_name);
        String description  = App.getContext().getString(descResId);
        int id = ThemeHelper.getResourceId(activity, R.attr.customDialog);
        AlertDialog.Builder builder = new AlertDialog.Builder( activity, id);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(title);
        builder.setMessage(description);

        builder.setPositiveButton(okResId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.run();
            }
        });

        return builder.create();
    }
}
