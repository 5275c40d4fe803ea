package cw.cex.data.receiver;

import cw.cex.logical.TransferableData;

/**
 * Receives the result of unbinding a device.
 */
public interface IUnBindDeviceReceiver
{
	void onReceivedUnBindDevice(TransferableData data);
}
