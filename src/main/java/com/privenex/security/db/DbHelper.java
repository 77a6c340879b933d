package com.privenex.security.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.privenex.security.App;

public class DbHelper extends SQLiteOpenHelper {
    public static String TAG = DbHelper.class.getSimpleName();

    public static final int DATABASE_VERSION = 1;


    public static final String DATABASE_NAME = "privenex_security";
    private Context mContext;

    private static DbHelper sInstance;

    /**
     * Lazily creates one shared helper. It is synchronized so two threads never open separate
     * helpers on the same file.
     */
    public static synchronized DbHelper i() {

        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (sInstance == null) {
            sInstance = new DbHelper(App.getContext());
        }
        return sInstance;
    }





    /**
     * Constructor should be private to prevent direct instantiation.
     * make call to static factory method "i()" instead.
     */
    private DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet. Both tables share one schema and
        // differ only in name.
        db.execSQL(IgnoredAppDB.i().getCreateQuery());
        db.execSQL(ThreatAppDB.i().getCreateQuery());
    }



    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
        IgnoredAppDB.onUpgrade(db, oldVersion, newVersion);
        ThreatAppDB.onUpgrade(db, oldVersion, newVersion);
        }
    }

    /**
     * Closes and replaces the shared helper, and does nothing if none was created. References
     * still held to the old instance stay closed.
     */
    public static synchronized void reloadInstance() {

        if (sInstance != null) {
            sInstance.release();
            sInstance = null;

            System.gc();

            i();
        }
    }


    public synchronized void release(){
        close();
    }

}
