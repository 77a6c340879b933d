/*
 * Runtime-permission helper that checks, requests and reports permissions for a host that is an
 * Activity or a support Fragment. A request first drops the permissions already granted. It then
 * either asks the system for the rest or, when any of them calls for a rationale, shows a dialog
 * that asks on its positive button and reports denial on its negative one. Results the host
 * receives are split into granted and denied lists and passed to the PermissionCallbacks. After a
 * denial, checkDeniedPermissionsNeverAskAgain can offer a dialog that opens the app's system
 * settings page.
 */
package com.privenex.security.permission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.privenex.security.R;

import java.util.ArrayList;
import java.util.List;

public class EasyPermissions
{
    private static final String TAG = "EasyPermissions";


    /**
     * getHost must return an Activity or a support Fragment; the request and result methods take
     * the host from here and throw IllegalArgumentException for anything else, null included.
     */
    public interface PermissionCallbacks
    {
        void onPermissionsGranted(int requestCode, List<String> perms);
        void onPermissionsDenied(int requestCode, List<String> perms);
        Object getHost();
    }

    /**
     * Below Android M permissions are granted at install, so this returns true at once. Otherwise
     * it fails on the first permission not granted; an empty list gives true.
     */
    public static boolean hasPermissions(Context context, String... perms)
    {
        if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
            Log.w(TAG, "hasPermissions: API version < M, returning true by default");
            return true;
        }

        for (String perm : perms)
        {
            boolean  hasPerm = (ContextCompat.checkSelfPermission(context, perm)
                    == PackageManager.PERMISSION_GRANTED);

            if (!hasPerm)
                return false;
        }

        return true;
    }


    /**
     * Uses the library's OK and Cancel strings as the dialog button labels.
     */
    public static void requestPermissions( PermissionCallbacks callbacks,
                                           String rationale, int requestCode,
                                           String... perms)
    {
        requestPermissions(callbacks, rationale,
                R.string.tafDialog_ok, R.string.tafDialog_cancel, requestCode, perms);
    }
    public static void requestPermissions( final PermissionCallbacks callbacks,
                                           String rationale,
                                           @StringRes int positiveButton, @StringRes int negativeButton,
                                           final int requestCode, final String... perms)
    {
        final Object host = callbacks.getHost();

        // Throws before any check when the host type is not supported.
        checkCallingObjectSuitability(host);

        final Activity activity = getActivity(host);

        // A Fragment not attached to an Activity gives null here, and then nothing is requested
        // and no callback fires.
        if(null != activity){

            final List<String> deniedPerms = new ArrayList<>();
            for (String perm : perms)
            {
                // Permission grants are per app, so the application context gives the same answer
                // as the activity.
                boolean hasPerm = (ContextCompat.checkSelfPermission(activity.getApplicationContext(), perm)
                        == PackageManager.PERMISSION_GRANTED);
                if (!hasPerm)
                    deniedPerms.add(perm);
            }

            // When every permission is already held nothing happens, and onPermissionsGranted is
            // not called for them.
            if(!deniedPerms.isEmpty()){
                boolean shouldShowRationale = false;
                for(String perm: deniedPerms){
                    // One denied permission that needs a rationale is enough to show the dialog;
                    // once the flag is true, the || skips further lookups.
                    shouldShowRationale = shouldShowRationale || shouldShowRequestPermissionRationale(host, perm);
                }
                // Only the still-denied permissions are requested, so a result never lists those
                // already held.
                final String[] deniedPermsArr = deniedPerms.toArray(new String[]{});
                if(shouldShowRationale){
                    new AlertDialog.Builder(activity)
                            .setMessage(rationale)
                            .setPositiveButton(positiveButton,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            executePermissionsRequest(host, deniedPermsArr, requestCode);
                                        }
                                    })
                            .setNegativeButton(negativeButton,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Cancelling reports every denied permission as denied
                                            // without asking the system.
                                            callbacks.onPermissionsDenied(requestCode, deniedPerms);
                                        }
                                    }).create().show();
                }else{
                    executePermissionsRequest(host, deniedPermsArr, requestCode);
                }


            }

        }
    }



    /**
     * permissions and grantResults are read by the same index, so grantResults must be at least as
     * long. Example: [A, B] with [GRANTED, DENIED] calls onPermissionsGranted with [A] and then
     * onPermissionsDenied with [B]; an empty list skips its callback.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                  int[] grantResults, PermissionCallbacks callbacks)
    {

        checkCallingObjectSuitability(callbacks.getHost());

        // Make a collection of granted and denied permissions from the request.
        ArrayList<String> granted = new ArrayList<>();
        ArrayList<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            String perm = permissions[i];
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(perm);
            } else {
                denied.add(perm);
            }
        }

        // Report granted & denied permissions to callback
        if (!granted.isEmpty()) {
            callbacks.onPermissionsGranted(requestCode, granted);
        }

        if (!denied.isEmpty()) {
            callbacks.onPermissionsDenied(requestCode, denied);
        }
    }


    /**
     * Looks for the first denied permission whose rationale flag is false, which the platform
     * reports once the user has chosen not to be asked again. It shows one dialog whose positive
     * button opens this app's details page in system settings, and returns true. It also returns
     * true with no dialog when no Activity is reachable, and false when every permission still
     * allows a rationale or the list is empty.
     */
    public static boolean checkDeniedPermissionsNeverAskAgain(PermissionCallbacks callbacks,
                                                              String rationale,
                                                              @StringRes int positiveButton,
                                                              @StringRes int negativeButton,
                                                              final List<String> deniedPerms) {
        final Object host = callbacks.getHost();
        boolean shouldShowRationale;
        for (String perm : deniedPerms) {
            shouldShowRationale = shouldShowRequestPermissionRationale(host, perm);
            if (!shouldShowRationale) {
                final Activity activity = getActivity(host);
                if (activity == null) {
                    return true;
                }
                new AlertDialog.Builder(activity)
                        .setMessage(rationale)
                        .setPositiveButton(positiveButton,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                                        activity.startActivity(intent);
                                    }
                                })
                        .setNegativeButton(negativeButton,
                                null)
                        .create()
                        .show();
                return true;
            }
        }
        return false;
    }





    /**
     * Asks the host whether the system wants a rationale shown; hosts of any other type give
     * false.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static boolean shouldShowRequestPermissionRationale(Object host, String perm)
    {
        if (host instanceof Activity)
        {
            return ActivityCompat.shouldShowRequestPermissionRationale((Activity) host, perm);

        }
        else if (host instanceof Fragment)
        {
            return ((Fragment) host).shouldShowRequestPermissionRationale(perm);

        }
        else if (host instanceof Fragment)
        {
            return ((Fragment) host).shouldShowRequestPermissionRationale(perm);

        }
        else
        {
            return false;
        }
    }


    /**
     * The request goes through the host itself, so the system delivers the result to that Activity
     * or Fragment.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static void executePermissionsRequest(Object host, String[] perms, int requestCode)
    {
        checkCallingObjectSuitability(host);

        if (host instanceof Activity)
        {
            ActivityCompat.requestPermissions((Activity) host, perms, requestCode);
        }
        else if (host instanceof Fragment)
        {
            ((Fragment) host).requestPermissions(perms, requestCode);
        }
        else if (host instanceof Fragment)
        {
            ((Fragment) host).requestPermissions(perms, requestCode);
        }
    }




    /**
     * Resolves the host to its Activity; a Fragment yields its current Activity, which can be null
     * when detached, and any other object yields null.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static Activity getActivity(Object object)
    {
        if (object instanceof Activity)
        {
            return ((Activity) object);
        }
        else if (object instanceof Fragment)
        {
            return ((Fragment) object).getActivity();
        }
        else if (object instanceof Fragment)
        {
            return ((Fragment) object).getActivity();
        }
        else
        {
            return null;
        }
    }

    /**
     * An Activity or a support Fragment passes; any other object, null included, throws
     * IllegalArgumentException with the "Caller must be an Activity or a Fragment." message.
     */
    private static void checkCallingObjectSuitability(Object object)
    {
        boolean isActivity = object instanceof Activity;
        boolean isSupportFragment = object instanceof Fragment;
        boolean isAppFragment = object instanceof Fragment;
        boolean isMinSdkM = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

        if (!(isSupportFragment || isActivity || (isAppFragment && isMinSdkM)))
        {
            if (isAppFragment)
            {
                throw new IllegalArgumentException(
                        "Target SDK needs to be greater than 23 if caller is android.support.v4.app.Fragment");
            }
            else
            {
                throw new IllegalArgumentException(
                        "Caller must be an Activity or a Fragment.");
            }
        }
    }
}
