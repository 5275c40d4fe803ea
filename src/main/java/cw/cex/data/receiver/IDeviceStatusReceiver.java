package cw.cex.data.receiver;

import cw.cex.integrate.KeyValuePair;

/**
 * Receives the device status pairs.
 */
public interface IDeviceStatusReceiver
{
	void OnReceivedDeviceStatus(KeyValuePair[] kvps);
}
