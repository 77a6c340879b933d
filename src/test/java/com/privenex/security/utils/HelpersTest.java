/*
 * Checks, under Robolectric, the app's small helpers. Memory figures come from a shadowed
 * ActivityManager, and app lists and flags come from the shadow PackageManager filled through
 * TestApps. Network checks run against a local HttpServer, and theme tints follow the stored
 * threat state; string differences and input validators are tested too. setUp resets TestApps
 * before each test. setMemory, startServer, tint and color prepare the inputs and expected values,
 * and each server is stopped in a finally block so its port is freed even when an assertion fails.
 */
package com.privenex.security.utils;

import static com.privenex.security.TestApps.HOUR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;

import com.privenex.security.App;
import com.privenex.security.MainActivity;
import com.privenex.security.R;
import com.privenex.security.TestApps;
import com.privenex.security.logic.MemoryUtil;
import com.privenex.security.logic.NetworkHelper;
import com.privenex.security.logic.SystemUtil;
import com.privenex.security.model.ThreatInfo;
import com.privenex.taflib.helpers.ThemeHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    /**
     * 1048576 bytes; declaring it long makes every product with it a long.
     */
    private static final long MB = 1024 * 1024;

    @Before
    public void setUp() throws Exception {
        TestApps.reset();
    }

    private static Context app() {
        return App.getContext();
    }

    private static void setMemory(long totalMb, long availMb) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // Kept in long arithmetic: 4096 * MB is 4294967296, which an int product would overflow.
        info.totalMem = totalMb * MB;
        info.availMem = availMb * MB;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }

    /**
     * Resolves myIconTint through the given context's theme, so an activity or themed context
     * shows which theme the threat state picked.
     */
    private static int tint(Context themed) {
        return ThemeHelper.getColor(themed, R.attr.myIconTint);
    }

    /** A server on 127.0.0.1: 404 for /missing, a redirect for /moved, 200 for the rest. */
    private static HttpServer startServer() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress().getPort();
        // backlog 0 asks for the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/missing", exchange -> {
            // A length of -1 sends the headers with no body, so the exchange ends right away.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().add("Location", "/");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        // HttpServer routes each request to the longest matching context prefix, so "/" answers
        // every path the two above do not.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static int color(int id) {
        // A null theme reads the plain colour resource, the value each tint is compared with.
        return app().getResources().getColor(id, null);
    }

    @Test
    public void helpersReadTheDeviceAndTheStoredState() throws Exception {
        // 4096 MB total and 1024 MB free give 3072 MB used and 3072 * 100 / 4096 = 75 percent.
        setMemory(4096, 1024);
        assertEquals(4096, MemoryUtil.getTotalMemory());
        assertEquals(3072, MemoryUtil.getUsedMemory());
        assertEquals(75, MemoryUtil.getUsedMemoryPercent());
        assertEquals(1024 * MB, MemoryUtil.getAvailableMemoryInBytes());
        assertEquals(3072 * MB, MemoryUtil.getUsedMemoryInBytes());

        TestApps.install("com.example.user", "User", HOUR, null, true);
        assertEquals(Arrays.asList("com.example.user"), SystemUtil.getUserApps(app()));

        HttpServer server = startServer();
        try {
            // The default shadow connectivity counts as online; a later test clears the active
            // network to get the opposite.
            assertTrue(NetworkHelper.isOnline(app()));
            assertTrue(NetworkHelper.isUrlReachable("http://127.0.0.1:" + server.getAddress().getPort() + "/"));
        } finally {
            server.stop(0);
        }

        // The activity is built after the state is stored, so its theme already reflects danger.
        App.settings().setThreatState(ThreatInfo.STATE_DANGER);
        assertEquals(color(R.color.state_danger), UiUtil.getTintColor(app()));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(color(R.color.state_danger), tint(activity));
    }

    @Test
    public void eachThreatStateHasItsThemeAndTint() {
        // Parallel arrays: SAFE pairs with state_default, WARNING with state_warning and DANGER
        // with state_danger.
        int[] states = {ThreatInfo.STATE_SAFE, ThreatInfo.STATE_WARNING, ThreatInfo.STATE_DANGER};
        int[] colors = {R.color.state_default, R.color.state_warning, R.color.state_danger};
        for (int i = 0; i < states.length; i++) {
            App.settings().setThreatState(states[i]);
            assertEquals(color(colors[i]), UiUtil.getTintColor(app()));
            assertEquals(color(colors[i]), tint(UiUtil.getAppThemedContext(app())));
        }
        // An unknown state gives a tint of 0, while the themed context still falls back to the
        // default colour.
        App.settings().setThreatState(99);
        assertEquals(0, UiUtil.getTintColor(app()));
        assertEquals(color(R.color.state_default), tint(UiUtil.getAppThemedContext(app())));
    }

    @Test
    public void memoryPercentOfNothingIsZero() {
        // Zero total memory must give 0 percent rather than a division by zero.
        setMemory(0, 0);
        assertEquals(0, MemoryUtil.getUsedMemoryPercent());
    }

    @Test
    public void networkChecksAnswerOnlyAPlain200() throws Exception {
        HttpServer server = startServer();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // Both a 404 and a 302 count as unreachable; the redirect is not followed to the 200
            // at "/".
            assertFalse(NetworkHelper.isUrlReachable(base + "/missing", 2000, true));
            assertFalse(NetworkHelper.isUrlReachable(base + "/moved", 2000, true));
        } finally {
            server.stop(0);
        }
        // Called after the server stopped, so no server answers: the three-argument form with true
        // is expected to return true and the one-argument form false.
        assertTrue(NetworkHelper.isUrlReachable(base + "/", 2000, true));
        assertFalse(NetworkHelper.isUrlReachable(base + "/"));

        // With no active network the device counts as offline.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(NetworkHelper.isOnline(app()));
    }

    @Test
    public void appListsAndFlagsFollowThePackageManager() {
        TestApps.install("com.example.user", "User", HOUR, null, false);
        PackageInfo disabled = TestApps.info("com.example.disabled", "Disabled", HOUR, 0);
        disabled.applicationInfo.enabled = false;
        shadowOf(TestApps.pm()).installPackage(disabled);
        shadowOf(TestApps.pm()).installPackage(TestApps.info("com.example.updated", "Updated", HOUR,
                ApplicationInfo.FLAG_UPDATED_SYSTEM_APP | ApplicationInfo.FLAG_STOPPED));
        TestApps.installStore();

        // Only the plain user package is listed; the disabled package, the updated system package
        // and the store are left out.
        assertEquals(Arrays.asList("com.example.user"), SystemUtil.getUserApps(app()));
        assertTrue(SystemUtil.getSystemApps(app()).isEmpty());
        // getSystemApps stays empty until a FLAG_SYSTEM package with a launcher entry exists, and
        // even then it lists only that package, not the updated one.
        shadowOf(TestApps.pm()).installPackage(TestApps.info("com.example.system", "System", HOUR, ApplicationInfo.FLAG_SYSTEM));
        TestApps.addLauncher("com.example.system");
        assertEquals(Arrays.asList("com.example.system"), SystemUtil.getSystemApps(app()));

        // FLAG_UPDATED_SYSTEM_APP alone is enough to count as a system app.
        assertTrue(SystemUtil.isSystemApp("com.example.updated"));
        assertFalse(SystemUtil.isSystemApp("com.example.user"));
        assertTrue(SystemUtil.isAppStopped("com.example.updated"));
        assertFalse(SystemUtil.isAppStopped("com.example.user"));
        // An unknown package counts as stopped but not as enabled.
        assertTrue(SystemUtil.isAppStopped("com.example.unknown"));
        assertFalse(SystemUtil.isAppEnabled("com.example.disabled"));
        assertTrue(SystemUtil.isAppEnabled("com.example.user"));
        assertFalse(SystemUtil.isAppEnabled("com.example.unknown"));
    }

    @Test
    public void stringDifferences() {
        // "abc" and "abxyz" first differ at index 2, so the rest of the second string from there,
        // "xyz", is returned; a second string that is a prefix or equal gives "", and a null side
        // yields the other string.
        assertEquals("xyz", StringUtil.difference("abc", "abxyz"));
        assertEquals("", StringUtil.difference("abcde", "ab"));
        assertEquals("", StringUtil.difference("abc", "abc"));
        assertEquals("abc", StringUtil.difference(null, "abc"));
        assertEquals("abc", StringUtil.difference("abc", null));
        // The index is 2 for "ab" against "abxyz", 0 against null, and -1 when both are null and
        // nothing differs.
        assertEquals(2, StringUtil.indexOfDifference("ab", "abxyz"));
        assertEquals(0, StringUtil.indexOfDifference("abc", null));
        assertEquals(-1, StringUtil.indexOfDifference(null, null));
    }

    @Test
    public void validatorsRejectUnsetAndMalformedValues() {
        assertFalse(DataValidator.isSet(null));
        // isSet ignores surrounding spaces: blanks alone are unset, while " a " is set.
        assertFalse(DataValidator.isSet("  "));
        assertTrue(DataValidator.isSet(" a "));
        assertTrue(DataValidator.isValidMail("name@example.com"));
        assertFalse(DataValidator.isValidMail("name@"));
        assertFalse(DataValidator.isValidMail(" "));
        assertTrue(DataValidator.isValidMobile("+1 555 123 4567"));
        // Inner spaces pass but surrounding ones fail, so mobile numbers are not trimmed before
        // matching.
        assertFalse(DataValidator.isValidMobile(" +1 555 123 4567 "));
        assertFalse(DataValidator.isValidMobile("call me"));
    }
}
