/*
 * Reads and writes two local SQLite tables of per-user messages: monitorInfo for alarm records and
 * systemInfo for system notices. The constructor opens a writable database through AlarmDBHelper
 * once, and every method reuses that connection. The save and list methods first probe for their
 * table and create it if the probe fails. Inserts are skipped when an identical row already
 * exists, and updates run only when a matching row is found. Each write runs in its own
 * transaction, and SQL errors are swallowed rather than reported.
 */
package com.rallerex.module.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.rallerex.module.entity.AlarmInfo;
import com.rallerex.module.entity.SystemInfo;

import java.util.ArrayList;
import java.util.List;

public class AlarmDao {
	public static final String MONITOR_TABLE = "monitorInfo";
	public static final String SYSTEM_TABLE = "systemInfo";
	protected AlarmDBHelper dbHelper;
	protected SQLiteDatabase db;

	public AlarmDao(Context context) {
		dbHelper = new AlarmDBHelper(context);
		// One connection is opened here and used for the DAO's whole lifetime; nothing in this
		// class closes it.
		db = dbHelper.getWritableDatabase();
	}

	/**
	 * 保存监控消息
	 * @param alarm
	 */
	public void saveMonitorMsg(AlarmInfo alarm) {
		// The table probe runs on each save, so saving works even before the table has been
		// created.
		boolean isExit = isExitMonitorTable();
		if (!isExit) {
			createMonitorTable(db);
		}
		// The duplicate check compares all four stored fields, readed included. For example, an
		// alarm stored with readed=1 and saved again with readed=0 counts as new and adds a second
		// row.
		boolean isExitMonitor = isExitMonitorMsg(alarm);
		if (!isExitMonitor) {
			db.beginTransaction();
			try {
				db.execSQL(
						"INSERT INTO monitorInfo(readed,user_number,alarm_type,fix_time) VALUES(?,?,?,?)",
						new Object[] { alarm.getIsRead(),
								alarm.getUserNumber(),
								alarm.getAlarm_type(),
								alarm.getFixTime() });
				// If execSQL throws, this line is skipped and endTransaction rolls back, so a
				// failed insert writes nothing. The exception is swallowed and the caller is not
				// told.
				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				db.endTransaction();
			}
		}

	}

	/**
	 * 保存系统消息 
	 * @param system
	 */
	public void saveSystemMsg(SystemInfo system) {
		boolean isExit = isExitSystemTable();
		if (!isExit) {
			createSystemTable(db);
		}
		// Uses the same duplicate rule as saveMonitorMsg, over readed, user_number, add_time and
		// system_msg.
		boolean isExitSystem = isExitSystemMsg(system);
		if (!isExitSystem) {
			db.beginTransaction();
			try {
				db.execSQL(
						"INSERT INTO systemInfo(readed,user_number,add_time,system_msg) VALUES(?,?,?,?)",
						new Object[] { system.getIsRead(),
								system.getUserNumber(),
								system.getAddTime(),
								system.getSystemMsg()});
				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				db.endTransaction();
			}
		}

	}
	
	/**
	 * 修改监控消息
	 * @param alarm
	 * @param readed
	 */
	public void updateMonitorMsg(AlarmInfo alarm, int readed) {
		Log.e("daodaodaodao", alarm.getId()+"");
		// The update runs only when isExitMonitorMsg finds a row matching the alarm's four
		// fields. Rows are addressed by _mid equal to alarm.getId().
		boolean isExitMonitor = isExitMonitorMsg(alarm);
		if (isExitMonitor) {
			db.beginTransaction();
			try {
				db.execSQL(
						"UPDATE monitorInfo SET readed=? where _mid=?",
						new Object[] { readed,
								alarm.getId()});
				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				db.endTransaction();
			}
		}
	}
	
	public void updateAllMonitorMsg() {
		db.beginTransaction();
		try {
			// There is no where clause, so every monitor row, for all users, gets readed=1.
			db.execSQL("UPDATE monitorInfo SET readed=?",
					new Object[] { 1 });
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			db.endTransaction();
		}

	}
	
	public void updateAllSystemMsg() {
		db.beginTransaction();
		try {
			// Same as updateAllMonitorMsg, for every systemInfo row.
			db.execSQL("UPDATE systemInfo SET readed=?",
					new Object[] { 1 });
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			db.endTransaction();
		}

	}
	
	/**
	 * 修改系统消息
	 * @param sys
	 * @param readed
	 */
	public void updateSystemMsg(SystemInfo sys, int readed) {
		// The row is found by its four fields but updated by _sid, so only an object carrying the
		// _sid read from the table, e.g. by getSystemMsgs, changes a row.
		boolean isExitSystem = isExitSystemMsg(sys);
		if (isExitSystem) {
			db.beginTransaction();
			try {
				db.execSQL(
						"UPDATE systemInfo SET readed=? where _sid=?",
						new Object[] { readed,
								sys.getSid()});
				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				db.endTransaction();
			}
		}
	}
	
	/**
	 * 获取所有监控消息
	 * @return
	 */
	public List<AlarmInfo> getMinotorMsgs(String userNumber) {
		List<AlarmInfo> minotorList = new ArrayList<AlarmInfo>();
		try {
			boolean isExit = isExitMonitorTable();
			if (!isExit) {
				createMonitorTable(db);
			}
			// Returns only this user's rows, newest first. fix_time is stored as text, so the
			// order comes from a text comparison of the stored times.
			Cursor c = db
					.rawQuery(
							"SELECT _mid,readed,user_number,alarm_type,fix_time FROM monitorInfo where user_number=?"
									+ " order by fix_time desc",
									new String[] { userNumber });
		
			while (c.moveToNext()) {
				AlarmInfo alarm = new AlarmInfo();
				// Columns are looked up by name, so the column order in the SELECT does not
				// matter.
				alarm.setId(c.getInt(c.getColumnIndex("_mid")));
				alarm.setIsRead(c.getInt(c.getColumnIndex("readed")));
				alarm.setUserNumber(c.getString(c.getColumnIndex("user_number")));
				alarm.setAlarm_type(c.getInt(c.getColumnIndex("alarm_type")));
				alarm.setFixTime(c.getString(c.getColumnIndex("fix_time")));
				
				minotorList.add(alarm);
			}
			c.close();
		} catch (Exception e) {
		}
		// An exception stops reading and returns whatever rows were collected, possibly none.
		return minotorList;
	}
	
	/**
	 * 获取所有系统消息
	 * @return
	 */
	public List<SystemInfo> getSystemMsgs(String userNumber) {
		List<SystemInfo> systemList = new ArrayList<SystemInfo>();
		try {
			boolean isExit = isExitSystemTable();
			if (!isExit) {
				createSystemTable(db);
			}
			Cursor c = db
					.rawQuery(
							"SELECT _sid,readed,user_number,add_time,system_msg FROM systemInfo " +
									"where user_number=?"
									+ " order by add_time desc", new String[] { userNumber });
			
			while (c.moveToNext()) {
				SystemInfo sys = new SystemInfo();
				
				sys.setSid(c.getInt(c.getColumnIndex("_sid")));
				sys.setIsRead(c.getInt(c.getColumnIndex("readed")));
				sys.setUserNumber(c.getString(c.getColumnIndex("user_number")));
				sys.setAddTime(c.getString(c.getColumnIndex("add_time")));
				sys.setSystemMsg(c.getString(c.getColumnIndex("system_msg")));

				systemList.add(sys);
			}
			c.close();
		} catch (Exception e) {
		}
		return systemList;
	}

	public boolean isExitMonitorMsg(AlarmInfo alarm) {
		boolean isExit = false;
		try {
			// All values are passed as strings. readed and alarm_type are declared numberic, which
			// gives them NUMERIC affinity in SQLite, so the string arguments are converted and
			// compare equal to the stored numbers.
			Cursor c = db
					.rawQuery(
							"SELECT _mid FROM monitorInfo where readed=?"
									+ " and user_number=?"
									+ " and alarm_type=?"
									+ " and fix_time=?",
									new String[] { String.valueOf(alarm.getIsRead()),
											String.valueOf(alarm.getUserNumber()),
											String.valueOf(alarm.getAlarm_type()),
											String.valueOf(alarm.getFixTime()) });
			// One matching row is enough; a query error also gives false.
			if (c.moveToFirst()) {
				isExit = true;
			}
			c.close();
		} catch (Exception e) {
		}
		return isExit;
	}
	
	public boolean isExitSystemMsg(SystemInfo sys) {
		boolean isExit = false;
		try {
			Cursor c = db
					.rawQuery(
							"SELECT _sid FROM systemInfo where readed=?"
									+ " and user_number=?"
									+ " and add_time=?"
									+ " and system_msg=?",
									new String[] { String.valueOf(sys.getIsRead()),
											String.valueOf(sys.getUserNumber()),
											String.valueOf(sys.getAddTime()),
											String.valueOf(sys.getSystemMsg()) });
			if (c.moveToFirst()) {
				isExit = true;
			}
			c.close();
		} catch (Exception e) {
		}
		return isExit;
	}

	// 查询失败时视为表不存在
	private boolean isExitMonitorTable() {
		boolean isExit = false;
		String sql = "select _mid,readed,user_number,alarm_type,fix_time from monitorInfo";
		try {
			// The cursor is closed at once; only whether the query runs without error matters.
			db.rawQuery(sql, null).close();
			isExit = true;
		} catch (Exception e) {
			isExit = false;
		}
		return isExit;
	}

	private void createMonitorTable(SQLiteDatabase db) {
		// IF NOT EXISTS leaves an existing table and its rows untouched. _mid, as INTEGER PRIMARY
		// KEY, aliases the rowid and is filled in on insert.
		String sql = "CREATE TABLE IF NOT EXISTS monitorInfo(_mid INTEGER PRIMARY KEY,readed numberic,user_number text,alarm_type numberic,fix_time text)";
		db.execSQL(sql);
	}
	
	private boolean isExitSystemTable() {
		boolean isExit = false;
		String sql = "select _sid,readed,user_number,alarm_type,add_time,system_msg from systemInfo";
		try {
			db.rawQuery(sql, null).close();
			isExit = true;
		} catch (Exception e) {
			isExit = false;
		}
		return isExit;
	}

	private void createSystemTable(SQLiteDatabase db) {
		String sql = "CREATE TABLE IF NOT EXISTS systemInfo(_sid INTEGER PRIMARY KEY,readed numberic,user_number text,add_time text,system_msg text)";
		db.execSQL(sql);
	}

	public boolean isDBInTransaction() {
		// Returns false when no connection exists; otherwise returns whether this connection
		// currently has a transaction open.
		if (db == null) {
			return false;
		}
		return db.inTransaction();
	}

}
