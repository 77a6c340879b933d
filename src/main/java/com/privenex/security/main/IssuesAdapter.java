/*
 * Backs a RecyclerView list of security issue entries: each row shows the issue's level colour and
 * icon, title, description, optional notes and buttons to resolve or ignore it. setData swaps in a
 * new list and posts a full refresh to the UI thread through a weakly held activity. Binding wires
 * each row's clicks to the bound entry's own methods, and removes the row through deleteItem once
 * the issue is resolved or ignored. The view holder looks up its child views once when the row is
 * inflated.
 */
package com.privenex.security.main;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privenex.security.R;
import com.privenex.security.model.IssueEntry;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ThemeHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class IssuesAdapter extends RecyclerView.Adapter<IssuesAdapter.RecyclerViewHolder>{
    public static String TAG = IssuesAdapter.class.getSimpleName();

    /**
     * Held weakly so the adapter does not keep a finished activity alive; binding and refresh both
     * skip their work when it has been collected.
     */
    private WeakReference<Activity> mActivityPtr;
    /**
     * Application context taken at construction, used for dp conversion and handed on to view
     * holders; it outlives the activity.
     */
    private Context mContext;
    /**
     * The list itself, not a copy: getData returns it and setData replaces it, so outside changes
     * show up on the next refresh.
     */
    private List<IssueEntry> mData ;

    public IssuesAdapter(Activity activity) {
        mActivityPtr = new WeakReference<Activity>(activity);
        mContext = activity.getApplicationContext();
        mData = new ArrayList<>();
    }

    /**
     * Lets setData be called from a background thread by posting the refresh to the UI thread; if
     * the activity is gone, no refresh is posted.
     */
    public void notifyDataSetChangedOnUi(){
        if(mActivityPtr.get()!=null) {
            Activity activity = mActivityPtr.get();

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    public List<IssueEntry> getData(){
        return mData;
    }

    /**
     * Returns null instead of throwing when the position is outside the list; with 3 entries,
     * positions -1 and 3 both give null.
     */
    public IssueEntry getItem(int position){
        if (position < 0 || position >= getData().size()) return null;
        return getData().get(position);
    }

    /**
     * The index must be a current row; removing an out-of-range index from the list throws
     * IndexOutOfBoundsException.
     */
    public void deleteItem(int index) {
        LogHelper.log(TAG, "deleteItem " + index);

        mData.remove(index);
        notifyItemRemoved(index);
        // Rebinds every row that moved up by one; with 5 entries and index 2, 4 remain and the
        // range is (2, 2), covering positions 2 and 3.
        notifyItemRangeChanged(index,mData.size()-index);
    }

    @Override
    public void onBindViewHolder(final RecyclerViewHolder viewHolder, final int position ) {
        Activity activity = mActivityPtr.get();
        if (activity == null)return;

        final IssueEntry entry = getData().get(position);

        // Only DANGER and WARNING set the panel colour, level icon and title colour here.
        IssueEntry.IssueLevel level = entry.getLevel();
        if (level== IssueEntry.IssueLevel.DANGER){
            viewHolder.leftPanel.setBackgroundColor(ResourcesCompat.getColor(activity.getResources(), R.color.state_danger, null));
            viewHolder.levelIcon.setImageResource(R.drawable.ic_danger);
            viewHolder.title.setTextColor(ContextCompat.getColor(activity, R.color.state_danger));
        } else if (level== IssueEntry.IssueLevel.WARNING){
            viewHolder.leftPanel.setBackgroundColor(ResourcesCompat.getColor(activity.getResources(), R.color.state_warning, null));
            viewHolder.levelIcon.setImageResource(R.drawable.ic_warning);
            viewHolder.title.setTextColor(ContextCompat.getColor(activity, R.color.state_warning));
        }

        viewHolder.title.setText(entry.getTitle());
        viewHolder.icon.setImageDrawable(entry.getIcon());

        CharSequence desc = entry.getDescription();
        viewHolder.description.setText(desc);
        viewHolder.resolve.setText(entry.getResolveLabel());

        // Both branches reset clickability and background, since a recycled holder may still carry
        // the state of a clickable entry.
        if(!entry.isContentClickable()){
            viewHolder.contentSection.setClickable(false);
            viewHolder.contentSection.setBackground(null);
        }
        else{
            viewHolder.contentSection.setClickable(true);
            viewHolder.contentSection.setBackgroundResource(R.drawable.highlight_bg_lighttheme);
            viewHolder.contentSection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    entry.onContentClicked();
                }
            });
        }

        if(!entry.canShowMoreInfo()){
            viewHolder.showInfo.setVisibility(View.GONE);
        }
        else{
            viewHolder.showInfo.setVisibility(View.VISIBLE);
            viewHolder.showInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    entry.showInfo();
                }
            });
        }

        // The row is removed only when entry.resolve() reports success; a failed resolve leaves
        // the row in place.
        viewHolder.resolve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean solved = entry.resolve();
                // The row's current position, which is NO_POSITION once the row has been removed.
                int current = viewHolder.getAdapterPosition();
                if(solved && current != RecyclerView.NO_POSITION){
                    deleteItem(current);
                }
            }
        });


        viewHolder.ignore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checking the position first means a second tap after the row is gone returns
                // before entry.ignore() runs again.
                int current = viewHolder.getAdapterPosition();
                if(current == RecyclerView.NO_POSITION) return;
                entry.ignore();
                deleteItem(current);
            }
        });


        // Recycled rows still hold the previous entry's note views, so they are cleared before new
        // ones are added.
        viewHolder.notesSection.removeAllViews();
        List<String> notes = entry.getNotes();

        if (notes != null && notes.size() > 0) {
            LayoutInflater layoutInflater = (LayoutInflater) mActivityPtr.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // One params object with a 3dp top and bottom margin is shared by every note view
            // added below.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            int margin = DisplayHelper.dpToPx(mContext, 3);
            params.setMargins(0, margin, 0, margin);

            for (String note : notes) {
                // Inflated without a root, so the params passed to addView decide the note's size
                // and margins.
                LinearLayout notesSectionView = (LinearLayout) layoutInflater.inflate(R.layout.inc_issue_note, null);
                TextView contentView = (TextView) notesSectionView.findViewById(R.id.content);
                contentView.setText(note);

                viewHolder.notesSection.addView(notesSectionView, params);
            }

        }

            // Runs on every bind, so an entry scrolled out of view and back is reported as viewed
            // again.
            entry.onViewed();
    }


    /**
     * The refresh is posted rather than run directly, so the list can be replaced from any thread.
     */
    public void setData(List<IssueEntry> data) {
        mData = data;
        notifyDataSetChangedOnUi();
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(final ViewGroup parent, int position) {
        Activity activity = mActivityPtr.get();
        View rowView = LayoutInflater.from(activity).inflate(R.layout.row_issue,parent,false);
        RecyclerViewHolder rowHolder = new RecyclerViewHolder(rowView, this);
        return rowHolder;
    }

    @Override
    public int getItemCount() {
        return getData().size();
    }

    /**
     * Registers itself as the whole row's click and context-menu listener and keeps direct
     * references to the row's child views.
     */
    static class RecyclerViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        public static String TAG = RecyclerViewHolder.class.getSimpleName();

        /**
         * Weak, like the adapter's activity reference, so a holder does not keep its adapter
         * alive.
         */
        private WeakReference<IssuesAdapter> mAdapterPtr;

        /**
         * Returns false, so a menu item click is not consumed and normal menu handling continues.
         */
        private final MenuItem.OnMenuItemClickListener mOnMyActionClickListener
                = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                IssuesAdapter adapter = mAdapterPtr.get();
                if (adapter != null) {
                    int position = getAdapterPosition();

                }
                return false;
            }
        };

        private Context mContext;

        public View row;

        public ImageView icon;
        public TextView title;
        public TextView description;

        public Button ignore;
        public Button resolve;
        public ImageView showInfo;
        public LinearLayout notesSection;

        public View leftPanel;
        public ImageView levelIcon;
        public ViewGroup contentSection;

        public RecyclerViewHolder(View itemView, IssuesAdapter adapter) {
            super(itemView);
            mAdapterPtr = new WeakReference<>(adapter);
            // Taken from the adapter's stored application context rather than from the row view's
            // context.
            mContext = adapter.mContext.getApplicationContext();

            int selectableItemBackground = ThemeHelper.getResourceId(adapter.mActivityPtr.get(), android.R.attr.selectableItemBackground);
            itemView.setClickable(true);
            itemView.setOnCreateContextMenuListener(this);
            itemView.setOnClickListener(this);

            row = itemView;
            icon = (ImageView) itemView.findViewById(R.id.issue_icon);
            title = (TextView) itemView.findViewById(R.id.issue_title);
            description = (TextView) itemView.findViewById(R.id.issue_description);
            ignore = (Button) itemView.findViewById(R.id.ignore);
            resolve = (Button) itemView.findViewById(R.id.resolve);
            showInfo = (ImageView) itemView.findViewById(R.id.show_info);
            notesSection = (LinearLayout) itemView.findViewById(R.id.notes_section);
            leftPanel = itemView.findViewById(R.id.left_panel);
            levelIcon = (ImageView) itemView.findViewById(R.id.level_icon);
            contentSection = (ViewGroup) itemView.findViewById(R.id.content_section);
       }


        /**
         * Adds no items, so a long press on a row shows no menu entries.
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        }


        /**
         * Reads the holder's current position only while the adapter is still reachable.
         */
        @Override
        public void onClick(View v) {
            IssuesAdapter adapter = mAdapterPtr.get();
            if (adapter != null) {
                int position = getAdapterPosition();
            }
        }
    }

    static class holder {}
}
