/*
 * Drives the ignore list screen: each test opens the results screen from an ACTION_SHOW_RESULT
 * intent, opens the ignore list from its menu, and waits for each fragment by tag before touching
 * views. Apps go onto the list through a dialog of installed apps and come off through a row's
 * delete button or its context menu, with IgnoredAppDB and ThreatAppDB checked after each step.
 * One test follows the fragment's background HandlerThread across stop and restart, and another
 * builds the dialog's entries directly to check filtering, labels and order.
 */
package com.privenex.security.main;

import static com.privenex.security.TestApps.HOUR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.privenex.security.App;
import com.privenex.security.MainActivity;
import com.privenex.security.R;
import com.privenex.security.TestApps;
import com.privenex.security.db.IgnoredAppDB;
import com.privenex.security.db.ThreatAppDB;
import com.privenex.security.db.ThreatAppEntity;
import com.privenex.security.ui.listDialog.Entry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class IgnoreListTest {

    @Before
    public void setUp() throws Exception {
        TestApps.reset();
    }

    /**
     * Builds and sets up MainActivity with the show-result action and returns its controller once
     * the results fragment is attached, so callers can later drive the lifecycle.
     */
    private static ActivityController<MainActivity> showResults() {
        Intent intent = new Intent(App.getContext(), MainActivity.class).setAction(MainActivity.ACTION_SHOW_RESULT);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        TestApps.await(() -> controller.get().getSupportFragmentManager().findFragmentByTag(ScanResultFragment.TAG) != null);
        return controller;
    }

    private static MainActivity openIgnoreList() {
        return openIgnoreList(showResults().get());
    }

    /**
     * Opens the ignore list through the activity's options menu and blocks until its fragment is
     * found by tag.
     */
    private static MainActivity openIgnoreList(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_ignore_list);
        TestApps.await(() -> activity.getSupportFragmentManager().findFragmentByTag(IgnoreListFragment.TAG) != null);
        return activity;
    }

    /**
     * Collects the Entry titles of a ListView in display order, for comparing against the expected
     * sort.
     */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) titles.add(((Entry) list.getItemAtPosition(i)).getTitle());
        return titles;
    }

    @Test
    public void addAppsThroughTheDialogThenRemoveThem() {
        // Installed out of order with mixed case; the dialog is expected as alpha, Bravo, Charlie,
        // a case-insensitive order, since plain String order would put Bravo and Charlie before
        // alpha.
        TestApps.install("com.example.c", "Charlie", HOUR, null, true);
        TestApps.install("com.example.a", "alpha", HOUR, null, true);
        TestApps.install("com.example.b", "Bravo", HOUR, null, true);

        MainActivity activity = openIgnoreList();
        RecyclerView apps = activity.findViewById(R.id.apps_list);
        // Nothing is ignored yet, so the list starts empty.
        assertEquals(0, apps.getAdapter().getItemCount());

        activity.findViewById(R.id.add).performClick();
        TestApps.await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(android.R.id.list);
        assertEquals(List.of("alpha", "Bravo", "Charlie"), titles(list));
        // Positions 0 and 2 are alpha and Charlie, so com.example.a and com.example.c are added
        // and com.example.b is not.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 2, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting on the child count as well makes sure rows are laid out before getChildAt is
        // used.
        TestApps.await(() -> apps.getAdapter().getItemCount() == 2 && apps.getChildCount() == 2);
        assertTrue(IgnoredAppDB.i().exists("com.example.a"));
        assertTrue(IgnoredAppDB.i().exists("com.example.c"));
        assertFalse(IgnoredAppDB.i().exists("com.example.b"));

        // a row tap opens the app's settings page
        apps.getChildAt(0).performClick();
        // The settings page is started from the application context, so the intent is read from
        // the App shadow, not the activity's.
        Intent info = shadowOf((App) App.getContext()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        // The adapter's item is the package name, as the package: URI shows.
        assertEquals("package:" + ((IgnoreListAdapter) apps.getAdapter()).getItem(0), info.getDataString());

        // scanned after its install: the delete button brings it back as a threat
        String first = ((IgnoreListAdapter) apps.getAdapter()).getItem(0);
        // The ignored row is stamped with the current time and a hidden signal and saved, so
        // deleting it should move that signal into ThreatAppDB.
        ThreatAppEntity scanned = IgnoredAppDB.i().getOneByPackage(first);
        scanned.setScanTime(System.currentTimeMillis());
        scanned.setHiddenSignal(true);
        IgnoredAppDB.i().save(scanned);
        apps.getChildAt(0).findViewById(R.id.delete).performClick();
        TestApps.await(() -> apps.getAdapter().getItemCount() == 1 && apps.getChildCount() == 1);
        assertFalse(IgnoredAppDB.i().exists(first));
        // The hidden signal carried over, so the row went back into the threat table instead of
        // being dropped.
        assertTrue(ThreatAppDB.i().getOneByPackage(first).getHiddenSignal());

        // never scanned: the context menu's remove takes it off without a threat
        String second = ((IgnoreListAdapter) apps.getAdapter()).getItem(0);
        // A context menu is built by hand from the row view and the remove item fired by its id.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        apps.getChildAt(0).createContextMenu(menu);
        menu.performIdentifierAction(R.id.action_remove, 0);
        TestApps.await(() -> apps.getAdapter().getItemCount() == 0);
        assertFalse(IgnoredAppDB.i().exists(second));
        // This row was never stamped with a scan time, so nothing is written to ThreatAppDB.
        assertFalse(ThreatAppDB.i().exists(second));
    }

    /** The fragment's own threads: HandlerThreads named "" that were not running before. */
    private static List<Thread> newHandlerThreads(Set<Thread> before) {
        // Scans every live thread, keeping HandlerThreads with an empty name that are absent from
        // the snapshot.
        List<Thread> threads = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && thread.getName().isEmpty() && !before.contains(thread)) threads.add(thread);
        }
        return threads;
    }

    @Test
    public void stoppedBeforeTheReloadEndsItsThreadAndReloadsOnReturn() throws Exception {
        TestApps.install("com.example.a", "alpha", HOUR, null, true);
        ActivityController<MainActivity> controller = showResults();
        // The snapshot is taken after the results screen is up, so only threads started by opening
        // the ignore list count as new.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        MainActivity activity = openIgnoreList(controller.get());
        RecyclerView apps = activity.findViewById(R.id.apps_list);
        IgnoreListFragment fragment = (IgnoreListFragment) activity.getSupportFragmentManager().findFragmentByTag(IgnoreListFragment.TAG);
        // Opening the fragment starts exactly one such thread.
        assertEquals(1, newHandlerThreads(before).size());

        activity.findViewById(R.id.add).performClick();
        TestApps.await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((ListView) dialog.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        // the selection waits on the background thread until the UI thread is idle
        CountDownLatch idle = new CountDownLatch(1);
        // Posted before the positive click, this task blocks mAsyncHandler's thread, so the
        // selection's work queues behind it.
        fragment.mAsyncHandler.post(() -> {
            try {
                idle.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper here finishes the click's UI-side handling while the background
        // thread is still held.
        shadowOf(Looper.getMainLooper()).idle();
        // Unblocking lets the queued selection run on the background thread.
        idle.countDown();
        // the selection is stored and its reload queued for the UI thread, which has not run it
        CountDownLatch stored = new CountDownLatch(1);
        // The handler runs its messages in order, so when this task counts down the selection has
        // been stored; the reload it queued for the UI thread is still pending because the main
        // looper is not idled again.
        fragment.mAsyncHandler.post(stored::countDown);
        assertTrue(stored.await(5, TimeUnit.SECONDS));

        // Stopping with the reload still pending, then idling, checks that the fragment ends its
        // thread on stop.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        // No new unnamed HandlerThread is left, so the one started on opening has ended.
        assertTrue(newHandlerThreads(before).isEmpty());

        // Returning to the foreground starts a fresh thread and reloads, showing the one ignored
        // app.
        controller.restart().start().resume();
        TestApps.await(() -> apps.getAdapter().getItemCount() == 1);
        assertEquals(1, newHandlerThreads(before).size());
    }

    @Test
    public void dialogEntriesLeaveOutIgnoredAppsAndFallBackToThePackage() {
        // An empty label, an ignored app and two labelled ones; the uninstalled package exists
        // only in IgnoredAppDB.
        TestApps.install("com.example.nolabel", "", HOUR, null, true);
        TestApps.install("com.example.ignored", "Ignored", HOUR, null, true);
        TestApps.install("com.example.zed", "Zed", HOUR, null, true);
        TestApps.install("com.example.able", "Able", HOUR, null, true);
        IgnoredAppDB.i().add(new ThreatAppEntity("com.example.ignored"));
        IgnoredAppDB.i().add(new ThreatAppEntity("com.example.uninstalled"));

        MainActivity activity = openIgnoreList();
        RecyclerView apps = activity.findViewById(R.id.apps_list);
        // One row, the installed ignored app; the uninstalled entry is removed from IgnoredAppDB
        // during the load.
        TestApps.await(() -> apps.getAdapter().getItemCount() == 1);
        assertFalse(IgnoredAppDB.i().exists("com.example.uninstalled"));

        IgnoreListFragment fragment = (IgnoreListFragment) activity.getSupportFragmentManager().findFragmentByTag(IgnoreListFragment.TAG);
        List<String> ids = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        // InstalledAppsFactory is built straight from the fragment and its entries read without
        // opening the dialog.
        for (Entry entry : new IgnoreListFragment.InstalledAppsFactory(fragment).buildEntries()) {
            ids.add(entry.getId());
            titles.add(entry.getTitle());
        }
        // The ignored app is left out, and the empty label falls back to the package name, which
        // sorts between Able and Zed case-insensitively.
        assertEquals(List.of("com.example.able", "com.example.nolabel", "com.example.zed"), ids);
        assertEquals(List.of("Able", "com.example.nolabel", "Zed"), titles);
    }
}
