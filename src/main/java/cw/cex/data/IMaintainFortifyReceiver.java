package cw.cex.data;

/**
 * Receiver of the fortify requests; no reply is delivered yet.
 */
public interface IMaintainFortifyReceiver
{
}
