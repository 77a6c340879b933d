/*
 * Ready-made PermissionCallbacks that remembers the permissions it asked for, a rationale text, a
 * request code and a Runnable to run once all of them are granted. The host is held weakly, and
 * denials are routed to the EasyPermissions settings dialog using this object's own permission
 * list.
 */
package com.privenex.security.permission;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.privenex.security.R;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public class PermissionCallbacks implements EasyPermissions.PermissionCallbacks {

    String[] permissions;
    String rationaleMsg;
    int requestCode;

    Runnable grantedCallback;

    /**
     * Once the host is collected getHost returns null, and the EasyPermissions calls that check
     * the host then throw IllegalArgumentException.
     */
    WeakReference<Object> hostPtr;

    public PermissionCallbacks(Activity activity, String[] permissions, int requestCode, String rationaleMsg, Runnable grantedCallback){
        hostPtr = new WeakReference<Object>(activity);
        this.permissions = permissions;
        this.requestCode = requestCode;
        this.rationaleMsg = rationaleMsg;
        this.grantedCallback = grantedCallback;
    }

    public PermissionCallbacks(Fragment fragment,  String[] permissions, int requestCode, String rationaleMsg, Runnable grantedCallback){
        hostPtr = new WeakReference<>(fragment);
        this.permissions = permissions;
        this.requestCode = requestCode;
        this.rationaleMsg = rationaleMsg;
        this.grantedCallback = grantedCallback;
    }



    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // The granted list must hold every stored permission: with READ and WRITE stored, a grant
        // of READ alone does not run the callback. requestCode is not compared.
        if(perms.containsAll(Arrays.asList(permissions))){
            if(null != grantedCallback){
                grantedCallback.run();
            }
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
       // Passes the full stored list, not the denied perms received.
       EasyPermissions.checkDeniedPermissionsNeverAskAgain(this, rationaleMsg,
               R.string.perm_action_openSettings, R.string.perm_action_cancel, Arrays.asList(permissions));
    }

    @Override
    public Object getHost() {
        return hostPtr.get();
    }

    String mTag = "";
    public void setTag(String tag){
        mTag = tag;
    }

    public String getTag(){
        return mTag;
    }
}
