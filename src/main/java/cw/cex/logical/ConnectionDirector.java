/*
 * start snapshots the login settings into a new Connection and queues connect on the executor.
 * connect opens the socket, writes the login frame and starts a reader thread, which feeds each
 * frame to received. received routes login replies to loginReplyLocked, frames with serial 0 to
 * push, and all others to the Pending registered under their serial. lost and closeLocked end a
 * connection. mConn, mPending, mQueue and mSerial are shared under mLock, and a Connection is
 * recognised as stale by identity, mConn != conn. The address, user name and password must be set
 * before start, because start reads them only once.
 */
package cw.cex.logical;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cw.cex.data.AlarmData;
import cw.cex.data.IChangePasswordReceiver;
import cw.cex.data.IDrivingBehaviorOptimizationReceiver;
import cw.cex.data.IFaultCodeReceiver;
import cw.cex.data.IMaintainFortifyReceiver;
import cw.cex.data.IProtocolHelper;
import cw.cex.data.MileageFuelForDayData;
import cw.cex.data.receiver.IAlarmReceiver;
import cw.cex.data.receiver.IAppCarCoordinateReceiver;
import cw.cex.data.receiver.IBindDeviceReceiver;
import cw.cex.data.receiver.IDeviceStatusReceiver;
import cw.cex.data.receiver.IFeedbackReceiver;
import cw.cex.data.receiver.IGetSMSCodeReceiver;
import cw.cex.data.receiver.IMileageAndFuelDayReceiver;
import cw.cex.data.receiver.IMileageAndFuelMonthReceiver;
import cw.cex.data.receiver.INewsListReceiver;
import cw.cex.data.receiver.IPreferenceReceiver;
import cw.cex.data.receiver.IRequestEmailReceiver;
import cw.cex.data.receiver.ISetParameterReceiver;
import cw.cex.data.receiver.ITripRecordReceiver;
import cw.cex.data.receiver.IUnBindDeviceReceiver;
import cw.cex.data.receiver.IUserRegisterReceiver;
import cw.cex.data.receiver.IVerifyMSCodeReceiver;
import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IConnectionDirector;
import cw.cex.integrate.IConnectionDirectorListener;
import cw.cex.integrate.IGlobalConfigListener;
import cw.cex.integrate.KeyValuePair;
import cw.cex.ui.util.TimeTool;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * One user's TCP client of the CEX server. Socket work (connect, send) runs on one background
 * thread and each connection has a reader thread; callers never block. Requests get a fresh serial
 * and wait in a queue until the director is logged in (state 2); a failed login or stop drops them
 * unanswered. Replies, pushes and state changes are handed over on the main thread.
 */
public class ConnectionDirector implements IConnectionDirector, IProtocolHelper, IGlobalConfigListener
{
	private static final String TAG = "ConnectionDirector";
	private static final int CONNECT_TIMEOUT = 10000;
	private static final String KEY_NOTIFY_SWITCH = "notify_msg_switch";

	/** A request waiting for its reply. */
	private static class Pending
	{
		/**
		 * Cast in deliver to the interface that matches the frame's command.
		 */
		final Object receiver;
		final TransferableData frame;

		Pending(Object receiver, TransferableData frame)
		{
			this.receiver = receiver;
			this.frame = frame;
		}
	}

	/** One socket; current while it is mConn. */
	private static class Connection
	{
		final Socket socket = new Socket();
		DataOutputStream out = null;
		boolean loggedIn = false;
		/**
		 * Compared as a whole by start to decide whether a reconnect is needed.
		 */
		String login; // type, address, user and password it logs in with
	}

	private final String mCexNumber;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final Object mLock = new Object();
	private final List<IConnectionDirectorListener> mListeners = new CopyOnWriteArrayList<IConnectionDirectorListener>();
	private final List<IAlarmReceiver> mAlarmReceivers = new CopyOnWriteArrayList<IAlarmReceiver>();

	// guarded by mLock
	private ExecutorService mExecutor = null;
	private Connection mConn = null;
	/**
	 * Holds both sent and queued requests by serial; mQueue is the subset not yet written.
	 */
	private final Map<Integer, Pending> mPending = new HashMap<Integer, Pending>();
	private final List<Pending> mQueue = new ArrayList<Pending>();
	private int mSerial = 0;
	/**
	 * Volatile so getConnectionState can read it without taking mLock.
	 */
	private volatile int mState = 1;

	private volatile String mHost = "";
	private volatile int mPort = 0;
	private volatile String mUserName = "";
	private volatile String mPassword = "";
	private volatile int mSessionID = 0;
	private volatile int mStartType = 0;
	private volatile String mSoftVersion = "";
	private volatile short mLoginFailedCode = 0;
	private volatile float mFuelFactor = 1.0f;
	private volatile float mMileageFactor = 1.0f;

	/**
	 * @param cexNumber
	 *            the user name this director is kept under in CEXContext
	 */
	public ConnectionDirector(String cexNumber)
	{
		mCexNumber = cexNumber == null ? "" : cexNumber;
	}

	// ---- life cycle

	/** Creates the background thread that does the socket work. */
	public void startBackgroundThread()
	{
		synchronized (mLock)
		{
			executor();
		}
	}

	public void stopBackgroundThread()
	{
		synchronized (mLock)
		{
			if (mExecutor != null)
			{
				// shutdownNow interrupts the thread and drops the writes still waiting; the next
				// executor() call builds a new executor.
				mExecutor.shutdownNow();
				mExecutor = null;
			}
		}
	}

	/** Closes the connection and the background thread without telling anyone. */
	public void exitLib()
	{
		synchronized (mLock)
		{
			// The state is left unchanged and no listener is told.
			closeLocked();
		}
		stopBackgroundThread();
	}

	public void setSoftVersion(String version)
	{
		mSoftVersion = version == null ? "" : version;
	}

	@Override
	public void createConnectionDirector()
	{
		// The global config ignores a listener that is already registered, so calling this again
		// is harmless.
		CEXContext.getGlobalConfig().addIGlobalConfigListener(this);
		synchronized (mLock)
		{
			closeLocked();
			setStateLocked(1);
		}
	}

	@Override
	public void deleteConnectionDirector()
	{
		synchronized (mLock)
		{
			// The socket stays open; replies that still arrive find no Pending and are dropped.
			mPending.clear();
			mQueue.clear();
		}
		mListeners.clear();
		mAlarmReceivers.clear();
	}

	@Override
	public void start()
	{
		final Connection conn = new Connection();
		final TransferableData login;
		// E.g. "0 host:9000 user hash"; calling start again with the same settings while
		// connecting or connected does nothing.
		conn.login = mStartType + " " + mHost + ":" + mPort + " " + mUserName + " " + mPassword;
		synchronized (mLock)
		{
			// a session open (or opening) with the same login is kept, and the replies on their way
			if (mConn != null && conn.login.equals(mConn.login))
				return;
			// queued requests wait for this login
			closeLocked(true);
			mConn = conn;
			setStateLocked(1);
			// The values are read under the lock; host and port are copied so that a later
			// setServerAddress does not change this attempt.
			login = new TransferableData(TransferableData.CMD_LOGIN, nextSerialLocked(), new KeyValuePair[] {
					new KeyValuePair((short) 0, text(mUserName)),
					new KeyValuePair((short) 1, text(mPassword)),
					new KeyValuePair((short) 2, Integer.valueOf(mSessionID)),
					new KeyValuePair((short) 3, Byte.valueOf((byte) mStartType)),
					new KeyValuePair((short) 4, text(mSoftVersion)) }, null);
			final String host = mHost;
			final int port = mPort;
			executor().execute(new Runnable()
			{
				public void run()
				{
					connect(conn, host, port, login);
				}
			});
		}
	}

	@Override
	public void stop()
	{
		synchronized (mLock)
		{
			closeLocked();
			setStateLocked(7);
		}
	}

	/** On the background thread: connects, sends the login and starts the reader. */
	private void connect(final Connection conn, String host, int port, TransferableData login)
	{
		try
		{
			// An empty address goes through the same path as a failed connect: lost and state 4.
			if (host == null || host.length() == 0)
				throw new IOException("no server address");
			conn.socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
			conn.socket.setTcpNoDelay(true);
			final DataInputStream in = new DataInputStream(new BufferedInputStream(conn.socket.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(conn.socket.getOutputStream()));
			synchronized (mLock)
			{
				// start or stop may have replaced this connection while it was connecting; the new
				// socket is then closed and no state is set.
				if (mConn != conn)
				{
					close(conn);
					return;
				}
				// Stored under the lock so that sendLocked, which runs only after login, finds the
				// stream.
				conn.out = out;
			}
			login.write(out);
			Thread reader = new Thread(new Runnable()
			{
				public void run()
				{
					read(conn, in);
				}
			}, "cex-reader-" + mCexNumber);
			reader.setDaemon(true);
			reader.start();
		} catch (Exception e)
		{
			Log.w(TAG, "connect to " + host + ":" + port + " failed: " + e);
			lost(conn);
		}
	}

	/** On the connection's reader thread: reads frames until the socket closes. */
	private void read(Connection conn, DataInputStream in)
	{
		try
		{
			// The loop ends only by an exception, including the one thrown when close() shuts the
			// socket.
			while (true)
				received(conn, TransferableData.read(in));
		} catch (Exception e)
		{
			lost(conn);
		}
	}

	/** The connection failed or closed: state 4 if it was still the current one. */
	private void lost(Connection conn)
	{
		synchronized (mLock)
		{
			// A stale connection is only closed, so a late failure of an old reader cannot
			// overwrite the state of the new connection.
			if (mConn != conn)
			{
				close(conn);
				return;
			}
			closeLocked();
			setStateLocked(4);
		}
	}

	private void received(Connection conn, final TransferableData data)
	{
		synchronized (mLock)
		{
			if (mConn != conn)
				return;
			short command = data.getCommand();
			final KeyValuePair[] fixed = data.getFixedKVPs();
			if (command == TransferableData.CMD_LOGIN)
			{
				// Further login replies after a successful one are ignored.
				if (!conn.loggedIn)
					loginReplyLocked(conn, fixed);
			} else if (data.getSerial() == 0)
			{
				mMainHandler.post(new Runnable()
				{
					public void run()
					{
						push(data);
					}
				});
			} else
			{
				final Pending p = mPending.get(Integer.valueOf(data.getSerial()));
				// The reply must carry the command of its request; a mismatched frame is dropped
				// and the Pending is kept.
				if (p == null || p.frame.getCommand() != command)
					return;
				// Removal waits for the last chunk, so every chunk reaches the same receiver.
				if (isLastChunk(data))
					mPending.remove(Integer.valueOf(data.getSerial()));
				mMainHandler.post(new Runnable()
				{
					public void run()
					{
						deliver(p.receiver, data);
					}
				});
			}
		}
	}

	private void loginReplyLocked(Connection conn, KeyValuePair[] fixed)
	{
		// A reply without a state counts as 4. E.g. state 2 with session 77 in the second pair
		// sets mSessionID to 77; missing factors default to 1.0.
		int state = at(fixed, 0).getValue(4);
		if (state == 2)
		{
			mSessionID = at(fixed, 1).getValue(mSessionID);
			mFuelFactor = at(fixed, 3).getValue(1.0f);
			mMileageFactor = at(fixed, 4).getValue(1.0f);
			conn.loggedIn = true;
			// The state is set before the queued requests are flushed, so listeners hear about
			// state 2 before any queued reply can arrive.
			setStateLocked(2);
			// The executor has one thread, so queued requests are written in the order they were
			// made.
			for (Pending p : mQueue)
				sendLocked(p);
			mQueue.clear();
		} else
		{
			if (state == 9)
				mLoginFailedCode = at(fixed, 2).getValue((short) 0);
			// Any failure code drops the queued requests unanswered; the server's own state value
			// becomes the new state.
			closeLocked();
			setStateLocked(state);
		}
	}

	/** Chunked replies keep their receiver until the last chunk. */
	private static boolean isLastChunk(TransferableData data)
	{
		KeyValuePair[] fixed = data.getFixedKVPs();
		switch (data.getCommand())
		{
		case TransferableData.CMD_MF_DAY:
		case TransferableData.CMD_TRIP_RECORDS:
			// E.g. total 3 with current 2 keeps the receiver, and current 3 releases it; a reply
			// with neither count compares 0 with 0 and ends.
			return at(fixed, 3).getValue(0) >= at(fixed, 2).getValue(0);
		case TransferableData.CMD_MF_HOUR:
			return at(fixed, 1).getValue(0) >= at(fixed, 0).getValue(0);
		default:
			return true;
		}
	}

	/** Closes the current connection and drops every waiting request. */
	private void closeLocked()
	{
		closeLocked(false);
	}

	/**
	 * Closes the current connection. The requests already sent on it are dropped; the queued ones
	 * too unless keepQueued.
	 */
	private void closeLocked(boolean keepQueued)
	{
		if (mConn != null)
		{
			close(mConn);
			mConn = null;
		}
		if (keepQueued)
			mPending.values().retainAll(mQueue);
		else
		{
			mPending.clear();
			mQueue.clear();
		}
	}

	private static void close(Connection conn)
	{
		try
		{
			conn.socket.close();
		} catch (IOException e)
		{
		}
	}

	private ExecutorService executor()
	{
		// Every caller holds mLock, which makes this lazy creation race-free.
		if (mExecutor == null)
		{
			// A single thread keeps connect and all writes in submission order, so frames never
			// interleave on the stream.
			mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory()
			{
				public Thread newThread(Runnable r)
				{
					Thread t = new Thread(r, "cex-director-" + mCexNumber);
					t.setDaemon(true);
					return t;
				}
			});
		}
		return mExecutor;
	}

	private int nextSerialLocked()
	{
		// Wraps from Integer.MAX_VALUE to 1, so serials stay positive and never collide with the
		// push serial 0.
		mSerial = mSerial == Integer.MAX_VALUE ? 1 : mSerial + 1;
		return mSerial;
	}

	/** Sets the state and tells the listeners on the main thread. */
	private void setStateLocked(final int state)
	{
		final int old = mState;
		// An unchanged state posts nothing; e.g. start while already in state 1 tells no one.
		if (old == state)
			return;
		mState = state;
		mMainHandler.post(new Runnable()
		{
			public void run()
			{
				for (IConnectionDirectorListener l : mListeners)
					l.OnConnectionStateChanged(ConnectionDirector.this, state, old);
			}
		});
	}

	// ---- requests

	/** Registers a request and sends it now when logged in, later otherwise. */
	private boolean request(short command, Object receiver, KeyValuePair[] variable, Object... args)
	{
		// Arguments become fixed pairs tagged by position, e.g. requestBindDevice("p", "c") gives
		// tag 0 "p" and tag 1 "c"; an Integer argument is written as TYPE_INT.
		KeyValuePair[] fixed = new KeyValuePair[args.length];
		for (int i = 0; i < args.length; i++)
			fixed[i] = new KeyValuePair((short) i, args[i]);
		synchronized (mLock)
		{
			Pending p = new Pending(receiver, new TransferableData(command, nextSerialLocked(), fixed, variable));
			// Registered even when queued, so reply matching and the retainAll in closeLocked can
			// find it.
			mPending.put(Integer.valueOf(p.frame.getSerial()), p);
			if (mConn != null && mConn.loggedIn)
				sendLocked(p);
			else
				mQueue.add(p);
		}
		return true;
	}

	private void sendLocked(final Pending p)
	{
		// The connection is captured now; if mConn changes before the task runs, a failed write
		// calls lost on the old one, which only closes it.
		final Connection conn = mConn;
		executor().execute(new Runnable()
		{
			public void run()
			{
				try
				{
					p.frame.write(conn.out);
				} catch (IOException e)
				{
					lost(conn);
				}
			}
		});
	}

	@Override
	public boolean requestServerSetFortifyState(IMaintainFortifyReceiver listener, boolean isFortify)
	{
		return false;
	}

	@Override
	public boolean requestServerManualFortify(IMaintainFortifyReceiver listener)
	{
		return false;
	}

	@Override
	public boolean requestServerDeviceStatus(IDeviceStatusReceiver listener)
	{
		return request(TransferableData.CMD_DEVICE_STATUS, listener, null);
	}

	@Override
	public boolean requestServerFaultCode(IFaultCodeReceiver listener)
	{
		return request(TransferableData.CMD_FAULT_CODE, listener, null);
	}

	@Override
	public boolean requestServerCarCoordinate(IAppCarCoordinateReceiver listener)
	{
		return request(TransferableData.CMD_CAR_COORDINATE, listener, null);
	}

	@Override
	public boolean requestBindDevice(String protocol, String carLicense, IBindDeviceReceiver listener)
	{
		return request(TransferableData.CMD_BIND_DEVICE, listener, null, protocol, carLicense);
	}

	@Override
	public boolean requestUnBindDevice(String protocol, String carLicense, IUnBindDeviceReceiver listener)
	{
		return request(TransferableData.CMD_UNBIND_DEVICE, listener, null, protocol, carLicense);
	}

	@Override
	public int getProtocolState()
	{
		return 0;
	}

	@Override
	public boolean requestServerPreference(IPreferenceReceiver listener)
	{
		return request(TransferableData.CMD_PREFERENCE, listener, null);
	}

	@Override
	public void requestServerFeedback(IFeedbackReceiver listener, String content, String phone)
	{
		request(TransferableData.CMD_FEEDBACK, listener, null, content, phone);
	}

	@Override
	public boolean requestTripRecords(String startDate, String endDate, ITripRecordReceiver listener)
	{
		return request(TransferableData.CMD_TRIP_RECORDS, listener, null, startDate, endDate);
	}

	@Override
	public boolean requestGetSMSCode(String phone, String sendtype, IGetSMSCodeReceiver listener)
	{
		return request(TransferableData.CMD_GET_SMS_CODE, listener, null, phone, sendtype);
	}

	@Override
	public boolean requestVerifySMSCode(String vericode, String phone, String status,
			IVerifyMSCodeReceiver listener)
	{
		return request(TransferableData.CMD_VERIFY_SMS_CODE, listener, null, vericode, phone, status);
	}

	@Override
	public boolean requestEmailRegister(String email, String phone, String userid, IRequestEmailReceiver listener)
	{
		return request(TransferableData.CMD_EMAIL_REGISTER, listener, null, email, phone, userid);
	}

	@Override
	public boolean requestServerMileageFuelDataHour(IMileageAndFuelDayReceiver listener, String date,
			String startTime, String endTime, int data_filter)
	{
		return request(TransferableData.CMD_MF_HOUR, listener, null, date, startTime, endTime,
				Integer.valueOf(data_filter));
	}

	@Override
	public boolean requestServerMileageFuelDataDay(IMileageAndFuelMonthReceiver listener, String startDate,
			String endDate, int data_filter)
	{
		return request(TransferableData.CMD_MF_DAY, listener, null, startDate, endDate, Integer.valueOf(data_filter));
	}

	@Override
	public boolean requestServerDrivingBehaviorGrade(IDrivingBehaviorOptimizationReceiver listener,
			String startDate, String endDate)
	{
		return false;
	}

	@Override
	public boolean requestServerGetNewsList(INewsListReceiver listener, int type, int id)
	{
		return false;
	}

	@Override
	public boolean requestServerChangePassword(IChangePasswordReceiver receiver, String oldPassword,
			String newPassword)
	{
		return request(TransferableData.CMD_CHANGE_PASSWORD, receiver, null, oldPassword, newPassword);
	}

	@Override
	public boolean requestUserRegister(IUserRegisterReceiver receiver, String deviceId, String iccid)
	{
		return request(TransferableData.CMD_USER_REGISTER, receiver, null, deviceId, iccid);
	}

	@Override
	public boolean requestServerSetParameter(ISetParameterReceiver receiver, KeyValuePair[] params)
	{
		return request(TransferableData.CMD_SET_PARAMETER, receiver, params);
	}

	// ---- delivery, on the main thread

	private void deliver(Object receiver, TransferableData data)
	{
		// A reply with no receiver is consumed silently.
		if (receiver == null)
			return;
		KeyValuePair[] fixed = data.getFixedKVPs();
		switch (data.getCommand())
		{
		case TransferableData.CMD_PREFERENCE:
			((IPreferenceReceiver) receiver).OnReceivedPreference(data);
			break;
		case TransferableData.CMD_DEVICE_STATUS:
			((IDeviceStatusReceiver) receiver).OnReceivedDeviceStatus(data.getVariableKVPs());
			break;
		case TransferableData.CMD_FAULT_CODE:
			((IFaultCodeReceiver) receiver).OnReceiverFaultCode(data);
			break;
		case TransferableData.CMD_CAR_COORDINATE:
			((IAppCarCoordinateReceiver) receiver).OnReceivedAppCarCoordinate(data);
			break;
		case TransferableData.CMD_BIND_DEVICE:
			((IBindDeviceReceiver) receiver).onReceivedBindDevice(data);
			break;
		case TransferableData.CMD_UNBIND_DEVICE:
			((IUnBindDeviceReceiver) receiver).onReceivedUnBindDevice(data);
			break;
		case TransferableData.CMD_FEEDBACK:
			((IFeedbackReceiver) receiver).onFeedbackResponse(data);
			break;
		case TransferableData.CMD_TRIP_RECORDS:
			((ITripRecordReceiver) receiver).onReceivedTripRecord(data);
			break;
		case TransferableData.CMD_GET_SMS_CODE:
			((IGetSMSCodeReceiver) receiver).onReceivedSMSCode(data);
			break;
		case TransferableData.CMD_VERIFY_SMS_CODE:
			((IVerifyMSCodeReceiver) receiver).onReceivedVerifySMSCode(data);
			break;
		case TransferableData.CMD_EMAIL_REGISTER:
			((IRequestEmailReceiver) receiver).onReceivedEmailBind(data);
			break;
		case TransferableData.CMD_MF_DAY:
			((IMileageAndFuelMonthReceiver) receiver).OnReceivedMileageAndFuelMonth(data);
			break;
		case TransferableData.CMD_SET_PARAMETER:
			((ISetParameterReceiver) receiver).onReceivedSetParameter(data);
			break;
		case TransferableData.CMD_CHANGE_PASSWORD:
			((IChangePasswordReceiver) receiver).OnChangePasswordResponse(at(fixed, 0).getValue(-1));
			break;
		case TransferableData.CMD_USER_REGISTER:
			((IUserRegisterReceiver) receiver).onReceivedRegisterResult(at(fixed, 0).getValue(-1),
					at(fixed, 1).getValue(""), at(fixed, 2).getValue(""));
			break;
		case TransferableData.CMD_MF_HOUR:
		{
			// Each variable pair carries four sub-pairs, two doubles, a byte and a time string,
			// turned into one MileageFuelForDayData; missing sub-pairs give 0 or "".
			KeyValuePair[] points = data.getVariableKVPs();
			MileageFuelForDayData[] track = new MileageFuelForDayData[points.length];
			for (int i = 0; i < points.length; i++)
			{
				KeyValuePair p = points[i];
				track[i] = new MileageFuelForDayData(sub(p, 0).getValue(0.0), sub(p, 1).getValue(0.0),
						sub(p, 2).getValue((byte) 0), TimeTool.parseToLocal(sub(p, 3).getValue("")));
			}
			((IMileageAndFuelDayReceiver) receiver).OnReceivedMileageAndFuelDay(at(fixed, 0).getValue(0),
					at(fixed, 1).getValue(0), track);
			break;
		}
		default:
			break;
		}
	}

	private void push(TransferableData data)
	{
		KeyValuePair[] fixed = data.getFixedKVPs();
		if (data.getCommand() == TransferableData.CMD_ALARM)
		{
			// The alarm is built from the type, the ACC flag (any non-zero byte is true) and the
			// text of the first three fixed pairs.
			AlarmData alarm = new AlarmData(at(fixed, 0).getValue(0), at(fixed, 1).getValue((byte) 0) != 0,
					at(fixed, 2).getValue(""));
			int bit = switchOf(alarm.getAlarmType(), alarm.getAccStatus());
			// Alarm types without a switch are always handed on; the others only while their
			// switch bit is set.
			if (bit == 0 || getNotifyMsgSwitch(bit))
				for (IAlarmReceiver r : mAlarmReceivers)
					r.onReceivedCarAlarm(alarm);
		} else if (data.getCommand() == TransferableData.CMD_SERVER_MESSAGE)
		{
			String message = at(fixed, 0).getValue("");
			int type = at(fixed, 1).getValue(0);
			for (IConnectionDirectorListener l : mListeners)
				l.OnReceivedServerMessage(this, message, type);
		}
	}

	/**
	 * The notify switch that covers an alarm type, 0 for none (always handed on): the alarms that the
	 * message centre lists as start (ACC on) or shake (ACC off) alarms, battery low (28), coolant
	 * high (29: engine), breakdown (30: fault), and the driving voice warnings.
	 */
	private static int switchOf(int type, boolean acc)
	{
		switch (type)
		{
		case 2: case 7: case 8: case 16: case 18:
			return acc ? 32768 : 16384;
		case 28:
			return 2048;
		case 29:
			return 1024;
		case 30:
			return 4096;
		case 0: case 1: case 4: case 5: case 6: case 23:
			return 256;
		default:
			return 0;
		}
	}

	/** The pair at index, or an empty pair. */
	private static KeyValuePair at(KeyValuePair[] kvps, int index)
	{
		// Frames with fewer pairs than expected still read safely, because an empty pair answers
		// every getter with its default.
		return index < kvps.length && kvps[index] != null ? kvps[index] : new KeyValuePair();
	}

	private static KeyValuePair sub(KeyValuePair kvp, int index)
	{
		KeyValuePair s = kvp == null ? null : kvp.getSubKVP(index);
		return s != null ? s : new KeyValuePair();
	}

	private static String text(String s)
	{
		return s == null ? "" : s;
	}

	// ---- settings and listeners

	@Override
	public void setServerAddress(String host, int port)
	{
		mHost = host == null ? "" : host;
		mPort = port;
	}

	@Override
	public void setStartType(int type)
	{
		mStartType = type;
	}

	@Override
	public void setUserName(String userName)
	{
		mUserName = text(userName);
	}

	@Override
	public void setPassword(String password)
	{
		mPassword = text(password);
	}

	@Override
	public void setSessionID(int sessionID)
	{
		mSessionID = sessionID;
	}

	@Override
	public int getSessionID()
	{
		return mSessionID;
	}

	@Override
	public int getConnectionState()
	{
		return mState;
	}

	@Override
	public short getLoginFailedCode()
	{
		return mLoginFailedCode;
	}

	@Override
	public float getFuelCorrectionFactor()
	{
		return mFuelFactor;
	}

	@Override
	public float getMileageCorrectionFactor()
	{
		return mMileageFactor;
	}

	/** The switches are kept in this user's preferences; all are on until changed. */
	@Override
	public boolean getNotifyMsgSwitch(int bit)
	{
		// The stored bits default to -1, so every bit is set; e.g. -1 & 256 is non-zero, so the
		// switch is on.
		return (CEXContext.getPreference(mCexNumber).getPreference(KEY_NOTIFY_SWITCH).getValue(-1) & bit) != 0;
	}

	@Override
	public synchronized void setNotifyMsgSwitch(int bit, boolean on)
	{
		// E.g. turning 256 off from -1 gives -1 & ~256 = -257; synchronized on the director so
		// that two calls do not lose each other's update.
		int bits = CEXContext.getPreference(mCexNumber).getPreference(KEY_NOTIFY_SWITCH).getValue(-1);
		bits = on ? (bits | bit) : (bits & ~bit);
		KeyValuePair kvp = new KeyValuePair();
		kvp.setKey(KEY_NOTIFY_SWITCH);
		kvp.setValue(bits);
		CEXContext.getPreference(mCexNumber).setPreference(kvp);
	}

	@Override
	public void addConnectionDirectorListener(IConnectionDirectorListener listener)
	{
		// Duplicates and null are ignored; the copy-on-write list can be iterated on the main
		// thread while listeners are added or removed.
		if (listener != null && !mListeners.contains(listener))
			mListeners.add(listener);
	}

	@Override
	public void removeConnectionDirectorListener(IConnectionDirectorListener listener)
	{
		mListeners.remove(listener);
	}

	@Override
	public void addAlarmReceiver(IAlarmReceiver receiver)
	{
		if (receiver != null && !mAlarmReceivers.contains(receiver))
			mAlarmReceivers.add(receiver);
	}

	@Override
	public void removeAlarmReceiver(IAlarmReceiver receiver)
	{
		mAlarmReceivers.remove(receiver);
	}
}
