/*
 * Checks the scan results screen: the header's state and issue count, the rows for never-scanned,
 * protection-off and threat apps, and what each row's buttons start or change. Threats are saved
 * straight into ThreatAppDB, apps are installed through TestApps, and MainActivity is opened with
 * ACTION_SHOW_RESULT, after which the tests poll with TestApps.await until the views show what
 * they expect. A StoreServer that knows no apps runs for each test. The last test builds
 * ThreatAppEntry objects alone to check their level, title and notes.
 */
package com.privenex.security.main;

import static com.privenex.security.TestApps.HOUR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privenex.security.App;
import com.privenex.security.MainActivity;
import com.privenex.security.R;
import com.privenex.security.TestApps;
import com.privenex.security.db.IgnoredAppDB;
import com.privenex.security.db.ThreatAppDB;
import com.privenex.security.db.ThreatAppEntity;
import com.privenex.security.logic.Server;
import com.privenex.security.logic.StoreServer;
import com.privenex.security.model.IssueEntry;
import com.privenex.security.model.ThreatAppEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

/**
 * The tall screen qualifier lets all four rows be laid out at once, since
 * findViewHolderForAdapterPosition only finds holders for rows that are laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2000dp")
public class ResultsTest {
    private StoreServer mStore;

    @Before
    public void setUp() throws Exception {
        TestApps.reset();
        // Started with no known packages, so every store lookup made during these tests answers
        // 404.
        mStore = new StoreServer();
    }

    @After
    public void tearDown() {
        mStore.close();
    }

    /**
     * Builds an unsaved entity with the signals in the order banned, unknown source, hidden;
     * callers save it or pass it to a ThreatAppEntry.
     */
    static ThreatAppEntity threat(String pkg, boolean banned, boolean unknownSource, boolean hidden) {
        ThreatAppEntity entity = new ThreatAppEntity(pkg);
        entity.setBannedSignal(banned);
        entity.setUnknownSourceSignal(unknownSource);
        entity.setHiddenSignal(hidden);
        return entity;
    }

    private static MainActivity showResults() {
        Intent intent = new Intent(App.getContext(), MainActivity.class).setAction(MainActivity.ACTION_SHOW_RESULT);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TestApps.await(() -> activity.getSupportFragmentManager().findFragmentByTag(ScanResultFragment.TAG) != null);
        return activity;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Polls the whole decor view until both header texts match, since the header fills in after
     * the data loads.
     */
    private static void awaitHeader(MainActivity activity, int state, String description) {
        View root = activity.getWindow().getDecorView();
        TestApps.await(() -> text(root, R.id.result_state).equals(activity.getString(state))
                && text(root, R.id.result_description).equals(description));
    }

    /**
     * Works only for rows already laid out, which is why callers wait on the child count first.
     */
    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Results for a banned and a hidden app, shown once all four rows are laid out. */
    private static MainActivity showBannedAndHidden() {
        // The hidden app is installed with the last flag false; the saved entities carry a banned
        // and a hidden signal.
        TestApps.install("com.example.banned", "Banned", HOUR, null, true);
        TestApps.install("com.example.hidden", "Hidden", HOUR, null, false);
        threat("com.example.banned", true, false, false).save();
        threat("com.example.hidden", false, false, true).save();

        MainActivity activity = showResults();
        RecyclerView list = activity.findViewById(R.id.issues_list);
        // Four rows: never scanned, protection deactivated and the two threats, all bound before
        // the tests read them.
        TestApps.await(() -> list.getAdapter().getItemCount() == 4 && list.getChildCount() == 4);
        return activity;
    }

    @Test
    public void resultsListResolveIgnoreAndUninstall() {
        MainActivity activity = showBannedAndHidden();
        RecyclerView list = activity.findViewById(R.id.issues_list);
        // Four issues with a banned app among them put the header at danger.
        awaitHeader(activity, R.string.state_danger, activity.getString(R.string.state_issues_found, 4));

        // Row order: the two status issues first, then the hidden app as suspicious with its
        // label, then the banned one as dangerous.
        assertEquals(activity.getString(R.string.state_neverScanned), text(row(list, 0), R.id.issue_title));
        assertEquals(activity.getString(R.string.state_protection_deactivated), text(row(list, 1), R.id.issue_title));
        View hiddenRow = row(list, 2);
        assertEquals(activity.getString(R.string.suspicious_app), text(hiddenRow, R.id.issue_title));
        assertEquals("Hidden", text(hiddenRow, R.id.issue_description));
        ViewGroup notes = hiddenRow.findViewById(R.id.notes_section);
        // The hidden app has one signal, so exactly one note row.
        assertEquals(1, notes.getChildCount());
        assertEquals(activity.getString(R.string.threat_signal_hidden), text(notes.getChildAt(0), R.id.content));
        assertEquals(activity.getString(R.string.dangerous_app), text(row(list, 3), R.id.issue_title));
        assertTrue(ThreatAppDB.i().getUnseenThreats().isEmpty());

        // Ignore the hidden app
        hiddenRow.findViewById(R.id.ignore).performClick();
        // Ignoring moves the app from ThreatAppDB to IgnoredAppDB and the count drops from four to
        // three.
        awaitHeader(activity, R.string.state_danger, activity.getString(R.string.state_issues_found, 3));
        assertTrue(IgnoredAppDB.i().exists("com.example.hidden"));
        assertFalse(ThreatAppDB.i().exists("com.example.hidden"));
        assertEquals(3, list.getAdapter().getItemCount());

        // Activate
        row(list, 1).findViewById(R.id.resolve).performClick();
        // The activate action starts Server as a service through the application context, read
        // from the App shadow.
        Intent service = shadowOf((App) App.getContext()).getNextStartedService();
        assertEquals(Server.ACTION_ACTIVATE, service.getAction());
        assertEquals(Server.class.getName(), service.getComponent().getClassName());

        // Uninstall and the removal broadcast
        TestApps.await(() -> list.getChildCount() == 3);
        // With the hidden row gone, the banned app has moved from position 3 to 2.
        row(list, 2).findViewById(R.id.show_info).performClick();
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:com.example.banned", info.getDataString());
        // The content area opens the store page through a market: URI.
        row(list, 2).findViewById(R.id.content_section).performClick();
        assertEquals("market://details?id=com.example.banned", shadowOf(activity).getNextStartedActivity().getDataString());
        row(list, 2).findViewById(R.id.resolve).performClick();
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.banned", uninstall.getDataString());
        // A started delete intent removes nothing under Robolectric, so the package is deleted
        // from the fake package manager and the removal broadcast sent by hand; the list then
        // drops to two rows and the threat row is gone.
        shadowOf(TestApps.pm()).deletePackage("com.example.banned");
        TestApps.broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.banned")));
        TestApps.await(() -> list.getAdapter().getItemCount() == 2);
        assertFalse(ThreatAppDB.i().exists("com.example.banned"));

        // A new threat signal reloads the list
        threat("com.example.hidden", false, true, false).save();
        App.settings().sendThreatDetectedSignal();
        TestApps.await(() -> list.getAdapter().getItemCount() == 3);

        // Scan
        row(list, 0).findViewById(R.id.resolve).performClick();
        // A last scan time above zero shows the never-scanned row's resolve button started a scan.
        TestApps.await(() -> App.settings().getLastScanTime() > 0);
    }

    @Test
    public void ignoreTappedTwiceRemovesOnlyItsRow() {
        MainActivity activity = showBannedAndHidden();
        RecyclerView list = activity.findViewById(R.id.issues_list);
        // The same button reference is clicked twice before the list updates.
        View ignore = row(list, 2).findViewById(R.id.ignore);
        ignore.performClick();
        ignore.performClick();
        // Only the hidden row went: three rows remain and position 2 now holds the banned app.
        assertEquals(3, list.getAdapter().getItemCount());
        TestApps.await(() -> list.getChildCount() == 3);
        assertEquals(activity.getString(R.string.dangerous_app), text(row(list, 2), R.id.issue_title));
    }

    @Test
    public void headerStateAndCountFollowTheFlags() {
        // A last scan time of 1 counts as scanned, and ignoring protection drops the protection
        // issue, leaving no issues, a safe header and result_msg shown.
        App.settings().setLastScanTime(1);
        App.settings().setIgnoreProtection(true);
        MainActivity activity = showResults();
        awaitHeader(activity, R.string.state_safe, activity.getString(R.string.state_no_issues));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.result_msg).getVisibility());

        // With protection no longer ignored its issue returns: one issue, warning.
        App.settings().setIgnoreProtection(false);
        activity = showResults();
        awaitHeader(activity, R.string.state_warning, activity.getString(R.string.state_issue_found));

        // Adding a hidden-only threat makes two issues, still a warning, and result_msg is gone.
        TestApps.install("com.example.hidden", "Hidden", HOUR, null, false);
        threat("com.example.hidden", false, false, true).save();
        activity = showResults();
        awaitHeader(activity, R.string.state_warning, activity.getString(R.string.state_issues_found, 2));
        assertEquals(View.GONE, activity.findViewById(R.id.result_msg).getVisibility());

        // Never scanned, first scan not ignored and protection on: the header turns to danger
        // while the count stays at two.
        App.settings().setIgnoreFirstScan(false);
        App.settings().setLastScanTime(0);
        App.settings().setProtectionEnabled(true);
        activity = showResults();
        awaitHeader(activity, R.string.state_danger, activity.getString(R.string.state_issues_found, 2));
    }

    @Test
    public void threatRowLevelTitleAndNotes() {
        App context = (App) App.getContext();
        String banned = context.getString(R.string.threat_signal_banned);
        String unknown = context.getString(R.string.threat_signal_unknownSource);
        String hidden = context.getString(R.string.threat_signal_hidden);

        // All three flags: danger, the dangerous-app title, and notes in the order banned, unknown
        // source, hidden.
        ThreatAppEntry all = new ThreatAppEntry(context, threat("p", true, true, true));
        assertEquals(IssueEntry.IssueLevel.DANGER, all.getLevel());
        assertEquals(context.getString(R.string.dangerous_app), all.getTitle());
        assertEquals(Arrays.asList(banned, unknown, hidden), all.getNotes());

        // Without banned, unknown source and hidden together still reach danger.
        ThreatAppEntry unknownHidden = new ThreatAppEntry(context, threat("p", false, true, true));
        assertEquals(IssueEntry.IssueLevel.DANGER, unknownHidden.getLevel());
        assertEquals(Arrays.asList(unknown, hidden), unknownHidden.getNotes());

        // Unknown source alone drops to warning with the suspicious-app title.
        ThreatAppEntry unknownOnly = new ThreatAppEntry(context, threat("p", false, true, false));
        assertEquals(IssueEntry.IssueLevel.WARNING, unknownOnly.getLevel());
        assertEquals(context.getString(R.string.suspicious_app), unknownOnly.getTitle());
        assertEquals(Collections.singletonList(unknown), unknownOnly.getNotes());

        // With no signals the level is still warning and the notes are empty.
        assertEquals(IssueEntry.IssueLevel.WARNING, new ThreatAppEntry(context, threat("p", false, false, false)).getLevel());
        assertTrue(new ThreatAppEntry(context, threat("p", false, false, false)).getNotes().isEmpty());
    }
}
