/*
 * Builds an AlertDialog around a ListView whose rows come from the caller's EntryFactory. Title,
 * factory, theme, selection mode and listeners live in plain fields, so they must be set before
 * the dialog is shown; onCreateDialog reads them when it builds the dialog. The factory is asked
 * for entries on each onCreateDialog, and for each row's icon every time EntryAdapter draws it.
 * The selection mode decides both the row look and how a choice reaches the listeners: through the
 * OK button in multiple mode, through a tap otherwise.
 */
package com.privenex.security.ui.listDialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.privenex.security.R;
import com.privenex.taflib.helpers.DisplayHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the entries that its factory builds, with their icons. In SELECTION_MODE_MULTIPLE the
 * checked entries go to onItemsSelected when confirmed; otherwise a tapped entry goes to
 * onItemSelected.
 */
public class DefaultListDialog extends DialogFragment {
    /**
     * Any mode other than SELECTION_MODE_MULTIPLE behaves as this one.
     */
    public static final int SELECTION_MODE_SINGLE = 0;
    public static final int SELECTION_MODE_MULTIPLE = 1;

    public interface EntryFactory {
        Drawable buildIcon(Entry entry);
        Drawable buildEndIcon(Entry entry);
        List<Entry> buildEntries();
    }

    public interface ItemSelectionListener {
        void onItemSelected(Entry item);
        void onItemsSelected(List<Entry> items);
    }

    private String mTitle;
    private EntryFactory mFactory;
    /**
     * Left at 0, AlertDialog.Builder falls back to the context's default alert dialog theme.
     */
    private int mTheme;
    private int mSelectionMode = SELECTION_MODE_SINGLE;
    /**
     * Listeners are called in the order they were added, each with the same entry or list.
     */
    private final List<ItemSelectionListener> mListeners = new ArrayList<>();

    public DefaultListDialog(String title, EntryFactory factory) {
        mTitle = title;
        mFactory = factory;
    }

    public void setTheme(int theme) {
        mTheme = theme;
    }

    public void setSelectionMode(int selectionMode) {
        mSelectionMode = selectionMode;
    }

    public void addItemSelectionListener(ItemSelectionListener listener) {
        mListeners.add(listener);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null from the factory becomes an empty list, so the adapter always gets a list and the
        // dialog opens with no rows.
        List<Entry> entries = mFactory.buildEntries();
        final ListView listView = new ListView(getActivity());
        listView.setId(android.R.id.list);
        listView.setAdapter(new EntryAdapter(entries == null ? new ArrayList<Entry>() : entries));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), mTheme)
                .setTitle(mTitle)
                .setView(listView);

        // Multiple mode needs OK and Cancel because a tap only toggles a row's check; Cancel has
        // no listener and just closes the dialog.
        if (mSelectionMode == SELECTION_MODE_MULTIPLE) {
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            builder.setNegativeButton(R.string.tafDialog_cancel, null);
            builder.setPositiveButton(R.string.tafDialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    List<Entry> checked = new ArrayList<>();
                    // The array holds only positions whose state was touched, and get returns
                    // false for the rest, so rows never tapped count as unchecked.
                    SparseBooleanArray positions = listView.getCheckedItemPositions();
                    // Walking the positions in order keeps the list order: with rows 0 and 2 of
                    // three checked, the listeners get [entry 0, entry 2], and an empty list when
                    // nothing is checked.
                    for (int i = 0; i < listView.getCount(); i++) {
                        if (positions.get(i)) checked.add((Entry) listView.getItemAtPosition(i));
                    }
                    for (ItemSelectionListener listener : mListeners) {
                        listener.onItemsSelected(checked);
                    }
                }
            });
        } else {
            // Single mode has no buttons: a tap is the choice.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    for (ItemSelectionListener listener : mListeners) {
                        listener.onItemSelected((Entry) parent.getItemAtPosition(position));
                    }
                    // Dismissed after the listeners have run, so each has seen the entry before
                    // the dialog goes.
                    dismiss();
                }
            });
        }
        return builder.create();
    }

    private class EntryAdapter extends ArrayAdapter<Entry> {
        EntryAdapter(List<Entry> entries) {
            // ArrayAdapter inflates row_list_entry and uses its root as the text view, so that
            // root must be a CheckedTextView for the cast in getView.
            super(getActivity(), R.layout.row_list_entry, entries);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CheckedTextView row = (CheckedTextView) super.getView(position, convertView, parent);
            Entry entry = getItem(position);
            // Set explicitly, since ArrayAdapter would otherwise show the item's toString.
            row.setText(entry.getTitle());
            // Rows are recycled, so the check mark is removed on every bind in single mode rather
            // than only on new rows.
            if (mSelectionMode != SELECTION_MODE_MULTIPLE) row.setCheckMarkDrawable(null);

            // 32 dp in pixels; at a density of 2 that gives a 64 by 64 icon.
            int size = DisplayHelper.dpToPx(getContext(), 32);
            Drawable icon = mFactory.buildIcon(entry);
            // setCompoundDrawables draws an icon at its own bounds, so they must be set first; a
            // null icon clears the start drawable a recycled row may still carry.
            if (icon != null) icon.setBounds(0, 0, size, size);
            row.setCompoundDrawables(icon, null, null, null);
            return row;
        }
    }
}
