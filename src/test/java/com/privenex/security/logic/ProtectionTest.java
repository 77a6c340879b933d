/*
 * Robolectric tests of the protection service and its parts: Server started through ServerManager
 * and the boot and update broadcasts, the ScanRadar that steps over installed user apps, and the
 * alerts of ThreatAlertManager. Robolectric only records service starts, so the tests take the
 * recorded intent and run Server with it themselves. Before each test the database and event bus
 * are reset, the store and its services are installed as system apps, and a StoreServer is set up
 * for com.example.sideloaded; it is closed after each test. Simulated time moves on the main
 * looper in steps of a minute, with real sleeps between, because the radar runs its own thread.
 */
package com.privenex.security.logic;

import static com.privenex.security.TestApps.HOUR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.privenex.security.App;
import com.privenex.security.MainActivity;
import com.privenex.security.R;
import com.privenex.security.TestApps;
import com.privenex.security.db.IgnoredAppDB;
import com.privenex.security.db.ThreatAppDB;
import com.privenex.security.db.ThreatAppEntity;
import com.privenex.security.main.ScanResultFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ProtectionTest {
    private StoreServer mStore;

    @Before
    public void setUp() throws Exception {
        TestApps.reset();
        TestApps.installStore();
        // Closed in tearDown.
        mStore = new StoreServer("com.example.sideloaded");
    }

    @After
    public void tearDown() {
        mStore.close();
    }

    private static App app() {
        // App.getContext returns the application context, which here is the App instance, so the
        // cast holds.
        return (App) App.getContext();
    }

    /** Runs Server with the intent that the app asked Android to start it with. */
    private static ServiceController<Server> runRequestedServer(String action) {
        // The oldest recorded start request is taken and its action checked, so a request of the
        // wrong kind fails here.
        Intent intent = shadowOf(app()).getNextStartedService();
        assertEquals(action, intent.getAction());
        // Built from the recorded intent, then created and started with flags 0 and start id 1, as
        // Android would.
        return Robolectric.buildService(Server.class, intent).create().startCommand(0, 1);
    }

    private static Notification notification(int id) {
        // Null when no notification with that id is posted.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void activateAlertsOnNewInstallsAndDeactivate() {
        ServerManager.activate();
        ServiceController<Server> controller = runRequestedServer(Server.ACTION_ACTIVATE);
        Server server = controller.get();
        // Activation completes only after the start command returns, so the test waits for it.
        TestApps.await(() -> server.mActivated);
        // The service runs in the foreground under the server notification.
        assertEquals(NotificationUtil.SERVER_NOTIFICATION_ID, shadowOf(server).getLastForegroundNotificationId());
        assertTrue(App.settings().getProtectionEnabled());
        assertTrue(server.mScanRadar.mRunning);

        // Installed from the package installer, not the store, so the new app counts as coming
        // from an unknown source.
        TestApps.install("com.example.sideloaded", "Sideloaded", HOUR, "com.google.android.packageinstaller", true);
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.sideloaded")));
        // Sending the added-package broadcast must end in a threat alert; the test waits for it
        // before reading the stored record.
        TestApps.await(() -> notification(ThreatAlertManager.ALERT_NOTIFICATION_ID) != null);
        assertTrue(ThreatAppDB.i().getOneByPackage("com.example.sideloaded").getUnknownSourceSignal());
        Notification alert = notification(ThreatAlertManager.ALERT_NOTIFICATION_ID);
        // The alert's first line is the new app's label.
        assertEquals("Sideloaded", alert.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0].toString());

        Intent shown = shadowOf(alert.contentIntent).getSavedIntent();
        // Opening the activity with the alert's saved intent must show the scan result screen.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, shown).setup().get();
        TestApps.await(() -> activity.getSupportFragmentManager().findFragmentByTag(ScanResultFragment.TAG) != null);

        ServerManager.deactivate();
        // Deactivation is another start request; it goes to the same running service with start id
        // 2.
        Intent deactivate = shadowOf(app()).getNextStartedService();
        controller.withIntent(deactivate).startCommand(0, 2);
        // The service must stop itself, turn protection off and stop its radar.
        TestApps.await(() -> shadowOf(server).isStoppedBySelf());
        assertFalse(App.settings().getProtectionEnabled());
        assertFalse(server.mScanRadar.mRunning);
    }

    @Test
    public void recoveryAfterBootOrUpdate() {
        App.settings().setProtectionEnabled(true);
        // After boot with protection on, the app asks for Server with ACTION_RECOVER, and the
        // recovered server activates and starts its radar.
        TestApps.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Server server = runRequestedServer(Server.ACTION_RECOVER).get();
        TestApps.await(() -> server.mActivated);
        assertTrue(server.mScanRadar.mRunning);

        App.settings().setProtectionEnabled(false);
        TestApps.broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // With protection off, a package update starts no service.
        assertNull(shadowOf(app()).getNextStartedService());
        Intent recover = new Intent(app(), Server.class).setAction(Server.ACTION_RECOVER);
        // A recover request that arrives anyway with protection off makes the server stop itself
        // without activating.
        Server stopped = Robolectric.buildService(Server.class, recover).create().startCommand(0, 1).get();
        TestApps.await(() -> shadowOf(stopped).isStoppedBySelf());
        assertFalse(stopped.mActivated);
    }

    /**
     * Moves the clock on a minute at a time, with real time between for the radar's own thread,
     * until the condition holds, for thirty seconds at most.
     */
    private static void advanceUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + 30_000_000_000L;
        // The condition is checked before each step, so no time moves once it holds.
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            Thread.sleep(50);
        }
        // Fails if thirty real seconds ran out first.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void radarStepsOverTheUserApps() throws Exception {
        String installer = "com.google.android.packageinstaller";
        // Five user apps from the package installer, named so that zlast sorts last.
        for (String app : new String[]{"due", "gone", "ignored", "recent", "zlast"}) {
            TestApps.install("com.example." + app, app, HOUR, installer, true);
        }
        long recent = System.currentTimeMillis() - HOUR;
        // Scanned an hour ago, so the radar leaves it and its stored time unchanged.
        App.settings().setAppLastScanTime("com.example.recent", recent);
        IgnoredAppDB.i().add(new ThreatAppEntity("com.example.ignored"));
        ScanRadar radar = new ScanRadar(new ScanManager(null), new ThreatAlertManager(app(), null));
        radar.start();
        try {
            // Removed after the radar has started; it must still end with no scan time.
            shadowOf(TestApps.pm()).deletePackage("com.example.gone");

            // While paused, ten simulated minutes must pass without any app being scanned.
            radar.pause();
            for (int i = 0; i < 10; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
                Thread.sleep(20);
            }
            assertEquals(0, App.settings().getAppLastScanTime("com.example.due"));

            radar.resume();
            // Once zlast, the last app, has a threat record, the radar has been over every app.
            advanceUntil(() -> ThreatAppDB.i().exists("com.example.zlast"));
            assertTrue(ThreatAppDB.i().exists("com.example.due"));
            assertEquals(recent, App.settings().getAppLastScanTime("com.example.recent"));
            assertEquals(0, App.settings().getAppLastScanTime("com.example.ignored"));
            assertEquals(0, App.settings().getAppLastScanTime("com.example.gone"));
            // The scans stored threats, so an alert is posted.
            assertNotNull(notification(ThreatAlertManager.ALERT_NOTIFICATION_ID));
        } finally {
            // Stopped in finally so its thread does not run into the next test.
            radar.stop();
        }
    }

    @Test
    public void radarStopsWhilePausedAndOutlivesAnEmptyList() throws Exception {
        TestApps.install("com.example.only", "only", HOUR, "com.google.android.packageinstaller", true);
        ScanRadar radar = new ScanRadar(new ScanManager(null), new ThreatAlertManager(app(), null));
        radar.start();
        radar.pause();
        // Waits until the paused radar's thread is inside scanNextApp.
        advanceUntil(() -> Arrays.stream(radar.mThread.getStackTrace())
                .anyMatch(frame -> frame.getMethodName().equals("scanNextApp")));
        // Stopping from another thread, joined for five seconds, shows stop returns even while the
        // radar is paused.
        Thread stopper = new Thread(radar::stop);
        stopper.start();
        stopper.join(5000);
        assertFalse(stopper.isAlive());

        // its only app uninstalled, the next radar's list is empty
        shadowOf(TestApps.pm()).deletePackage("com.example.only");
        ScanRadar empty = new ScanRadar(new ScanManager(null), new ThreatAlertManager(app(), null));
        empty.start();
        try {
            for (int i = 0; i < 5; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
                Thread.sleep(20);
            }
            // With nothing to scan, the thread is still alive after five simulated minutes.
            assertTrue(empty.mThread.isAlive());
        } finally {
            empty.stop();
        }
    }

    @Test
    public void alertTitleCountsTheUnseenThreats() {
        ThreatAlertManager alerts = new ThreatAlertManager(app(), null);
        TestApps.install("com.example.one", "One", HOUR, null, true);
        TestApps.install("com.example.two", "Two", HOUR, null, true);
        ThreatAppEntity one = new ThreatAppEntity("com.example.one").save();
        // With one unseen threat the title is the single-threat message.
        alerts.alertThreat(one);
        Notification alert = notification(ThreatAlertManager.ALERT_NOTIFICATION_ID);
        assertEquals(app().getString(R.string.msg_threat_found), alert.extras.getString(Notification.EXTRA_TITLE));

        ThreatAppEntity two = new ThreatAppEntity("com.example.two").save();
        alerts.alertThreat(two);
        alert = notification(ThreatAlertManager.ALERT_NOTIFICATION_ID);
        // With two unseen threats the title carries the count, 2.
        assertEquals(app().getString(R.string.notification_new_threats, 2), alert.extras.getString(Notification.EXTRA_TITLE));
        List<String> lines = Arrays.asList(alert.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0].toString(),
                alert.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[1].toString());
        // The newer threat's label comes first.
        assertEquals(Arrays.asList("Two", "One"), lines);
    }
}
