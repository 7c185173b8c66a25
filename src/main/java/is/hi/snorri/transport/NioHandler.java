/*
 * Connects one accepted socket to subclass callbacks. The selector thread calls handleRead and
 * handleWrite. Decoded Values, like connect and disconnect events, become actions on a queue that
 * harness worker threads run through runNextAction, so callbacks run off the selector thread. send
 * hands values to the Sender, and flush asks the selector for write readiness. setChannel and
 * setHarness must come before queueAction, flush or close.
 */
package is.hi.snorri.transport;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;
import java.util.Queue;

public abstract class NioHandler {
	
	public abstract void onValueReceived(Value val);
	public abstract void onConnect();
	public abstract void onDisconnect();
	
	Receiver theReceiver;
	Sender theSender;
	NioServerHarness theHarness;
	private final int BUFFER_SIZE = 1024;
	
	SocketChannel theChannel;
	/**
	 * Bytes read but not yet decoded; the compact after each receive keeps a partial value's
	 * leading bytes, e.g. 3 of a double's 9, for the next read.
	 */
	ByteBuffer theInByteBuffer = ByteBuffer.allocate(BUFFER_SIZE);
	ByteBuffer theOutByteBuffer = ByteBuffer.allocate(BUFFER_SIZE);
	
	Queue<NioHandlerAction> theActionQueue = new LinkedList<NioHandlerAction>();
	
	public NioHandler() {
		theOutByteBuffer.clear();
		// Values are queued, not handled here, because this runs inside handleRead on the selector
		// thread.
		theReceiver = new Receiver() {
			public void onValueReceived(Value val) {
				queueAction(new ValueAction(NioHandler.this, val));
			}
		};
		theSender = new Sender();		
	}
	
	class ValueAction extends NioHandlerAction {
		Value value;
		public ValueAction(NioHandler handler, Value value) {
			this.handler = handler;
			this.value = value;
		}
		public void run() {
			handler.onValueReceived(value);
		}
	}
	
	public void queueAction(NioHandlerAction action) {
		synchronized(theActionQueue) {
			theActionQueue.add(action);
		}
		theHarness.queueHandlerReady(this);
	}
	
	public void setChannel(SocketChannel channel) {
		this.theChannel = channel;
	}
	
	public void setHarness(NioServerHarness harness) {
		this.theHarness = harness;
	}
	
	public NioServerHarness getHarness() {
		return theHarness;
	}
	
	public SocketChannel getChannel() {
		return theChannel;
	}
	
	public void send(Value val) throws Exception {
		theSender.put(val);		
	}
	
	/**
	 * Wakes a blocked select so it sees the new write interest; shares this lock with
	 * handleWrite's drop back to read-only.
	 */
	public synchronized void flush() {
		try {
			theChannel.register(theHarness.getSelector(), SelectionKey.OP_WRITE | SelectionKey.OP_READ);
			theHarness.getSelector().wakeup();					
		} catch (ClosedChannelException e) {
			close();
		}
	}
	
	/**
	 * Each step ignores its own failure so the channel still closes.
	 */
	public void close() {
		try {
			theHarness.removeHandler(this);
		} catch (Throwable t) {}		
		try {
			theChannel.close();
		} catch (Throwable t) {}
	}
	
	public void handleRead(SocketChannel channel, SelectionKey key) throws Exception {
		int numRead = -1;
		
		try {
			numRead = channel.read(theInByteBuffer);
		} catch (Exception e) {				
		}
		
		// End of stream, or a failed read that left the -1 in place.
		if (numRead < 0) {
			close();
			return;
		}
		theInByteBuffer.flip();
		try {
			theReceiver.receive(theInByteBuffer);
		} catch (Exception e) {
			// Bad data leaves the stream out of step, so the connection ends
			close();
			throw e;
		}
		theInByteBuffer.compact();
	}
	
	public void handleWrite(SocketChannel channel, SelectionKey key) throws Exception {
		theSender.send(theOutByteBuffer);
		theOutByteBuffer.flip();
		
		// With nothing buffered and the Sender empty, write interest is dropped; a writable socket
		// would otherwise wake the selector on every pass.
		if (theOutByteBuffer.remaining() == 0) {
			synchronized (this) {
				try {
					if (theSender.isEmpty()) theChannel.register(theHarness.getSelector(), SelectionKey.OP_READ);						
				} catch (ClosedChannelException e) {
					close();
					return;
				}								
			}								
		}
		
		try {
			theChannel.write(theOutByteBuffer);			
		} catch (IOException e) {
			e.printStackTrace();
			close();
			return;
		}
		theOutByteBuffer.compact();				
	}

	protected void runNextAction() {
		NioHandlerAction action;
		try {
			synchronized(theActionQueue) {
				if (theActionQueue.peek() == null) {
					return;
				}
				action = theActionQueue.remove(); 
			}
			action.run();						
		} finally {
			// While its action runs the handler stays marked ready, so queueHandlerReady ignores
			// it; this clears the mark and requeues the handler if actions remain.
			synchronized(theActionQueue) {
				theHarness.removeReadyHandler(this);
				if (theActionQueue.peek() != null) {
					theHarness.queueHandlerReady(this);
				}
			}
		}
	}
}
