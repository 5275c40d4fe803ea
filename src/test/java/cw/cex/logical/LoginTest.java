/*
 * Starts a CexServer replacement on a free port from the stub data file before each test, points
 * the global config at it on loopback, and afterwards stops every connection director and then the
 * server. pointAt, loginState and waitFor are static so other tests can use them: the listener
 * records the first connection state other than 1, and waitFor idles the main looper in a polling
 * loop because state changes arrive on it. The single test here answers through its own socket
 * instead, speaking TransferableData directly, to check that a reply's key-value pairs reach an
 * IPreferenceReceiver with keys, types and sub-pairs as sent.
 */
package cw.cex.logical;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import cexserver.CexServer;
import cw.cex.data.receiver.IPreferenceReceiver;
import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IConnectionDirector;
import cw.cex.integrate.IConnectionDirectorListener;
import cw.cex.integrate.IGlobalConfig;
import cw.cex.integrate.KeyValuePair;
import cw.cex.ui.util.MD5Tool;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Log in through CreateConnectiondirector against the server replacement, started here. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest
{
	private static final String USER = "0092-3001234567";

	private CexServer mServer;

	@Before
	public void setUp() throws Exception
	{
		// Port 0 lets the server take a free port, read back with getPort.
		mServer = CexServer.start(0, new File("stubs/cexserver/cex-data.txt"));
		pointAt(mServer.getPort());
	}

	@After
	public void tearDown()
	{
		// Stops every director CEXContext holds, not only the one this test made, before the
		// server goes away.
		for (IConnectionDirector d : CEXContext.getAllIConnectionDiretor())
			d.stop();
		mServer.stop();
	}

	public static void pointAt(int port)
	{
		IGlobalConfig config = CEXContext.getGlobalConfig();
		config.Initialize(RuntimeEnvironment.getApplication());
		// With the test-server flag off, the address set by setServerIP and setServerPort is the
		// one in effect.
		config.setTestServer(false);
		config.setServerIP("127.0.0.1");
		config.setServerPort(port);
	}

	/** Idles the main looper, where replies are handed over, until the director leaves state 1. */
	static int loginState(String user, String password)
	{
		// null means no answer yet; the listener writes from the main looper while this method
		// polls.
		final AtomicReference<Integer> state = new AtomicReference<Integer>();
		IConnectionDirector director = CEXContext.getConnectionDirector(user);
		director.addConnectionDirectorListener(new IConnectionDirectorListener()
		{
			@Override
			public void OnConnectionStateChanged(IConnectionDirector d, int newState, int oldState)
			{
				// Fails the test if a state change is delivered on any thread other than the main
				// one.
				assertSame(Looper.getMainLooper(), Looper.myLooper());
				// State 1 is passed on the way; compareAndSet keeps only the first other state, so
				// later changes cannot overwrite the result.
				if (newState != 1)
					state.compareAndSet(null, newState);
			}

			@Override
			public void OnReceivedServerMessage(IConnectionDirector d, String message, int type)
			{
			}
		});
		new CreateConnectiondirector().StartNewDirector(user, password);
		waitFor(state);
		return state.get();
	}

	static void waitFor(AtomicReference<?> ref)
	{
		// 15 s of wall time; each pass idles the main looper so queued callbacks run, then sleeps
		// 10 ms to give network threads time.
		long end = System.currentTimeMillis() + 15000;
		while (ref.get() == null && System.currentTimeMillis() < end)
		{
			ShadowLooper.idleMainLooper();
			try
			{
				Thread.sleep(10);
			} catch (InterruptedException e)
			{
				// An interrupt ends the wait early, and the assertion below then fails if nothing
				// arrived.
				return;
			}
		}
		assertTrue("no answer in time", ref.get() != null);
	}

	/** A hand-made server answers the login and then one request with every value type and sub-pairs. */
	@Test
	public void replyPairsReachTheReceiverAsSent() throws Exception
	{
		// Backlog 1 on loopback: only the app's single connection is expected.
		final ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// 0xA002 does not fit a signed short, so the cast gives 40962 - 65536 = -24574, the key
		// read back below.
		final KeyValuePair plate = new KeyValuePair((short) 0xA002, "LEA-1234");
		// A byte-valued pair carrying two sub-pairs, a string and a byte array.
		KeyValuePair list = new KeyValuePair((short) 0, (byte) 1);
		list.addSubKVP(new KeyValuePair((short) 1, "P0171"));
		list.addSubKVP(new KeyValuePair((short) 2, new byte[] { 1, -2, 3 }));
		// One pair for each value type: string, byte, short, int, float and double.
		final KeyValuePair[] sent = { plate, list, new KeyValuePair((short) 3, (short) -300),
				new KeyValuePair((short) 4, 123456), new KeyValuePair((short) 5, 1.5f), new KeyValuePair((short) 6, 33.684422) };
		Thread fake = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					Socket s = ss.accept();
					DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
					DataOutputStream out = new DataOutputStream(s.getOutputStream());
					// Echoes the login's command and serial with pairs key 0 = byte 2 and key 1 =
					// int 77, which the test then sees as login state 2 and session id 77.
					TransferableData login = TransferableData.read(in);
					new TransferableData(login.getCommand(), login.getSerial(), new KeyValuePair[] {
							new KeyValuePair((short) 0, (byte) 2), new KeyValuePair((short) 1, 77) }, null).write(out);
					TransferableData req = TransferableData.read(in);
					// sent goes in the second pair array, the one getVariableKVPs returns.
					new TransferableData(req.getCommand(), req.getSerial(), null, sent).write(out);
					// Blocks until the app sends more or closes, keeping the socket open while the
					// reply is read.
					in.read();
					s.close();
				} catch (Exception e)
				{
				}
			}
		});
		fake.start();
		// Redirects the app from the CexServer started in setUp to this socket.
		pointAt(ss.getLocalPort());
		// The password is passed already hashed with MD5Tool, the form in which StartAndLoginTest
		// finds it saved.
		assertEquals(2, loginState("fake", MD5Tool.md5("x")));
		final AtomicReference<TransferableData> got = new AtomicReference<TransferableData>();
		IConnectionDirector director = CEXContext.getConnectionDirector("fake");
		((ConnectionDirector) director).requestServerPreference(new IPreferenceReceiver()
		{
			@Override
			public void OnReceivedPreference(TransferableData data)
			{
				got.set(data);
			}
		});
		waitFor(got);
		ss.close();
		assertEquals(77, director.getSessionID());
		KeyValuePair[] kvps = got.get().getVariableKVPs();
		assertEquals(sent.length, kvps.length);
		assertEquals(-24574, kvps[0].getKey((short) 0));
		assertEquals("LEA-1234", kvps[0].getValue());
		// The list pair keeps its own byte value 1 alongside its sub-pairs.
		assertEquals(1, kvps[1].getValue((byte) 0));
		assertEquals("P0171", kvps[1].getSubKVP(0).getValue(""));
		assertEquals(2, kvps[1].getSubKVP(1).getKey(0));
		assertArrayEquals(new byte[] { 1, -2, 3 }, kvps[1].getSubKVP(1).getValue(new byte[0]));
		// Asking for a sub-pair past the last returns null rather than throwing.
		assertNull(kvps[1].getSubKVP(2));
		assertEquals(-300, kvps[2].getValue((short) 0));
		assertEquals(123456, kvps[3].getValue(0));
		assertEquals(1.5f, kvps[4].getValue(0f), 0f);
		assertEquals(33.684422, kvps[5].getValue(0.0), 0.0);
		// A value of another type still reads as a number.
		assertEquals(1.0, kvps[1].getValue(0.0), 0.0);
	}
}
