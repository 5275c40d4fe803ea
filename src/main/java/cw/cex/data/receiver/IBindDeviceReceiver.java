package cw.cex.data.receiver;

import cw.cex.logical.TransferableData;

/**
 * Receives the result of binding a device.
 */
public interface IBindDeviceReceiver
{
	void onReceivedBindDevice(TransferableData data);
}
