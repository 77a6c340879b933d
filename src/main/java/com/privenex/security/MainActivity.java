/*
 * Hosts every screen of the app as a fragment in R.id.container and switches between them by tag
 * through loadFragment. A fresh start shows MainFragment; a launch or new intent with
 * ACTION_SHOW_RESULT opens the scan result, a StartScanEvent posted on the default EventBus opens
 * the scan screen, and the ignore-list menu item opens the ignore list. The activity is registered
 * on the bus from onCreate to onDestroy, so events reach it only while it exists. As the
 * AppController it gives fragments the app-wide Upgrader and its own AdHelper.
 */
package com.privenex.security;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.privenex.security.ad.AdHelper;
import com.privenex.security.events.StartScanEvent;
import com.privenex.security.logic.AppController;
import com.privenex.security.main.IgnoreListFragment;
import com.privenex.security.main.MainFragment;
import com.privenex.security.main.ScanFragment;
import com.privenex.security.main.ScanResultFragment;
import com.privenex.security.pro.Upgrader;
import com.privenex.security.utils.UiUtil;

import de.greenrobot.event.EventBus;

public class MainActivity extends AppCompatActivity implements AppController {
    public static final String ACTION_SHOW_RESULT = "com.privenex.security.action.SHOW_RESULT";

    private AdHelper mAdHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called ahead of super.onCreate and setContentView so that whatever theme it applies is
        // in place before the layout is inflated.
        UiUtil.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mAdHelper = new AdHelper(getApplicationContext());

        // After a recreation the fragment manager restores its fragments and back stack itself;
        // replacing again here would drop them, and handling the intent again would push a second
        // result screen.
        if (savedInstanceState == null) {
            // No back stack entry here, so Back from the first screen leaves the activity rather
            // than showing an empty container.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new MainFragment(), MainFragment.TAG)
                    .commit();
            handleIntent(getIntent());
        }
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reached when a running activity is handed a new intent, so an ACTION_SHOW_RESULT still
        // switches to the result screen without a new onCreate.
        handleIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so that no event triggers a fragment transaction on
        // a destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void handleIntent(Intent intent) {
        // Any other action, or no intent, leaves the current screen as it is.
        if (intent != null && ACTION_SHOW_RESULT.equals(intent.getAction())) {
            loadFragment(ScanResultFragment.TAG);
        }
    }

    /** NeverScannedEntry's Scan asks for a scan. */
    public void onEventMainThread(StartScanEvent event) {
        // The MainThread suffix makes EventBus deliver this on the UI thread, where the fragment
        // transaction must run.
        loadFragment(ScanFragment.TAG);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_ignore_list) {
            loadFragment(IgnoreListFragment.TAG);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces the shown screen with the one that the tag names, on the back stack under that tag.
     */
    public void loadFragment(String tag) {
        Fragment fragment;
        if (ScanFragment.TAG.equals(tag)) {
            fragment = new ScanFragment();
        } else if (ScanResultFragment.TAG.equals(tag)) {
            fragment = new ScanResultFragment();
        } else if (IgnoreListFragment.TAG.equals(tag)) {
            fragment = new IgnoreListFragment();
        } else {
            // Any tag not matched above shows MainFragment, still filed under the given tag.
            fragment = new MainFragment();
        }
        // Every call adds a back stack entry, even for the screen already shown, so Back steps
        // through the screens in the order they were opened.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    @Override
    public boolean checkConstraints() {
        // Always true: no constraint is checked here.
        return true;
    }

    @Override
    public Upgrader upgrader() {
        // Returns the App-wide instance, so every screen sees the same pro state.
        return App.upgrader();
    }

    @Override
    public AdHelper adHelper() {
        return mAdHelper;
    }
}
