/*
 * Warning-level issue shown when protection is deactivated, with resource texts and a radar icon
 * tinted by the level colour. Resolving calls ServerManager.activate. Ignoring stores a setting
 * and posts OnScanResultChangedEvent on the default EventBus so listeners rebuild their view.
 */
package com.privenex.security.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.privenex.security.App;
import com.privenex.security.R;
import com.privenex.security.events.OnScanResultChangedEvent;
import com.privenex.security.logic.ServerManager;
import com.privenex.security.utils.UiUtil;

import de.greenrobot.event.EventBus;

public class ProtectionDisabledEntry extends IssueEntry
{
    public static  String TAG = ProtectionDisabledEntry.class.getSimpleName();

    public ProtectionDisabledEntry(Context context)
    {
        super(context);
    }


    /**
     * Only the members overridden below differ from the base defaults: getNotes stays null and
     * canShowMoreInfo stays false.
     */
    @Override
    public IssueLevel getLevel() {
        return IssueLevel.WARNING;
    }

    @Override
    public String getTitle() {
        return getContext().getResources().getString(R.string.state_protection_deactivated);
    }

    @Override
    public Drawable getIcon() {
        return UiUtil.tintIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_radar), getLevelColor());
    }

    @Override
    public String getDescription() {
        return getContext().getResources().getString(R.string.activate_protection_description);
    }

    @Override
    public String getResolveLabel() {
        return getContext().getResources().getString(R.string.activate);
    }

    @Override
    public boolean resolve() {
        ServerManager.activate();
        // Returns false whatever the activation call does.
        return false;
    }

    @Override
    public void ignore() {
        // Setting first, then event, so listeners that re-read settings see the ignore flag.
        App.settings().setIgnoreProtection(true);
        EventBus.getDefault().post(new OnScanResultChangedEvent());
    }

}
