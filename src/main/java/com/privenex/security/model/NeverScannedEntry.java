/*
 * Warning-level issue telling the user that no scan has run yet, with resource texts and a tinted
 * scan icon. Resolving posts a StartScanEvent on the default EventBus. Ignoring stores a setting
 * and posts OnScanResultChangedEvent so listeners refresh.
 */
package com.privenex.security.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.privenex.security.App;
import com.privenex.security.R;
import com.privenex.security.events.OnScanResultChangedEvent;
import com.privenex.security.events.StartScanEvent;
import com.privenex.security.utils.UiUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class NeverScannedEntry extends IssueEntry
{
    public static  String TAG = NeverScannedEntry.class.getSimpleName();

    public NeverScannedEntry(Context context)
    {
        super(context);
    }


    @Override
    public IssueLevel getLevel() {
        return IssueLevel.WARNING;
    }

    @Override
    public String getTitle() {
        return getContext().getResources().getString(R.string.state_neverScanned);
    }

    @Override
    public Drawable getIcon() {
        // The tint comes from getLevelColor, which follows this class's WARNING level to the
        // state_warning colour.
        return UiUtil.tintIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_scan), getLevelColor());
    }

    @Override
    public String getDescription() {
        return getContext().getResources().getString(R.string.state_neverScanned_description);
    }

    @Override
    public String getResolveLabel() {
        return getContext().getResources().getString(R.string.scan);
    }

    @Override
    public List<String> getNotes() {
        // Returns an empty list rather than the base class's null, since this issue has no notes.
        return  new ArrayList<>();
    }

    @Override
    public boolean resolve() {
        EventBus.getDefault().post(new StartScanEvent());
        return false;
    }

    @Override
    public void ignore() {
        // The flag is stored before the change event is posted, so handlers that read settings
        // already see it.
        App.settings().setIgnoreFirstScan(true);
        EventBus.getDefault().post(new OnScanResultChangedEvent());
    }

}
