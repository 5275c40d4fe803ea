package cw.cex.data.receiver;

/**
 * Receiver of the news list; no reply is delivered yet.
 */
public interface INewsListReceiver
{
}
