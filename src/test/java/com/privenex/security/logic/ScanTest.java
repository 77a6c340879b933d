/*
 * Exercises the scan end to end under Robolectric. Apps are installed through TestApps with a
 * chosen installer and a last boolean flag, a local StoreServer answers the store lookups, and the
 * tests read back what the scan wrote to ThreatAppDB and the settings. setUp resets the fake apps,
 * installs the store package and starts a server that knows three packages, so a lookup for any
 * other package gets 404; tearDown stops it. Further tests call ScanManager's installer check and
 * single-app scan directly, and check the ThreatInfo and ThreatAppEntity state rules without
 * running a scan.
 */
package com.privenex.security.logic;

import static com.privenex.security.TestApps.HOUR;
import static com.privenex.security.TestApps.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.privenex.security.App;
import com.privenex.security.MainActivity;
import com.privenex.security.R;
import com.privenex.security.TestApps;
import com.privenex.security.db.IgnoredAppDB;
import com.privenex.security.db.ThreatAppDB;
import com.privenex.security.db.ThreatAppEntity;
import com.privenex.security.main.ScanResultFragment;
import com.privenex.security.model.ThreatInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private static final String STORE = "com.android.vending";
    private static final String INSTALLER = "com.google.android.packageinstaller";

    private StoreServer mStore;

    @Before
    public void setUp() throws Exception {
        TestApps.reset();
        TestApps.installStore();
        // The constructor points ScanManager.GOOGLE_PLAY_DETAILS_URL at its own free port, so
        // every lookup in these tests hits this server; packages outside these three are answered
        // with 404.
        mStore = new StoreServer("com.example.safe", "com.example.sideloaded", "com.example.hidden");
    }

    @After
    public void tearDown() {
        mStore.close();
    }

    /**
     * Shorthand for the stored threat row of one package, as the scan left it.
     */
    private static ThreatAppEntity threat(String pkg) {
        return ThreatAppDB.i().getOneByPackage(pkg);
    }

    @Test
    public void startScanSavesTheThreatsAndOpensTheResults() {
        // Only safe avoids every signal: store installer, last flag true, and known to the server.
        // Sideloaded has a non-store installer, hidden has the false flag, banned is unknown to
        // the server and ignored is on the ignore list, so three rows are expected.
        install("com.example.safe", "Safe", 3 * HOUR, STORE, true);
        install("com.example.sideloaded", "Sideloaded", 3 * HOUR, INSTALLER, true);
        install("com.example.hidden", "Hidden", 3 * HOUR, STORE, false);
        install("com.example.banned", "Banned", 3 * HOUR, STORE, true);
        install("com.example.ignored", "Ignored", 3 * HOUR, INSTALLER, false);
        IgnoredAppDB.i().add(new ThreatAppEntity("com.example.ignored"));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Taken before the click, so a last scan time stamped by this scan compares at least
        // equal.
        long before = System.currentTimeMillis();
        activity.findViewById(R.id.start_scan).performClick();
        // The results fragment appearing marks the end of the scan; the database is read only
        // after it.
        TestApps.await(() -> activity.getSupportFragmentManager().findFragmentByTag(ScanResultFragment.TAG) != null);

        assertEquals(3, ThreatAppDB.i().getCount());
        ThreatAppEntity sideloaded = threat("com.example.sideloaded");
        assertTrue(sideloaded.getUnknownSourceSignal() && !sideloaded.getHiddenSignal() && !sideloaded.getBannedSignal());
        ThreatAppEntity hidden = threat("com.example.hidden");
        assertTrue(hidden.getHiddenSignal() && !hidden.getUnknownSourceSignal() && !hidden.getBannedSignal());
        ThreatAppEntity banned = threat("com.example.banned");
        assertTrue(banned.getBannedSignal() && !banned.getUnknownSourceSignal() && !banned.getHiddenSignal());
        // Zero means the ignored app got no per-app scan time, so the scan skipped it rather than
        // judging it safe.
        assertEquals(0, App.settings().getAppLastScanTime("com.example.ignored"));
        assertTrue(App.settings().getLastScanTime() >= before);
    }

    @Test
    public void cancelledScanKeepsTheThreatsItDidNotReach() throws Exception {
        install("com.example.first", "First", 3 * HOUR, STORE, true);
        install("com.example.second", "Second", 3 * HOUR, STORE, true);
        ThreatAppDB.i().add(ThreatAppEntity.createFromInfo(new ThreatInfo("com.example.first", true, false, false)));
        ThreatAppDB.i().add(ThreatAppEntity.createFromInfo(new ThreatInfo("com.example.second", true, false, false)));
        // With release set, the handler blocks each lookup after counting down lookedUp, holding
        // the scan in flight until the test counts release down; both apps already have stored
        // banned verdicts.
        mStore.release = new CountDownLatch(1);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.start_scan).performClick();
        // lookedUp reaching zero shows a lookup is parked in the server, so the stop click below
        // lands mid-scan.
        TestApps.await(() -> mStore.lookedUp.getCount() == 0);
        activity.findViewById(R.id.stop).performClick();
        // Released only after the stop, so the held lookup finishes after cancellation; both
        // earlier rows are expected to survive, each still banned.
        mStore.release.countDown();
        TestApps.await(() -> activity.getSupportFragmentManager().findFragmentByTag(ScanResultFragment.TAG) != null);

        assertEquals(2, ThreatAppDB.i().getCount());
        assertTrue(threat("com.example.first").getBannedSignal() && threat("com.example.second").getBannedSignal());
    }

    @Test
    public void installedFromMarketFollowsTheInstaller() {
        Context context = App.getContext();
        // Four installer values: adb, the platform package installer, the store, and none.
        install("com.example.adb", "Adb", HOUR, "adb", true);
        install("com.example.installer", "Installer", HOUR, "com.android.packageinstaller", true);
        install("com.example.store", "Store app", HOUR, STORE, true);
        install("com.example.none", "None", HOUR, null, true);

        // A non-store installer or a null one gives false even when the caller's default is true.
        assertFalse(ScanManager.isInstalledFromMarket(context, "com.example.adb", true));
        assertFalse(ScanManager.isInstalledFromMarket(context, "com.example.installer", true));
        assertFalse(ScanManager.isInstalledFromMarket(context, "com.example.none", true));
        assertTrue(ScanManager.isInstalledFromMarket(context, "com.example.store", false));
        // an unknown package falls back to the caller's default
        assertTrue(ScanManager.isInstalledFromMarket(context, "com.example.missing", true));
        assertFalse(ScanManager.isInstalledFromMarket(context, "com.example.missing", false));

        // with the store disabled every app counts as from the store
        android.content.pm.PackageInfo store = TestApps.info(STORE, "Store", 100 * HOUR, android.content.pm.ApplicationInfo.FLAG_SYSTEM);
        // A disabled system copy is installed under the store's package name.
        store.applicationInfo.enabled = false;
        shadowOf(TestApps.pm()).installPackage(store);
        // adb gave false above with default true; with the store disabled it gives true even with
        // default false.
        assertTrue(ScanManager.isInstalledFromMarket(context, "com.example.adb", false));
    }

    @Test
    public void inconclusiveLookupsKeepThePreviousVerdict() {
        install("com.example.unknown", "Unknown", 3 * HOUR, STORE, true);
        install("com.example.young", "Young", HOUR, STORE, true);
        // The second argument of scanApp is the earlier verdict; the cases below pass null, a
        // banned one and an empty one, and the two apps differ only in the age argument, three
        // hours against one.
        ScanManager manager = new ScanManager(null);
        ThreatInfo wasBanned = new ThreatInfo("com.example.unknown", true, false, false);

        // online, the store answers 404
        assertTrue(manager.scanApp("com.example.unknown", null).banned);
        // a young store app is not looked up
        assertTrue(manager.scanApp("com.example.young", null).isSafe());

        // nothing listens: the previous verdict stands
        mStore.close();
        // With the server stopped the lookup fails instead of answering 404, so the banned verdict
        // passed in comes back; with null passed, the result is safe.
        assertTrue(manager.scanApp("com.example.unknown", wasBanned).banned);
        assertTrue(manager.scanApp("com.example.unknown", null).isSafe());

        // offline: the previous verdict stands
        ConnectivityManager cm = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline: a banned earlier verdict stays
        // banned and an empty one stays not banned.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertTrue(manager.scanApp("com.example.unknown", wasBanned).banned);
        assertFalse(manager.scanApp("com.example.unknown", new ThreatInfo()).banned);
    }

    @Test
    public void threatStateRules() {
        // The second flag alone already gives danger; of the last two flags either one alone gives
        // warning and both together give danger.
        assertEquals(ThreatInfo.STATE_SAFE, new ThreatInfo().getState());
        assertEquals(ThreatInfo.STATE_WARNING, new ThreatInfo("p", false, true, false).getState());
        assertEquals(ThreatInfo.STATE_WARNING, new ThreatInfo("p", false, false, true).getState());
        assertEquals(ThreatInfo.STATE_DANGER, new ThreatInfo("p", false, true, true).getState());
        assertEquals(ThreatInfo.STATE_DANGER, new ThreatInfo("p", true, false, false).getState());

        ThreatAppEntity banned = ThreatAppEntity.createFromInfo(new ThreatInfo("p", true, false, false));
        ThreatAppEntity hidden = ThreatAppEntity.createFromInfo(new ThreatInfo("p", false, false, true));
        ThreatAppEntity hiddenUnknown = ThreatAppEntity.createFromInfo(new ThreatInfo("p", false, true, true));
        // isDangerous agrees with STATE_DANGER: the banned entity and the one with both other
        // flags are dangerous, the single-flag one is not.
        assertTrue(banned.isDangerous());
        assertFalse(hidden.isDangerous());
        assertTrue(hiddenUnknown.isDangerous());
        // hasMoreSignals is true when the receiver holds a signal the argument lacks: banned and
        // hidden each have one the other lacks, so both directions hold, while hidden's only
        // signal is also in hiddenUnknown, so only the reverse holds.
        assertTrue(banned.hasMoreSignals(hidden));
        assertTrue(hidden.hasMoreSignals(banned));
        assertFalse(hidden.hasMoreSignals(hiddenUnknown));
        assertTrue(hiddenUnknown.hasMoreSignals(hidden));
    }
}
