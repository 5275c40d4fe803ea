/*
 * Stand-in for the SMS gateway of the CEX server replacement: instead of sending a text message
 * (or mail) it prints each code on the server's console and keeps the last code per phone number
 * or e-mail address for this process, so tests can read it.
 */
package cexserver;

import java.util.HashMap;
import java.util.Map;

public class SmsGateway
{
	private final Map<String, String> mLast = new HashMap<String, String>();

	public synchronized void send(String to, String code)
	{
		mLast.put(CexData.key(to), code);
		System.out.println("SMS to " + to + ": " + code);
	}

	/** The last code sent to this phone number or e-mail address, or null. */
	public synchronized String lastCode(String to)
	{
		return mLast.get(CexData.key(to));
	}
}
