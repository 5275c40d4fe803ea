/*
 * Shows a title-less dialog listing the alarms from the shared alarm manager and keeps the device
 * awake while it is open. On resume it restarts the alarm sound when alarms exist and schedules
 * its cancel one minute later; pressing OK or destroying the activity cancels the sound at once.
 */
package cw.cex.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.pelberix.cex.telenor.R;
import com.renvarel.activity.BaseActivity;

import cw.cex.data.AlarmData;
import cw.cex.data.IAlarmInfoManage;
import cw.cex.integrate.CEXContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AlarmActivity extends BaseActivity {

	private Button mButton01;
	private ListView listview;
	private IAlarmInfoManage alarmManage;
	clickListener mcliListener = null;
	private PowerManager.WakeLock mywakelock;
	private PowerManager mypower;
	public static final String ALARM_FIX_TIME = "alarm_fix_time";
	public static final String ALARM_DESCRIBE = "alarm_describe";
	private Handler mhandler ;
	/**
	 * Clearing mhandler makes the next onResume create a fresh Handler instead of removing
	 * callbacks from this one.
	 */
	Runnable runable = new Runnable(){

		@Override
		public void run() {
			alarmManage.CancelMediaPlayer();
			mhandler = null ;
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

    	setContentView(R.layout.dialog_alarm);		
		getIntent().getBooleanExtra("is_accStatus", true);
        	
        initView();
	} 
	@Override
	protected void initView(){
		super.initView();
		init();
	}
	private void init(){
		listview = (ListView)findViewById(R.id.alarmList);
		getString(R.string.app_name);
			
		mcliListener = new clickListener();
		alarmManage = CEXContext.getAlarmManage();
				
		List<AlarmData> mlist = alarmManage.getAlarmList();
		updateData(mlist);
		mButton01= (Button)this.findViewById(R.id.alarmOk);
	    mButton01.setOnClickListener(mcliListener);

	    mypower = (PowerManager)getSystemService(Context.POWER_SERVICE);
	    mywakelock = mypower.newWakeLock(PowerManager.FULL_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.ON_AFTER_RELEASE, "MFA");
	    // The 60000 ms timeout releases the lock on its own after one minute;
	    // ACQUIRE_CAUSES_WAKEUP turns the screen on when it is acquired.
	    mywakelock.acquire(60*1000);
	    // Not reference-counted, so the repeat acquire in onPause needs no matching release; one
	    // release in onDestroy frees the lock.
	    mywakelock.setReferenceCounted(false);
	}
	
	class clickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			if (v.getId()==R.id.alarmOk) 
			{
				alarmManage.CancelMediaPlayer();
				// Close the Dialog activity
				AlarmActivity.this.finish();
			}
		}
	};
	
	private void updateData(List<AlarmData> alarm)
	{
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		int i;
		for (i = 0; i < alarm.size(); i++) 
		{
			HashMap<String, Object> map = new HashMap<String, Object>();		
			// Only type 2 alarms get a description, chosen by ACC status; for other types the key
			// is unset and SimpleAdapter shows an empty description beside the time.
			if(2==alarm.get(i).getAlarmType())
			{
				if(alarm.get(i).getAccStatus())
				{
					map.put(ALARM_DESCRIBE, getString(R.string.fortify_acc_alarm));
				}
				else
				{
					map.put(ALARM_DESCRIBE, getString(R.string.fortify_notify));
				}
			}
			map.put(ALARM_FIX_TIME, alarm.get(i).getFixTime());
			list.add(map);
		}

		SimpleAdapter adapter = new SimpleAdapter(this, list,
				R.layout.cyx_fortify_alarm_list, new String[] { ALARM_DESCRIBE,
						ALARM_FIX_TIME }, new int[] {R.id.alarmDescribe, R.id.alarmTime});
		listview.setAdapter(adapter);
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		if(alarmManage.getAlarmList().size()!=0){
				alarmManage.resumeMediaplay();
				// Removing the pending runnable first means repeated resumes restart the
				// one-minute window instead of queueing several cancels.
				if(mhandler==null){
					mhandler = new Handler();
				}else{
					mhandler.removeCallbacks(runable);
				}
				mhandler.postDelayed(runable, 60*1000);
		}
	}
	
	@Override
    public void onDestroy()
	{
		alarmManage.CancelMediaPlayer();
		if(mhandler!=null){
			mhandler.removeCallbacks(runable);
			mhandler = null ;
		}
		if((null!=mywakelock)&&mywakelock.isHeld()){
			mywakelock.release();
		}
	super.onDestroy();
	}
	@Override
	protected void onPause(){
		
		// Renews the one-minute timeout only when the screen is already off and the lock is still
		// held.
		if((mypower != null) && (!mypower.isScreenOn())&&(null!=mywakelock)&&mywakelock.isHeld())
		{ 
			mywakelock.acquire(60*1000);
		}
		super.onPause();
	}
}
