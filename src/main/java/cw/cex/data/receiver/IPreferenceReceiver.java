package cw.cex.data.receiver;

import cw.cex.logical.TransferableData;

/**
 * Receives the user's vehicle and device settings.
 */
public interface IPreferenceReceiver
{
	void OnReceivedPreference(TransferableData data);
}
