package cw.cex.integrate;

/**
 * Told on the main thread about a director's state changes and the server's messages.
 */
public interface IConnectionDirectorListener
{
	void OnConnectionStateChanged(IConnectionDirector director, int newState, int oldState);

	void OnReceivedServerMessage(IConnectionDirector director, String message, int type);
}
