package be.sollelix.proxy.events;

import java.util.EventListener;

/**
 * Extends EventListener so implementations fit standard Java event-listener handling.
 */
public interface ProxyListener extends EventListener
{
	/** Signifies the end of a request.
	 * 
	 * When whole request and response has been received, this will be called.
	 * 
	 */
	void RequestFinished(RequestHappenedEvent Event);
}
