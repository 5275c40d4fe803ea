package cw.cex.data.receiver;

import cw.cex.logical.TransferableData;

/**
 * Receives the result of a feedback.
 */
public interface IFeedbackReceiver
{
	void onFeedbackResponse(TransferableData data);
}
