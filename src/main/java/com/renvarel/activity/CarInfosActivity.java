/*
 * Shows and edits the car's plate number, insurance number and details (brand, model, sub-model,
 * displacement), exchanged with a server through the connection director from CEXContext. When the
 * FIRSTLOGIN preference is missing or true, the page starts empty and offers a skip link.
 * Otherwise it asks the server for stored preferences, and OnReceivedPreference fills the fields.
 * Saving sends two key-value pairs through requestServerSetParameter, and onReceivedSetParameter
 * reports the outcome. Each request first resets the timeout flag, shows the progress dialog and
 * starts the timeout check. Each reply sets isDeal and acts only while isTimeOut is false.
 */
package com.renvarel.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelberix.cex.telenor.R;
import com.renvarel.util.Log4Trace;
import com.renvarel.util.Utils;
import com.rallerex.module.home.homeIndexActivity;
import com.rallerex.module.utli.Util;

import cw.cex.data.IProtocolHelper;
import cw.cex.data.receiver.IPreferenceReceiver;
import cw.cex.data.receiver.ISetParameterReceiver;
import cw.cex.integrate.CEXContext;
import cw.cex.integrate.KeyValuePair;
import cw.cex.logical.TransferableData;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 车辆信息页面
 */
public class CarInfosActivity extends BaseActivity implements
		IPreferenceReceiver, ISetParameterReceiver {

	private EditText noView;
	/**
	 * Connection director cast to IProtocolHelper in onCreate; requestData uses it to ask for the
	 * stored preferences.
	 */
	IProtocolHelper iProtocolHelper;
	protected TextView insureView;
	private EditText brandView;
	private EditText module;
	private EditText subModel;
	private EditText engineDisplacement;
	private Button check_btn;
	private TextView skip;
	String activity;
	SharedPreferences sp;
	String userName;
	String password;
	String defName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_vehicle_information_save);
		// sp must be set before initView, because init reads FIRSTLOGIN from it and skip or save
		// may write to it.
		sp = getSharedPreferences("Register", Context.MODE_PRIVATE);
		userName=sp.getString("userName", "");
		// Assigned before initView because init may call requestData, which uses this helper at
		// once.
		iProtocolHelper = (IProtocolHelper) CEXContext
				.getConnectionDirector();
		initView();
		setTitle(getStr(R.string.cars_info));
	
		hideShareView();

	}

	@Override
	protected void initView() {
		super.initView();
		init();
	}
	
	protected void init(){
			activity = getIntent().getStringExtra("activity");
			check_btn = (Button) findViewById(R.id.tv_check_btn);
			noView = (EditText) findViewById(R.id.no_txt);
			insureView = (TextView) findViewById(R.id.insure_no_txt);
			brandView = (EditText) findViewById(R.id.brand_txt);
			module = (EditText) findViewById(R.id.module_txt);
			subModel = (EditText) findViewById(R.id.subModel_txt);
			engineDisplacement = (EditText) findViewById(R.id.engineDisplacement_txt);
			skip = (TextView) findViewById(R.id.carInfo_Skip);
			
			check_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
							saveCarInfo();		
				}
			});
			
			// A missing flag counts as a first login: the button reads Done, skip is shown and
			// nothing is fetched. Otherwise saved data is requested and the button reads Save.
			if (sp.getBoolean("FIRSTLOGIN", true)) {
				check_btn.setText(getStr(R.string.done));
				skip.setVisibility(View.VISIBLE);
			} else {
				requestData();
				check_btn.setText(getStr(R.string.save));
				skip.setVisibility(View.INVISIBLE);	
			}

			skip.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
									
					intentToMain();
					
				}
			});

	}

	/**
	 * The reply arrives later in OnReceivedPreference; the timeout check started here decides
	 * whether that reply is still used.
	 */
	private void requestData() {
		iProtocolHelper.requestServerPreference(this);
		resetTimeOutStatus();
		showProcessDialog();
		checkNetTimeOut();

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	public void saveCarInfo() {

		// The timeout is armed before sending, so a missing reply still ends the wait; the answer
		// comes to onReceivedSetParameter.
		resetTimeOutStatus();
		showProcessDialog();
		checkNetTimeOut();

		final String no = Util.getText(noView);
		final String brand = Util.getText(brandView);
		final String model = Util.getText(module);
		final String type = Util.getText(subModel);
		final String engine = Util.getText(engineDisplacement);
		

		// Key 0xA002 carries the plate and 0xA0AB a JSON object of the four details;
		// OnReceivedPreference reads the same keys back.
		KeyValuePair[] kvps = new KeyValuePair[2];
		KeyValuePair kvp = new KeyValuePair();
		kvp.setKey((short) 0xA002);
		kvps[0] = kvp;

		KeyValuePair carInfoKvp = new KeyValuePair();
		carInfoKvp.setKey((short) 0xA0AB);
		
		kvps[1] = carInfoKvp;
	
		try {
			kvp.setValue(new String(no.getBytes(), "UTF-8"));
			/**
			 * 品牌、型号、款型、排量
			 */
			Map<String, String> carMap = new HashMap<>();
			carMap.put("brandName", brand);	
			carMap.put("modelName", model);
			carMap.put("subModelName", type);
			// The key spelling must match what OnReceivedPreference reads, or the displacement
			// will not load again.
			carMap.put("displacemintName", engine);
		
			
			JSONObject json = new JSONObject(carMap);
			carInfoKvp.setValue(new String(json.toString()
					.getBytes(), "UTF-8"));
					
			CEXContext.getConnectionDirector().requestServerSetParameter(
					CarInfosActivity.this, kvps);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void OnReceivedPreference(TransferableData data) {
		isDeal = true;
		if (!isTimeOut) {
			KeyValuePair[] varKeyValuePairs = data.getVariableKVPs();
			Log4Trace.d("varKeyValuePairs.length:" + varKeyValuePairs.length);

			for (KeyValuePair keyValuePair : varKeyValuePairs) {
				// Keys 0xA002, 0xA0AB and 0xA0B8 are handled; any other key is skipped.
				short key = keyValuePair.getKey((short) 0);
				Log4Trace.d("key:" + key);
				switch (key) {
				case (short) 0xA002:

					String no = keyValuePair.getValue("");

					// An empty plate leaves the field's current text in place.
					if (!TextUtils.isEmpty(no)) {
						noView.setText(no);
					}
					Log4Trace.d("车牌号:" + no);

					break;
				case (short) 0xA0AB:
                       
					String v = keyValuePair.getValue();
					Log.i("lxh","-----车辆资料："+v);
					 try {
						 // getString throws when a key is absent, and the empty catch then stops
						 // filling. For example, JSON without brandName leaves all four fields as
						 // they were. modelName uses optString, which returns "" when absent, so
						 // it never stops the fill.
						 JSONObject jsonObject = new JSONObject(v);
						 String brandName = jsonObject.getString("brandName");
							if( ! Utils.isNull(brandName)){
								brandView.setText(brandName);
							}	
								String modeName = jsonObject.optString("modelName");
								if( ! Utils.isNull(modeName)){
									module.setText(modeName);
								}						
							String subModeName = jsonObject.getString("subModelName");
							if( ! Utils.isNull(subModeName)){
								subModel.setText(subModeName);
							}	
							String displacemintName = jsonObject.getString("displacemintName");
							if( ! Utils.isNull(displacemintName)){
								engineDisplacement.setText(displacemintName);
							}	
						} catch (Exception e) {
						}	
					break;
				// Insurance number: shown in a read-only TextView and never sent by saveCarInfo.
				case (short)0xA0B8:
					String baoxian = keyValuePair.getValue();
					if( ! Utils.isNull(baoxian)){
						insureView.setText(baoxian);
					}	
					break;
				}
			}

			// The dialog is hidden here only when the reply arrived before the timeout.
			hideProgressDialog();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onReceivedSetParameter(TransferableData data) {
		isDeal = true;
		if (!isTimeOut) {
			hideProgressDialog();
			KeyValuePair[] kvpFix = data.getFixedKVPs();
			KeyValuePair[] variableKVP = data.getVariableKVPs();

			Log4Trace.d("varKeyValuePairs.length:" + kvpFix.length);

			// Only the fixed pair at index 0 is read; its byte is 0 for success, 1 for a rejected
			// plate (details in the variable pairs), and anything else for failure.
			for (int i = 0; i < kvpFix.length; i++) {
				KeyValuePair kvp = kvpFix[i];
				switch (i) {
				case 0:
					byte result = kvp.getValue((byte) 0);
					if (result == (byte) 0) {
							// On a first login, success goes on to the home page; the toast shows
							// either way.
							if (sp.getBoolean("FIRSTLOGIN", true)) {
								intentToMain();
							}
							Util.toastInfo(this,getString(R.string.carInfoSuccess));
						
					} else if (result == (byte) 1) {
						Util.toastInfo(this,getString(R.string.bind_phone_remind_input_auth_code_error));
						// Each variable pair adds its own toast after the general one: key 1 means
						// the plate is in use, 2 means it is invalid, and any other key means the
						// save failed.
						for (int j = 0; j < variableKVP.length; j++) {
							KeyValuePair kvp1 = variableKVP[j];
							short resultStatus = kvp1.getKey((short) 0x1);
							switch (resultStatus) {
							case (short) 0x01:
								Util.toastInfo(this,getString(R.string.car_no_userd));
								break;
							case (short) 0x02:
								Util.toastInfo(this,getString(R.string.car_no_incorrect));
								break;
							default:
								Util.toastInfo(this,getString(R.string.car_no_savefailed));
								break;
							}
						}
					} else if (result == (byte) 2) {
						Util.toastInfo(this,getString(R.string.car_no_savefailed));
					} else {
						Util.toastInfo(this,getString(R.string.car_no_savefailed));
					}
					break;

				}

			}
		}

	}
	
	private void intentToMain() {
		// commit writes the flag at once, so later visits load server data. finish removes this
		// page so Back does not return here.
		sp.edit().putBoolean("FIRSTLOGIN", false).commit();
		Intent intent = new Intent();
		intent.setClass(this, homeIndexActivity.class);
		startActivity(intent);
		finish();
	}



}
