/*
 * Shows the list of ignored apps and lets the user add installed apps to it through a multi-select
 * dialog. Database reads and writes run on a HandlerThread through mAsyncHandler, and results come
 * back to the UI thread through mUiHandler. onCreate starts that thread and onStop quits and joins
 * it; onStart recreates it and reloads after a stop. loadApps prunes uninstalled packages from the
 * ignored-app database and hands the rest to IgnoreListAdapter. Dialog selections are written on
 * the background thread and then post OnScanResultChangedEvent, which the registered fragment
 * turns into a reload. The two static helper classes hold the fragment weakly and act only while
 * it is added.
 */
package com.privenex.security.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.privenex.security.R;
import com.privenex.security.db.IgnoredAppDB;
import com.privenex.security.db.ThreatAppEntity;
import com.privenex.security.events.OnScanResultChangedEvent;
import com.privenex.security.logic.SystemUtil;
import android.support.v7.widget.DividerItemDecoration;
import com.privenex.security.ui.listDialog.DefaultListDialog;
import com.privenex.security.ui.listDialog.Entry;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PackageHelper;
import com.privenex.taflib.helpers.ThemeHelper;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class IgnoreListFragment extends Fragment {
    public  static  String TAG = IgnoreListFragment.class.getSimpleName();
    Context mContext;

    /**
     * Null while the background thread is stopped; the reload in onEvent checks it before calling
     * loadApps.
     */
    protected volatile Handler mAsyncHandler;
    protected Handler mUiHandler;
    protected volatile HandlerThread mThread;

    protected IgnoreListAdapter mAppsAdapter;
    protected RecyclerView mAppsListView;


    protected InstalledAppsFactory mInstalledAppsFactory;

    protected DefaultListDialog mInstalledAppsDialog;

    protected ItemSelectionListenerImp mItemSelectionListener;

    View mAppsProgress;

    /**
     * Sorts dialog entries by title with the default-locale Collator, so case and accents order as
     * the locale expects rather than by raw character code.
     */
    protected static final Comparator<Entry> ALPHA_COMPARATOR = new Comparator<Entry>() {
        Collator collator = Collator.getInstance();

        @Override
        public int compare(Entry object1, Entry object2) {
            return  collator.compare(object1.getTitle(), object2.getTitle());
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogHelper.log(TAG,"onCreate");
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // The activity is cached as the context; the helper classes built below copy this value,
        // so it must be set before they are constructed.
        mContext = getActivity();
        mUiHandler = new Handler();

        // Started here so mAsyncHandler already exists when onActivityCreated calls loadApps.
        startBackgroundThread();

        mInstalledAppsFactory = new InstalledAppsFactory(this);
        mItemSelectionListener = new ItemSelectionListenerImp(this);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogHelper.log(TAG,"onCreateView");
        View v =  inflater.inflate(R.layout.fragment_whitelist, container, false);

        initView(v);

        return v;
    }

    protected void initView(View v){

        mAppsProgress = v.findViewById(R.id.apps_progress);

         FloatingActionButton addButton =
                 (FloatingActionButton) v.findViewById(R.id.add);

        mAppsListView = (RecyclerView) v.findViewById(R.id.apps_list);
        mAppsAdapter = new IgnoreListAdapter(getActivity());
        mAppsListView.setAdapter(mAppsAdapter);

        mAppsListView.setHasFixedSize(true);
        // use a linear layout manager
        mAppsListView.setLayoutManager(new LinearLayoutManager(mContext));
        mAppsListView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectApp();
            }
        });
    }



    /**
     * EventBus calls onEvent on the posting thread, which is the background thread after a
     * selection. loadApps touches views, so it is reposted to the UI thread. If the fragment has
     * stopped by then, onStart reloads instead.
     */
    public void onEvent(OnScanResultChangedEvent event) {
        LogHelper.log(TAG, "onEvent AppWhitelistedEvent");
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAsyncHandler != null) loadApps();
        }});
    }

    private void loadApps(){
        // The progress view stays visible until the UI-thread callback below hides it; onStop also
        // hides it in case the thread quits first.
        mAppsProgress.setVisibility(View.VISIBLE);

        // Needs mAsyncHandler to be non-null; both onActivityCreated and onStart call this right
        // after the thread exists, and onEvent checks first.
        mAsyncHandler.post(new Runnable() {
            @Override
            public void run() {

                final List<String> packages = new ArrayList<>();

                List<ThreatAppEntity> list = IgnoredAppDB.i().getAll();

                // Rows for packages that are no longer installed are deleted from the database, so
                // the list shows only installed apps and stale rows are cleaned up as a side
                // effect of each load.
                for (ThreatAppEntity entity: list) {
                    // Confirm the app is still installed
                    if (!PackageHelper.isPackageInstalled(mContext,entity.getPackage())) {
                        IgnoredAppDB.i().delete(entity);
                    }else{
                        packages.add(entity.getPackage());
                    }
                }


                // Views may only be touched on the UI thread, so the adapter update and the
                // progress change are posted back there.
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mAppsAdapter.setData(packages);
                        mAppsProgress.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogHelper.log(TAG,"onActivityCreated");

        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.ignoreList));

        loadApps();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Recreates the thread that onStop quit, so event-driven reloads work after returning, and
        // reloads what changed meanwhile. On the first start the thread from onCreate is kept.
        if (mThread == null) {
            startBackgroundThread();
            loadApps();
        }
        // Registered only between onStart and onStop; events sent while stopped are missed, and
        // the reload in onStart covers them.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogHelper.log(TAG,"onResume");
    }
    @Override
    public void onPause() {
        super.onPause();
        LogHelper.log(TAG,"onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        LogHelper.log(TAG,"onStop");
        EventBus.getDefault().unregister(this);
        mAppsProgress.setVisibility(View.GONE);

        // Runs after unregistering, so no new event can queue work; quitSafely still lets messages
        // that are already due, such as a running load, finish.
        stopBackgroundThread();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        LogHelper.log(TAG,"onDestroy");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_ignorelist, menu);

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_remove:

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void selectApp() {
        int dialogStyle =
                ThemeHelper.getResourceId(getActivity(), R.attr.customDynamicDialog);

        String title = mContext.getResources().getString(R.string.uiApps_dialogTitle);
        mInstalledAppsDialog = new DefaultListDialog(title,
                mInstalledAppsFactory);

        mInstalledAppsDialog.setTheme(dialogStyle);
        mInstalledAppsDialog.addItemSelectionListener(mItemSelectionListener);

        mInstalledAppsDialog.setSelectionMode(DefaultListDialog.SELECTION_MODE_MULTIPLE);

        FragmentManager fm = getFragmentManager();
        // The dialog is shown only while the fragment is added and its activity is not finishing,
        // so it is not put on a fragment manager that is going away.
        if (isUiAvailable()) {
            mInstalledAppsDialog.show(fm, null);
        }
    }



    protected boolean addApp(String app) {
        // A null package writes nothing; the method returns true in both cases.
        if (app != null) {
            ThreatAppEntity entity = new ThreatAppEntity(app);
            IgnoredAppDB.i().add(entity);
        }

        return true;
    }


    private void startBackgroundThread() {
        try {
            // start() must come before getLooper(), which blocks until the thread's looper is
            // ready.
            mThread = new HandlerThread("");
            mThread.start();
            mAsyncHandler = new Handler(mThread.getLooper());

        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }

    private void stopBackgroundThread() {
        try {
            // Quit the looper and wait for the background thread to finish
            if (mThread != null) {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    mThread.quitSafely();
                } else {
                    mThread.quit();
                }

                // join blocks the UI thread until the background thread ends, so no database task
                // outlives the stop.
                mThread.join();
                // onStart checks for this null to decide whether to restart the thread and reload.
                mThread = null;
            }

            if(mAsyncHandler != null) {
                mAsyncHandler = null;
            }
        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }
    boolean isUiAvailable() {
        Activity activity = getActivity();
        // All five conditions must hold; for example, a fragment that is being removed fails even
        // while its activity is alive.
        return activity != null && !activity.isFinishing() && !this.isDetached() && !this.isRemoving() && this.isAdded();
    }

    /**
     * Builds the dialog's choices: installed user apps that are not yet ignored, sorted by label,
     * with icons fetched per entry. Both builders return null once the fragment is collected or no
     * longer added.
     */
    static class InstalledAppsFactory implements DefaultListDialog.EntryFactory {
        Context mContext;
        WeakReference<IgnoreListFragment> mOuterPtr;

        public InstalledAppsFactory(IgnoreListFragment outer){
            // Copies the fragment's context at construction time, which is why onCreate builds
            // this only after setting mContext.
            mContext = outer.mContext;
            mOuterPtr = new WeakReference<>(outer);
        }

        @Override
        public Drawable buildIcon(Entry entry) {
            IgnoreListFragment outer = mOuterPtr.get();
            if (outer == null || !outer.isAdded()) return null;
            String pkg = entry.getId();

            return PackageHelper.getAppIcon(outer.mContext,pkg);
        }

        @Override
        public Drawable buildEndIcon(Entry entry){return null;}

        @Override
        public List<Entry> buildEntries() {
            IgnoreListFragment outer = mOuterPtr.get();
            if (outer == null || !outer.isAdded()) return null;

            List<Entry> entries = new ArrayList<>();

            // get the list of ignored packages
            List<ThreatAppEntity> listFullData = IgnoredAppDB.i().getAll();
            // Only package names are kept for the contains check below, which scans the list once
            // for each installed app.
            List<String> safePackages = new ArrayList<>();
            for (ThreatAppEntity entity: listFullData) {
                safePackages.add(entity.getPackage());
            }

            // The ones we need to add to the choice list
            List<String> fullList = SystemUtil.getUserApps(mContext);
            for(int i = 0; i < fullList.size(); ++i) {
                String pkg =  fullList.get(i);
                if (pkg != null) {
                    if (!safePackages.contains(pkg)) {
                        String label = PackageHelper.getAppLabel(mContext, pkg);
                        // An empty label falls back to the package name, so every entry has
                        // visible text to sort and show.
                        if (label.isEmpty()) {
                            label = pkg;
                        }
                        entries.add(new Entry(pkg, label));
                    }
                }
            }
            Collections.sort(entries, ALPHA_COMPARATOR);

            return entries;
        }
    }



    /**
     * Receives dialog selections and writes them to the ignored-app database on the fragment's
     * background thread, then posts OnScanResultChangedEvent from that thread so the registered
     * fragment reloads.
     */
    static class ItemSelectionListenerImp implements DefaultListDialog.ItemSelectionListener {
        Context mContext;
        WeakReference<IgnoreListFragment> mOuterPtr;

        public ItemSelectionListenerImp(IgnoreListFragment outer) {
            mContext = outer.mContext;
            mOuterPtr = new WeakReference<>(outer);
        }

        @Override
        public void onItemSelected(Entry item) {
            final String pkg = item.getId();

            LogHelper.log("onItemSelected " + pkg);

            final IgnoreListFragment outer = mOuterPtr.get();
            if (outer == null || !outer.isAdded()) return ;

            // The write and the event both run on the background thread, which is why onEvent
            // posts the reload back to the UI thread.
            outer.mAsyncHandler.post(new Runnable() {
                @Override
                public void run() {
                    outer.addApp(pkg);
                    // No event for a null package, since addApp writes nothing in that case.
                    if (pkg != null) {
                        EventBus.getDefault().post(new OnScanResultChangedEvent());
                    }
                }
            });
        }

        @Override
        public void onItemsSelected(final List<Entry> items) {
            LogHelper.log("onItemsSelected ");

            final IgnoreListFragment outer = mOuterPtr.get();
            if (outer == null || !outer.isAdded()) return ;

            outer.mAsyncHandler.post(new Runnable() {
                @Override
                public void run() {

                    for (Entry entry: items) {
                        final String pkg = entry.getId();
                        outer.addApp(pkg);
                    }
                    // One event is posted for the whole batch, so the list reloads once rather
                    // than once per app; it is also posted for an empty selection.
                    EventBus.getDefault().post(new OnScanResultChangedEvent());
                }
            });
        }
    }
}
