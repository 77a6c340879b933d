package com.privenex.security;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.privenex.security.db.DbHelper;

import de.greenrobot.event.EventBus;

import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.List;

import java.util.function.BooleanSupplier;

/** Fake installed apps and a wait that keeps the main looper running. */
public final class TestApps {
    public static final long HOUR = 60 * 60 * 1000L;

    private TestApps() {
    }

    /** A fresh database and event bus for each test: both are singletons that outlive a test's app. */
    public static void reset() throws Exception {
        DbHelper.reloadInstance();
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    public static PackageInfo info(String pkg, String label, long ageMillis, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.firstInstallTime = System.currentTimeMillis() - ageMillis;
        info.lastUpdateTime = info.firstInstallTime;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        return info;
    }

    /** Installs a user app of the given age, from the given installer, with or without a launcher entry. */
    public static void install(String pkg, String label, long ageMillis, String installer, boolean launcher) {
        ShadowPackageManager spm = shadowOf(pm());
        spm.installPackage(info(pkg, label, ageMillis, 0));
        if (installer != null) pm().setInstallerPackageName(pkg, installer);
        if (launcher) addLauncher(pkg);
    }

    /** Gives an installed app a launcher entry. */
    public static void addLauncher(String pkg) {
        ShadowPackageManager spm = shadowOf(pm());
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        spm.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        spm.addIntentFilterForActivity(component, filter);
    }

    /** The store and its services, system apps that the installer check reads. */
    public static void installStore() {
        shadowOf(pm()).installPackage(info("com.android.vending", "Store", 100 * HOUR, ApplicationInfo.FLAG_SYSTEM));
        shadowOf(pm()).installPackage(info("com.google.android.gms", "Services", 100 * HOUR, ApplicationInfo.FLAG_SYSTEM));
    }

    public static PackageManager pm() {
        return App.getContext().getPackageManager();
    }

    /**
     * Hands the intent to the manifest's receivers for its action, as Android would. (Robolectric
     * registers manifest receivers with their actions only, so its own delivery drops an intent with data.)
     */
    public static void broadcast(Intent intent) {
        App app = (App) App.getContext();
        List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(intent);
        if (receivers.isEmpty()) throw new AssertionError("no receiver for " + intent);
        for (BroadcastReceiver receiver : receivers) receiver.onReceive(app, intent);
    }

    /** Runs the main looper until the condition holds, for five seconds at most. */
    public static void await(BooleanSupplier condition) {
        long end = System.nanoTime() + 5_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.nanoTime() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
