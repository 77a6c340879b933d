/*
 * Robolectric test of the dashboard MainActivity first shows. It installs two fake apps, stores
 * three threat records, one of them for a package that is not installed, then starts the activity
 * and polls the main looper until the threat count shows. It then checks the per-kind counts, that
 * the record of the missing package is deleted, the title, the hidden footer and the header, and
 * that tapping the header opens the scan result.
 */
package com.privenex.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.privenex.security.db.ThreatAppDB;
import com.privenex.security.db.ThreatAppEntity;
import com.privenex.security.main.ScanResultFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Before
    public void setUp() throws Exception {
        // Fresh database and event bus, so records from another test are not counted.
        TestApps.reset();
    }

    /**
     * Saves a threat with the given signals and returns the saved entity.
     */
    private static ThreatAppEntity threat(String pkg, boolean banned, boolean hidden) {
        ThreatAppEntity entity = new ThreatAppEntity(pkg);
        entity.setBannedSignal(banned);
        entity.setHiddenSignal(hidden);
        return entity.save();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void dashboardCountsInstalledThreatsAndPrunesTheRest() {
        // A banned app with a launcher entry and a hidden app without one, both from no installer.
        TestApps.install("com.example.banned", "Banned", TestApps.HOUR, null, true);
        TestApps.install("com.example.hidden", "Hidden", TestApps.HOUR, null, false);
        threat("com.example.banned", true, false);
        threat("com.example.hidden", false, true);
        // A banned record for a package that is never installed.
        threat("com.example.gone", true, false);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The counts can appear only after queued main-thread work runs, so the test waits for "2"
        // before checking the rest.
        TestApps.await(() -> text(activity, R.id.threats_count).equals("2"));

        assertEquals("1", text(activity, R.id.banned_apps_count));
        assertEquals("1", text(activity, R.id.hidden_apps_count));
        assertEquals("0", text(activity, R.id.unknown_source_apps_count));
        // Two records are left: the one for the uninstalled package was removed, not merely left
        // out of the count.
        assertEquals(2, ThreatAppDB.i().getCount());
        assertFalse(ThreatAppDB.i().exists("com.example.gone"));
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.footer).getVisibility());

        // never scanned, protection off and the two threats
        TextView header = activity.findViewById(R.id.protection_state);
        assertTrue(header.getText().toString().startsWith(activity.getString(R.string.state_issues_found, 4)));
        // Tapping the header must end with a ScanResultFragment under its tag; waiting lets the
        // transaction run.
        header.performClick();
        TestApps.await(() -> activity.getSupportFragmentManager().findFragmentByTag(ScanResultFragment.TAG) != null);
    }
}
