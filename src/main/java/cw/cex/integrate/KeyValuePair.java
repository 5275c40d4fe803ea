/*
 * Models a recursive tagged value together with its binary form. A pair is keyed either by a short
 * or by a String, and the flag mNumericKey chooses which. The value is held as a boxed Object
 * whose runtime class decides its TYPE_* code, and the typed getters convert between number
 * classes and numeric strings. write and read are exact inverses over DataOutputStream and
 * DataInputStream, and both recurse through the sub-pairs in order.
 */
package cw.cex.integrate;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One field of a protocol frame or one stored preference: a numeric tag or a String key, a typed
 * value and an ordered list of sub-pairs. The argument of each getKey and getValue is the default
 * that is returned when the pair holds no value of a convertible type.
 */
public class KeyValuePair
{
	public static final byte TYPE_NONE = 0;
	public static final byte TYPE_STRING = 1;
	public static final byte TYPE_BYTE = 2;
	public static final byte TYPE_SHORT = 3;
	public static final byte TYPE_INT = 4;
	public static final byte TYPE_FLOAT = 5;
	public static final byte TYPE_DOUBLE = 6;
	public static final byte TYPE_BYTES = 7;

	/**
	 * Decides which key is written and which getKey overload answers.
	 */
	private boolean mNumericKey = false;
	private short mKey = 0;
	private String mStringKey = null;
	private Object mValue = null;
	private List<KeyValuePair> mSubKVPs = new ArrayList<KeyValuePair>();

	public KeyValuePair()
	{
	}

	public KeyValuePair(String key, String value)
	{
		setKey(key);
		setValue(value);
	}

	/**
	 * Any object is accepted; an object of a class outside the TYPE_* list is reported and written
	 * as TYPE_NONE, with no value bytes.
	 */
	public KeyValuePair(short key, Object value)
	{
		setKey(key);
		mValue = value;
	}

	public void setKey(short key)
	{
		mNumericKey = true;
		mKey = key;
		mStringKey = null;
	}

	/**
	 * mKey is left as it was but is ignored once mNumericKey is false, so getKey(short) then
	 * returns its default.
	 */
	public void setKey(String key)
	{
		mNumericKey = false;
		mStringKey = key;
	}

	public void setValue(String value) { mValue = value; }

	public void setValue(byte value) { mValue = Byte.valueOf(value); }

	public void setValue(short value) { mValue = Short.valueOf(value); }

	public void setValue(int value) { mValue = Integer.valueOf(value); }

	public void setValue(float value) { mValue = Float.valueOf(value); }

	public void setValue(double value) { mValue = Double.valueOf(value); }

	public void setValue(byte[] value) { mValue = value; }

	public void addSubKVP(KeyValuePair kvp)
	{
		mSubKVPs.add(kvp);
	}

	/** The sub-pair at index, or null past the last one. */
	public KeyValuePair getSubKVP(int index)
	{
		if (index < 0 || index >= mSubKVPs.size())
			return null;
		return mSubKVPs.get(index);
	}

	public short getKey(short def)
	{
		return mNumericKey ? mKey : def;
	}

	public int getKey(int def)
	{
		return mNumericKey ? mKey : def;
	}

	public String getKey(String def)
	{
		return mStringKey != null ? mStringKey : def;
	}

	public String getValue()
	{
		return getValue("");
	}

	public String getValue(String def)
	{
		// Byte arrays give the default rather than an array's identity string; any other value is
		// turned into text, e.g. Integer 5 gives "5".
		if (mValue == null || mValue instanceof byte[])
			return def;
		return String.valueOf(mValue);
	}

	public byte getValue(byte def)
	{
		Number n = number();
		// Narrowing follows Java's primitive conversions, e.g. Integer 300 gives byte 44.
		return n != null ? n.byteValue() : def;
	}

	public short getValue(short def)
	{
		Number n = number();
		return n != null ? n.shortValue() : def;
	}

	public int getValue(int def)
	{
		Number n = number();
		return n != null ? n.intValue() : def;
	}

	public float getValue(float def)
	{
		Number n = number();
		return n != null ? n.floatValue() : def;
	}

	public double getValue(double def)
	{
		Number n = number();
		return n != null ? n.doubleValue() : def;
	}

	public byte[] getValue(byte[] def)
	{
		return mValue instanceof byte[] ? (byte[]) mValue : def;
	}

	private Number number()
	{
		if (mValue instanceof Number)
			return (Number) mValue;
		if (mValue instanceof String)
		{
			try
			{
				// Numeric strings convert after trimming, e.g. " 12 " gives 12.0 and getValue(int)
				// then gives 12; unparsable text gives null, so the caller's default is used.
				return Double.valueOf(((String) mValue).trim());
			} catch (NumberFormatException e)
			{
				return null;
			}
		}
		return null;
	}

	/** The TYPE_* of the value, TYPE_NONE when there is none. */
	public byte getValueType()
	{
		return type();
	}

	private byte type()
	{
		if (mValue instanceof String) return TYPE_STRING;
		if (mValue instanceof Byte) return TYPE_BYTE;
		if (mValue instanceof Short) return TYPE_SHORT;
		if (mValue instanceof Integer) return TYPE_INT;
		if (mValue instanceof Float) return TYPE_FLOAT;
		if (mValue instanceof Double) return TYPE_DOUBLE;
		if (mValue instanceof byte[]) return TYPE_BYTES;
		return TYPE_NONE;
	}

	/** Writes the key, the typed value and the sub-pairs. */
	public void write(DataOutputStream out) throws IOException
	{
		// Layout: a boolean key flag, then a short key or a length-prefixed UTF-8 key, the type
		// byte, the value, a short count of sub-pairs, then the sub-pairs. Example: key (short) 3
		// holding Integer 7 with no sub-pairs takes 1+2+1+4+2 = 10 bytes.
		out.writeBoolean(mNumericKey);
		if (mNumericKey)
			out.writeShort(mKey);
		else
			writeBytes(out, mStringKey == null ? null : mStringKey.getBytes(StandardCharsets.UTF_8));
		byte type = type();
		out.writeByte(type);
		switch (type)
		{
		case TYPE_STRING: writeBytes(out, ((String) mValue).getBytes(StandardCharsets.UTF_8)); break;
		case TYPE_BYTE: out.writeByte((Byte) mValue); break;
		case TYPE_SHORT: out.writeShort((Short) mValue); break;
		case TYPE_INT: out.writeInt((Integer) mValue); break;
		case TYPE_FLOAT: out.writeFloat((Float) mValue); break;
		case TYPE_DOUBLE: out.writeDouble((Double) mValue); break;
		case TYPE_BYTES: writeBytes(out, (byte[]) mValue); break;
		default: break;
		}
		// The count is written as a short and read back unsigned, so up to 65535 sub-pairs
		// round-trip.
		out.writeShort(mSubKVPs.size());
		for (KeyValuePair sub : mSubKVPs)
			sub.write(out);
	}

	public static KeyValuePair read(DataInputStream in) throws IOException
	{
		KeyValuePair kvp = new KeyValuePair();
		if (in.readBoolean())
			kvp.setKey(in.readShort());
		else
		{
			byte[] key = readBytes(in);
			kvp.setKey(key == null ? null : new String(key, StandardCharsets.UTF_8));
		}
		switch (in.readByte())
		{
		case TYPE_STRING: kvp.mValue = new String(readBytes(in), StandardCharsets.UTF_8); break;
		case TYPE_BYTE: kvp.mValue = in.readByte(); break;
		case TYPE_SHORT: kvp.mValue = in.readShort(); break;
		case TYPE_INT: kvp.mValue = in.readInt(); break;
		case TYPE_FLOAT: kvp.mValue = in.readFloat(); break;
		case TYPE_DOUBLE: kvp.mValue = in.readDouble(); break;
		case TYPE_BYTES: kvp.mValue = readBytes(in); break;
		case TYPE_NONE: break;
		// An unknown type byte means the reader is out of step with the stream; throwing stops the
		// caller instead of misreading everything after it.
		default: throw new IOException("unknown value type");
		}
		int count = in.readUnsignedShort();
		for (int i = 0; i < count; i++)
			kvp.addSubKVP(read(in));
		return kvp;
	}

	private static void writeBytes(DataOutputStream out, byte[] b) throws IOException
	{
		// A null array is written as length -1 so that readBytes returns null again; a null String
		// key round-trips this way.
		out.writeInt(b == null ? -1 : b.length);
		if (b != null)
			out.write(b);
	}

	private static byte[] readBytes(DataInputStream in) throws IOException
	{
		int len = in.readInt();
		if (len < 0)
			return null;
		byte[] b = new byte[len];
		// readFully blocks until len bytes arrive, or throws EOFException at the end of the
		// stream.
		in.readFully(b);
		return b;
	}
}
