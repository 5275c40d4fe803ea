package cw.cex.data;

/**
 * Receiver of the driving behaviour grade request; no reply is delivered yet.
 */
public interface IDrivingBehaviorOptimizationReceiver
{
}
