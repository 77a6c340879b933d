/*
 * Plain record of one package's scan result: three threat flags plus the creation time as
 * scanTime.
 */
package com.privenex.security.model;

public class ThreatInfo
{
    public static String TAG =  ThreatInfo.class.getSimpleName();
    public String packageName = "";
    public boolean unknownSource = false;
    public boolean hidden = false;
    public boolean banned = false;

    public long scanTime = 0;

    /**
     * getState computes its result from the flags and neither reads nor updates this field.
     */
    public int state = ThreatInfo.STATE_SAFE;

    // States
    public static int STATE_SAFE = 0;
    public static int STATE_WARNING = 1;
    public static int STATE_DANGER = 2;

    public ThreatInfo()
    {
        scanTime = System.currentTimeMillis();
    }


    public ThreatInfo(String packageName,boolean banned , boolean unknownSource, boolean hidden)
    {
        this.packageName = packageName;
        this.banned = banned;
        this.unknownSource = unknownSource;
        this.hidden = hidden;

        scanTime = System.currentTimeMillis();
    }

    public boolean isSafe()
    {
        return !unknownSource && !hidden && !banned;
    }

    /**
     * Banned, or hidden together with unknown source, is DANGER; either of the last two alone is
     * WARNING; no flag is SAFE. Example: hidden only gives STATE_WARNING (1).
     */
    public int getState()
    {
        return banned || (hidden && unknownSource) ?
                STATE_DANGER
                : hidden || unknownSource ?
                STATE_WARNING
                : STATE_SAFE ;
    }
}
