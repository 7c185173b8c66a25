/*
 * Decodes a stream of typed Values incrementally: each receive call consumes what bytes allow and
 * keeps partial state between calls, so one value may arrive split across many buffers. A one-byte
 * type code picks the case. Fixed-size values are decoded only once all their bytes are present,
 * while strings, binary data, arrays and tables read a length and then fill in content as bytes
 * come. Arrays and tables decode each element through a nested Receiver that fires no callback.
 * The top-level receiver calls onValueReceived once per completed value and starts over.
 */
package is.hi.snorri.transport;

import java.nio.ByteBuffer;
import java.util.Arrays;

public abstract class Receiver {

	Value theValue;
	/**
	 * STATE_DONE means theValue is complete; lowReceive then consumes nothing until the state goes
	 * back to STATE_START.
	 */
	int theState;
	final int STATE_DONE = 0;
	final int STATE_START = 1;
	final int STATE_STRING1 = 2;
	final int STATE_STRING2 = 3;
	final int STATE_STRING4 = 4;
	final int STATE_BINARY = 5;
	final int STATE_ARRAY = 6;
	final int STATE_TABLE_KEY = 7;
	final int STATE_TABLE_VALUE = 8;
	/**
	 * Declared length in characters, bytes, elements or key/value pairs, depending on the state;
	 * thePos counts how many are done.
	 */
	int theSize;
	int thePos;
	byte[] theBytes;
	char[] theChars;
	Value theKey;
	Receiver theRecursiveReceiver;
	/**
	 * False for nested receivers, which stay in STATE_DONE so their parent can read theValue.
	 */
	boolean executeOnValue = true;

	protected abstract void onValueReceived(Value value);

	public Receiver() {
		this(true);
	}

	private Receiver(boolean doAction) {
		executeOnValue = doAction;
		theState = STATE_START;
	}

	public void reset() {
		theBytes = null;
		theChars = null;
		theKey = null;
		theValue = null;
		theState = STATE_START;
	}

	/**
	 * Returns the bytes consumed and stops when the buffer is empty or lowReceive cannot progress,
	 * leaving unconsumed bytes at the buffer's position.
	 */
	public int receive(ByteBuffer inBuf) throws Exception {
		int num_consumed;
		int total = 0;
		do {
			num_consumed = lowReceive(inBuf);
			if (num_consumed == 0) {
				return total;
			}
			// A zero length finishes the value right after its header, because the content loops
			// read at least one element before checking the size. E.g. a string with an 8-bit
			// length of 0 yields an empty string after 2 bytes.
			if (theSize == 0 && theState != STATE_DONE) {
				switch (theState) {
				case STATE_STRING1:
				case STATE_STRING2:
				case STATE_STRING4:
					theValue = Value.makeString("");
					theChars = null;
					theState = STATE_DONE;
					break;
				case STATE_BINARY:
					theValue = Value.makeBinary(new byte[0]);
					theBytes = null;
					theState = STATE_DONE;
					break;
				case STATE_ARRAY:
				case STATE_TABLE_KEY:
					theState = STATE_DONE;
					theRecursiveReceiver = null;
				}
			}
			total += num_consumed;

			// A nested receiver stays done here, so its next lowReceive returns 0 and its loop
			// ends after exactly one value.
			if (theState == STATE_DONE && executeOnValue) {
				doOnValue();
			}

			if (inBuf.hasRemaining()) {
				continue;
			}
			return total;
		} while (true);
	}

	private boolean isDone() {
		return theState == STATE_DONE;
	}

	private final void doOnValue() {
		Value val = theValue;
		theValue = null;
		theState = STATE_START;
		onValueReceived(val);
	}

	private int lowReceive(ByteBuffer inBuf) throws Exception {
		if (!inBuf.hasRemaining()) {
			return 0;
		}
		// Peeks at the code without moving the position, so a header that is not fully buffered
		// returns 0 and is read again once more bytes arrive.
		byte code = inBuf.get(inBuf.position());
		int remaining = inBuf.remaining();
		int count;
		int ret;

		switch (theState) {
		case STATE_DONE:
			return 0;

		case STATE_START:
			switch (code) {

			// Other stand alone Value types
			case Value.TYPE_NULL:
				inBuf.get();
				// The null value reaches onValueReceived, or an array or table slot, as null.
				theValue = null;
				theState = STATE_DONE;
				return 1;
			case Value.TYPE_FALSE:
				inBuf.get();
				theValue = Value.makeBoolean(false);
				theState = STATE_DONE;
				return 1;
			case Value.TYPE_TRUE:
				inBuf.get();
				theValue = Value.makeBoolean(true);
				theState = STATE_DONE;
				return 1;

			case Value.TYPE_DOUBLE:
				if (remaining < 9) {
					return 0;
				}
				inBuf.get();
				theValue = Value.makeDouble(inBuf.getDouble());
				theState = STATE_DONE;
				return 9;

				// 8, 16, 32 and 64 bit signed integer types
			case Value.TYPE_INT8:
				if (remaining < 2) {
					return 0;
				}
				inBuf.get();
				theValue = Value.makeLong(inBuf.get());
				theState = STATE_DONE;
				return 2;
			case Value.TYPE_INT16:
				if (remaining < 3) {
					return 0;
				}
				inBuf.get();
				theValue = Value.makeLong(inBuf.getShort());
				theState = STATE_DONE;
				return 3;
			case Value.TYPE_INT32:
				if (remaining < 5) {
					return 0;
				}
				inBuf.get();
				theValue = Value.makeLong(inBuf.getInt());
				theState = STATE_DONE;
				return 5;
			case Value.TYPE_INT64:
				if (remaining < 9) {
					return 0;
				}
				inBuf.get();
				theValue = Value.makeLong(inBuf.getLong());
				theState = STATE_DONE;
				return 9;

			// String types, 1 byte per character
			case Value.TYPE_STRING_LATIN1_8:
				if (remaining < 2) {
					return 0;
				}
				// code type integer value char value
				inBuf.get();

				theState = STATE_STRING1;
				thePos = 0;
				// Lengths of 8 and 16 bits are masked to unsigned, so 0xff reads as 255 rather
				// than -1.
				theSize = (0xff & inBuf.get());
				theChars = new char[theSize];
				return 2;

			case Value.TYPE_STRING_LATIN1_16:
				if (remaining < 3) {
					return 0;
				}
				// code type integer value char value
				inBuf.get();

				theState = STATE_STRING1;
				thePos = 0;
				theSize = (0xffff & inBuf.getShort());
				theChars = new char[theSize];
				return 3;

			case Value.TYPE_STRING_LATIN1_32:
				if (remaining < 5) {
					return 0;
				}
				// code type integer value char value
				inBuf.get();

				theState = STATE_STRING1;
				thePos = 0;
				theSize = checkSize(inBuf.getInt());
				// A 32-bit length can be large, so the array starts no bigger than the bytes
				// already buffered and grows in ensureCharCapacity as characters arrive.
				theChars = new char[Math.min(theSize, inBuf.remaining())];
				return 5;

			// String types, 2 bytes per character
			case Value.TYPE_STRING_UCS2_8:
				if (remaining < 2) {
					return 0;
				}
				// code type integer value char value
				inBuf.get();

				theState = STATE_STRING2;
				thePos = 0;
				theSize = (0xff & inBuf.get());
				theChars = new char[theSize];
				return 2;

			case Value.TYPE_STRING_UCS2_16:
				if (remaining < 3) {
					return 0;
				}
				// code type integer value char value
				inBuf.get();

				theState = STATE_STRING2;
				thePos = 0;
				theSize = (0xffff & inBuf.getShort());
				theChars = new char[theSize];
				return 3;

			case Value.TYPE_STRING_UCS2_32:
				if (remaining < 5) {
					return 0;
				}
				// code type integer value char value
				inBuf.get();

				theState = STATE_STRING2;
				thePos = 0;
				theSize = checkSize(inBuf.getInt());
				theChars = new char[Math.min(theSize, inBuf.remaining())];
				return 5;

			// String types, 4 bytes per character
			case Value.TYPE_STRING_UCS4_8:
				if (remaining < 2) {
					return 0;
				}
				// code type integer value char value
				inBuf.get();

				theState = STATE_STRING4;
				thePos = 0;
				theSize = (0xff & inBuf.get());
				theChars = new char[theSize];
				return 2;

			case Value.TYPE_STRING_UCS4_16:
				if (remaining < 3) {
					return 0;
				}
				// code type integer value char value
				inBuf.get();

				theState = STATE_STRING4;
				thePos = 0;
				theSize = (0xffff & inBuf.getShort());
				theChars = new char[theSize];
				return 3;

			case Value.TYPE_STRING_UCS4_32:
				if (remaining < 5) {
					return 0;
				}
				// code type integer value char value
				inBuf.get();

				theState = STATE_STRING4;
				thePos = 0;
				theSize = checkSize(inBuf.getInt());
				theChars = new char[Math.min(theSize, inBuf.remaining())];
				return 5;

			// The BinaryValue types
			case Value.TYPE_BINARY_8:
				if (remaining < 2) {
					return 0;
				}
				// code type integer value byte value
				inBuf.get();

				theState = STATE_BINARY;
				thePos = 0;
				theSize = (0xff & inBuf.get());
				theBytes = new byte[theSize];
				return 2;
			case Value.TYPE_BINARY_16:
				if (remaining < 3) {
					return 0;
				}
				// code type integer value byte value
				inBuf.get();

				theState = STATE_BINARY;
				thePos = 0;
				theSize = (0xffff & inBuf.getShort());
				theBytes = new byte[theSize];
				return 3;
			case Value.TYPE_BINARY_32:
				if (remaining < 5) {
					return 0;
				}
				// code type integer value byte value
				inBuf.get();

				theState = STATE_BINARY;
				thePos = 0;
				theSize = checkSize(inBuf.getInt());
				theBytes = new byte[Math.min(theSize, inBuf.remaining())];
				return 5;

			// Array types
			case Value.TYPE_ARRAY_8:
				if (remaining < 2) {
					return 0;
				}
				// code type integer value
				inBuf.get();

				theState = STATE_ARRAY;
				thePos = 0;
				theSize = (0xff & inBuf.get());
				theValue = Value.makeArray(theSize);
				theRecursiveReceiver = newRecursiveReceiver();
				return 2;
			case Value.TYPE_ARRAY_16:
				if (remaining < 3) {
					return 0;
				}
				// code type integer value
				inBuf.get();

				theState = STATE_ARRAY;
				thePos = 0;
				theSize = (0xffff & inBuf.getShort());
				theValue = Value.makeArray(theSize);
				theRecursiveReceiver = newRecursiveReceiver();
				return 3;
			case Value.TYPE_ARRAY_32:
				if (remaining < 5) {
					return 0;
				}
				// code type integer value
				inBuf.get();

				theState = STATE_ARRAY;
				thePos = 0;
				theSize = checkSize(inBuf.getInt());
				theValue = Value.makeArray(theSize);
				theRecursiveReceiver = newRecursiveReceiver();
				return 5;

			// Table types
			case Value.TYPE_TABLE_8:
				if (remaining < 2) {
					return 0;
				}
				// code type integer value
				inBuf.get();

				theState = STATE_TABLE_KEY;
				thePos = 0;
				theSize = (0xff & inBuf.get());
				theValue = Value.makeTable();
				theRecursiveReceiver = newRecursiveReceiver();
				return 2;
			case Value.TYPE_TABLE_16:
				if (remaining < 3) {
					return 0;
				}
				// code type integer value
				inBuf.get();

				theState = STATE_TABLE_KEY;
				thePos = 0;
				theSize = (0xffff & inBuf.getShort());
				theValue = Value.makeTable();
				theRecursiveReceiver = newRecursiveReceiver();
				return 3;
			case Value.TYPE_TABLE_32:
				if (remaining < 5) {
					return 0;
				}
				// code type integer value
				inBuf.get();

				theState = STATE_TABLE_KEY;
				thePos = 0;
				theSize = checkSize(inBuf.getInt());
				theValue = Value.makeTable();
				theRecursiveReceiver = newRecursiveReceiver();
				return 5;

			default:
				// (byte) 0xc0 is -64, so any other code from -63 to 127 is itself the value: 0x05
				// gives 5 and 0xff gives -1.
				if (code > (byte) 0xc0) {
					// Small integer Values stored directly in the type code
					theValue = Value.makeLong(inBuf.get());
					theState = STATE_DONE;
					return 1;
				} else {
					throw new Exception(
							"Invalid Value type code while receiving data");
				}
			}
			// end STATE_START

		case STATE_STRING1:
			int total = 0;
			do {
				if (remaining == 0) {
					return total;
				}
				// 1-byte per character encoding
				ensureCharCapacity();
				// Each byte becomes the char of the same value, 0 to 255.
				theChars[thePos++] = (char) (0xff & inBuf.get());
				total++;
				remaining--;
			} while (thePos != theSize);
			theValue = Value.makeString(new String(theChars));
			theState = STATE_DONE;
			theChars = null;
			return total;

		case STATE_STRING2:
			total = 0;
			do {
				if (remaining < 2) {
					return total;
				}
				// 2-byte per character encoding
				ensureCharCapacity();
				theChars[thePos++] = inBuf.getChar();
				total += 2;
				remaining -= 2;
			} while (thePos != theSize);
			theValue = Value.makeString(new String(theChars));
			theState = STATE_DONE;
			theChars = null;
			return total;

		case STATE_STRING4:
			total = 0;
			do {
				if (remaining < 4) {
					return total;
				}
				// 4-byte per character encoding; a code point above 0xFFFF takes two chars
				int aCode = inBuf.getInt();
				if (Character.isSupplementaryCodePoint(aCode)) {
					// thePos counts chars, so the target grows by one for the extra surrogate and
					// the loop still ends after the declared number of code points.
					theSize++;
					ensureCharCapacity();
					theChars[thePos++] = Character.highSurrogate(aCode);
					aCode = Character.lowSurrogate(aCode);
				}
				ensureCharCapacity();
				theChars[thePos++] = (char) aCode;
				total += 4;
				remaining -= 4;
			} while (thePos != theSize);
			theValue = Value.makeString(new String(theChars));
			theState = STATE_DONE;
			theChars = null;
			return total;

		case STATE_BINARY:
			count = remaining;
			// Copies only what is both buffered and still owed to this value, leaving the next
			// value's bytes in place.
			if (count > (theSize - thePos)) {
				count = theSize - thePos;
			}
			// Grows at least enough for this chunk, doubling where possible but never past
			// theSize: with theSize 100, a 10-byte array and 50 new bytes at thePos 10, the array
			// becomes min(100, max(60, 20)) = 60 bytes.
			if (thePos + count > theBytes.length) {
				theBytes = Arrays.copyOf(theBytes, Math.min(theSize,
						Math.max(thePos + count, theBytes.length * 2)));
			}
			inBuf.get(theBytes, thePos, count);
			thePos += count;
			if (thePos == theSize) {
				theState = STATE_DONE;
				theValue = Value.makeBinary(theBytes);
				theBytes = null;
			}
			return count;

		case STATE_ARRAY:
			// The nested receiver returns 0 when it lacks bytes for its next step; passing 0 up
			// ends the outer receive loop until more data arrives.
			ret = theRecursiveReceiver.receive(inBuf);
			if (ret == 0) {
				return 0;
			}
			if (theRecursiveReceiver.isDone()) {
				theValue.put(thePos++, theRecursiveReceiver.theValue);
				if (thePos == theSize) {
					theState = STATE_DONE;
					theRecursiveReceiver = null;
				} else {
					// A fresh nested receiver is needed per element because a finished one stays
					// in STATE_DONE.
					theRecursiveReceiver = newRecursiveReceiver();
				}
			}
			return ret;

		case STATE_TABLE_KEY:
			ret = theRecursiveReceiver.receive(inBuf);
			if (ret == 0) {
				return 0;
			}
			if (theRecursiveReceiver.isDone()) {
				theKey = theRecursiveReceiver.theValue;
				theState = STATE_TABLE_VALUE;
				theRecursiveReceiver = newRecursiveReceiver();
			}
			return ret;

		case STATE_TABLE_VALUE:
			ret = theRecursiveReceiver.receive(inBuf);
			if (ret == 0) {
				return 0;
			}
			if (theRecursiveReceiver.isDone()) {
				// thePos counts completed pairs, so it advances only once the value of a pair
				// arrives.
				thePos++;
				theValue.put(theKey, theRecursiveReceiver.theValue);
				theKey = null;
				if (thePos == theSize) {
					theState = STATE_DONE;
					theRecursiveReceiver = null;
				} else {
					theState = STATE_TABLE_KEY;
					theRecursiveReceiver = newRecursiveReceiver();
				}
			}
			return ret;

		default:
			throw new Error();
		}// end theState switch
	}

	/**
	 * A 32-bit length with its top bit set reads as negative and is rejected.
	 */
	private static int checkSize(int size) throws Exception {
		if (size < 0) {
			throw new Exception("Invalid Value length while receiving data");
		}
		return size;
	}

	/**
	 * Doubles the array when full but never beyond theSize, the final char count.
	 */
	private void ensureCharCapacity() {
		if (thePos == theChars.length) {
			theChars = Arrays.copyOf(theChars, Math.min(theSize,
					Math.max(thePos + 1, theChars.length * 2)));
		}
	}

	private Receiver newRecursiveReceiver() {
		return new Receiver(false) {
			public void onValueReceived(Value value) {
			}
		};
	}

	/**
	 * Assembles a big-endian integer from a byte array, sign-extended from the first byte.
	 */
	private int receiveInt16(byte[] data, int offset) {
		return ((data[offset]) << 8) | ((data[offset + 1]) & 0xff);
	}

	private int receiveInt32(byte[] data, int offset) {
		return ((data[offset]) << 24) | ((data[offset + 1] & 0xff) << 16)
				| ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
	}

	private long receiveInt64(byte[] data, int offset) {
		return (((long) data[offset] & 0xff) << 56)
				| (((long) data[offset + 1] & 0xff) << 48)
				| (((long) data[offset + 2] & 0xff) << 40)
				| (((long) data[offset + 3] & 0xff) << 32)
				| (((long) data[offset + 4] & 0xff) << 24)
				| (((long) data[offset + 5] & 0xff) << 16)
				| (((long) data[offset + 6] & 0xff) << 8)
				| (data[offset + 7] & 0xff);
	}

	/**
	 * Builds the 64-bit pattern the same way as receiveInt64 and reinterprets it as an IEEE 754
	 * double.
	 */
	private double receiveDouble(byte[] data, int offset) {
		long bits = (((long) data[offset] & 0xff) << 56)
				| (((long) data[offset + 1] & 0xff) << 48)
				| (((long) data[offset + 2] & 0xff) << 40)
				| (((long) data[offset + 3] & 0xff) << 32)
				| (((long) data[offset + 4] & 0xff) << 24)
				| (((long) data[offset + 5] & 0xff) << 16)
				| (((long) data[offset + 6] & 0xff) << 8)
				| (data[offset + 7] & 0xff);
		return Double.longBitsToDouble(bits);
	}
}
