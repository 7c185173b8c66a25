/*
 * Tests the two streaming halves of the wire format. Receiver takes bytes in any split and calls
 * onValueReceived once for each complete Value, which here adds it to theReceived. Sender queues
 * Values, null included, and writes their flattened bytes into whatever room each buffer has until
 * isEmpty. The tests check that no split point loses, repeats or reorders bytes, and that reset
 * drops a half-read Value or a decoding error.
 */
package is.hi.snorri.transport;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class StreamTest {

	final List<Value> theReceived = new ArrayList<Value>();
	final Receiver theReceiver = new Receiver() {
		protected void onValueReceived(Value val) {
			theReceived.add(val);
		}
	};

	@Test
	public void receiveInFragments() throws Exception {
		Value aFirst = Value.parse("[1,'two',{'k':-300},n]");
		Value aSecond = Value.makeLong(12345678901L);
		ByteArrayOutputStream aStream = new ByteArrayOutputStream();
		aStream.write(Value.flatten(aFirst).asByteArray());
		aStream.write(Value.flatten(aSecond).asByteArray());
		byte[] aBytes = aStream.toByteArray();
		// Every chunk size from 1 byte up to the whole stream must yield the same two Values; with
		// size 1, receive gets one new byte per call.
		for (int aSize = 1; aSize <= aBytes.length; aSize++) {
			theReceived.clear();
			ByteBuffer aBuffer = ByteBuffer.allocate(aBytes.length);
			for (int i = 0; i < aBytes.length; i += aSize) {
				aBuffer.put(aBytes, i, Math.min(aSize, aBytes.length - i));
				// flip exposes the bytes held so far for reading, and compact moves any bytes
				// receive left unread to the front, ahead of the next chunk.
				aBuffer.flip();
				theReceiver.receive(aBuffer);
				aBuffer.compact();
			}
			assertEquals(Arrays.asList(aFirst, aSecond), theReceived);
		}
	}

	@Test
	public void invalidTypeCodeAndReset() throws Exception {
		try {
			theReceiver.receive(ByteBuffer.wrap(new byte[] {(byte)0xc0}));
			fail("0xc0 is no type code");
		} catch (Exception e) {
			assertEquals("Invalid Value type code while receiving data", e.getMessage());
		}
		// After a decoding error, reset clears the Receiver so later bytes are decoded from a
		// fresh start.
		theReceiver.reset();
		byte[] aPart = Value.flatten(Value.parse("['abc',2]")).asByteArray();
		// Only the first 4 bytes of the array arrive; the reset drops them, so the lone byte 5
		// decodes as the Int 5 and no array is ever delivered.
		theReceiver.receive(ByteBuffer.wrap(aPart, 0, 4));
		theReceiver.reset();
		theReceiver.receive(ByteBuffer.wrap(new byte[] {5}));
		assertEquals(Arrays.asList(Value.makeInt(5)), theReceived);
	}

	@Test
	public void sendDrainsInOrder() throws Exception {
		Sender aSender = new Sender();
		// null is queued like any Value and flattens to bytes of its own.
		Value[] aValues = {Value.parse("[1,'two']"), null, Value.makeString("three and more")};
		ByteArrayOutputStream anExpected = new ByteArrayOutputStream();
		for (Value aValue : aValues) {
			aSender.put(aValue);
			anExpected.write(Value.flatten(aValue).asByteArray());
		}
		ByteArrayOutputStream aSent = new ByteArrayOutputStream();
		// A 3-byte buffer splits most Values across calls; after each send the bytes written are
		// those up to the buffer position.
		ByteBuffer aBuffer = ByteBuffer.allocate(3);
		while (!aSender.isEmpty()) {
			aBuffer.clear();
			aSender.send(aBuffer);
			aSent.write(aBuffer.array(), 0, aBuffer.position());
		}
		assertArrayEquals(anExpected.toByteArray(), aSent.toByteArray());
	}
}
