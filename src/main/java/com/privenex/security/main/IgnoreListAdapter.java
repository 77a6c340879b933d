/*
 * Backs a RecyclerView of ignored app package names, showing each app's label and icon and letting
 * the user take it off the ignore list. The fragment supplies the package list through setData.
 * onCreateViewHolder builds the rows and onBindViewHolder fills them. The row's delete icon and
 * its context-menu remove action both lead to deleteItem. deleteItem drops the package from the
 * ignored-app database, restores it as a threat when its scan is newer than the install, posts an
 * unwhitelist event and removes the row. The activity is held only weakly, so binding and menu
 * setup skip their work once it has been collected.
 */
package com.privenex.security.main;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privenex.security.R;
import com.privenex.security.db.IgnoredAppDB;
import com.privenex.security.db.ThreatAppDB;
import com.privenex.security.db.ThreatAppEntity;
import com.privenex.security.events.OnAppUnwhitelistedEvent;
import com.privenex.security.utils.UiUtil;
import com.privenex.taflib.helpers.IntentHelper;
import com.privenex.taflib.helpers.PackageHelper;
import com.privenex.taflib.helpers.ThemeHelper;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class IgnoreListAdapter extends RecyclerView.Adapter<IgnoreListAdapter.RecyclerViewHolder> {
    public static String TAG = IgnoreListAdapter.class.getSimpleName();

    /**
     * Weak so the adapter does not keep the activity alive; get() may return null once the
     * activity has been collected.
     */
    private WeakReference<Activity> mActivityPtr;
    private Context mContext;

    private List<String> mData;


    public IgnoreListAdapter(Activity activity) {
        mActivityPtr = new WeakReference<Activity>(activity);

        // The application context is used for labels, icons and intents because it outlives the
        // activity.
        mContext = activity.getApplicationContext();
        mData = new ArrayList<>();
    }

    public List<String> getData() {
        return mData;
    }

    public String getItem(int position) {
        // Out-of-range positions, including -1 (NO_POSITION) from getAdapterPosition, return null
        // instead of throwing; deleteItem relies on this to ignore stale clicks.
        if (position >= 0 && position < getData().size()) {
            return getData().get(position);
        } else {
            return null;
        }
    }

    public void onBindViewHolder( final RecyclerViewHolder holder,  final int position) {
        Activity act = mActivityPtr.get();
        // When the activity is gone the row is left unbound and keeps whatever it showed before.
        if (act == null) return;

        final String entry = getData().get(position);
        String label = PackageHelper.getAppLabel(mContext, entry);
        holder.appName.setText(label);
        holder.appIcon.setImageDrawable(PackageHelper.getAppIcon(mContext, entry));


        UiUtil.tintIcon(act, R.drawable.ic_app_info);

        ThemeHelper.getResourceId(act, android.R.attr.selectableItemBackground);

        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentHelper.showAppInfoPage(mContext, entry);
            }
        });

    }

    public void setData(List<String> data) {
        // The list is stored by reference, so the remove in deleteItem also changes the caller's
        // list; notifyDataSetChanged then redraws every row.
        mData = data;
        notifyDataSetChanged();
    }


    public RecyclerViewHolder onCreateViewHolder( final ViewGroup viewGroup,  final int i) {
        LayoutInflater inflater = LayoutInflater.from(mActivityPtr.get());
        View itemView = inflater.inflate(R.layout.row_ignored_app, viewGroup, false);

        RecyclerViewHolder holder = new RecyclerViewHolder(itemView, this);


        return holder;
    }

    public int getItemCount() {
        return getData().size();
    }



    /**
     * Reached from both the delete icon and the context-menu remove action, so both paths share
     * the database update, the event and the list change.
     */
    private void deleteItem(int position) {
        String pkg = getItem(position);
        if (pkg != null) {
            ThreatAppEntity ignoredApp = IgnoredAppDB.i().getOneByPackage(pkg);
            if (ignoredApp != null) {
                IgnoredAppDB.i().delete(ignoredApp);
                // Example: a scan time of 2000 against an install time of 1000 restores the
                // threat, while an install time of 3000 means the app was installed after that
                // scan, so the old result is dropped.
                long installTime = PackageHelper.getAppFirstInstallTime(mContext, pkg);
                // Restore it as a threat if the scan result is newer than the installed version
                if (ignoredApp.getScanTime() > installTime) {
                    ThreatAppDB.i().add(ignoredApp);
                }
            }

            // Posted whenever the package is non-null, even if no ignored-app row matched it, and
            // before the row leaves the list.
            EventBus.getDefault().post(new OnAppUnwhitelistedEvent());
            // Removes by index; the index is already known to be in range because getItem returned
            // non-null for it.
            getData().remove(position);
            notifyDataSetChanged();
        }
    }


    /**
     * Holds one row's views and wires its delete icon, click and context menu; the adapter is held
     * weakly so the holder does not keep it alive.
     */
    static class RecyclerViewHolder extends RecyclerView.ViewHolder implements  View.OnClickListener, View.OnCreateContextMenuListener{
        public static String TAG = RecyclerViewHolder.class.getSimpleName();

        private WeakReference<IgnoreListAdapter> mAdapterPtr;
        private Context mContext;
        public View row;
        public ImageView appIcon;
        public TextView appName;
        public ImageView delete;


        public RecyclerViewHolder(View row, IgnoreListAdapter adapter) {
            super(row);

            mAdapterPtr = new WeakReference<IgnoreListAdapter> (adapter);
            mContext = adapter.mContext.getApplicationContext();

            // Gives the row the theme's selectable background so touches show feedback.
            int resourceId =
                    ThemeHelper.getResourceId(adapter.mActivityPtr.get(), android.R.attr.selectableItemBackground);
            row.setBackgroundResource(resourceId);
            row.setClickable(true);

            row.setOnCreateContextMenuListener(this);
            row.setOnClickListener(this);

            this.row = row;
            appIcon = (ImageView) row.findViewById(R.id.app_icon);
            appName = (TextView) row.findViewById(R.id.app_name);
            delete = (ImageView) row.findViewById(R.id.delete);
            UiUtil.tintBackground(mContext, delete);


            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at click time rather than captured at creation, so it reflects the
                    // row's current index after earlier removals.
                    int position = getAdapterPosition();
                    mAdapterPtr.get().deleteItem(position);
                }
            });

        }

        // Handles the row being clicked
        @Override
        public void onClick(View view) {

        }

        // Handles the context menu
        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view,
                                        ContextMenu.ContextMenuInfo contextMenuInfo) {

            // No menu is built once the adapter has been collected.
            IgnoreListAdapter adapter = mAdapterPtr.get();
            if (adapter == null) return;

            getAdapterPosition();

            if (adapter.mActivityPtr.get() != null) {
                MenuInflater inflater = adapter.mActivityPtr.get().getMenuInflater();
                inflater.inflate(R.menu.context_menu_whitelist, contextMenu);

                // Assign the click listener to all MenuItems
                for (int i = 0; i < contextMenu.size(); i++) {
                    // Each inflated item gets this holder's listener, so removal is handled here
                    // with the holder's position instead of through the activity's context-item
                    // callback.
                    contextMenu.getItem(i).setOnMenuItemClickListener(mOnMyActionClickListener);
                }
            }
        }

        // Defines what happens when a context menu item is clicked
        private final MenuItem.OnMenuItemClickListener mOnMyActionClickListener =
                new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        IgnoreListAdapter adapter = mAdapterPtr.get();
                        if (adapter == null) return false;
                        // Read when the item is clicked; a stale value or -1 is tolerated because
                        // deleteItem checks it through getItem.
                        int position = getAdapterPosition();
                        adapter.getItem(position);

                        boolean result = false;

                        // Only action_remove is consumed; any other item returns false and stays
                        // unhandled here.
                        switch (item.getItemId()) {
                            case R.id.action_remove:
                                adapter.deleteItem(position);
                                result = true;
                                break;

                            default:
                                break;
                        }

                        return result;
                    }
                };

    }


    static class holder {

    }

}
