/*
 * Runs the background service that brings up the connection layer. On creation it initializes the
 * global config with the application context, starts the directors on a worker thread through
 * CreateConnectiondirector, registers one receiver for connectivity and close-system-dialog
 * broadcasts, and starts AlarmService. A static list of IServiceEndListener objects is notified on
 * every start command. On destroy it unregisters the receiver, stops and detaches the current
 * director, shuts down its thread and library, and stops AlarmService.
 */
package cw.cex.logical;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.util.Log;

import com.rallerex.module.service.AlarmService;

import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IConnectionDirector;
import cw.cex.integrate.IConnectionDirectorListener;
import cw.cex.integrate.IGlobalConfig;
import cw.cex.integrate.IGlobalConfigListener;
import cw.cex.integrate.IServiceEndListener;

import java.util.LinkedList;

public class CEXService extends Service{
	
	/**
	 * Static, so listeners added through addListener before the service exists are kept; created
	 * lazily by either onCreate or addListener.
	 */
	private static LinkedList<IServiceEndListener> mListener=null;

	private NetworkChangedReceiver mNetworkChangedReceiver = null;
	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means clients cannot bind; the service runs only through startService.
		return null;
	}
	public int onStartCommand(Intent intent, int flags, int startId){

		Log.i("CWCEX","CEXService.onStartCommand");
		// Each start request, including a restart that START_STICKY asks the system for, calls
		// serviceEnd on every registered listener; both branches return the same value.
		if(mListener!=null){
			for(int i=0;i<mListener.size();i++){
				mListener.get(i).serviceEnd();
				
			}
			return START_STICKY;
		}
		return START_STICKY;
	}
	public void onCreate(){
		super.onCreate();
				
		Log.i("CWCEX","CEXService.onCreate");
		Log.i("CWCEX","Service thread: "+Thread.currentThread().toString());
		if(mListener==null){
			mListener=new LinkedList<IServiceEndListener>();
		}
		IGlobalConfig gConfig;
		gConfig = CEXContext.getGlobalConfig();
		gConfig.Initialize(getApplicationContext());
		CreateConnectiondirector  cc = new CreateConnectiondirector();
		cc.startAllDirector(CEXContext.getGlobalConfig());
		 mNetworkChangedReceiver = new NetworkChangedReceiver();
		IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		// The same receiver is registered once per filter; the single unregisterReceiver call in
		// onDestroy removes both filters.
		this.registerReceiver(mNetworkChangedReceiver, intentFilter);
		this.registerReceiver(mNetworkChangedReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		Intent AlarmIntent = new Intent(CEXService.this, AlarmService.class);
		startService(AlarmIntent);
	}

	public void onDestroy(){
		Log.i("CWCEX","CEXService.onDestroy");
		IGlobalConfig globalConfig = CEXContext.getGlobalConfig();
		IConnectionDirector connDirector = CEXContext.getConnectionDirector();
		// Disable network changed 
		if (mNetworkChangedReceiver != null)
		{
			this.unregisterReceiver(mNetworkChangedReceiver);
			mNetworkChangedReceiver = null;
		}
		connDirector.stop();
		globalConfig.removeIGlobalConfigListener((IGlobalConfigListener)connDirector);
		connDirector.removeConnectionDirectorListener((IConnectionDirectorListener)CEXContext.getPreference(CEXContext.getCurrentCexNumber()));
		((ConnectionDirector)connDirector).stopBackgroundThread();
		
		connDirector.deleteConnectionDirector();
		((ConnectionDirector)connDirector).exitLib();
		Intent AlarmIntent = new Intent(CEXService.this, AlarmService.class);
		stopService(AlarmIntent);
		super.onDestroy();
		Log.i("CWCEX","CEXService destroy complete");
	}
	public static void addListener(IServiceEndListener listener){
		if(mListener==null){
			mListener=new LinkedList<IServiceEndListener>();
		}
		mListener.add(listener);
	}
	public static void removeListener(IServiceEndListener listener){
		if(mListener!=null){
			mListener.remove(listener);
		}
	}

	
}
