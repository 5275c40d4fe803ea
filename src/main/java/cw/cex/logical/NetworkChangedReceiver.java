/*
 * Restarts connection directors once the device has a connected network again, so no director
 * stays failed after connectivity returns. It reacts only to the connectivity-change broadcast. It
 * checks the active network before it touches any director. It then gives each director in state 4
 * one start call.
 */
package cw.cex.logical;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IConnectionDirector;

/**
 * When the network is back, restarts the directors whose connection failed or was lost (state 4).
 */
public class NetworkChangedReceiver extends BroadcastReceiver
{
	public NetworkChangedReceiver()
	{
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Other broadcasts delivered to this receiver are ignored.
		if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
			return;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service or no active network yields null, and then nothing is restarted.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return;
		for (IConnectionDirector director : CEXContext.getAllIConnectionDiretor())
		{
			if (director.getConnectionState() == 4)
				director.start();
		}
	}
}
