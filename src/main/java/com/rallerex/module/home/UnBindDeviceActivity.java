/*
 * Lets the user remove the current device's binding after confirming a verification code. onCreate
 * reads the device id from the current number's preferences and fills the account field. It reads
 * the register type from the "Register" shared preferences and immediately requests a code, which
 * the code button can request again. Every request first resets the timeout state, shows a
 * progress dialog and starts the timeout check; both callbacks set isDeal and do nothing further
 * when isTimeOut is set. A successful code reply starts a one-second Timer whose task posts to a
 * Handler that counts the resend label down from 60 and blocks new requests until it reaches zero.
 * A successful unbind stores bind status 0 and opens SettingActivity.
 */
package com.rallerex.module.home;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelberix.cex.telenor.R;
import com.renvarel.activity.BaseActivity;
import com.rallerex.module.utli.Util;

import cw.cex.data.IPreference;
import cw.cex.data.IProtocolHelper;
import cw.cex.data.receiver.IGetSMSCodeReceiver;
import cw.cex.data.receiver.IUnBindDeviceReceiver;
import cw.cex.integrate.CEXContext;
import cw.cex.integrate.KeyValuePair;
import cw.cex.logical.TransferableData;

import java.util.Timer;
import java.util.TimerTask;

public class UnBindDeviceActivity extends BaseActivity implements View.OnClickListener,IGetSMSCodeReceiver,IUnBindDeviceReceiver{
	private EditText etBindPhone;
	private EditText etBindCheckCode;	
	private TextView tvAuthCodeBtn;
	private TextView tv_tip;
	Button btnUnbind;
	private Timer timer;
	private TimerTask task;
	/**
	 * Seconds left on the resend countdown; runTask resets it to 60 and each handler tick lowers
	 * it by one.
	 */
	private int time = 60;
	/**
	 * Gates the code button: false while the countdown runs and true again once it reaches zero,
	 * so a tap during the countdown is silently ignored.
	 */
	private boolean is_usable = true;
	String countryCode;
	String loginType;	
	SharedPreferences sp;
	String userName;
	/**
	 * Device id of the current number, read once in onCreate and sent with the unbind request.
	 */
	String PN;
	String phoneTip = "Input the virification code in the phone";
	String emailTip = "Input the virification code in the mail";
   
  @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.register_unbind_device);
        // Preferences are per number, so the device id belongs to whichever number is current when
        // the page opens.
        IPreference pref = CEXContext.getPreference(CEXContext.getCurrentCexNumber());              
        PN = pref.getPreference(IPreference.KEY_DEVICE_ID).getValue();
      
        // initView must run before the loginType check below, because loginType, etBindPhone and
        // tv_tip are only assigned there; swapping the order would throw a NullPointerException.
        initView();
        initListener();
        //when enter the page ,auto send the post to net  
        resetTimeOutStatus();
        showProcessDialog();
        checkNetTimeOut();	
        		if(loginType.equals("mobile")){    
        			((IProtocolHelper)CEXContext.getConnectionDirector()).requestGetSMSCode(null, null, this);			
        		}else {
        			((IProtocolHelper)CEXContext.getConnectionDirector()).requestGetSMSCode(null, null, this);
        		}
        
        		//judge if the tip is email or phone 
        		if(Util.isEmail(Util.getText(etBindPhone))){
        			tv_tip.setText(emailTip);
        		}else{
            		tv_tip.setText(phoneTip);
            	}
        
        
  }
    @Override
    public void initView() {
    	super.initView();
        disPlayRight();
        setTitle(getString(R.string.unBind));
        tv_tip = (TextView) findViewById(R.id.bind_number_tip);
       
        etBindPhone = (EditText) findViewById(R.id.unbindUserName);
        etBindPhone.setText(CEXContext.getGlobalConfig().getDefaultDeviceUserName());
        etBindCheckCode = (EditText) findViewById(R.id.unbind_check_code);
        
        tvAuthCodeBtn = (TextView)findViewById(R.id.verifyTimeBtn);
        
        btnUnbind = (Button)findViewById(R.id.btn_unBind);
        btnUnbind.setText(getStr(R.string.unBind));
        //get register radio state(mobile or emali)      
        sp=UnBindDeviceActivity.this.getSharedPreferences("Register", MODE_PRIVATE);
        countryCode=sp.getString("countryCode", "");
        loginType=sp.getString("login_type", "");
        if(loginType.equals("mobile")){   
        	etBindPhone.setHint(getStr(R.string.login_mp_hint));   		
		}else {
			etBindPhone.setHint(getStr(R.string.email));
		}       
      // Captured after the default account name is filled in; onClick re-reads the field because
      // the user may edit it.
      userName=etBindPhone.getText().toString().trim();
      
    }

    public void initListener() {
       super.initListener();
    	etBindPhone.setOnClickListener(this);
        etBindCheckCode.setOnClickListener(this);
        tvAuthCodeBtn.setOnClickListener(this);
        btnUnbind.setOnClickListener(this);
        
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.verifyTimeBtn:
				if(!Util.checkNet(UnBindDeviceActivity.this)){
					Util.toastInfo(UnBindDeviceActivity.this, getString(R.string.not_network));
				}
				else{
					if (is_usable) {
							// An empty account field after trimming (e.g. only spaces) blocks the
							// request and shows a reminder instead.
							userName=etBindPhone.getText().toString().trim();
							if(userName.length()>0){
								resetTimeOutStatus();
								showProcessDialog();
								checkNetTimeOut();
								if(loginType.equals("mobile")){    
				        			((IProtocolHelper)CEXContext.getConnectionDirector()).requestGetSMSCode(null, null, this);			
				        		}else {
				        			((IProtocolHelper)CEXContext.getConnectionDirector()).requestGetSMSCode(null, null, this);
				        		}   				
							}else {
								Util.toastInfo(UnBindDeviceActivity.this, getString(R.string.bind_phone_remind_no_input_phone));
							}		
					}
				}
				break;
			case R.id.btn_unBind:
				if(!Util.checkNet(UnBindDeviceActivity.this)){
					Util.toastInfo(UnBindDeviceActivity.this, getString(R.string.not_network));
				}
				else{
				// The account text is only checked for presence; the request itself carries just
				// PN and the trimmed code.
				String mobile = etBindPhone.getText().toString().trim();
				if (mobile.length() > 0) {
				        String code = etBindCheckCode.getText().toString().trim();
				        if (code.length() > 0) {
				        	resetTimeOutStatus();
				        	showProcessDialog();
				        	checkNetTimeOut();
				        	((IProtocolHelper)CEXContext.getConnectionDirector()).requestUnBindDevice(PN, code , this);
				         } else {
				            Util.toastInfo(UnBindDeviceActivity.this, getString(R.string.bind_phone_remind_no_input_auth_code));
				        }
				    } else {
				        Util.toastInfo(UnBindDeviceActivity.this, getString(R.string.bind_phone_remind_no_input_phone));
				    }
				}
				break;


			default:
				break;
		}
	}


/**
 * Created when the activity is constructed, so handleMessage runs on that thread's looper and can
 * update views posted from the Timer thread. Ticks: the first shows "60" plus the resend label and
 * leaves time at 59; the tick that shows "1" leaves time at 0; the next tick cancels task and
 * timer, restores the GET label and re-enables the button, about 61 ticks in all.
 */
private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if(time==0){
					if(task!=null){
						task.cancel();
						task=null;
					}
					
					if(timer!=null){
						timer.cancel(); 
						timer=null;
					}				
					tvAuthCodeBtn.setText(getStr(R.string.GET));
					is_usable = true;
					
					
				}else{
					tvAuthCodeBtn.setText(time+getStr(R.string.s_resend));
					time--;
					is_usable = false;					
									
				}
				break;

			default:
				break;
			}
		}
	
	};

/**
 * Only builds a fresh task and resets the count; the caller must schedule it, and a new TimerTask
 * is needed each time because one task can be scheduled only once.
 */
private void runTask(){
	time = 60;
	task=new TimerTask() {

        @Override
        public void run() {
            Message message=new Message();
            message.what=1;
            handler.sendMessage(message);
        }
    };
}

@Override
public void onReceivedSMSCode(TransferableData data) {

	isDeal = true;
	if (!isTimeOut) {
		hideProgressDialog();
		// Only index 0 of the fixed pairs is read; it holds the result byte, with 0 meaning the
		// code was sent.
		KeyValuePair [] kvpFix =  data.getFixedKVPs();
		for(int i = 0;i < kvpFix.length;i++){
			KeyValuePair kvp = kvpFix[i];
			switch(i)
			{
			case 0:	
				byte result=kvp.getValue((byte)0);
				if (result == 0) {
					Util.toastInfo(UnBindDeviceActivity.this, getString(R.string.bind_phone_remind_send_msg));
					timer=null;
					// A daemon timer so it cannot keep the process alive; delay 0 makes the first
					// tick immediate, then one tick every 1000 ms.
					timer=new Timer(true);
					runTask();
			        timer.schedule(task, 0, 1000);    				        
				}else if(result == 1){
					Util.toastInfo(UnBindDeviceActivity.this, getString(R.string.bind_phone_remind_get_auth_code_fail));
				}else if(result == 2){
					Util.toastInfo(UnBindDeviceActivity.this, getString(R.string.bind_phone_remind_phone_had_used));
				}else{
					Util.toastInfo(UnBindDeviceActivity.this, getString(R.string.bind_phone_remind_get_fail));
				}
				break;
			default:
				break;
			}
		}	
	}
}


   @Override
    protected void onResume() {
        super.onResume();
        
    }
    
    @Override
    public void onDestroy() {
        // Cancelling stops further ticks from posting to the handler once the page is destroyed.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }
    
    
	@Override
	public void onReceivedUnBindDevice(TransferableData data) {
		isDeal = true;
		// A late reply after the timeout has fired is dropped, leaving any error state already
		// shown by the base class.
		if(isTimeOut) return;		
		hideProgressDialog();
		
		KeyValuePair[] kvps = data.getFixedKVPs();
    	for(int i = 0;i < kvps.length;i++){
    		KeyValuePair kvp = kvps[i];
    		switch(i){
    		//judge the result of unbind return
    		case 0:
    			// Codes 0 to 5 map to fixed messages; any other value shows the generic text
    			// followed by the number, e.g. result 7 shows unbind_error then "7".
    			byte result = kvp.getValue((byte)0);
				switch(result)
    			{
    			    //unbind success , reset the bind status in the local preference
    			    case 0:
    			    	Util.toastInfo(UnBindDeviceActivity.this,getStr(R.string.unbind_success));
						// Bind status 0 is written to the current number's preferences so other
						// screens see the device as unbound.
						cw.cex.integrate.KeyValuePair k = new cw.cex.integrate.KeyValuePair();
						k.setKey(IPreference.KEY_BIND_STATUS);
						k.setValue(0);
    			        CEXContext.getPreference(CEXContext.getCurrentCexNumber()).setPreference(k);
    			        // Leaves for SettingActivity and finishes this page, so Back does not
    			        // return to the unbind form.
    			        Intent intent = new Intent(this, SettingActivity.class);
    					this.startActivity(intent);
    					this.finish();
    			        break;
    			    case 1:
    			    	Util.toastInfo(UnBindDeviceActivity.this,getStr(R.string.unbind_error1));
    			        break;
    			    case 2:
    			    	Util.toastInfo(UnBindDeviceActivity.this,getStr(R.string.unbind_error2));
    			        break;
    			    case 3:
    			    	Util.toastInfo(UnBindDeviceActivity.this,getStr(R.string.unbind_error3));
    			        break;
    			    case 4:
    			    	Util.toastInfo(UnBindDeviceActivity.this,getStr(R.string.unbind_error4));
    			        break;
    			    case 5:
    			    	Util.toastInfo(UnBindDeviceActivity.this,getStr(R.string.unbind_error5));
    			        break;
    			    default:
    			    	Util.toastInfo(UnBindDeviceActivity.this,getStr(R.string.unbind_error)+result);
    			    	break;
    			    		
    			}
				break;
    		}
    	}
    
	}    	    	
}
