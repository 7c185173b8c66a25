/*
 * Pairs a queued callback with the handler it belongs to.
 */
package is.hi.snorri.transport;

public abstract class NioHandlerAction implements Runnable {
	public NioHandler handler;
	public abstract void run();
}
