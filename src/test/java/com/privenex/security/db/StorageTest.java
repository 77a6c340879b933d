/*
 * Robolectric tests of the threat and ignored-app tables and of the settings preferences. Each
 * test starts from a fresh database through TestApps.reset and writes through the entities' save
 * and the two DB singletons. The tests cover what survives a DbHelper reload, the order of unseen
 * threats, which row save updates or whether it inserts, the kinds of delete and what they leave
 * in the other table, and colExists and getOne with an unknown column. The settings part checks
 * that preference listeners hear only the keys written while they are added.
 */
package com.privenex.security.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privenex.security.App;
import com.privenex.security.TestApps;
import com.privenex.security.model.ThreatInfo;
import com.privenex.security.prefs.SettingsHelper;
import com.privenex.taflib.helpers.BasePrefsHelperMultiProcess;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    @Before
    public void setUp() throws Exception {
        // A fresh database for each test, so counts start at zero.
        TestApps.reset();
    }

    /**
     * Every threat saved here has its hidden signal set, so getHiddenSignal can show it was
     * stored.
     */
    private static ThreatAppEntity threat(String app, boolean seen) {
        ThreatAppEntity threat = new ThreatAppEntity(app);
        threat.setHiddenSignal(true);
        threat.setSeen(seen);
        return threat.save();
    }

    private static List<String> packages(List<ThreatAppEntity> threats) {
        List<String> packages = new ArrayList<>();
        for (ThreatAppEntity threat : threats) packages.add(threat.getPackage());
        return packages;
    }

    @Test
    public void threatsIgnoredAppsAndSettingsAreKept() {
        threat("com.example.a", false);
        threat("com.example.b", true);
        threat("com.example.c", false);
        // The ignored app goes to its own table and must not appear as a threat.
        IgnoredAppDB.i().add(new ThreatAppEntity("com.example.d"));
        // Reloading reopens the database, so the checks below read stored rows rather than
        // anything held in memory.
        DbHelper.reloadInstance();

        assertEquals(3, ThreatAppDB.i().getCount());
        assertEquals(1, IgnoredAppDB.i().getCount());
        assertFalse(ThreatAppDB.i().exists("com.example.d"));
        assertTrue(IgnoredAppDB.i().exists("com.example.d"));
        assertFalse(IgnoredAppDB.i().exists("com.example.a"));
        assertTrue(ThreatAppDB.i().getOneByPackage("com.example.a").getHiddenSignal());
        // Only unseen threats are returned, newest first: c was saved after a, and b is seen.
        assertEquals(Arrays.asList("com.example.c", "com.example.a"), packages(ThreatAppDB.i().getUnseenThreats()));

        List<String> heard = new ArrayList<>();
        // Records each changed key the settings report.
        BasePrefsHelperMultiProcess.PrefsListener listener = heard::add;
        App.settings().addPrefsListener(listener);
        App.settings().sendThreatDetectedSignal();
        App.settings().setThreatState(ThreatInfo.STATE_DANGER);
        // Removed before the last write, so the protection key must not be heard.
        App.settings().removePrefsListener(listener);
        App.settings().setProtectionEnabled(true);
        assertEquals(Arrays.asList(SettingsHelper.KEY_PREF_THREAT_DETECTED_SIGNAL, SettingsHelper.KEY_PREF_THREAT_STATE), heard);
        assertEquals(ThreatInfo.STATE_DANGER, App.settings().getThreatState());
        assertTrue(App.settings().getProtectionEnabled());
    }

    @Test
    public void saveUpdatesByIdThenByPackageElseInserts() {
        ThreatAppEntity first = threat("com.example.a", false);
        // An insert gives the entity its new row id, always above zero.
        assertTrue(first.getId() > 0);

        // A new entity with no id but an existing package: save finds the row by package and
        // updates it, keeping the row id.
        ThreatAppEntity samePackage = new ThreatAppEntity("com.example.a");
        samePackage.setBannedSignal(true);
        samePackage.save();
        assertEquals(first.getId(), samePackage.getId());
        assertEquals(1, ThreatAppDB.i().getCount());
        ThreatAppEntity stored = ThreatAppDB.i().getOne(first.getId());
        assertTrue(stored.getBannedSignal());
        // The update writes the whole entity, so the hidden signal set on the first save is now
        // false.
        assertFalse(stored.getHiddenSignal());

        // With an id known, save updates that row even though the package changed, so no second
        // row appears.
        stored.setPackage("com.example.renamed");
        stored.save();
        assertEquals(1, ThreatAppDB.i().getCount());
        assertNull(ThreatAppDB.i().getOneByPackage("com.example.a"));
        assertEquals(first.getId(), ThreatAppDB.i().getOneByPackage("com.example.renamed").getId());
        // A null package finds nothing rather than failing.
        assertNull(ThreatAppDB.i().getOneByPackage(null));

        threat("com.example.b", false);
        assertEquals(2, ThreatAppDB.i().getCount());
        // The latest app is the last one saved.
        assertEquals("com.example.b", ThreatAppDB.i().getLatestApp().getPackage());
    }

    @Test
    public void deleteByPackageEntityIdOrAll() {
        ThreatAppEntity a = threat("com.example.a", false);
        ThreatAppEntity b = threat("com.example.b", false);
        ThreatAppEntity c = threat("com.example.c", false);
        threat("com.example.d", false);
        // An ignore entry for a, to show that deleting its threat leaves this table alone.
        IgnoredAppDB.i().add(new ThreatAppEntity("com.example.a"));

        // Deleting by package touches only the threat table.
        ThreatAppDB.i().delete("com.example.a");
        assertFalse(ThreatAppDB.i().exists("com.example.a"));
        assertTrue(IgnoredAppDB.i().exists("com.example.a"));
        // Deleting by entity and by id both remove just that row, leaving d.
        ThreatAppDB.i().delete(b);
        ThreatAppDB.i().delete(c.getId());
        assertEquals(Arrays.asList("com.example.d"), packages(ThreatAppDB.i().getAll()));
        // An unknown package deletes nothing and does not fail.
        ThreatAppDB.i().delete("com.example.unknown");
        assertEquals(1, ThreatAppDB.i().getCount());

        // deleteAll clears only the threat table; the ignored app stays.
        ThreatAppDB.i().deleteAll();
        assertEquals(0, ThreatAppDB.i().getCount());
        assertEquals(1, IgnoredAppDB.i().getCount());
        // On an empty table getLatestApp and getOne return null.
        assertNull(ThreatAppDB.i().getLatestApp());
        assertNull(ThreatAppDB.i().getOne(a.getId()));
    }

    @Test
    public void colExistsMatchesAColumnAndFailsSafelyOnAnUnknownOne() {
        threat("com.example.a", true);
        // A seen threat is stored with "1" in the seen column, so the lookup by "1" matches and by
        // "0" does not.
        assertTrue(ThreatAppDB.i().colExists("seen", "1"));
        assertFalse(ThreatAppDB.i().colExists("seen", "0"));
        // An unknown column gives false and null here instead of an exception.
        assertFalse(ThreatAppDB.i().colExists("noSuchColumn", "1"));
        assertNull(ThreatAppDB.i().getOne("noSuchColumn", "1"));
    }
}
