/*
 * Encodes and decodes framed messages over data streams. write builds the whole body in memory so
 * its size is known, then sends the length and body together under a lock on the output stream.
 * read takes the length, pulls exactly that many bytes, and parses the command, serial and two
 * counted pair lists from that copy. Both sides use the layout: int length, short command, int
 * serial, unsigned-short fixed count and fixed pairs, unsigned-short variable count and variable
 * pairs. A frame with no pairs has a 10-byte body (2+4+2+2), so it takes 14 bytes on the wire.
 */
package cw.cex.logical;

import cw.cex.integrate.KeyValuePair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One frame between the app and the CEX server: a command, the serial that pairs a reply with its
 * request (0 for pushes), positional (fixed) pairs and tagged (variable) pairs. On the wire a frame
 * is its length followed by its body.
 */
public class TransferableData
{
	public static final short CMD_LOGIN = 1;
	public static final short CMD_LOGOUT = 2;
	public static final short CMD_PREFERENCE = 3;
	public static final short CMD_DEVICE_STATUS = 4;
	public static final short CMD_FAULT_CODE = 5;
	public static final short CMD_CAR_COORDINATE = 6;
	public static final short CMD_BIND_DEVICE = 7;
	public static final short CMD_UNBIND_DEVICE = 8;
	public static final short CMD_FEEDBACK = 9;
	public static final short CMD_TRIP_RECORDS = 10;
	public static final short CMD_GET_SMS_CODE = 11;
	public static final short CMD_VERIFY_SMS_CODE = 12;
	public static final short CMD_EMAIL_REGISTER = 13;
	public static final short CMD_MF_HOUR = 14;
	public static final short CMD_MF_DAY = 15;
	public static final short CMD_CHANGE_PASSWORD = 16;
	public static final short CMD_USER_REGISTER = 17;
	public static final short CMD_SET_PARAMETER = 18;
	public static final short CMD_ALARM = 30;
	public static final short CMD_SERVER_MESSAGE = 31;

	/**
	 * Upper bound on a frame body: 16 MiB, 16777216 bytes.
	 */
	private static final int MAX_FRAME = 16 * 1024 * 1024;

	private short mCommand;
	private int mSerial;
	private KeyValuePair[] mFixedKVPs;
	public KeyValuePair[] mVariableKVPs;

	public TransferableData(short command, int serial, KeyValuePair[] fixed, KeyValuePair[] variable)
	{
		mCommand = command;
		mSerial = serial;
		// Null pair arrays become empty ones, so write and the getters never meet null.
		mFixedKVPs = fixed != null ? fixed : new KeyValuePair[0];
		mVariableKVPs = variable != null ? variable : new KeyValuePair[0];
	}

	public short getCommand()
	{
		return mCommand;
	}

	public int getSerial()
	{
		return mSerial;
	}

	public KeyValuePair[] getFixedKVPs()
	{
		return mFixedKVPs;
	}

	public KeyValuePair[] getVariableKVPs()
	{
		return mVariableKVPs;
	}

	/** Writes this frame, length first, and flushes. */
	public void write(DataOutputStream out) throws IOException
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream body = new DataOutputStream(buf);
		// The body order here must match read exactly, field for field.
		body.writeShort(mCommand);
		body.writeInt(mSerial);
		writePairs(body, mFixedKVPs);
		writePairs(body, mVariableKVPs);
		// Ensures everything written through body has reached buf before buf.size() is taken as
		// the length.
		body.flush();
		// Locking on the shared stream keeps one writer's length and body together when several
		// threads send on it.
		synchronized (out)
		{
			out.writeInt(buf.size());
			buf.writeTo(out);
			out.flush();
		}
	}

	/** Reads one frame; EOFException when the stream ends before it. */
	public static TransferableData read(DataInputStream in) throws IOException
	{
		int len = in.readInt();
		// Six bytes is the command short plus the serial int. The upper limit rejects a corrupt
		// length before it can size the byte array.
		if (len < 6 || len > MAX_FRAME)
			throw new IOException("bad frame length " + len);
		byte[] b = new byte[len];
		// Blocks until the whole body arrives, and throws EOFException if the stream ends first.
		in.readFully(b);
		// Parsing from the copied bytes keeps a malformed pair list from reading into the next
		// frame; it fails with EOFException instead.
		DataInputStream body = new DataInputStream(new ByteArrayInputStream(b));
		short command = body.readShort();
		int serial = body.readInt();
		KeyValuePair[] fixed = readPairs(body);
		KeyValuePair[] variable = readPairs(body);
		return new TransferableData(command, serial, fixed, variable);
	}

	private static void writePairs(DataOutputStream out, KeyValuePair[] kvps) throws IOException
	{
		out.writeShort(kvps.length);
		for (KeyValuePair kvp : kvps)
			kvp.write(out);
	}

	private static KeyValuePair[] readPairs(DataInputStream in) throws IOException
	{
		// The count is read unsigned, so it ranges 0 to 65535, never negative.
		KeyValuePair[] kvps = new KeyValuePair[in.readUnsignedShort()];
		for (int i = 0; i < kvps.length; i++)
			kvps[i] = KeyValuePair.read(in);
		return kvps;
	}
}
