package com.renvarel.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Serves renvarel.db, the local store of vehicle faults read by Dao, which creates the fault table
 * when it is missing. No prebuilt asset is shipped.
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "renvarel.db";
    private static final int DATABASE_VERSION = 1;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /** Creates the database file if it does not exist yet. Called right after a first-time user is saved. */
    public void createDataBase() {
        getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
