/*
 * A background service that listens for vehicle alarms and server messages from the shared
 * connection director. It plays a sound chosen by alarm type, stores monitor and system messages
 * through the alarm DAO, and broadcasts so that screens refresh. Registration with the director
 * happens in onStartCommand, keyed on the current device number. onDestroy undoes it, clears the
 * alarm manager's list and releases the player. Some alarm types also reach the alarm manager or
 * raise a system notification that opens the message screen, and bound clients get the service
 * instance through MyBinder.
 */
package com.rallerex.module.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.pelberix.cex.telenor.R;
import com.rallerex.module.constant.Constant;
import com.rallerex.module.db.AlarmDao;
import com.rallerex.module.entity.AlarmInfo;
import com.rallerex.module.entity.SystemInfo;
import com.rallerex.module.home.MessageControlActivity;

import cw.cex.data.AlarmData;
import cw.cex.data.receiver.IAlarmReceiver;
import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IConnectionDirector;
import cw.cex.integrate.IConnectionDirectorListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AlarmService extends Service implements IAlarmReceiver,IConnectionDirectorListener {

	/**
	 * Holds the most recently created alarm sound; each new alarm that plays a sound overwrites
	 * it.
	 */
	MediaPlayer player = null;
	/**
	 * The number the service last registered for; empty means it is not registered.
	 */
	private String userLoginNumber = "";
	public AlarmDao dao;
	/**
	 * Returned from every bind.
	 */
	private final IBinder binder = new MyBinder();
	MyBinder mybinder = new MyBinder();// 此为Binder用于Activity与Service交互
	@Override
	public IBinder onBind(Intent intent) {
		return this.binder;
	}
	@Override
	public void onCreate() {
		// The DAO must exist before any alarm or server message arrives, because both storage
		// methods use it without a check.
		dao = CEXContext.getAlarmDao(this);
		super.onCreate();
	}
	

	@Override
	public void onDestroy() {
		// Clears the alarm manager's list and detaches both callbacks, so the director stops
		// calling this service.
		CEXContext.getAlarmManage().getAlarmList().clear();
		CEXContext.getConnectionDirector().removeAlarmReceiver(this);
		CEXContext.getConnectionDirector().removeConnectionDirectorListener(this);
		userLoginNumber = "";
		if (player != null)
			player.release();
		super.onDestroy();
	}
	
	
	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String num = CEXContext.getCurrentCexNumber();
		// Registers only for a non-empty number that differs from the last one, so repeated start
		// commands for the same user add no second registration.
		if(!num.equals("") && !num.equals(userLoginNumber)){
			userLoginNumber = num;
			CEXContext.getConnectionDirector().addAlarmReceiver(this);
			CEXContext.getConnectionDirector().addConnectionDirectorListener(this);
		}
		return super.onStartCommand(intent, flags, startId);
	}
	

	@Override
	public void onReceivedCarAlarm(AlarmData alarm) {
		Log.i("lxh", "----------------收到报警,类型：" + alarm.getAlarmType());
		// Types 0, 1, 4, 5, 6 and 23 only play a sound. Type 2 is stored and forwarded to the
		// alarm manager without a sound. Types 7, 8, 16 and 18 are stored and play a sound. Type
		// 28 is only stored, types 29 and 30 are stored and raise a notification, and any other
		// type is ignored.
		switch (alarm.getAlarmType()) {
		case 1:// 疲劳
			player = MediaPlayer.create(getApplicationContext(),
					R.raw.fatiguedrivingalarm);
			player.start();
			break;
		case 0:// 超速
			player = MediaPlayer.create(getApplicationContext(),
					R.raw.overspeedalarm);
			player.start();
			break;
		case 5:// 急加速
			player = MediaPlayer.create(getApplicationContext(),
					R.raw.speedupalarm);
			player.start();
			break;
		case 6:// 急拐弯
			player = MediaPlayer.create(getApplicationContext(),
					R.raw.quickturnalarm);
			player.start();
			break;
		case 4:// 急减速
			player = MediaPlayer.create(getApplicationContext(),
					R.raw.sloweddownalarm);
			player.start();
			break;
		case 23:// 急减速
			player = MediaPlayer.create(getApplicationContext(),
					R.raw.sloweddownalarm);
			player.start();
			break;
		case 2:// 进出报警
		{
			addMsgControl(alarm);
			// Priority 1 is set before the alarm is handed to the alarm manager.
			alarm.setPriority(1);
			CEXContext.getAlarmManage().receivedAlarm(alarm);
		}
			break;
		case 7:// 位移
			addMsgControl(alarm);
			player = MediaPlayer.create(getApplicationContext(), R.raw.alarm2);
			player.start();
			break;
		case 8:// 起停
			addMsgControl(alarm);
			player = MediaPlayer.create(getApplicationContext(), R.raw.alarm2);
			player.start();
			break;
		case 16:// 异动
			addMsgControl(alarm);
			player = MediaPlayer.create(getApplicationContext(),
					R.raw.mismatch_alarm);
			player.start();
			break;
		case 18:// 断电
			addMsgControl(alarm);
			player = MediaPlayer.create(getApplicationContext(), R.raw.alarm2);
			player.start();
			break;
		case 28:// 加油报警
			addMsgControl(alarm);
			break;
		case 29:// 冷却液温度过高
			addMsgControl(alarm);
			noticeMessage(this.getResources().getString(R.string.COOLANT_HIGH_detial));
			break;
		case 30:// 车辆故障
			addMsgControl(alarm);
			noticeMessage(this.getResources().getString(R.string.VEHICLE_BREAKDOWN_detial));
			break;
		default:
			break;
		}
		// Each sound's player frees itself once played, so a later alarm may replace the field.
		if (player != null)
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
	}
	
	/**
	 * 接收到系统消息
	 */
	@Override
	public void OnReceivedServerMessage(IConnectionDirector director, String msg,
			int type) {
		Log.i("接收到系统消息", msg+"");
		// Null or empty messages are dropped without being stored or broadcast.
		if (msg != null && !msg.equals("")) {
			addMsgSystem(msg);
			sendMsgBroadCast();
		}
	}

	/**
	 * 接收到连接状态变化
	 */
	@Override
	public void OnConnectionStateChanged(IConnectionDirector director, int newState,
			int oldState) {
	}

	/**
	 * 通知界面刷新
	 */
	private void sendMsgBroadCast() {
		// Monitor and system messages both send MSG_UNREAD, so receivers cannot tell them apart by
		// this extra.
		Intent intent = new Intent().setAction("msgFilter").putExtra("msgType",
				Constant.MSG_UNREAD);
		sendBroadcast(intent);
	}

	/**
	 * 监控信息存储
	 * 
	 * @param alarm
	 */
	public void addMsgControl(AlarmData alarm) {
		AlarmInfo info = new AlarmInfo();
		info.setIsRead(0);
		// The ACC state sets 1 or 2 first, then types 28, 29 and 30 override it with 3, 4 and 5; a
		// type 29 alarm with ACC on is stored as 4.
		if (alarm.getAccStatus()) {
			info.setAlarm_type(1);// ACC开
		} else {
			info.setAlarm_type(2);
		}
		if (alarm.getAlarmType() == 28) {
			info.setAlarm_type(3);
		}
		if (alarm.getAlarmType() == 29) {
			info.setAlarm_type(4);
		}
		if (alarm.getAlarmType() == 30) {
			info.setAlarm_type(5);
		}
		// Stored against the number current at save time, with the alarm's own fix time and an
		// unread flag of 0.
		info.setUserNumber(CEXContext.getCurrentCexNumber());
		info.setFixTime(alarm.getFixTime());
		dao.saveMonitorMsg(info);
		// Each stored monitor message sends its own refresh broadcast.
		sendMsgBroadCast();
	}

	/**
	 * 系统消息存储
	 * 
	 * @param msg
	 */
	public void addMsgSystem(String msg) {
		SystemInfo info = new SystemInfo();
		info.setIsRead(0);
		info.setUserNumber(CEXContext.getCurrentCexNumber());
		// Records the time of receipt, not of sending, formatted to the minute in the device
		// locale.
		info.setAddTime(GetDate(new Date()));
		info.setSystemMsg(msg);
		dao.saveSystemMsg(info);
	}

	public String GetDate(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",
				Locale.getDefault());
		return sdf.format(date);
	}

	private void noticeMessage(String msg){
		Intent intent = new Intent();  
        intent.setClass(this, MessageControlActivity.class);  
        // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP reuses an
        // existing message screen by clearing the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK   
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);  
        // Request code 1 with FLAG_UPDATE_CURRENT reuses one pending intent across notices,
        // updating it instead of creating another.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);  
          
        NotificationCompat.Builder  ncb = new NotificationCompat.Builder(this);  
        ncb.setAutoCancel(true);  
        ncb.setContentIntent(contentIntent);  
        ncb.setDefaults(Notification.DEFAULT_ALL);  
        ncb.setSmallIcon(  
                R.drawable.ic_launcher);  
        String brandName = getResources().getString(R.string.app_name);
        String ticker = getResources()
				.getString(R.string.infomanager_notice);
        // The notice string takes the app name as its format argument.
        ticker = String.format(ticker, brandName);
        
      ncb.setTicker(ticker);  
        ncb.setContentText(msg);  
        NotificationManager notificationManager = 
                (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);   
        Notification notification = ncb.build();  
        // The fixed id 1 means a newer coolant or breakdown notice replaces the one still shown.
        notificationManager.notify(1, notification);  
	}
	public class MyBinder extends Binder {
		/**
		 * Lets a client bound in the same process call the service's public methods directly.
		 */
		public AlarmService getService() {
			return AlarmService.this;// 返回Sevice实例,界面交互
		}
	}
}
