/*
 * Queues Values for output and copies their flattened bytes into ByteBuffers as space allows. The
 * first queued value is flattened at once into the front byte array. Later values wait in a linked
 * chain of two-slot arrays and are flattened only when send reaches them. The chain is only ever
 * non-empty while front data exists, so a null front means nothing is queued. All methods
 * synchronize on the instance.
 */
package is.hi.snorri.transport;

import java.nio.ByteBuffer;

/**
 * Functions for sending data
 */
public class Sender {
	byte[]  theFrontData = null;
	/**
	 * Index of the next unsent byte in theFrontData.
	 */
	int     theFrontPos;
	Value   theChainStart;
	Value   theChainEnd = null;
	
	public Sender() {
		theChainStart = null;
		theFrontPos = 0;
	}
	
	public synchronized void put(Value theValue) throws Exception {
		if (theFrontData == null) {
			theFrontData = Value.flatten(theValue).asByteArray();
			theFrontPos = 0;
		} else {
			// Queue further values as a linked chain of {value, next} arrays
			if (theChainStart == null) {
				// Slot 0 holds the queued value, and slot 1 links to the next node, which stays
				// unset on the tail.
				theChainStart = theChainEnd = Value.makeArray(2);
				theChainStart.put(0, theValue);
			} else {
				Value aVal = Value.makeArray(2);
				aVal.put(0,theValue);
				theChainEnd.put(1,aVal);
				theChainEnd = aVal;
			}
		}
	}
	
	public synchronized boolean isEmpty() {
		return theFrontData == null;
	}
	
	/**
	 * Copies as many bytes as fit, moving on to the next queued value whenever the front one is
	 * used up. It returns the total number of bytes written, and stops when the buffer is full or
	 * the queue is empty.
	 */
	public synchronized int send(ByteBuffer theBuffer) throws Exception {
		int aResult = 0;
		while (theFrontData != null) {
			int aRem = theBuffer.remaining();
			if (aRem == 0) return aResult;
			if (aRem > (theFrontData.length-theFrontPos)) {
				aRem = theFrontData.length-theFrontPos;
			}
			theBuffer.put(theFrontData, theFrontPos, aRem);
			theFrontPos += aRem;
			aResult     += aRem;
			if (theFrontPos == theFrontData.length) {
				if (theChainStart == null) {
					theFrontData = null;
					theFrontPos  = 0;
					return aResult;
				} else {
					theFrontData = Value.flatten(theChainStart.get(0)).asByteArray();
					theFrontPos   = 0;
					// Advances the head. Clearing theChainEnd once the chain is empty makes the
					// next put start a fresh chain.
					theChainStart = theChainStart.get(1);
					if (theChainStart == null) {
						theChainEnd = null;
					}
				}
			}
		}
		return aResult;
	}
}
