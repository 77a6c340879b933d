/*
 * Issue entry for one installed app flagged by a scan, backed by a stored ThreatAppEntity whose
 * banned, unknown-source, hidden and seen flags drive the level, title and notes. Icon and
 * description are the app's own icon and label, looked up by package name. The actions all work on
 * that package: uninstall, app info page and market product page. Ignore moves the entity from the
 * threat store to the ignored store and posts OnScanResultChangedEvent.
 */
package com.privenex.security.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.privenex.security.R;
import com.privenex.security.db.IgnoredAppDB;
import com.privenex.security.db.ThreatAppDB;
import com.privenex.security.db.ThreatAppEntity;
import com.privenex.security.events.OnScanResultChangedEvent;
import com.privenex.taflib.helpers.IntentHelper;
import com.privenex.taflib.helpers.MarketHelper;
import com.privenex.taflib.helpers.PackageHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class ThreatAppEntry extends IssueEntry
{
    ThreatAppEntity mAppEntity;
    public static  String TAG = ThreatAppEntry.class.getSimpleName();
    public ThreatAppEntry(Context context, ThreatAppEntity entity)
    {
        super(context);
      this.mAppEntity = entity;
    }


    public IssueLevel getLevel()
    {
        // Banned alone, or unknown source together with hidden, gives DANGER; every other mix
        // gives WARNING, no flags included. Example: unknown source only is WARNING, and adding
        // hidden makes it DANGER.
        return mAppEntity.getBannedSignal() || (mAppEntity.getUnknownSourceSignal() && mAppEntity.getHiddenSignal())?
                IssueLevel.DANGER:
                IssueLevel.WARNING;
    }

    public String getTitle()
    {

        // The trailing empty string is never reached, as getLevel returns only DANGER or WARNING.
        return getLevel() == IssueLevel.DANGER ?
                getContext().getResources().getString(R.string.dangerous_app)
                : getLevel() == IssueLevel.WARNING ?
                getContext().getResources().getString(R.string.suspicious_app) : "";

    }

    public Drawable getIcon()
    {
        return PackageHelper.getAppIcon(getContext(), mAppEntity.getPackage());
    }

    public String getDescription()
    {
        return  PackageHelper.getAppLabel(getContext(), mAppEntity.getPackage());
    }

    public String getResolveLabel()
    { return  getContext().getResources().getString(R.string.uninstall); }

    /**
     * One note per set flag in the fixed order banned, unknown source, hidden; an entity with only
     * unknown source and hidden yields two notes.
     */
    public List<String> getNotes()
    {
       List<String> notes  = new ArrayList<>();

        if(mAppEntity.getBannedSignal())
            notes.add(getContext().getResources().getString(R.string.threat_signal_banned));

        if(mAppEntity.getUnknownSourceSignal())
            notes.add(getContext().getResources().getString(R.string.threat_signal_unknownSource));

        if(mAppEntity.getHiddenSignal())
            notes.add(getContext().getResources().getString(R.string.threat_signal_hidden));

        return notes;
    }

    public boolean resolve()
    {
        IntentHelper.uninstallApp(getContext(), mAppEntity.getPackage());
        return false;
    }

    public void ignore()
    {
        // remove it from list
        ThreatAppDB.i().delete(mAppEntity);

        // add to ignored list
        IgnoredAppDB.i().add(mAppEntity);

        // notify listeners
        EventBus.getDefault().post(new OnScanResultChangedEvent());
    }

    public boolean canShowMoreInfo()
    {
        return true;
    }

    public void showInfo()
    {
        IntentHelper.showAppInfoPage(getContext(), mAppEntity.getPackage());
    }

    public void onViewed()
    {
        // Saves only on the first view, so repeated calls do not write the entity again.
        if(!mAppEntity.getSeen()){
            mAppEntity.setSeen(true);
            mAppEntity.save();
        }
    }

    public boolean isContentClickable()
    {return true;}

    public void onContentClicked()
    {
        MarketHelper.showProductPage(getContext(), mAppEntity.getPackage());
    }
}
