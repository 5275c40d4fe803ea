/*
 * Shows a car health page: an animated score arc and six status rows (battery, water tank and four
 * fault-code groups), filled from one fault-code request to the CEX connection director. onCreate
 * builds the views, then requestData clears old results and sends the request under the timeout
 * guard. OnReceiverFaultCode reads pairs by key: 0 for fault codes, 1 for battery, 2 for tank, 3
 * for the score. It then flags rows 2 to 5 by each fault code's first letter, stores those faults
 * through Dao, restarts the score animation and refreshes the list. Tapping a flagged fault-group
 * row opens a popup with that group's faults, newest first.
 */
package com.renvarel.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelberix.cex.telenor.R;
import com.renvarel.db.Dao;
import com.renvarel.model.CarStatus;
import com.renvarel.model.Fault;
import com.renvarel.ui.ArcProgressbar;
import com.rallerex.module.dialog.VehiclePopup;

import cw.cex.data.IFaultCodeReceiver;
import cw.cex.data.IProtocolHelper;
import cw.cex.integrate.CEXContext;
import cw.cex.integrate.KeyValuePair;
import cw.cex.logical.TransferableData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CarStatusActivity extends BaseActivity implements IFaultCodeReceiver
                                                                 {
	protected ArcProgressbar arcProgressbar;
	/**
	 * Arc step counter: 360 steps stand for a score of 100, and the shown score is mProgress /
	 * 3.6.
	 */
	protected int mProgress = 1;
	protected int grade = 0;
	protected Timer gradeTimer;
	protected TextView gradeTextView;
	protected Dao dao;
	protected Fault tempFault;
	protected List<Fault> faults = new ArrayList<Fault>();
	/**
	 * Status bytes taken from keys 2 and 1 of the reply; a value of 1 flags the row.
	 */
	protected byte tank = (byte) 0;
	protected byte battery = (byte) 0;
	protected List<CarStatus> carStatusList ;
	private ListView listView;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.renvarel_car_status_layout);
		setTitle(getStr(R.string.car_status_str2));
		initView();
		// Must follow initView, because requestData loops over carStatusList, which initStatusGrid
		// builds.
		requestData();
	
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void initView() {
		super.initView();
		init();

	}
	/**
	 * 读取车辆故障码
	 */
	private void requestData() {
		// Clears earlier results so a rescan starts from an empty list and all rows normal.
		faults.clear();
		for (CarStatus carStatus : carStatusList)
			carStatus.status = 0;
		IProtocolHelper iProtocolHelper = (IProtocolHelper) CEXContext
				.getConnectionDirector();
		iProtocolHelper.requestServerFaultCode(this);

		resetTimeOutStatus();
		showProcessDialog();
		checkNetTimeOut();

	}
	/**
	 * 初始化
	 */
	private void init() {
		// dao must exist before any reply arrives, since the fault callback and the Back-key check
		// both use it.
		dao = new Dao(this);
		initGrade();
		initStatusGrid();
		initBottom();
	}

	private void initBottom() {
		findViewById(R.id.descr).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toDescrActivity();
			}
		});
		findViewById(R.id.history).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toHistoryActivity();
			}
		});
		findViewById(R.id.scan).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refresh();
			}
		});	
	}
	/**
	 * 刷新，重新读取故障码
	 */
	private void refresh() {
		requestData();
	}
	
	/**
	 * 跳转故障历史页面
	 */
	private void toHistoryActivity() {
		Intent intent = new Intent(this, FaultHistoryActivity.class);
		startActivity(intent);
	}

	/**
	 * 跳转故障说明页面
	 */
	private void toDescrActivity() {
		Intent intent = new Intent(this, FaultDescActivity.class);
		startActivity(intent);
	}
	/**
	 * 初始化故障类型状态指示view
	 */
	private void initStatusGrid() {
		listView = (ListView) findViewById(R.id.listView);
		final View root = findViewById(R.id.lay);
	    carStatusList = getCarStatusList();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		// Parses times as yyyy-MM-dd HH:mm:ss and compares right to left, so later faults sort
		// first. A time that fails to parse leaves result 0, so that pair counts as equal.
		Comparator<Fault> compartor = new Comparator<Fault>() {
			@Override
			public int compare(Fault lhs, Fault rhs) {

				int result = 0;
				Date lhsDate = null;
				Date rhsDate = null;
				try {
					lhsDate = sdf.parse(lhs.getFaultOccurTime());
					rhsDate = sdf.parse(rhs.getFaultOccurTime());

					result = rhsDate.compareTo(lhsDate);

				} catch (ParseException e) {
					e.printStackTrace();
				}

				return result;
			}
		};
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only rows with status 1 open a popup; rows without a fault ignore taps.
				if(carStatusList.get(position).status != 1){
					return;
				}
				// temp_fs is a shared field, so it is cleared to keep each popup to this tap's
				// faults.
				temp_fs.clear();
				
				StringBuffer contentStringBuffer = new StringBuffer();
				
				for(Fault fau : faults){
					
					// Rows 2 to 5 match first letters P, B, C and U in either case. Rows 0 and 1
					// fall to default and collect nothing, so no popup opens for them. Example:
					// with faults P0300 and U0100, tapping row 5 shows only U0100.
					switch (position) {
					case 2:
						if(fau.getFaultCode().startsWith("p") || fau.getFaultCode().startsWith("P")){
							temp_fs.add(fau);
						}
						break;
					case 3:
						if(fau.getFaultCode().startsWith("B") || fau.getFaultCode().startsWith("b")){
							
							temp_fs.add(fau);
						}
						break;
					case 4:
						if(fau.getFaultCode().startsWith("c") || fau.getFaultCode().startsWith("C")){
							
							temp_fs.add(fau);
						}
						break;
					case 5:
						if(fau.getFaultCode().startsWith("u") || fau.getFaultCode().startsWith("U")){
							
							temp_fs.add(fau);
						}
						break;

					default:
						break;
					}
				}
				if(temp_fs.size() > 1){
					Collections.sort(temp_fs,compartor);//根据故障时间排序
				}
				        
					if(temp_fs.size() > 0){
					VehiclePopup win = new VehiclePopup(getApplicationContext(),temp_fs);
					win.showAtLocation(root, Gravity.CENTER, 0, 0);
					}	
				
				
			}
		});
		listView.setAdapter(new BaseAdapter() {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Recycled rows are reused, and every child is set again below, so a recycled row
				// never keeps an old icon or label.
				if(convertView == null)
					convertView = getLayoutInflater().inflate(R.layout.item_car_status, null);
				ImageView iv1 = (ImageView) convertView.findViewById(R.id.image);
				ImageView iv2 = (ImageView) convertView.findViewById(R.id.image2);
				TextView tv = (TextView) convertView.findViewById(R.id.textView);
				RelativeLayout layout = (RelativeLayout) convertView.findViewById(R.id.lay);
				
				iv1.setImageResource(carStatusList.get(position).img);
				tv.setText(getItem(position).name);
				// Only status 1 shows the fault icon; 0 and any other value show the normal one.
				if(getItem(position).status == 1){
					iv2.setImageResource(R.drawable.fault_highlight);
				}else{
					iv2.setImageResource(R.drawable.normal);
				}
				return convertView;
			}
			
			@Override
			public long getItemId(int position) {
				return position;
			}
			
			@Override
			public CarStatus getItem(int position) {
				return carStatusList.get(position);
			}
			
			@Override
			public int getCount() {
				return carStatusList.size();
			}
		});
		
	}
    /**
     * 初始化故障类型 数据
     * @return
     */
	private List<CarStatus> getCarStatusList() {
		// Order is relied on elsewhere: index 0 is battery and 1 is tank (keys 1 and 2 in the
		// reply). Indexes 2 to 5 are the P, B, C and U groups, used both when flagging and when
		// handling taps.
		List<CarStatus> carStatusList = new ArrayList<>();
		
		CarStatus carStatus1 = new CarStatus();
		carStatus1.name = getStr(R.string.fault1);
		carStatus1.img = R.drawable.battery_voltage_vehicle;
		
		CarStatus carStatus2 = new CarStatus();
		carStatus2.name = getStr(R.string.fault2);
		carStatus2.img = R.drawable.water_tank_vehicle;
		
		CarStatus carStatus3 = new CarStatus();
		carStatus3.name = getStr(R.string.fault3);
		carStatus3.img = R.drawable.dynamics_vehicle;
		
		CarStatus carStatus4 = new CarStatus();
		carStatus4.name = getStr(R.string.fault4);
		carStatus4.img = R.drawable.body_vehicle;
		
		CarStatus carStatus5 = new CarStatus();
		carStatus5.name = getStr(R.string.fault5);
		carStatus5.img = R.drawable.chassis_vehicle;
		
		CarStatus carStatus6 = new CarStatus();
		carStatus6.name = getStr(R.string.fault6);
		carStatus6.img = R.drawable.canbus_network_vehicle;
		
		carStatusList.add(carStatus1);
		carStatusList.add(carStatus2);
		carStatusList.add(carStatus3);
		carStatusList.add(carStatus4);
		carStatusList.add(carStatus5);
		carStatusList.add(carStatus6);
		return carStatusList;
	}
	/**
	 * 初始化CEX健康状态的图标效果
	 */
	private void initGrade() {
		arcProgressbar = (ArcProgressbar) findViewById(R.id.status_circle);
		gradeTextView = (TextView) findViewById(R.id.grade);
		// grade starts at 0, so at creation this branch is skipped and no animation runs until a
		// reply arrives.
		if(grade>0){
			if(grade > 100){
				grade = 100;
			}
			
			setGrade(grade);
		}
	}
	
	private void setGrade(final int g) {
	
		// Stops the previous animation's timer, so that only one thread steps mProgress.
		if (gradeTimer != null)
			gradeTimer.cancel();
		mProgress = 1;
		arcProgressbar.reset();
		// Timer ticks run on the timer's thread, so they only post messages. This handler changes
		// the views: 4643 draws one step and 4644 writes the final score g.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
	
				if (msg.what == 4643) {
					
					// Colour follows the shown score. For example, mProgress 200 gives 55.6, which
					// is in the orange band; 300 gives 83.3, which is green.
					if (0 < mProgress / 3.6 && mProgress / 3.6 <= 50) {
						arcProgressbar.setmArcColor(Color.parseColor("#ff0000"));
						gradeTextView.setTextColor(Color
								.parseColor("#ff0000"));
					} else if (51 < mProgress / 3.6 && mProgress / 3.6 <= 75) {
						arcProgressbar.setmArcColor(Color.parseColor("#f39700"));
						gradeTextView.setTextColor(Color
								.parseColor("#f39700"));
					} else if (76 < mProgress / 3.6 && mProgress / 3.6 <= 100) {
						arcProgressbar.setmArcColor(Color.parseColor("#42ae7c"));
						gradeTextView.setTextColor(Color
								.parseColor("#42ae7c"));
					}
					
					arcProgressbar.setProgress(mProgress);
					// The cast truncates: mProgress 289 gives 80.27, shown as 80.
					gradeTextView.setText((int) (mProgress / 3.6) + "");
				} else if (msg.what == 4644) {
					
					gradeTextView.setText(g + "");
				}
			}
		};
		final Timer timer = new Timer();
		gradeTimer = timer;
		// 参数：
		// 1,要执行的任务
		// 2,多长时间后开始执行
		// 3,间隔多长时间执行一次
		timer.schedule(new TimerTask() {
	
			@Override
			public void run() {
			
				Message msg = new Message();
				// Target is 3.6 × g steps at one step every 5 ms. For example, g = 80 gives 288
				// steps, about 1.4 s. With g = 0 the target is 0, so the first tick sends 4644 and
				// stops.
				if (mProgress < (int) (3.6f * g)) {
					msg.what = 4643;
					mProgress++;
				} else {
					msg.what = 4644;
					// cancel stops the timer after the last step, so the handler gets 4644 once
					// per run and the timer's thread ends.
					timer.cancel();// 一次性关闭循环（一次性发送）
				}
				handler.sendMessage(msg);
			}
		}, 0, 5);
	}
	/**
	 * 接收CEX 故障码查询回来的数据
	 */
	@Override
	public void OnReceiverFaultCode(TransferableData data) {
		Log.i("OnReceiverFaultCode","OnReceiverFaultCode------------------");
		
		
		isDeal = true;
		if (!isTimeOut) {

			KeyValuePair[] varKeyValuePairs = data.getVariableKVPs();

			for (KeyValuePair keyValuePair : varKeyValuePairs) {
				// Key 0 holds the fault-code list, 1 the battery, 2 the tank and 3 the score;
				// other keys are ignored.
				int key = keyValuePair.getKey(0);		
				
				switch (key) {
				case 0:
					// 故障码
					faults = parseFaultCode(keyValuePair);
					break;
				case 1:
					// 电池
					battery = keyValuePair.getValue((byte) 0);
					// The raw byte is stored as the row status, and the row shows a fault only
					// when it equals 1.
					carStatusList.get(0).status = battery;
					if (battery == (byte) 1) {
						faults = parseFaultCode(keyValuePair,getString(R.string.fault1_err));
					}
					break;
				case 2:
					// 水箱
					tank = keyValuePair.getValue((byte) 0);
					carStatusList.get(1).status = tank;
					if (tank == (byte) 1) {
						faults = parseFaultCode(keyValuePair,getString(R.string.fault2_err));
					}
					break;
				case 3:
					// 健康评分
					this.grade = keyValuePair.getValue((byte) 0);
					break;
				}
			}
			// check car status
			for (Fault fault : faults) {
				String faultCode = fault.getFaultCode();
				if (TextUtils.isEmpty(faultCode))
					continue;
				if (faultCode.startsWith("P")) {
					carStatusList.get(2).status = 1;
					fault.setFaultName(getStr(R.string.fault3_err));
					dao.saveFault(fault);
				} else if (faultCode.startsWith("B")) {
					carStatusList.get(3).status = 1;
					fault.setFaultName(getStr(R.string.fault4_err));
					dao.saveFault(fault);
				} else if (faultCode.startsWith("C")) {
					carStatusList.get(4).status = 1;
					fault.setFaultName(getStr(R.string.fault5_err));
					dao.saveFault(fault);
				} else if (faultCode.startsWith("U")) {
					carStatusList.get(5).status = 1;
					fault.setFaultName(getStr(R.string.fault6_err));
					dao.saveFault(fault);
				}
			}
			// Restarts the arc from step 1 on every reply, cancelling any animation still running.
			setGrade(grade);
			BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
			adapter.notifyDataSetChanged();
			hideProgressDialog();

		}
	
	}

	/**
	 * Walks sub-pairs until the first null. Key 1 starts a fault under name, and keys 2 and 3 fill
	 * in times on the latest fault, so a code must come before its times; key 3, the last, saves it.
	 * The faults list is returned as it stands.
	 */
	private List<Fault> parseFaultCode(KeyValuePair keyValuePair,String name) {

		for (int i = 0;; i++) {
			KeyValuePair subKeyValuePair = keyValuePair.getSubKVP(i);
			if (subKeyValuePair == null) {
				break;
			} else {
				int key = subKeyValuePair.getKey(0);
				if (key == 1) {
					// 故障代码
					tempFault = new Fault(CEXContext.getCurrentCexNumber());
					tempFault.setFaultName(name);
					tempFault.setFaultCode(subKeyValuePair.getValue());
				} else if (key == 2) {
					// 发现时间
					tempFault.setFaultOccurTime(subKeyValuePair.getValue());
				} else if (key == 3) {
					// 排除时间
					tempFault.setFaultRecoveryTime(subKeyValuePair.getValue());
					dao.saveFault(tempFault);
				}
			}

		}
		return faults;
	}
	/**
	 * Appends each new code to faults and puts times on the newest one, so a code must come before
	 * its times. Nothing is saved here; OnReceiverFaultCode saves the grouped faults afterwards.
	 */
	private List<Fault> parseFaultCode(KeyValuePair keyValuePair) {

		for (int i = 0;; i++) {
			KeyValuePair subKeyValuePair = keyValuePair.getSubKVP(i);
			if (subKeyValuePair == null) {
				break;
			} else {
				int key = subKeyValuePair.getKey(0);
				if (key == 1) {
					// 故障代码
					tempFault = new Fault(CEXContext.getCurrentCexNumber());
					tempFault.setFaultCode(subKeyValuePair.getValue());
					faults.add(tempFault);
				} else if (key == 2) {
					// 发现时间
					tempFault.setFaultOccurTime(subKeyValuePair.getValue());
				} else if (key == 3) {
					// 排除时间
					tempFault.setFaultRecoveryTime(subKeyValuePair.getValue());
				}
			}

		}
		return faults;
	}


	@Override
	protected void onDestroy() {
		// Stops the score timer, so no messages reach the views after the page is gone.
		if (gradeTimer != null)
			gradeTimer.cancel();
		super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean returnFlag = false;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK: {
			// While dao reports a database transaction, break skips the super call and returns
			// false, so Back does not leave during a write. Otherwise control falls through to
			// default.
			if (dao.isDBInTransaction())
				break;
		}
		default:
			returnFlag = super.dispatchKeyEvent(event);
			break;
		}
		return returnFlag;
	}
	/**
	 * Scratch list reused by every row tap to hold that tap's filtered faults for the popup.
	 */
	List<Fault> temp_fs = new ArrayList<>();
	Fault temp_f = new Fault();









}
