/*
 * Replacement for the CEX server, which can't be had here: a small loopback server that speaks the
 * app's wire protocol (length-prefixed frames, as cw.cex.logical.TransferableData writes and reads
 * them) with the app's own codec classes. Accounts, SMS codes, bindings and vehicle details are kept
 * in memory; the cars' data comes from the data file (cex-data.txt). Console lines push alarms and
 * messages.
 * Run: java cexserver.CexServer [--port N] [--data FILE]
 */
package cexserver;

import cexserver.CexData.Account;
import cexserver.CexData.Device;
import cexserver.CexData.Fault;
import cexserver.CexData.Trip;
import cw.cex.integrate.KeyValuePair;
import cw.cex.logical.TransferableData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class CexServer
{
	private static final short TAG_USER = (short) 0xA011, TAG_PASSWORD = (short) 0xA012;
	private static final int DAY = 24 * 3600 * 1000;

	private final CexData mData;
	private final ServerSocket mServer;
	private final Thread mAcceptThread;
	private final SmsGateway mSms = new SmsGateway();
	private final List<Conn> mConns = new ArrayList<Conn>();
	private final Map<String, String> mCodes = new HashMap<String, String>(); // phone/e-mail -> unused code
	private final SecureRandom mRandom = new SecureRandom();

	/** One client connection, served by its own thread. */
	private final class Conn implements Runnable
	{
		final Socket socket;
		final DataOutputStream out;
		Account user;       // logged in as
		Account pending;    // registered or verified on this connection without logging in
		String anonName = ""; // user name sent with an anonymous (start type 1) login

		Conn(Socket s) throws IOException
		{
			socket = s;
			out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
		}

		public void run()
		{
			try
			{
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				while (true)
				{
					TransferableData request = TransferableData.read(in);
					List<TransferableData> replies;
					synchronized (CexServer.this)
					{
						try
						{
							replies = handle(this, request);
						} catch (RuntimeException e)
						{
							e.printStackTrace();
							replies = Collections.emptyList();
						}
					}
					for (TransferableData reply : replies)
						reply.write(out);
				}
			} catch (IOException e)
			{
				// connection closed
			} finally
			{
				close();
			}
		}

		boolean send(TransferableData frame)
		{
			try
			{
				frame.write(out);
				return true;
			} catch (IOException e)
			{
				close();
				return false;
			}
		}

		void close()
		{
			try
			{
				socket.close();
			} catch (IOException e)
			{
				// already closed
			}
			synchronized (CexServer.this)
			{
				mConns.remove(this);
			}
		}
	}

	private CexServer(int port, CexData data) throws IOException
	{
		mData = data;
		mServer = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		mAcceptThread = new Thread(new Runnable()
		{
			public void run()
			{
				accept();
			}
		}, "cex-accept");
		mAcceptThread.setDaemon(true);
	}

	/** Loads the data file and starts serving on 127.0.0.1:port (0 = a free port). */
	public static CexServer start(int port, File dataFile) throws IOException
	{
		CexServer server = new CexServer(port, CexData.load(dataFile));
		server.mAcceptThread.start();
		return server;
	}

	public int getPort()
	{
		return mServer.getLocalPort();
	}

	/** The last SMS code sent to this phone ("00cc-number") or e-mail address, or null. */
	public String lastSmsCode(String phone)
	{
		return mSms.lastCode(phone);
	}

	public void stop()
	{
		try
		{
			mServer.close();
		} catch (IOException e)
		{
			// already closed
		}
		List<Conn> conns;
		synchronized (this)
		{
			conns = new ArrayList<Conn>(mConns);
		}
		for (Conn c : conns)
			c.close();
	}

	private void accept()
	{
		while (!mServer.isClosed())
		{
			try
			{
				Conn c = new Conn(mServer.accept());
				synchronized (this)
				{
					mConns.add(c);
				}
				Thread t = new Thread(c, "cex-conn-" + c.socket.getPort());
				t.setDaemon(true);
				t.start();
			} catch (IOException e)
			{
				// closed by stop(), or one failed accept
			}
		}
	}

	// ---------------------------------------------------------------- requests

	private static KeyValuePair kv(int key, Object value)
	{
		return new KeyValuePair((short) key, value);
	}

	private static Byte b(int value)
	{
		return Byte.valueOf((byte) value);
	}

	/** Fixed pair i of a request as text ("" when missing). */
	private static String s(TransferableData r, int i)
	{
		KeyValuePair[] f = r.getFixedKVPs();
		return i < f.length ? f[i].getValue("").trim() : "";
	}

	/** A reply frame: same command and serial, the given fixed values at keys 0, 1, ... */
	private static TransferableData reply(TransferableData r, List<KeyValuePair> variable, Object... fixed)
	{
		KeyValuePair[] f = new KeyValuePair[fixed.length];
		for (int i = 0; i < fixed.length; i++)
			f[i] = kv(i, fixed[i]);
		return new TransferableData(r.getCommand(), r.getSerial(), f,
				variable == null ? null : variable.toArray(new KeyValuePair[variable.size()]));
	}

	private static List<TransferableData> one(TransferableData frame)
	{
		return Collections.singletonList(frame);
	}

	static String md5(String s)
	{
		try
		{
			StringBuilder sb = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", x & 0xff));
			return sb.toString();
		} catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private String random(String alphabet, int length)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++)
			sb.append(alphabet.charAt(mRandom.nextInt(alphabet.length())));
		return sb.toString();
	}

	private static boolean isPhone(String s)
	{
		return s.matches("00\\d{1,4}-\\d{6,14}");
	}

	private static boolean isEmail(String s)
	{
		return s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	}

	private static boolean active(Account a, String name)
	{
		return !a.inactive.contains(CexData.key(name));
	}

	/** Where the account's codes go: its phone, else an activated e-mail; null when none. */
	private static String contact(Account a)
	{
		for (String n : a.names)
			if (isPhone(n))
				return n;
		for (String n : a.names)
			if (isEmail(n) && active(a, n))
				return n;
		return null;
	}

	private static String name(Account a)
	{
		return a.names.isEmpty() ? "?" : a.names.get(a.names.size() - 1);
	}

	private void log(String text)
	{
		System.out.println(text);
	}

	private List<TransferableData> handle(Conn c, TransferableData r)
	{
		Account user = c.user;
		Device dev = user == null ? null : user.device;
		switch (r.getCommand())
		{
		case TransferableData.CMD_LOGIN:
			return one(login(c, r));
		case TransferableData.CMD_LOGOUT:
			c.user = null;
			return one(reply(r, null, b(0)));
		case TransferableData.CMD_USER_REGISTER:
			return one(register(c, r));
		case TransferableData.CMD_CHANGE_PASSWORD:
			return one(reply(r, null, b(changePassword(c, s(r, 0), s(r, 1)))));
		case TransferableData.CMD_GET_SMS_CODE:
			return one(reply(r, null, b(getSmsCode(c, s(r, 0), s(r, 1)))));
		case TransferableData.CMD_VERIFY_SMS_CODE:
			return one(verifySmsCode(c, r));
		case TransferableData.CMD_EMAIL_REGISTER:
			return one(reply(r, null, b(emailRegister(s(r, 0), s(r, 1), s(r, 2)))));
		case TransferableData.CMD_PREFERENCE:
			return one(reply(r, user == null ? null : preference(dev)));
		case TransferableData.CMD_DEVICE_STATUS:
			return one(reply(r, user == null ? null : Arrays.asList(kv(3, b(dev == null ? 0 : dev.status)))));
		case TransferableData.CMD_BIND_DEVICE:
			return one(reply(r, null, b(bind(user, s(r, 0), s(r, 1)))));
		case TransferableData.CMD_UNBIND_DEVICE:
			return one(reply(r, null, b(unbind(user, s(r, 0), s(r, 1)))));
		case TransferableData.CMD_FEEDBACK:
			if (user == null || s(r, 0).isEmpty())
				return one(reply(r, null, b(1)));
			log("Feedback from " + name(user)
					+ (s(r, 1).isEmpty() ? "" : " (" + s(r, 1) + ")") + ": " + s(r, 0));
			return one(reply(r, null, b(0)));
		case TransferableData.CMD_SET_PARAMETER:
			return one(setParameter(r, dev));
		case TransferableData.CMD_MF_DAY:
			return mfDay(r, dev);
		case TransferableData.CMD_TRIP_RECORDS:
			return tripRecords(r, dev);
		case TransferableData.CMD_MF_HOUR:
			return mfHour(r, dev);
		case TransferableData.CMD_CAR_COORDINATE:
			return one(coordinate(r, dev));
		case TransferableData.CMD_FAULT_CODE:
			return one(faults(r, dev));
		default:
			return one(reply(r, null, b(1)));
		}
	}

	/** Login: start type 1 opens an anonymous session; 0 checks name and MD5 password. */
	private TransferableData login(Conn c, TransferableData r)
	{
		String name = s(r, 0);
		c.user = null;
		if (r.getFixedKVPs().length > 3 && r.getFixedKVPs()[3].getValue((byte) 0) == 1)
		{
			c.anonName = name;
			return reply(r, null, b(2), 1 + mRandom.nextInt(Integer.MAX_VALUE - 1), (short) 0, 1.0f, 1.0f);
		}
		Account a = mData.account(name);
		int state = a == null ? 5 : !a.hash.equalsIgnoreCase(s(r, 1)) ? 3 : !active(a, name) ? 9 : 2;
		if (state == 2)
			c.user = a;
		log("Login " + name + ": state " + state);
		return reply(r, null, b(state), state == 2 ? 1 + mRandom.nextInt(Integer.MAX_VALUE - 1) : 0,
				(short) (state == 9 ? 9 : 0), 1.0f, 1.0f);
	}

	/** Registration by PN and SN: 0 ok, 1 device already registered, 2 PN unknown, 3 SN doesn't match. */
	private TransferableData register(Conn c, TransferableData r)
	{
		Device d = mData.devices.get(s(r, 0));
		int result = d == null ? 2 : !d.sn.equalsIgnoreCase(s(r, 1)) ? 3 : d.owner != null ? 1 : 0;
		if (result != 0)
			return reply(r, null, b(result), "", "");
		String name;
		do
			name = "U" + random("0123456789", 8);
		while (mData.account(name) != null);
		String password = random("abcdefghjkmnpqrstuvwxyz23456789", 8);
		Account a = new Account();
		a.names.add(name);
		a.hash = md5(password);
		a.issued = true;
		a.device = d;
		d.owner = a;
		mData.accounts.add(a);
		c.pending = a;
		log("Registered device " + d.pn + " to new account " + name);
		return reply(r, null, b(0), name, password);
	}

	/**
	 * Change password: 0 ok, 1 old password wrong, 2 no account or no new password. The old one is
	 * the account's MD5 hex: as sent by the password and registration screens, and as handed out in
	 * tag 0xA012 after a verified SMS code (sent back unchanged by the reset screen).
	 */
	private int changePassword(Conn c, String old, String fresh)
	{
		Account a = c.user != null ? c.user : c.pending;
		for (Account x : mData.accounts)
			if (a == null && x.issued && old.equalsIgnoreCase(x.hash))
				a = x;
		if (a == null && !c.anonName.isEmpty())
			a = mData.account(c.anonName);
		if (a == null || fresh.isEmpty())
			return 2;
		if (!old.equalsIgnoreCase(a.hash))
			return 1;
		a.hash = fresh.toLowerCase(Locale.ROOT);
		a.issued = false;
		log("Password changed for " + name(a));
		return 0;
	}

	private void sendCode(String to)
	{
		String code = String.format("%06d", mRandom.nextInt(1000000));
		mCodes.put(CexData.key(to), code);
		mSms.send(to, code);
	}

	/**
	 * SMS code to a phone or e-mail. Unbinding (no phone given): to the logged-in account's
	 * contact, 1 when there is none. Binding a phone to a registered account (account name given):
	 * 3 bad number, 1 unknown account, 2 number used by another account. Forgotten password:
	 * 1 neither phone nor e-mail, 3 no account with that name.
	 */
	private int getSmsCode(Conn c, String to, String forName)
	{
		Account other = to.isEmpty() ? null : mData.account(to);
		int result;
		if (to.isEmpty())
		{
			to = c.user == null ? null : contact(c.user);
			result = to == null ? 1 : 0;
		} else if (!forName.isEmpty())
		{
			Account a = mData.account(forName);
			result = !isPhone(to) ? 3 : a == null ? 1 : other != null && other != a ? 2 : 0;
		} else
			result = !isPhone(to) && !isEmail(to) ? 1 : other == null || !active(other, to) ? 3 : 0;
		if (result == 0)
			sendCode(to);
		return result;
	}

	/**
	 * Verify: 0 ok, 1 wrong code, 2 no code was sent or no account, 4 number used by another
	 * account. Binding a phone makes it a login name of the account; a forgotten-password
	 * verification returns the login name (0xA011) and the password as its MD5 hex (0xA012).
	 */
	private TransferableData verifySmsCode(Conn c, TransferableData r)
	{
		String code = s(r, 0), to = s(r, 1), forName = s(r, 2);
		String expected = mCodes.get(CexData.key(to));
		Account other = mData.account(to);
		Account a = forName.isEmpty() ? other : mData.account(forName);
		int result = expected == null || a == null ? 2 : !expected.equals(code) ? 1
				: !forName.isEmpty() && other != null && other != a ? 4 : 0;
		List<KeyValuePair> variable = new ArrayList<KeyValuePair>();
		if (result == 0)
		{
			mCodes.remove(CexData.key(to));
			c.pending = a;
			variable.add(kv(TAG_USER, to));
			if (forName.isEmpty())
			{
				variable.add(kv(TAG_PASSWORD, a.hash));
			} else if (other == null)
			{
				for (String n : new ArrayList<String>(a.names))
					if (isPhone(n))
						a.names.remove(n); // the new phone replaces an earlier one
				a.names.add(to);
				log("Phone " + to + " bound to account " + forName);
			}
		}
		return reply(r, variable, b(result));
	}

	/**
	 * E-mail registration for an account (password as MD5 hex or plain): 0 ok, 1 e-mail used by
	 * another account, 2 not an e-mail address, 3 unknown account or wrong password. The e-mail
	 * becomes a login name once activated on the console.
	 */
	private int emailRegister(String accountName, String email, String password)
	{
		Account a = mData.account(accountName), other = mData.account(email);
		if (!isEmail(email))
			return 2;
		if (a == null || !password.equalsIgnoreCase(a.hash) && !md5(password).equalsIgnoreCase(a.hash))
			return 3;
		if (other != null && other != a)
			return 1;
		if (other == null)
		{
			a.names.add(email);
			a.inactive.add(CexData.key(email));
		}
		if (!active(a, email))
			log("Mail to " + email + ": please activate your account (console: activate " + email + ")");
		return 0;
	}

	private List<KeyValuePair> preference(Device d)
	{
		return Arrays.asList(kv(0xA002, d == null ? "" : d.plate), kv(0xA003, d == null ? "" : d.vin),
				kv(0xA004, d == null ? "" : d.pn), kv(0xA006, d == null ? "" : d.made), kv(0xA0C1, d == null ? "" : d.sn),
				kv(0xA0AB, d == null ? "" : d.model), kv(0xA0B8, d == null ? "" : d.insurance));
	}

	/** Bind a device: 0 ok, 1 bound to another account, 2 PN unknown, 3 SN wrong, 4 account has a device, 5 not logged in. */
	private int bind(Account user, String pn, String sn)
	{
		Device d = mData.devices.get(pn);
		int result = user == null ? 5 : d == null ? 2 : !d.sn.equalsIgnoreCase(sn) ? 3 : d.owner == user ? 0
				: d.owner != null ? 1 : user.device != null ? 4 : 0;
		if (result == 0 && d.owner == null)
		{
			d.owner = user;
			user.device = d;
			log("Device " + pn + " bound to " + name(user));
		}
		return result;
	}

	/** Unbind with the SMS code sent to the account: 0 ok, 1 wrong code, 2 device not bound to this account, 3 not logged in. */
	private int unbind(Account user, String pn, String code)
	{
		if (user == null)
			return 3;
		if (user.device == null || !user.device.pn.equals(pn))
			return 2;
		String to = contact(user);
		if (to == null || code.isEmpty() || !code.equals(mCodes.get(CexData.key(to))))
			return 1;
		mCodes.remove(CexData.key(to));
		log("Device " + pn + " unbound from " + name(user));
		user.device.owner = null;
		user.device = null;
		return 0;
	}

	/** Plate (0xA002), vehicle JSON (0xA0AB), insurance (0xA0B8): 0 saved, 1 plate refused, 2 not saved. */
	private TransferableData setParameter(TransferableData r, Device d)
	{
		if (d == null)
			return reply(r, null, b(2));
		String plate = null, model = null, insurance = null;
		for (KeyValuePair p : r.getVariableKVPs())
		{
			int key = p.getKey((short) 0) & 0xffff;
			if (key == 0xA002)
				plate = p.getValue("").trim().toUpperCase(Locale.ROOT);
			else if (key == 0xA0AB)
				model = p.getValue("");
			else if (key == 0xA0B8)
				insurance = p.getValue("");
		}
		if (plate != null)
		{
			int reason = plate.matches("[A-Z0-9][A-Z0-9 -]{0,10}[A-Z0-9]") ? 0 : 2;
			for (Device x : mData.devices.values())
				if (reason == 0 && x != d && plate.replaceAll("[ -]", "").equals(x.plate.toUpperCase(Locale.ROOT).replaceAll("[ -]", "")))
					reason = 1;
			if (reason != 0)
				return reply(r, Arrays.asList(kv(reason, plate)), b(1));
			d.plate = plate;
		}
		if (model != null)
			d.model = model;
		if (insurance != null)
			d.insurance = insurance;
		return reply(r, null, b(0));
	}

	// ---------------------------------------------------------------- the cars' data

	/** Frames of a chunked reply with fixed [0] from, [1] to, [2] total, [3] current. */
	private static List<TransferableData> chunks(TransferableData r, List<KeyValuePair> first,
			List<List<KeyValuePair>> parts)
	{
		List<TransferableData> frames = new ArrayList<TransferableData>();
		int total = Math.max(1, parts.size());
		for (int i = 0; i < total; i++)
		{
			List<KeyValuePair> v = new ArrayList<KeyValuePair>(i == 0 ? first : Collections.<KeyValuePair>emptyList());
			if (i < parts.size())
				v.addAll(parts.get(i));
			frames.add(reply(r, v, s(r, 0), s(r, 1), total, i + 1));
		}
		return frames;
	}

	private static KeyValuePair dayPair(int tag, String day, byte[] payload)
	{
		KeyValuePair p = kv(tag, null);
		p.addSubKVP(kv(0, day));
		p.addSubKVP(kv(1, payload));
		return p;
	}

	/**
	 * Per-day data of a date range (local days "yyyy-MM-dd"): one grade block (tag 3) per month,
	 * scores of days outside the range or without driving -1; for each day with trips tag 0
	 * (speed band, max, mid, min fuel in L/100km x100), tag 1 (speed band, seconds) and tag 2
	 * (driving summary); up to 8 days per chunk. The app reads a day's tag 0 records by position
	 * (record j is the chart's speed slot j) and places tag 1 bars by rank, so both carry every
	 * band: FUEL_BANDS and TIME_BANDS (km/h, upper bounds), zero where the day did not drive.
	 */
	private List<TransferableData> mfDay(TransferableData r, Device dev)
	{
		long from = CexData.parse(s(r, 0), false), to = CexData.parse(s(r, 1), false);
		Map<String, byte[]> blocks = new LinkedHashMap<String, byte[]>();
		List<List<KeyValuePair>> parts = new ArrayList<List<KeyValuePair>>();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(from);
		for (int n = 0; from >= 0 && n < 62 && cal.getTimeInMillis() <= to; n++)
		{
			long start = cal.getTimeInMillis();
			String day = CexData.format("yyyy-MM-dd", false).format(cal.getTime());
			int dom = cal.get(Calendar.DAY_OF_MONTH);
			byte[] block = blocks.get(day.substring(0, 7));
			if (block == null)
			{
				block = new byte[34];
				Arrays.fill(block, 1, 32, (byte) -1);
				block[32] = (byte) (cal.get(Calendar.YEAR) - 2000);
				block[33] = (byte) (cal.get(Calendar.MONTH) + 1);
				blocks.put(day.substring(0, 7), block);
			}
			cal.add(Calendar.DAY_OF_MONTH, 1);
			List<Trip> trips = CexData.trips(dev, start, cal.getTimeInMillis() - 1);
			block[dom] = (byte) CexData.grade(trips);
			if (trips.isEmpty())
				continue;
			if (parts.isEmpty() || parts.get(parts.size() - 1).size() >= 24)
				parts.add(new ArrayList<KeyValuePair>());
			parts.get(parts.size() - 1).addAll(dayPairs(day, trips));
		}
		List<KeyValuePair> first = new ArrayList<KeyValuePair>();
		for (byte[] block : blocks.values())
			first.add(kv(3, block));
		return chunks(r, first, parts);
	}

	private static final int[] FUEL_BANDS = { 10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120 };
	private static final int[] TIME_BANDS = { 5, 20, 40, 60, 80, 100, 120, 140, 160, 200 };

	/** The first band at or above the speed; the last band for faster ones. */
	private static int band(int[] bands, double v)
	{
		for (int b : bands)
			if (v <= b)
				return b;
		return bands[bands.length - 1];
	}

	private static List<KeyValuePair> dayPairs(String day, List<Trip> trips)
	{
		TreeMap<Integer, long[]> seconds = new TreeMap<Integer, long[]>();
		TreeMap<Integer, List<Double>> fuel = new TreeMap<Integer, List<Double>>();
		for (int b : TIME_BANDS)
			seconds.put(b, new long[1]);
		for (int b : FUEL_BANDS)
			fuel.put(b, new ArrayList<Double>());
		double km = 0, litres = 0;
		int[] counts = new int[CexData.EVENTS.length];
		for (Trip t : trips)
		{
			double tripKm = t.km();
			km += tripKm;
			litres += t.fuel;
			for (int i = 0; i < counts.length; i++)
				counts[i] += t.count(CexData.EVENTS[i]);
			for (int i = 1; i < t.points.size(); i++)
			{
				long dt = (t.times.get(i)[0] - t.times.get(i - 1)[0]) / 1000;
				double v = dt <= 0 ? 0 : CexData.distance(t.points.get(i - 1), t.points.get(i)) * 3600 / dt;
				seconds.get(band(TIME_BANDS, v))[0] += dt;
				List<Double> l = fuel.get(band(FUEL_BANDS, v));
				if (tripKm > 0 && !l.contains(t.fuel / tripKm * 100))
					l.add(t.fuel / tripKm * 100);
			}
		}
		byte[] speedFuel = new byte[8 * fuel.size()], speedTime = new byte[5 * seconds.size()];
		int i = 0;
		for (Map.Entry<Integer, List<Double>> e : fuel.entrySet())
		{
			List<Double> l = e.getValue();
			double sum = 0;
			for (double x : l)
				sum += x;
			double mid = l.isEmpty() ? 0 : sum / l.size();
			short16(speedFuel, 8 * i, e.getKey());
			short16(speedFuel, 8 * i + 2, l.isEmpty() ? 0 : (int) Math.round(Collections.max(l) * 100));
			short16(speedFuel, 8 * i + 4, (int) Math.round(mid * 100));
			short16(speedFuel, 8 * i + 6, l.isEmpty() ? 0 : (int) Math.round(Collections.min(l) * 100));
			i++;
		}
		i = 0;
		for (Map.Entry<Integer, long[]> e : seconds.entrySet())
		{
			speedTime[5 * i] = (byte) e.getKey().intValue();
			for (int k = 0; k < 4; k++)
				speedTime[5 * i + 1 + k] = (byte) (e.getValue()[0] >> (24 - 8 * k));
			i++;
		}
		byte[] summary = new byte[16];
		int whole = (int) km;
		short16(summary, 0, whole);
		short16(summary, 2, (int) Math.round(litres * 100));
		int[] at = { 4, 5, 6, 9, 7, 8, 12, 13 }; // acc dec turn overspeed highspeed stall fatigue brake
		for (int k = 0; k < at.length; k++)
			summary[at[k]] = (byte) Math.min(127, counts[k]);
		short16(summary, 10, Math.min(999, (int) Math.round((km - whole) * 1000)));
		return Arrays.asList(dayPair(0, day, speedFuel), dayPair(1, day, speedTime), dayPair(2, day, summary));
	}

	private static void short16(byte[] b, int at, int value)
	{
		b[at] = (byte) (value >> 8);
		b[at + 1] = (byte) value;
	}

	/**
	 * Trips that started in a UTC range: tag 2 with sub-pairs per trip (1 record, 2/3 UTC start
	 * and end, 4-7 from/to lon/lat, 8 km, 9 litres, 10 seconds, 11-13 event counts, 18 average
	 * speed, 19 braking) and tag 3 (sub [0] day, [1] grade of these trips); 5 trips per chunk.
	 */
	private List<TransferableData> tripRecords(TransferableData r, Device dev)
	{
		long from = CexData.parse(s(r, 0), true), to = CexData.parse(s(r, 1), true);
		List<Trip> trips = from < 0 || to < 0 ? new ArrayList<Trip>() : CexData.trips(dev, from, to);
		KeyValuePair grade = kv(3, null);
		grade.addSubKVP(kv(0, from < 0 ? "" : CexData.format("yyyy-MM-dd", false).format(from + (to - from) / 2)));
		grade.addSubKVP(kv(1, b(CexData.grade(trips))));
		List<List<KeyValuePair>> parts = new ArrayList<List<KeyValuePair>>();
		for (int i = 0; i < trips.size(); i += 5)
		{
			KeyValuePair list = kv(2, null);
			for (int k = i; k < Math.min(trips.size(), i + 5); k++)
			{
				Trip t = trips.get(k);
				double[] a = t.points.get(0), z = t.points.get(t.points.size() - 1);
				long sec = (t.end() - t.start()) / 1000;
				double km = Math.round(t.km() * 1000) / 1000.0;
				Object[] values = { k + 1, utc(t.start()), utc(t.end()), a[1], a[0], z[1], z[0], km, (float) t.fuel,
						(int) sec, (short) t.count("acc"), (short) t.count("dec"), (short) t.count("turn") };
				for (int j = 0; j < values.length; j++)
					list.addSubKVP(kv(j + 1, values[j]));
				list.addSubKVP(kv(18, (float) (sec > 0 ? km * 3600 / sec : 0)));
				list.addSubKVP(kv(19, (short) t.count("brake")));
			}
			parts.add(new ArrayList<KeyValuePair>(Arrays.asList(list, grade)));
		}
		return chunks(r, new ArrayList<KeyValuePair>(), parts);
	}

	private static String utc(long time)
	{
		return CexData.format("yyyy-MM-dd HH:mm:ss", true).format(time);
	}

	/**
	 * Track points of a UTC day and time range ([0] date, [1] start, [2] end): one point every 30 s
	 * on the trips' lines plus one per event with its dbo flag; 100 points per chunk, fixed
	 * [0] total, [1] current.
	 */
	private List<TransferableData> mfHour(TransferableData r, Device dev)
	{
		long from = CexData.parse(s(r, 0) + " " + s(r, 1), true), to = CexData.parse(s(r, 0) + " " + s(r, 2), true);
		if (to < from)
			to += DAY;
		List<Object[]> points = new ArrayList<Object[]>(); // time, lat, lon, flag
		for (Trip t : from < 0 ? new ArrayList<Trip>() : CexData.trips(dev, from - DAY, to))
		{
			for (long time = t.start(); time < t.end() + 30000; time += 30000)
			{
				double[] p = t.at(Math.min(time, t.end()));
				points.add(new Object[] { Math.min(time, t.end()), p[0], p[1], (byte) 0 });
			}
			for (Object[] e : t.events)
			{
				double[] p = t.at((Long) e[0]);
				points.add(new Object[] { e[0], p[0], p[1], CexData.flag((String) e[1]) });
			}
		}
		List<KeyValuePair> kept = new ArrayList<KeyValuePair>();
		Collections.sort(points, new Comparator<Object[]>()
		{
			public int compare(Object[] x, Object[] y)
			{
				return Long.compare((Long) x[0], (Long) y[0]);
			}
		});
		for (Object[] p : points)
		{
			if ((Long) p[0] < from || (Long) p[0] > to)
				continue;
			KeyValuePair point = kv(0, null);
			point.addSubKVP(kv(0, p[1]));
			point.addSubKVP(kv(1, p[2]));
			point.addSubKVP(kv(2, p[3]));
			point.addSubKVP(kv(3, utc((Long) p[0])));
			kept.add(point);
		}
		List<TransferableData> frames = new ArrayList<TransferableData>();
		int total = Math.max(1, (kept.size() + 99) / 100);
		for (int i = 0; i < total; i++)
			frames.add(reply(r, kept.subList(Math.min(kept.size(), 100 * i), Math.min(kept.size(), 100 * i + 100)),
					total, i + 1));
		return frames;
	}

	/** Last position: [0] fix, [1] hemisphere bits (1 south, 2 west), [2] lat, [3] lon, [4],[5] spare, [6] UTC time, [7] speed; tag 1 engine. */
	private TransferableData coordinate(TransferableData r, Device dev)
	{
		double[] p = dev == null ? null : CexData.position(dev);
		if (p == null)
			return reply(r, Arrays.asList(kv(1, b(0))), b(0), b(0), 0.0, 0.0, b(0), b(0), "", 0.0f);
		return reply(r, Arrays.asList(kv(1, b((int) p[4]))), b(1), b((p[1] < 0 ? 1 : 0) | (p[2] < 0 ? 2 : 0)), p[1], p[2],
				b(0), b(0), utc((long) p[0]), (float) p[3]);
	}

	/** Active faults: tag 0 DTC list, tag 1 battery flag, tag 2 coolant flag (with their faults), tag 3 health. */
	private TransferableData faults(TransferableData r, Device dev)
	{
		if (dev == null)
			return reply(r, null);
		long now = System.currentTimeMillis();
		KeyValuePair[] kinds = { kv(0, null), kv(1, b(0)), kv(2, b(0)) };
		for (Fault f : dev.faults)
		{
			int k = f.kind.equals("battery") ? 1 : f.kind.equals("coolant") ? 2 : 0;
			if (!f.active(now))
				continue;
			if (k > 0)
				kinds[k].setValue((byte) 1);
			kinds[k].addSubKVP(kv(1, f.code));
			kinds[k].addSubKVP(kv(2, CexData.format("yyyy-MM-dd HH:mm:ss", false).format(f.occur)));
			kinds[k].addSubKVP(kv(3, ""));
		}
		List<KeyValuePair> v = new ArrayList<KeyValuePair>(Arrays.asList(kinds));
		v.add(kv(3, b(CexData.health(dev, now))));
		return reply(r, v);
	}

	// ---------------------------------------------------------------- console

	private int push(Account a, TransferableData frame)
	{
		int n = 0;
		for (Conn c : new ArrayList<Conn>(mConns))
			if (c.user == a && c.send(frame))
				n++;
		return n;
	}

	/** Runs one console line and returns its answer; see "help". */
	public synchronized String command(String line)
	{
		String[] w = line.trim().split("\\s+");
		String now = CexData.format("yyyy-MM-dd HH:mm:ss", false).format(System.currentTimeMillis());
		Account a = w.length > 1 ? mData.account(w[1]) : null;
		if (w[0].equals("alarm") && w.length >= 3 && w[2].matches("\\d+"))
		{
			if (a == null)
				return "No user " + w[1];
			int acc = w.length >= 5 && w[3].equals("acc") ? Integer.parseInt(w[4]) : w.length == 4 ? Integer.parseInt(w[3]) : 0;
			int n = push(a, new TransferableData(TransferableData.CMD_ALARM, 0,
					new KeyValuePair[] { kv(0, Integer.valueOf(w[2])), kv(1, b(acc == 0 ? 0 : 1)), kv(2, now) }, null));
			return "Alarm " + w[2] + " (ACC " + (acc == 0 ? "off" : "on") + ", " + now + ") sent to " + n + " connection(s) of " + w[1];
		} else if (w[0].equals("message") && w.length >= 2)
		{
			if (a == null)
				return "No user " + w[1];
			String text = w.length > 2 ? line.trim().split("\\s+", 3)[2] : "";
			int n = push(a, new TransferableData(TransferableData.CMD_SERVER_MESSAGE, 0,
					new KeyValuePair[] { kv(0, text), kv(1, Integer.valueOf(0)) }, null));
			return "Message sent to " + n + " connection(s) of " + w[1];
		} else if (w[0].equals("activate") && w.length == 2)
		{
			if (a == null || active(a, w[1]))
				return "No e-mail account waiting for activation: " + w[1];
			a.inactive.remove(CexData.key(w[1]));
			return "Activated " + w[1];
		} else if (w[0].equals("users") && w.length == 1)
		{
			StringBuilder sb = new StringBuilder();
			for (Account x : mData.accounts)
			{
				int online = 0;
				for (Conn c : mConns)
					if (c.user == x)
						online++;
				sb.append(sb.length() == 0 ? "" : "\n");
				for (String n : x.names)
					sb.append(n).append(active(x, n) ? "" : " (not activated)").append(' ');
				sb.append("| device ").append(x.device == null ? "-" : x.device.pn).append(" | ").append(online).append(" connection(s)");
			}
			return sb.length() == 0 ? "No accounts" : sb.toString();
		} else if (w[0].equals("help") || w[0].isEmpty())
			return "Commands:\n"
					+ "  alarm <user> <type> [acc 0|1]  push an alarm (type as in the app, e.g. 2 fortify, 29 coolant) to the user's connections\n"
					+ "  message <user> [text]          push a server message (empty without text) to the user's connections\n"
					+ "  activate <email>               activate an e-mail account\n"
					+ "  users                          list the accounts\n"
					+ "  help                           this text";
		return "Unknown command, try help: " + line.trim();
	}

	public static void main(String[] args) throws Exception
	{
		int port = 20130;
		File data = new File("stubs/cexserver/cex-data.txt");
		for (int i = 0; i + 1 < args.length; i += 2)
		{
			if (args[i].equals("--port"))
				port = Integer.parseInt(args[i + 1]);
			else if (args[i].equals("--data"))
				data = new File(args[i + 1]);
			else
				throw new IllegalArgumentException("usage: CexServer [--port N] [--data FILE]");
		}
		CexServer server = start(port, data);
		System.out.println("CEX server replacement listening on 127.0.0.1:" + server.getPort());
		System.out.println("Type help for the console commands.");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null)
			if (!line.trim().isEmpty())
				System.out.println(server.command(line));
		server.mAcceptThread.join(); // no console: serve until killed
	}
}
