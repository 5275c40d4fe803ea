package cw.cex.data;

import cw.cex.integrate.KeyValuePair;

/**
 * One user's stored settings, keyed by String.
 */
public interface IPreference
{
	String KEY_USER_NAME = "user_name";
	String KEY_PASSWORD = "password";
	String KEY_DEVICE_ID = "device_id";
	String KEY_SN = "sn";
	String KEY_LICENCE_PLATE_NUM = "licence_plate_num";
	String KEY_VIN = "vin";
	String KEY_MANUFACTURE_DATA = "manufacture_data";
	String KEY_BIND_STATUS = "bind_status";

	/** The stored pair, or a pair with that key and no value; never null. */
	KeyValuePair getPreference(String key);

	/** Stores the pair under its String key; a pair without one is ignored. */
	void setPreference(KeyValuePair kvp);
}
