/*
 * Stores per-app threat records in a SQLite table and maps each row to a ThreatAppEntity. Each
 * CRUD method gets the shared database from DbHelper.i() and names its table through
 * getTableName(), so a subclass can point the same code at another table. Rows are converted by
 * readCursor and getContentValues. DbHelper runs getCreateQuery when it creates the database.
 * Methods are synchronized on the instance; on an exception they log it and fall back to null, an
 * empty or partial list, zero or false.
 */
package com.privenex.security.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.privenex.security.App;
import com.privenex.taflib.helpers.LangHelper;
import com.privenex.taflib.helpers.LogHelper;

import java.util.ArrayList;
import java.util.List;

public class ThreatAppDB {
    public static String TAG = ThreatAppDB.class.getSimpleName();

    public static final String TABLE_NAME = "ThreatApp";

    /**
     * Column names shared by the schema, the queries and the row mapping.
     */
    protected static final String COL_ID = "id";
    protected static final String COL_PACKAGE = "package";
    protected static final String COL_SEEN = "seen";
    protected static final String COL_SCAN_TIME = "scanTime";
    protected static final String COL_SIGNAL_BANNED = "signalBanned";
    protected static final String COL_SIGNAL_UNKNOWN_SOURCE = "signalUnknownSource";
    protected static final String COL_SIGNAL_HIDDEN = "signalHidden";

    protected Context mContext;

    /**
     * Loader.INSTANCE is created the first time i() touches Loader, and class initialization makes
     * that creation happen once; the context is reset from App.getContext() on every call.
     */
    public static ThreatAppDB i() {
        ThreatAppDB obj = Loader.INSTANCE;
        obj.setContext(App.getContext());
        return obj;
    }


    public void setContext(Context context) {
        mContext = context;
    }


    /**
     * IgnoredAppDB overrides this; every statement below builds its table name through this call.
     */
    public String getTableName() {
        return TABLE_NAME;
    }

    public static String[] getColumns() {

        return new String[]{
                COL_ID, COL_PACKAGE, COL_SCAN_TIME,
                COL_SIGNAL_BANNED, COL_SIGNAL_UNKNOWN_SOURCE,COL_SIGNAL_HIDDEN,
                COL_SEEN};
    }

    // Creating Tables
    public String getCreateQuery() {
        // id is INTEGER PRIMARY KEY, so SQLite assigns it when an insert omits it; the booleans
        // are stored as INTEGER.
        String query = "CREATE TABLE " + getTableName()
                + "(" +
                COL_ID + " INTEGER PRIMARY KEY," +

                COL_PACKAGE + " TEXT," +
                COL_SCAN_TIME + " INTEGER," +
                COL_SIGNAL_BANNED + " INTEGER," +
                COL_SIGNAL_UNKNOWN_SOURCE + " INTEGER," +
                COL_SIGNAL_HIDDEN + " INTEGER," +
                COL_SEEN + " INTEGER)";
        return query;
    }


    // Upgrading database
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    //CRUD
    public synchronized List<ThreatAppEntity> getUnseenThreats(){
        // Filters in memory after loading every row, so the result keeps getAll's highest-id-first
        // order.
        List<ThreatAppEntity> list = new ArrayList<>();

        try {
            List<ThreatAppEntity> threats = getAll();
            for (ThreatAppEntity threat : threats){
                if (threat.getSeen() == false){
                    list.add(threat);
                }
            }

        }catch (Exception ex){
            LogHelper.logx(ex);
        }
        return list;
    }

    public synchronized void add(ThreatAppEntity process) {

        try {
            SQLiteDatabase db = DbHelper.i().getWritableDatabase();
            ContentValues values = getContentValues(process);
            // insert returns the new row id, or -1 on failure, and that value is cast to int and
            // stored on the entity.
            long id = db.insert(getTableName(), null, values);
            process.setId((int)id);
        }catch (Exception ex){
            LogHelper.logx(ex);
        }


    }

    public synchronized ThreatAppEntity getLatestApp() {
        ThreatAppEntity process = null;
        SQLiteDatabase db = DbHelper.i().getReadableDatabase();
        Cursor cursor = null;

        try {
            // Ordering by id descending with limit "1" yields the row with the largest id; an
            // empty table leaves the result null.
            cursor = db.query(getTableName(), null, null, null,
                    null, null, "id DESC", "1");

            if (cursor.moveToFirst()) {

                process = new ThreatAppEntity();
                readCursor(cursor, process);

            }
            cursor.close();
        }catch (Exception ex){
            LogHelper.logx(ex);
        }
        return process;
    }

    public synchronized ThreatAppEntity getOne(int id) {
        ThreatAppEntity process = null;
        SQLiteDatabase db = DbHelper.i().getReadableDatabase();
        Cursor cursor = null;

        try {
            // The int id is turned into a string because selection arguments are bound as strings.
            cursor = db.query(getTableName(), null,
                    COL_ID + "=?", new String[]{id + ""},
                    null, null, null, null);

            if (cursor.moveToFirst()) {

                process = new ThreatAppEntity();
                readCursor(cursor, process);

            }
            cursor.close();
        }catch (Exception ex){
            LogHelper.logx(ex);
        }
        return process;
    }

    public synchronized ThreatAppEntity getOneByPackage(String packageName) {
        // Returns null before querying, so no null is ever passed as a bound argument.
        if (packageName == null)
            return null;

        return getOne(COL_PACKAGE, packageName);
    }

    public synchronized ThreatAppEntity getOne(String col, String value) {
        ThreatAppEntity process = null;
        SQLiteDatabase db = DbHelper.i().getReadableDatabase();
        Cursor cursor = null;

        try {
            // The column name goes into the WHERE text and the value is bound; only the first
            // matching row is read.
            cursor = db.query(getTableName(), null, col + "=?", new String[]{value},
                    null, null, null, null);

            if (cursor.moveToFirst()) {

                process = new ThreatAppEntity();
                readCursor(cursor, process);

            }
            cursor.close();
        }catch (Exception ex){
            LogHelper.logx(ex);
        }
        return process;
    }

    public synchronized List<ThreatAppEntity> getAll() {
        List<ThreatAppEntity> processes = new ArrayList<>();
        try {

            SQLiteDatabase db = DbHelper.i().getReadableDatabase();
            // The do/while loop only starts after moveToFirst succeeds, so an empty table returns
            // an empty list.
            Cursor cursor = db.rawQuery("SELECT  * FROM " + getTableName() + " order by id desc", null);
            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {

                    ThreatAppEntity process = new ThreatAppEntity();
                    readCursor(cursor, process);

                    // Adding app to list
                    processes.add(process);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }catch (Exception ex){
            LogHelper.logx(ex);
        }

        return processes;
    }


    public synchronized int getCount() {
        int count = 0;
        try {
            // Counts rows by fetching every row and reading the cursor's count.
            String countQuery = "SELECT  * FROM " + getTableName();
            SQLiteDatabase db = DbHelper.i().getReadableDatabase();
            Cursor cursor = db.rawQuery(countQuery, null);
            count = cursor.getCount();
            cursor.close();
        }catch (Exception ex){
            LogHelper.logx(ex);
        }
        return count;
    }

    public synchronized void update(ThreatAppEntity process) {
        try {
            SQLiteDatabase db = DbHelper.i().getWritableDatabase();
            ContentValues values = getContentValues(process);

            // updating row
            db.update(getTableName(), values,
                    COL_ID + " = ?",
                    new String[]{String.valueOf(process.getId())});
        }catch (Exception ex){
            LogHelper.logx(ex);
        }
    }

    /**
     * Upsert: a positive id updates directly. Otherwise a row with the same package is looked up.
     * Example: id 0, package "p", and a stored row for "p" with id 5 gives the entity id 5, then
     * an update. With no stored row, it inserts and gets a new id.
     */
    public synchronized void save(ThreatAppEntity process) {

        if (process.getId() > 0) {
            update(process);
        } else {

            ThreatAppEntity dbProcess = getOneByPackage(process.getPackage());
            if (dbProcess != null) {

                process.setId(dbProcess.getId());
                update(process);
            } else {
                add(process);
            }
        }

    }

    public synchronized void delete(String packageName) {
        // Deletes only the first row found for the package; a missing or null package does
        // nothing.
        ThreatAppEntity process = getOneByPackage(packageName);
        if (process != null){
            try {
                SQLiteDatabase db = DbHelper.i().getWritableDatabase();
                db.delete(getTableName(), COL_ID + " = ?",
                        new String[]{String.valueOf(process.getId())});
            }catch (Exception ex){
                LogHelper.logx(ex);
            }
        }


    }

    public synchronized void delete(ThreatAppEntity process) {
        try {
            SQLiteDatabase db = DbHelper.i().getWritableDatabase();
            db.delete(getTableName(), COL_ID + " = ?",
                    new String[]{String.valueOf(process.getId())});
        }catch (Exception ex){
            LogHelper.logx(ex);
        }

    }

    public synchronized void delete(int id) {
        try {
            SQLiteDatabase db = DbHelper.i().getWritableDatabase();
            db.delete(getTableName(), COL_ID + " = ?",
                    new String[]{String.valueOf(id)});
        }catch (Exception ex){
            LogHelper.logx(ex);
        }

    }

    public synchronized void deleteAll() {
        try {
            SQLiteDatabase db = DbHelper.i().getWritableDatabase();
            // A null where clause removes every row in the table.
            db.delete(getTableName(), null, null);
        }catch (Exception ex){
            LogHelper.logx(ex);
        }
    }

    public synchronized boolean exists(String packageName) {
        return colExists(COL_PACKAGE, packageName);
    }

    public synchronized boolean colExists(String col, String value) {
        boolean result = false;

        try {
            SQLiteDatabase db = DbHelper.i().getReadableDatabase();
            // Existence is decided by whether the matching cursor has any rows; a failed query
            // yields false.
            Cursor cursor = db.query(getTableName(), null,
                    col + "=?", new String[]{value},
                    null, null, null);

            if (cursor.getCount() > 0)
                result = true;

            cursor.close();
        }catch (Exception ex){
            LogHelper.logx(ex);
        }
        return result;

    }



        /** Entity operations **/

    private static void readCursor(Cursor cursor, ThreatAppEntity process) {

        // Each column is located by name, so the order of columns in the table does not matter;
        // stored integers become booleans through LangHelper.intToBool.
        process.setId(cursor.getInt(cursor.getColumnIndex(COL_ID)));
        process.setPackage(cursor.getString(cursor.getColumnIndex(COL_PACKAGE)));
        process.setScanTime(cursor.getLong(cursor.getColumnIndex(COL_SCAN_TIME)));

        process.setBannedSignal(LangHelper.intToBool(cursor.getInt(cursor.getColumnIndex(COL_SIGNAL_BANNED))));
        process.setUnknownSourceSignal(LangHelper.intToBool(cursor.getInt(cursor.getColumnIndex(COL_SIGNAL_UNKNOWN_SOURCE))));
        process.setHiddenSignal(LangHelper.intToBool(cursor.getInt(cursor.getColumnIndex(COL_SIGNAL_HIDDEN))));

        process.setSeen(LangHelper.intToBool(cursor.getInt(cursor.getColumnIndex(COL_SEEN))));

    }

    /**
     * The id is left out, so an insert lets SQLite assign it and an update never rewrites the key.
     */
    private static ContentValues getContentValues(ThreatAppEntity process) {
        ContentValues values = new ContentValues();

        values.put(COL_PACKAGE, process.getPackage());
        values.put(COL_SCAN_TIME, process.getScanTime());

        values.put(COL_SIGNAL_BANNED, LangHelper.boolToInt(process.getBannedSignal()));
        values.put(COL_SIGNAL_UNKNOWN_SOURCE, LangHelper.boolToInt(process.getUnknownSourceSignal()));
        values.put(COL_SIGNAL_HIDDEN, LangHelper.boolToInt(process.getHiddenSignal()));

        values.put(COL_SEEN, LangHelper.boolToInt(process.getSeen()));

        return values;
    }



    private static class Loader {
        private static final ThreatAppDB INSTANCE = new ThreatAppDB();
    }
}
