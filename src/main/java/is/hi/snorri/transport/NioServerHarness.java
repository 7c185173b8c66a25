/*
 * Runs a non-blocking TCP server. serve loops on one selector, accepting connections into handlers
 * made by newNioHandler and passing read and write readiness to them. Handler callbacks run
 * elsewhere: handlers with pending actions wait in a queue drained by worker threads, which start
 * on demand up to maxThreads and end when the queue is empty. theHandlerMap links channels to
 * handlers and is emptied by removeHandler, once per channel. kill stops the loop from another
 * thread.
 */
package is.hi.snorri.transport;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

public abstract class NioServerHarness {

	public abstract NioHandler newNioHandler();

	public int getMaxThreads() {
		return maxThreads;
	}

	public void setMaxThreads(int maxThreads) {
		this.maxThreads = maxThreads;
	}

	Hashtable<SocketChannel, NioHandler> theHandlerMap = new Hashtable<SocketChannel, NioHandler>();
	Selector theSelector;

	Selector getSelector() {
		return theSelector;
	}

	/**
	 * The map check makes removal happen once, so a second close queues no second
	 * DisconnectAction. Registering with interest 0 and cancelling takes the channel off the
	 * selector; on a closed channel register throws and the error is ignored.
	 */
	void removeHandler(NioHandler handler) throws Exception {
		SocketChannel channel = handler.getChannel();
		synchronized (theHandlerMap) {
			if (!theHandlerMap.containsKey(channel)) {
				return;
			}
			theHandlerMap.remove(channel);
		}
		handler.queueAction(new DisconnectAction(handler));
		try {
			channel.register(theSelector, 0).cancel();
		} catch (Throwable t) {
		}
	}

	class ConnectAction extends NioHandlerAction {
		public ConnectAction(NioHandler handler) {
			this.handler = handler;
		}

		public void run() {
			handler.onConnect();
		}
	}
	
	class DisconnectAction extends NioHandlerAction {
		public DisconnectAction(NioHandler handler) {
			this.handler = handler;
		}

		public void run() {
			handler.onDisconnect();
		}
	}

	/**
	 * Runs on the selector thread, so no read for the new channel is dispatched before its map
	 * entry exists.
	 */
	private void handleAccept(SelectionKey key) {
		ServerSocketChannel serverChannel = (ServerSocketChannel) key.channel();
		SocketChannel channel;
		try {
			channel = serverChannel.accept();
			channel.configureBlocking(false);
			channel.register(theSelector, SelectionKey.OP_READ);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		NioHandler handler = newNioHandler();
		handler.setChannel(channel);
		handler.setHarness(this);
		synchronized (theHandlerMap) {
			theHandlerMap.put(channel, handler);
		}
		handler.queueAction(new ConnectAction(handler));
	}

	public int getThreadCount() {
		return num_threads;
	}

	int num_threads = 0;
	/**
	 * With the default of 1, callbacks of all handlers run on a single worker, one at a time.
	 */
	int maxThreads = 1;

	class HandlingThread extends Thread {
		public HandlingThread() {
		}

		/**
		 * Exits when the queue is empty, lowering num_threads under the same lock that
		 * queueHandlerReady uses to raise it, so a newly queued handler is either taken by this
		 * thread or starts a new one.
		 */
		public void run() {
			while (true) {
				NioHandler handler;
				synchronized (theHandlerQueue) {
					if (theHandlerQueue.peek() == null) {
						num_threads--;
						return;
					}
					handler = theHandlerQueue.remove();
				}
				handler.runNextAction();
			}
		}
	}

	/**
	 * Static, so shared by every harness instance, while num_threads and maxThreads belong to each
	 * instance.
	 */
	private static Queue<NioHandler> theHandlerQueue = new LinkedList<NioHandler>();
	private static Hashtable<NioHandler, NioHandler> theReadyHandlers = new Hashtable<NioHandler, NioHandler>();

	public void queueHandlerReady(NioHandler handler) {
		synchronized (theHandlerQueue) {
			// Hashtable.contains tests values, which equal the keys here; a handler already queued
			// or running is not added twice.
			if (theReadyHandlers.contains(handler)) {
				return;
			}
			theHandlerQueue.offer(handler);
			theReadyHandlers.put(handler, handler);

			if (num_threads < maxThreads) {
				num_threads++;
				new HandlingThread().start();
			}
		}
	}

	void removeReadyHandler(NioHandler handler) {
		synchronized (theHandlerQueue) {
			theReadyHandlers.remove(handler);
		}
	}

	public int getWaitingCount() {
		synchronized (theHandlerQueue) {
			return theHandlerQueue.size();
		}
	}

	private void handleSelection(SelectionKey key) throws Exception {
		try {
			// This first call throws on a cancelled key, and such a key is skipped.
			key.isAcceptable();
		} catch (Exception e) {
			return;
		}
		if (key.isAcceptable()) {
			handleAccept(key);
			return;
		}
		SocketChannel channel = (SocketChannel) key.channel();
		NioHandler handler;
		synchronized (theHandlerMap) {
			handler = theHandlerMap.get(channel);
		}
		if (handler == null) {
			return;
		}
		// Read wins when a key is both readable and writable; write readiness is reported again on
		// a later select.
		if (key.isReadable()) {
			handler.handleRead(channel, key);
			return;
		}
		if (key.isWritable()) {
			handler.handleWrite(channel, key);
		}

	}

	volatile boolean killed = false;	
	public void kill() {
		killed = true;
		if (theSelector != null) theSelector.wakeup();
	}

	public void serve(int port) throws Exception {
		SocketAddress address = new InetSocketAddress(port);
		theSelector = SelectorProvider.provider().openSelector();

		ServerSocketChannel serverChannel = ServerSocketChannel.open();
		serverChannel.configureBlocking(false);
		ServerSocket socket = serverChannel.socket();
		socket.setReuseAddress(true);
		try {
			socket.bind(address);
			serverChannel.register(theSelector, SelectionKey.OP_ACCEPT);

			while (!killed) {
				// select returns 0 after a wakeup from kill or flush, so the loop rechecks killed.
				if (theSelector.select() == 0) {
					continue;
				}

				Set<SelectionKey> selectedKeys = theSelector.selectedKeys();
				Iterator<SelectionKey> iterator = selectedKeys.iterator();
				SelectionKey key;
				while (iterator.hasNext()) {
					key = iterator.next();
					// The selector does not clear its selected set itself, so each key is removed
					// before it is handled.
					iterator.remove();
					// Failures are printed per key so one connection's error does not end the
					// loop.
					try {
						handleSelection(key);
					} catch (CancelledKeyException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					} catch (Error e) {
						e.printStackTrace();
					}
				}
			}
		} finally {
			serverChannel.close();
			theSelector.close();
		}
	}
}
