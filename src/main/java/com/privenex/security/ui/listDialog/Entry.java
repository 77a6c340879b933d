package com.privenex.security.ui.listDialog;

/**
 * One row of a DefaultListDialog: an id for the caller and the title shown.
 */
public class Entry {
    private final String mId;
    private final String mTitle;

    public Entry(String id, String title) {
        mId = id;
        mTitle = title;
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }
}
