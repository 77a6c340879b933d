/*
 * Base type for one entry in a list of security issues, giving what a screen needs to show and act
 * on it: title, description, icon, severity, notes and resolve/ignore actions. Every method
 * returns an empty or neutral default, so a subtype overrides only what applies to it. The Context
 * is held only weakly and is read through getContext, which the subtypes use for resources.
 */
package com.privenex.security.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.privenex.security.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class IssueEntry
{
    private WeakReference<Context> mContext;

    public IssueEntry(Context context)
    {
        init();
        mContext = new WeakReference(context);
    }

    private void init()
    {

    }
    protected Context getContext()
    {
        if(null == mContext || null == mContext.get())
            return null;

        return mContext.get();
    }

    /**
     * Starts at black and swaps in the danger or warning colour resource chosen by the overridable
     * getLevel, so a subtype returning WARNING gets state_warning without further code.
     */
    public int getLevelColor()
    {
        int color = Color.BLACK;
      if(getLevel() == IssueLevel.DANGER)
          color = ContextCompat.getColor(getContext(), R.color.state_danger);
      else if(getLevel() == IssueLevel.WARNING)
          color = ContextCompat.getColor(getContext(), R.color.state_warning);

        return color;
    }

    public String getTitle()
    {
        return "";
    }

    public String getDescription()
    {
        return "";
    }

    public Drawable getIcon()
    {
        return null;
    }

    public IssueLevel getLevel()
    {
        return IssueLevel.DANGER;
    }

    public String getResolveLabel()
    { return  ""; }

    public List<String> getNotes()
    { return  null; }

    public boolean resolve()
    { return false; }

    public void ignore()
    { return ; }

    public boolean canShowMoreInfo()
    {return false;}

    public void showInfo()
    {}

    public void onViewed()
    {}

    public boolean isContentClickable()
    {return false;}

    public void onContentClicked()
    {}


    public enum IssueLevel
    {
        DANGER,
        WARNING
    }
}
