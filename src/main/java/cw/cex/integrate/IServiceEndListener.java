package cw.cex.integrate;

/**
 * Told by CEXService on each start command.
 */
public interface IServiceEndListener
{
	void serviceEnd();
}
