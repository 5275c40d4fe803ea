/*
 * Keeps process-wide state for the app. On creation it stores itself in a static field, opens the
 * "unit" preferences and caches the notification and activity managers. The measurement unit is
 * kept as a string in those preferences and read back on each getUnit call. The alarm list, the
 * country list and the activity stack are static and created lazily on first use. Activities join
 * through addActivity and leave through removeActivity, which ends the process once none remain.
 * Analytics trackers are built once per TrackerName and reused.
 */
package com.rallerex.module;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.renvarel.model.CountryModule;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.rallerex.module.entity.Unit;

import cw.cex.data.AlarmData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

public class SApplication extends Application {
    public static SApplication instance;
    public static boolean isSee = true;
    public static Bitmap default_ico = null;
    public static List<AlarmData> mAlarmList = null;
    public static List<CountryModule> countryModules = null;
    private static SharedPreferences sp = null;

    public boolean isActive = true;

    private int codeSeconds = 0;

    public static Context context;

    public static ActivityManager activityManager;

    public NotificationManager notifyManager;

    //记录活动的Activity
    public static Stack<Activity> activityStack;

    public Unit unit;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // getUnit and setUnit both dereference sp, so they may only be called after this line has
        // run.
        sp = getSharedPreferences("unit", Context.MODE_PRIVATE);
        if (sp == null) {
            setUnit(Unit.US);
        }
        context = getApplicationContext();

        notifyManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * Normally returns the object that onCreate stored; a new one is constructed only when this is
     * called before onCreate has run.
     */
    public static SApplication getInstance() {
        if (instance == null) {
            instance = new SApplication();
        }
        return instance;
    }

    public NotificationManager getNotifyManager() {
        return notifyManager;
    }

    public void setNotifyManager(NotificationManager notifyManager) {
        this.notifyManager = notifyManager;
    }

    //获得当前的单位
    public Unit getUnit() {
        String stored = sp.getString("unit", Unit.US.toString());
        Log.i("getUnit commit", stored + "");
        // The stored text counts as US when it is a suffix of Unit.US's text, which both the
        // default and the value written by setUnit(Unit.US) satisfy; any other stored value yields
        // Unit.METRUC.
        boolean isUs = Unit.US.toString().endsWith(stored);
        if (isUs) {
            return Unit.US;
        } else {
            return Unit.METRUC;
        }
    }

    //设置当前的单位
    public void setUnit(Unit un) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("unit", un.toString());
        // commit writes synchronously and reports success, but the result is only logged, not
        // returned to the caller.
        boolean commit = editor.commit();
        Log.i("setUnit commit", commit + "");
    }

    public int getCodeSeconds() {
        return codeSeconds;
    }

    public void setCodeSeconds(int codeSeconds) {
        this.codeSeconds = codeSeconds;
    }

    @Override
    public void onLowMemory() {

    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }

    /**
     * 获取是否存在SD卡
     *
     * @return true 存在， false 不存在
     */
    public boolean existSDcard() {
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState()))
            return true;
        else
            return false;

    }

    /**
     * 获取系统磁盘大小
     *
     * @return
     */
    public long getDataDirectorySize() {
        // Gives the total capacity of the data partition, not its free space: block count times
        // block size, e.g. 2,000,000 blocks of 4096 bytes give 8,192,000,000 bytes. Both factors
        // are long, so the product is computed in 64 bits. Returns 0 when no data directory is
        // given.
        long result = 0;
        File fr = Environment.getDataDirectory();
        if (fr == null) {
            result = 0;
        } else {
            String dataDirectoryPath = fr.getPath();
            StatFs stat = new StatFs(dataDirectoryPath);
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            result = totalBlocks * blockSize;
        }
        return result;
    }

    // ************************** 全局变量

    /***
     * 获取报警列表
     */
    public static List<AlarmData> getAlarmList() {
        // Creates an empty LinkedList on the first call, so callers never get null and all share
        // one list until setAlarmList replaces it.
        if (mAlarmList == null)
            mAlarmList = new LinkedList<AlarmData>();
        return mAlarmList;
    }

    /***
     * 设置报警列表
     */
    public static void setAlarmList(List<AlarmData> alarmList) {
        // A null argument is ignored; getAlarmList then keeps or creates the list.
        if (alarmList != null)
            mAlarmList = alarmList;
    }

    public static List<CountryModule> getCountryModuleList() {
        if (countryModules == null)
            countryModules = new ArrayList<CountryModule>();
        return countryModules;
    }

    public static void setCountryModuleList(List<CountryModule> countryList) {
        // Same rule as setAlarmList: a null argument is ignored.
        if (countryList != null)
            countryModules = countryList;
    }

    public void addActivity(Activity activitys) {
        // The stack is created on the first add, and activities are appended in call order.
        if (activityStack == null) {
            activityStack = new Stack<Activity>();
        }
        activityStack.add(activitys);
    }

    public Stack<Activity> getActivityStack() {
        // Before any activity is added, this returns a fresh empty stack that is not stored, so
        // changes to it never reach activityStack.
        if (activityStack == null) {
            return new Stack<Activity>();
        }
        return activityStack;
    }

    public void removeActivity(Activity activitys) {
        if (activitys != null) {
            activityStack.remove(activitys);
        }
        // Removing the last activity exits the process. The check runs even for a null argument,
        // so removeActivity(null) on an empty stack also exits.
        if (activityStack.size() == 0) {
            System.exit(0);
        }
    }

    public void removeAllActivity() {
        if (activityStack != null) {
            int len = activityStack.size();
            // Finishes each activity from oldest to newest, then clears the stack directly without
            // going through removeActivity, so this path does not call System.exit.
            for (int i = 0; i < len; i++) {
                Activity activitys = activityStack.get(i);
                activitys.finish();
            }
            activityStack.clear();
        }
    }

    /**
     * 获取国别
     */
    public static String getLanguage() {
        // Returns the country code of the current configuration locale, e.g. "CN" for zh_CN; the
        // language part is not included.
        return SApplication.getInstance().getResources().getConfiguration().locale.getCountry();
    }

    private static final String PROPERTY_ID = "UA-XXXXXXXX-X";

    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        E_COMMERCE_TRACKER
    }

    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    /**
     * The first request for a name creates a tracker from PROPERTY_ID and caches it, and later
     * requests return that same object. The method is synchronized on the application, so two
     * threads cannot both create a tracker for one name.
     */
    synchronized public Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t = analytics.newTracker(PROPERTY_ID);
            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }
}
