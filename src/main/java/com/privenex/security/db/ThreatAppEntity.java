/*
 * In-memory form of one threat row: package, scan time, seen flag and three signal flags. The id
 * stays 0 until the entity is stored. createFromInfo and getInfo convert to and from ThreatInfo.
 * The comparison helpers check signal flags against another entity. save() passes the entity to
 * ThreatAppDB.i().save, which sets the id on insert.
 */
package com.privenex.security.db;

import com.privenex.security.model.ThreatInfo;
import com.privenex.taflib.helpers.LogHelper;

public class ThreatAppEntity implements Cloneable {
    public static String TAG = ThreatAppEntity.class.getSimpleName();

    private int mId;
    private String mPackage;
    private long mScanTime;
    private boolean mSeen;

    private boolean mBannedSignal;
    private boolean mUnknownSourceSignal;
    private boolean mHiddenSignal;

    /**
     * Seen stays false and id stays 0, so save() either inserts or matches an existing row by
     * package.
     */
    public static ThreatAppEntity createFromInfo(ThreatInfo info) {
        ThreatAppEntity entity = new ThreatAppEntity();
        entity.setPackage(info.packageName);
        entity.setScanTime(info.scanTime);

        entity.setBannedSignal(info.banned);
        entity.setUnknownSourceSignal(info.unknownSource);
        entity.setHiddenSignal(info.hidden);
        return entity;
    }

    public ThreatAppEntity() {
        init();
    }

    public ThreatAppEntity(String packageName) {
        init();
        mPackage = packageName;
    }

    private void init() {
        mPackage = "";
        mSeen = false;
        mBannedSignal = false;
        mUnknownSourceSignal = false;
        mHiddenSignal = false;
        mScanTime = 0;
    }

    //bridge to convert to ThreatInfo from ThreatAppEntity
    public ThreatInfo getInfo() {
        // Only the three flags and scan time are copied; package name and seen flag are not.
        ThreatInfo info = new ThreatInfo();
        info.banned = mBannedSignal;
        info.hidden = mHiddenSignal;
        info.unknownSource = mUnknownSourceSignal;
        info.scanTime = mScanTime;
        return info;
    }

    public boolean hasSameSignals(ThreatAppEntity info) {
        // True only when all three flags match; scan time and seen are ignored.
        return (mBannedSignal == info.getBannedSignal() &&
                mUnknownSourceSignal == info.getUnknownSourceSignal() &&
                mHiddenSignal == info.getHiddenSignal());
    }

    public ThreatAppEntity importInfo(ThreatAppEntity info) {
        // Takes flags and scan time from the other entity but keeps this id, package and seen
        // flag, so a stored row can absorb a new scan.
        mBannedSignal = info.getBannedSignal();
        mUnknownSourceSignal = info.getUnknownSourceSignal();
        mHiddenSignal = info.getHiddenSignal();
        mScanTime = info.getScanTime();
        return this;
    }

    public boolean hasMoreSignals(ThreatAppEntity info) {
        // True if this entity has any flag set that the other lacks. Example: this banned and the
        // other not gives true; flags set only on the other give false.
        return ((mBannedSignal && !info.getBannedSignal()) ||
                (mHiddenSignal && !info.getHiddenSignal()) ||
                (mUnknownSourceSignal && !info.getUnknownSourceSignal()));
    }


    public boolean isDangerous() {
        // Banned alone is enough; otherwise both hidden and unknown-source must hold. Example:
        // hidden only gives false.
        return ((mBannedSignal) || (mHiddenSignal && mUnknownSourceSignal));
    }

    public ThreatAppEntity save() {
        ThreatAppDB.i().save(this);
        return this;
    }


    public void setId(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    public void setPackage(String packageName) {
        mPackage = packageName;
    }

    public String getPackage() {
        return mPackage;
    }


    public void setScanTime(long time) {
        mScanTime = time;
    }

    public long getScanTime() {
        return mScanTime;
    }


    public void setBannedSignal(boolean val) {
        mBannedSignal = val;
    }

    public boolean getBannedSignal() {
        return mBannedSignal;
    }

    public void setUnknownSourceSignal(boolean val) {
        mUnknownSourceSignal = val;
    }

    public boolean getUnknownSourceSignal() {
        return mUnknownSourceSignal;
    }

    public void setHiddenSignal(boolean val) {
        mHiddenSignal = val;
    }

    public boolean getHiddenSignal() {
        return mHiddenSignal;
    }


    public void setSeen(boolean val) {
        mSeen = val;
    }

    public boolean getSeen() {
        return mSeen;
    }

    @Override
    public ThreatAppEntity clone() {

        ThreatAppEntity result = this;
        try {
            // Object.clone makes a shallow field copy; if it fails, the original object itself is
            // returned.
            result = (ThreatAppEntity) super.clone();
        } catch (Exception ex) {
            LogHelper.logx(ex);
        }
        return result;
    }
}
