package com.rallerex.module.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renvarel.util.Log4Trace;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serves cex_app_picc.db. On first use the file is filled by copying the prebuilt copy from
 * assets.
 */
public class AlarmDBHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "cex_app_picc.db";
	private static final int DATABASE_VERSION = 1;// 版本号
	private Context context;
	private String fullPath;

	public AlarmDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
		fullPath = context.getDatabasePath(DATABASE_NAME).getPath();
	}

	public void createDataBase() {
		try {
			boolean dbExist = checkDataBase();
			if (!dbExist) {
				// Opening the database first creates its directory and file, so FileOutputStream
				// has a path to write to. It is closed again before the asset copy overwrites that
				// file, so no connection keeps the old contents.
				this.getReadableDatabase();
				this.close();
				copyDataBase();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private boolean checkDataBase() {
		File dbFile = new File(fullPath);
		return dbFile.exists();
	}

	// 从assets复制预置的数据库文件
	private void copyDataBase() throws IOException {
		Log4Trace.d("复制数据库文件");
		InputStream is = context.getAssets().open(DATABASE_NAME);
		OutputStream os = new FileOutputStream(fullPath);
		byte[] buffer = new byte[1024];
		int length;
		// read() returns -1 at end of stream. A return of 0 also ends the loop.
		while((length = is.read(buffer))>0){
			os.write(buffer, 0, length);
		}
		os.flush();
		os.close();
		is.close();
	}

	/**
	 * Left empty because the schema comes from the copied asset, or from AlarmDao creating tables
	 * on demand.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersino) {

	}

	public void updateColumn(SQLiteDatabase db, String oldColumn,
			String newColumn, String typeColumn) {

	}

}
