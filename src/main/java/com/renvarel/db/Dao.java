/*
 * Stores and reads fault records in the renvarel_faults SQLite table through one writable
 * connection opened in the constructor. Each public query or save first checks the table with
 * isExistFault and creates it if that check fails, so callers need no setup step. saveFault
 * inserts a record only when existFault finds no row with the same user, occurrence time text and
 * fault code. The two getFaults methods return a user's rows whose fault_time is after a start
 * instant and whose fault_time2 is before an end instant. Errors in the query and insert steps are
 * caught and dropped, leaving an empty or partial list, or false.
 */
package com.renvarel.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvarel.model.Fault;
import com.renvarel.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class Dao {
    /**
     * Opened once by the constructor and shared by every method for the object's lifetime.
     */
    protected SQLiteDatabase db;
    protected DBHelper dbHelper;
    
    public static final String CAR_FAULT_TABLE = "renvarel_faults";
    
    public Dao(Context context) {
        dbHelper = new DBHelper(context);
        db = dbHelper.getWritableDatabase();
    }
    
    public void saveFault(Fault fault) {
        if (!isExistFault()) {
            createFaultTable(db);
        }
        // A duplicate by user, fault_time_str and fault_code is skipped without notice; if
        // existFault itself fails it reports false and the insert goes ahead.
        if (!existFault(fault)) {
            db.beginTransaction();
            try {
                // Values bind in column order: the occurrence time text goes to fault_time_str,
                // getTime to fault_time, the recovery time text to fault_time_str2 and getTime2 to
                // fault_time2, while add_time takes Utils.getCurTime().
                db.execSQL("INSERT INTO " + CAR_FAULT_TABLE
                        + "(fault_code,fault_name,fault_time_str,fault_time,add_time,user,fault_time_str2,fault_time2) "
                        + "VALUES(?,?,?,?,?,?,?,?)", new Object[] {
                        fault.getFaultCode(), fault.getFaultName(), fault.getFaultOccurTime(), fault.getTime(), Utils.getCurTime(), fault.getUser(),fault.getFaultRecoveryTime(),fault.getTime2() });
                // If execSQL throws, this line is skipped and endTransaction rolls the insert
                // back; the caller is not told.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                
            } finally {
                db.endTransaction();
            }
            
        }
    }
    
    public List<Fault> getFaults(int year, int month, int day, int curyear,
            int curmonth, int curday, String user) {
        // Only year, month and day are set, so both instants keep the current time of day; month
        // is 1-based on input and turned 0-based here. The start falls on the day before the given
        // day, so day 5 starts on day 4, and day 1 rolls back to the previous month's last day
        // because Calendar is lenient by default.
        Calendar firstDayCalendar = Calendar.getInstance(Locale
            .getDefault());
        firstDayCalendar.set(Calendar.YEAR, year);
        firstDayCalendar.set(Calendar.MONTH, month - 1);
        firstDayCalendar.set(Calendar.DAY_OF_MONTH, day - 1);
        long startTime = firstDayCalendar.getTime().getTime();
        
        Calendar lastDayCalendar = Calendar.getInstance(Locale
            .getDefault());
        lastDayCalendar.set(Calendar.YEAR, curyear);
        lastDayCalendar.set(Calendar.MONTH, curmonth-1);
        lastDayCalendar.set(Calendar.DATE, curday);
        long endTime = lastDayCalendar.getTime().getTime();

        List<Fault> faults = new ArrayList<Fault>();
        try {
            if (!isExistFault()) {
                createFaultTable(db);
            }
            // The user is bound as a parameter while the two millisecond bounds are written into
            // the SQL text; the fault_time, add_time and fault_time2 columns are selected but not
            // read into the Fault.
            Cursor cursor = db
                .rawQuery(
                    "SELECT id,fault_code,fault_name,fault_time_str,fault_time,add_time,fault_time_str2,fault_time2 FROM "
                            + CAR_FAULT_TABLE
                            + " where user=?"
                            + " and fault_time>"
                            + startTime + "  and fault_time2<" + endTime,
                    new String[] { String.valueOf(user) });
            while (cursor.moveToNext()) {
                Fault fault = new Fault();
                fault.setId(cursor.getString(cursor.getColumnIndex("id")));
                fault.setFaultCode(cursor.getString(cursor
                    .getColumnIndex("fault_code")));
                fault.setFaultName(cursor.getString(cursor
                    .getColumnIndex("fault_name")));
                fault.setFaultTime(cursor.getString(cursor
                    .getColumnIndex("fault_time_str")));
                fault.setFaultTime2(cursor.getString(cursor
                    .getColumnIndex("fault_time_str2")));
                faults.add(fault);
            }
            cursor.close();
        } catch (Exception e) {
        }
        return faults;
    }
    
    /**
     * Single-day variant: the range runs from the given day's midnight (inclusive) to the next
     * day's midnight.
     */
    public List<Fault> getFaults(int year, int month, int day, String user) {
        Calendar firstDayCalendar = Calendar.getInstance(Locale
            .getDefault());
        // Setting MILLISECOND to 0 matters because set with six fields leaves the current time's
        // milliseconds in place.
        firstDayCalendar.set(year, month - 1, day, 0, 0, 0);
        firstDayCalendar.set(Calendar.MILLISECOND, 0);
        // One millisecond is taken off so the strict > test still includes a fault stamped exactly
        // at midnight.
        long startTime = firstDayCalendar.getTime().getTime() - 1;
        
        Calendar lastDayCalendar = Calendar.getInstance(Locale
            .getDefault());
        // day + 1 rolls over leniently, so the last day of a month ends at midnight on the first
        // of the next month.
        lastDayCalendar.set(year, month - 1, day + 1, 0, 0, 0);
        lastDayCalendar.set(Calendar.MILLISECOND, 0);
        long endTime = lastDayCalendar.getTime().getTime();
        
        List<Fault> faults = new ArrayList<Fault>();
        try {
            if (!isExistFault()) {
                createFaultTable(db);
            }
            Cursor cursor = db
                .rawQuery(
                    "SELECT id,fault_code,fault_name,fault_time_str,fault_time,add_time,fault_time_str2,fault_time2 FROM "
                            + CAR_FAULT_TABLE
                            + " where user=?"
                            + " and fault_time>"
                            + startTime + "  and fault_time2<" + endTime,
                    new String[] { String.valueOf(user) });
            while (cursor.moveToNext()) {
                Fault fault = new Fault();
                fault.setId(cursor.getString(cursor.getColumnIndex("id")));
                fault.setFaultCode(cursor.getString(cursor
                    .getColumnIndex("fault_code")));
                fault.setFaultName(cursor.getString(cursor
                    .getColumnIndex("fault_name")));
                fault.setFaultTime(cursor.getString(cursor
                    .getColumnIndex("fault_time_str")));
                fault.setFaultTime2(cursor.getString(cursor
                    .getColumnIndex("fault_time_str2")));
                faults.add(fault);
            }
            cursor.close();
        } catch (Exception e) {
        }
        return faults;
    }
    
    public boolean existFault(Fault fault) {
        boolean exist = false;
        try {
            if (!isExistFault()) {
                createFaultTable(db);
            }
            Cursor c = db.rawQuery("SELECT id FROM " + CAR_FAULT_TABLE
                    + " where user=?"
                    + " and fault_time_str=?"
                    + " and fault_code =?", new String[] {
                    String.valueOf(fault.getUser()),
                    String.valueOf(fault.getFaultOccurTime()),
                    String.valueOf(fault.getFaultCode()) });
            
            if (c.moveToFirst()) {
                exist = true;
            }
            c.close();
        } catch (Exception e) {
            
        }
        return exist;
    }
    
    // The table exists if querying it does not throw
    private boolean isExistFault() {
        boolean exist = false;
        // The query names all nine columns, so a table missing any of them also reports false;
        // createFaultTable then leaves that table as is because of IF NOT EXISTS.
        String sql = "select id,fault_code,fault_name,fault_time_str,fault_time,add_time,user,fault_time_str2,fault_time2 from "
                + CAR_FAULT_TABLE;
        try {
            // The cursor is closed straight away, since only whether rawQuery throws matters.
            db.rawQuery(sql, null).close();
            exist = true;
        } catch (Exception e) {
            exist = false;
        }
        return exist;
    }
    
    private void createFaultTable(SQLiteDatabase db) {
        StringBuffer sql = new StringBuffer();
        sql.append("CREATE TABLE IF NOT EXISTS " + CAR_FAULT_TABLE);
        sql.append("(");
        // INTEGER PRIMARY KEY makes id the rowid alias, so SQLite assigns it on insert, which
        // saveFault relies on by leaving id out.
        sql.append("id INTEGER PRIMARY KEY,");
        sql.append("fault_code text,");
        sql.append("fault_name text,");
        sql.append("fault_time_str text,");
        sql.append("fault_time text,");
        sql.append("add_time text,");
        sql.append("user text,");
        sql.append("fault_time_str2 text,");
        sql.append("fault_time2 text");
        sql.append(")");
        db.execSQL(sql.toString());
    }
    
    public boolean isDBInTransaction() {
        return db != null && db.inTransaction();
    }
    
}
