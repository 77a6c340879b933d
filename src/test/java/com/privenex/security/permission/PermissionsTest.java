/*
 * Checks, under Robolectric, how the permission helpers ask for storage permissions, report grants
 * and denials, and decide usage-stats access. Before each test, setUp resets TestApps, builds a
 * MainActivity and wraps it in PermissionCallbacks for STORAGE_PERMISSIONS with request code 11
 * and a granted action that counts its runs in mGrantedRuns. Tests feed results by calling
 * EasyPermissions.onRequestPermissionsResult directly with chosen grant codes. They answer dialogs
 * through click, which presses a button on the newest dialog and idles the main looper so the work
 * the click posts has run before the next assertion.
 */
package com.privenex.security.permission;

import static android.Manifest.permission.PACKAGE_USAGE_STATS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;

import com.privenex.security.App;
import com.privenex.security.MainActivity;
import com.privenex.security.R;
import com.privenex.security.TestApps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    private MainActivity mActivity;
    /**
     * A one-element array lets the lambdas count runs: a captured local must be effectively final,
     * but its element may change. Tests read it as the number of times the granted action fired.
     */
    private final int[] mGrantedRuns = {0};
    private PermissionCallbacks mCallbacks;

    @Before
    public void setUp() throws Exception {
        TestApps.reset();
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Request code 11 is what later assertions match on, and "rationale" is the same text
        // passed in the direct EasyPermissions calls.
        mCallbacks = new PermissionCallbacks(mActivity, PermissionManager.STORAGE_PERMISSIONS, 11,
                "rationale", () -> mGrantedRuns[0]++);
    }

    /**
     * Fails unless the newest dialog is still showing, then presses the button and idles the main
     * looper so that anything the click posted has run before the caller asserts.
     */
    private static void click(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses the positive button and expects the app-details settings screen for this package;
     * "package:" plus the name is how a package Uri prints.
     */
    private void assertSettingsPageOpens() {
        click(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + mActivity.getPackageName(), settings.getData().toString());
    }

    @Test
    public void storagePermissionsAreAskedAndTheCallbackRunsWhenGranted() {
        // Storage must start ungranted so that the request below reaches the system.
        assertFalse(PermissionManager.hasStoragePermissionsGranted());
        PermissionManager.requestStoragePermissions(mActivity, mCallbacks);
        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        assertEquals(11, request.requestCode);
        assertArrayEquals(PermissionManager.STORAGE_PERMISSIONS, request.requestedPermissions);

        // Granting on the shadow as well makes the later hasStoragePermissionsGranted assertion
        // agree with the two PERMISSION_GRANTED codes delivered next.
        shadowOf((App) App.getContext()).grantPermissions(PermissionManager.STORAGE_PERMISSIONS);
        EasyPermissions.onRequestPermissionsResult(11, request.requestedPermissions,
                new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED}, mCallbacks);
        assertEquals(1, mGrantedRuns[0]);
        assertTrue(PermissionManager.hasStoragePermissionsGranted());
        // A full grant must open neither a rationale dialog nor a settings dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void onlyMissingPermissionsAreAskedAndNoneWhenAllAreGranted() {
        // With READ already granted, the request should hold only WRITE.
        shadowOf((App) App.getContext()).grantPermissions(READ_EXTERNAL_STORAGE);
        PermissionManager.requestStoragePermissions(mActivity, mCallbacks);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE},
                shadowOf(mActivity).getLastRequestedPermission().requestedPermissions);

        shadowOf((App) App.getContext()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Nothing is missing now, so this request with code 12 must not reach the system: the last
        // recorded request still carries code 11.
        EasyPermissions.requestPermissions(mCallbacks, "rationale", 12, PermissionManager.STORAGE_PERMISSIONS);
        assertEquals(11, shadowOf(mActivity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void theRationaleComesFirstAndItsNegativeButtonReportsAllDenied() {
        // Only WRITE is flagged for a rationale, yet the rationale dialog is expected before any
        // system request.
        shadowOf(App.getContext().getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        List<String> denied = new ArrayList<>();
        // Records what the negative button reports; the activity as host gives the dialog a place
        // to show.
        EasyPermissions.PermissionCallbacks recorder = new EasyPermissions.PermissionCallbacks() {
            @Override
            public void onPermissionsGranted(int requestCode, List<String> perms) {
            }

            @Override
            public void onPermissionsDenied(int requestCode, List<String> perms) {
                denied.addAll(perms);
            }

            @Override
            public Object getHost() {
                return mActivity;
            }
        };
        EasyPermissions.requestPermissions(recorder, "rationale", 11, PermissionManager.STORAGE_PERMISSIONS);
        assertNull(shadowOf(mActivity).getLastRequestedPermission());
        // Declining the rationale reports every asked permission as denied, READ included, in
        // STORAGE_PERMISSIONS order, and still asks the system nothing.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList(PermissionManager.STORAGE_PERMISSIONS), denied);
        assertNull(shadowOf(mActivity).getLastRequestedPermission());

        // A second request shows the rationale again, and accepting it forwards the full set to
        // the system.
        EasyPermissions.requestPermissions(recorder, "rationale", 11, PermissionManager.STORAGE_PERMISSIONS);
        click(DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(PermissionManager.STORAGE_PERMISSIONS,
                shadowOf(mActivity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void aDenialSplitsTheResultAndLeadsToTheSettingsPage() {
        // One grant and one denial: the granted action must not run. No rationale flag is set yet,
        // so the denial is treated as permanent and a dialog leading to settings is expected.
        EasyPermissions.onRequestPermissionsResult(11, PermissionManager.STORAGE_PERMISSIONS,
                new int[]{PERMISSION_GRANTED, PERMISSION_DENIED}, mCallbacks);
        assertEquals(0, mGrantedRuns[0]);
        assertSettingsPageOpens();

        // Once every permission would show a rationale, none counts as permanently denied and the
        // check reports false.
        for (String perm : PermissionManager.STORAGE_PERMISSIONS) {
            shadowOf(App.getContext().getPackageManager()).setShouldShowRequestPermissionRationale(perm, true);
        }
        assertFalse(EasyPermissions.checkDeniedPermissionsNeverAskAgain(mCallbacks, "rationale",
                R.string.perm_action_openSettings, R.string.perm_action_cancel,
                Arrays.asList(PermissionManager.STORAGE_PERMISSIONS)));
    }

    @Test
    public void usageStatsFollowTheAppOpAndOtherwiseThePermission() {
        AppOpsManager appOps = (AppOpsManager) App.getContext().getSystemService(Context.APP_OPS_SERVICE);
        String app = App.getContext().getPackageName();
        // MODE_ALLOWED alone grants and MODE_IGNORED alone denies, whatever the permission says.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app, AppOpsManager.MODE_ALLOWED);
        assertTrue(PermissionManager.hasUsageStatsPermissionGranted());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app, AppOpsManager.MODE_IGNORED);
        assertFalse(PermissionManager.hasUsageStatsPermissionGranted());
        // Under MODE_DEFAULT the answer follows the PACKAGE_USAGE_STATS permission: false until it
        // is granted, true after, with the mode still at default.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app, AppOpsManager.MODE_DEFAULT);
        assertFalse(PermissionManager.hasUsageStatsPermissionGranted());
        shadowOf((App) App.getContext()).grantPermissions(PACKAGE_USAGE_STATS);
        assertTrue(PermissionManager.hasUsageStatsPermissionGranted());
    }

    @Test
    public void theRequestDialogRunsItsCallbackOnOk() {
        // The dialog comes back unshown; show() is needed because click fails on a dialog that is
        // not showing.
        AppCompatDialog dialog = PermissionManager.createRequestPermissionDialog(mActivity,
                R.string.permission_storage_request, R.string.tafDialog_ok, () -> mGrantedRuns[0]++);
        dialog.show();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, mGrantedRuns[0]);
    }
}
