/*
 * Logs in, then drops the app's connection by stopping the server replacement and starting a fresh
 * one on the same port, and waits for the director to reach state 4. With no active network a
 * connectivity broadcast leaves it at 4 and the server lists the user with no connection; once a
 * connected Wi-Fi network is reported, the same broadcast brings it to state 2 with one
 * connection.
 */
package cw.cex.logical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cexserver.CexServer;
import com.pelberix.cex.telenor.AppTestBase;
import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IConnectionDirector;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The receiver that CEXService registers logs in again when the network is back. */
@RunWith(RobolectricTestRunner.class)
public class NetworkChangedReceiverTest extends AppTestBase
{
	/**
	 * The users line for this account and its device, which the connection count follows.
	 */
	private static final String ONLINE = "0092-3001234567 | device 860000000000001 | ";

	@Test
	public void lostConnectionLogsInAgainOnlyWhenTheNetworkIsBack() throws Exception
	{
		login("3001234567", "cex12345");
		final IConnectionDirector director = CEXContext.getConnectionDirector("0092-3001234567");
		int port = server.getPort();
		server.stop(); // closes the app's connection, as a lost network would
		// Same port, so the address the director already holds reaches the new server.
		server = CexServer.start(port, new File("stubs/cexserver/cex-data.txt"));
		assertTrue(runner.runUntil(() -> director.getConnectionState() == 4));

		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// null makes the ConnectivityManager report no active network.
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// 1.5 s gives any reconnect the receiver might start time to show in the state and the
		// server.
		runner.run(1500);
		assertEquals(4, director.getConnectionState());
		assertTrue(server.command("users").contains(ONLINE + "0 connection(s)"));

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(runner.runUntil(() -> director.getConnectionState() == 2));
		assertTrue(server.command("users").contains(ONLINE + "1 connection(s)"));
	}
}
