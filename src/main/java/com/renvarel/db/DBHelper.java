package com.renvarel.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renvarel.util.Log4Trace;

import java.io.File;

/**
 * Serves renvarel.db, the local store of vehicle faults read by Dao. No prebuilt asset is
 * shipped: the fault table is created here and again on demand by Dao.
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "renvarel.db";
    private static final int DATABASE_VERSION = 1;
    private String fullPath;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        fullPath = context.getDatabasePath(DATABASE_NAME).getPath();
    }

    /**
     * Creates the database file with its table if it does not exist yet. Called right after a
     * first-time user is saved.
     */
    public void createDataBase() {
        if (!checkDataBase()) {
            Log4Trace.d("create " + DATABASE_NAME);
        }
        // Opening runs onCreate for a new file; the table is also made sure of for an old one.
        SQLiteDatabase db = getWritableDatabase();
        createFaultTable(db);
    }

    private boolean checkDataBase() {
        return new File(fullPath).exists();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createFaultTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        createFaultTable(db);
    }

    // Same schema as Dao.createFaultTable
    private void createFaultTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Dao.CAR_FAULT_TABLE
                + "(id INTEGER PRIMARY KEY,"
                + "fault_code text,"
                + "fault_name text,"
                + "fault_time_str text,"
                + "fault_time text,"
                + "add_time text,"
                + "user text,"
                + "fault_time_str2 text,"
                + "fault_time2 text)");
    }
}
