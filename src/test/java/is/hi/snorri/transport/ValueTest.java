/*
 * Exercises Value from several sides: building arrays and tables, equality and hashing, the binary
 * encoding through write/read, flatten/unflatten and the byte-by-byte Receiver, the text form
 * through parse/format, and files. checkWire is the shared check: it reads a Value from its bytes
 * with both the blocking reader and the Receiver and compares them with the expected Value.
 * everyWidthReadsBack uses it to show which leading type byte each size of number, string, binary,
 * array and table gets.
 */
package is.hi.snorri.transport;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ValueTest {

	@Rule
	public TemporaryFolder theFolder = new TemporaryFolder();

	@Test
	public void buildAndCompare() throws Exception {
		Value anArray = Value.makeArray();
		// Putting at index 2 grows the array to 3 elements and leaves the gaps null.
		anArray.put(2, Value.makeString("x"));
		assertEquals(3, anArray.size());
		assertNull(anArray.get(0));
		anArray.resize(1);
		assertEquals(1, anArray.size());

		Value aTable = Value.makeTable();
		aTable.put(3, Value.makeInt(7));
		// Numbers compare by value whatever their width: the Int key 3 is found with Long 3, and
		// Int 7 equals Byte 7.
		assertEquals(Value.makeByte((byte)7), aTable.get(Value.makeLong(3)));
		assertEquals(Value.makeLong(3), aTable.keys()[0]);
		// Putting null removes the key, so the table becomes empty.
		aTable.put(Value.makeLong(3), null);
		assertEquals(0, aTable.size());

		Value aNulls = Value.parse("[n,1]");
		assertEquals(aNulls, Value.unflatten(Value.flatten(aNulls)));
		assertNotEquals(aNulls, Value.parse("[0,1]"));
		// null and 0 are compared in both orders to check that equals holds both ways.
		assertNotEquals(Value.parse("[0,1]"), aNulls);

		// 1 and 12 share a Hashtable bucket, so these equal tables enumerate in different orders
		Value aFirst = Value.parse("{1:'a',12:'b'}");
		Value aSecond = Value.parse("{12:'b',1:'a'}");
		assertEquals(aFirst, aSecond);
		assertEquals(aFirst.hashCode(), aSecond.hashCode());
	}

	@Test
	public void writeAndRead() throws Exception {
		Value aValue = Value.parse("[1,'two',{'k':-300},n,t]");
		ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(aBytes);
		Value.write(aValue, out);
		Value.write(Value.makeDouble(2.5), out);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(aBytes.toByteArray()));
		assertEquals(aValue, Value.read(in));
		assertEquals(Value.makeDouble(2.5), Value.read(in));
		assertEquals(aValue, Value.unflatten(Value.flatten(aValue)));
	}

	/**
	 * Kind 0 is a string of 'a', 1 a string of a non-Latin-1 letter, 2 a zero-filled binary, 3 an
	 * array, anything else a table; kinds 3 and up map each index i to i.
	 */
	static Value make(int aKind, int aLength) {
		if (aKind < 2) {
			char[] aChars = new char[aLength];
			Arrays.fill(aChars, aKind == 0 ? 'a' : '\u0394');
			return Value.makeString(new String(aChars));
		}
		if (aKind == 2) return Value.makeBinary(new byte[aLength]);
		Value aResult = aKind == 3 ? Value.makeArray(aLength) : Value.makeTable();
		for (int i = 0; i != aLength; i++) aResult.put(i, Value.makeInt(i));
		return aResult;
	}

	static void checkWire(byte aTag, Value aValue) throws Exception {
		byte[] aBytes = Value.flatten(aValue).asByteArray();
		// The first flattened byte is the type tag that the writer chose.
		assertEquals(aTag, aBytes[0]);
		checkWire(aBytes, aValue);
	}

	static void checkWire(byte[] aBytes, Value aValue) throws Exception {
		assertEquals(aValue, Value.read(new DataInputStream(new ByteArrayInputStream(aBytes))));
		final List<Value> aReceived = new ArrayList<Value>();
		Receiver aReceiver = new Receiver() {
			protected void onValueReceived(Value val) {
				aReceived.add(val);
			}
		};
		// One more byte each time; bytes that the Receiver leaves stay in the buffer
		ByteBuffer aBuffer = ByteBuffer.wrap(aBytes);
		// The expected Value must appear exactly once, and only after the last byte has been fed.
		for (int i = 1; i <= aBytes.length; i++) aReceiver.receive(aBuffer.limit(i));
		assertEquals(Arrays.asList(aValue), aReceived);
	}

	@Test
	public void everyWidthReadsBack() throws Exception {
		// 127 and -63 are written as the tag byte itself, while -64 already takes TYPE_INT8.
		checkWire((byte)127, Value.makeInt(127));
		checkWire((byte)-63, Value.makeInt(-63));
		checkWire(Value.TYPE_INT8, Value.makeInt(-64));
		checkWire(Value.TYPE_INT16, Value.makeInt(-300));
		checkWire(Value.TYPE_INT32, Value.makeInt(100000));
		checkWire(Value.TYPE_INT64, Value.makeLong(12345678901L));
		checkWire(Value.TYPE_NULL, null);
		checkWire(Value.TYPE_TRUE, Value.makeBoolean(true));
		checkWire(Value.TYPE_FALSE, Value.makeBoolean(false));
		checkWire(Value.TYPE_DOUBLE, Value.makeDouble(-0.5));
		byte[][] aTags = {
			{Value.TYPE_STRING_LATIN1_8, Value.TYPE_STRING_LATIN1_16, Value.TYPE_STRING_LATIN1_32},
			{Value.TYPE_STRING_UCS2_8, Value.TYPE_STRING_UCS2_16, Value.TYPE_STRING_UCS2_32},
			{Value.TYPE_BINARY_8, Value.TYPE_BINARY_16, Value.TYPE_BINARY_32},
			{Value.TYPE_ARRAY_8, Value.TYPE_ARRAY_16, Value.TYPE_ARRAY_32},
			{Value.TYPE_TABLE_8, Value.TYPE_TABLE_16, Value.TYPE_TABLE_32}};
		// 255 and 65535 are the largest lengths that take the 8-bit and 16-bit tags, and 70000
		// goes past 16 bits, so it takes the 32-bit tag.
		int[] aLengths = {255, 65535, 70000};
		for (int k = 0; k != aTags.length; k++) {
			for (int j = 0; j != aLengths.length; j++) {
				checkWire(aTags[k][j], make(k, aLengths[j]));
			}
			// An empty string is Latin-1, so UCS-2 has no empty case
			if (k != 1) checkWire(aTags[k][0], make(k, 0));
		}
		// write never emits UCS-4, but a peer may; U+1F600 reads back as a surrogate pair
		checkWire(new byte[] {Value.TYPE_STRING_UCS4_8, 1, 0, 1, (byte)0xf6, 0}, Value.makeString("\ud83d\ude00"));
	}

	@Test
	public void parseAndFormat() throws Exception {
		String aText = "[1,'two',{'k':-300},n,t,f,[],{}]";
		assertEquals(aText, Value.format(Value.parse(aText)));
		// Spaces between tokens are ignored by parse.
		assertEquals(Value.parse(aText), Value.parse(" [1, 'two', {'k': -300}, n, t, f, [], {}]"));
	}

	static String parseError(String aText) {
		try {
			Value.parse(aText);
		} catch (Exception e) {
			return e.getClass().getSimpleName() + ": " + e.getMessage();
		}
		return "parsed";
	}

	@Test
	public void parseErrors() {
		// Text after a complete Value, input that runs out, and an unknown character each end in a
		// different exception and message.
		assertEquals("Exception: Expected EOF", parseError("[1]2"));
		assertEquals("EOFException: null", parseError("[1,2"));
		assertEquals("EOFException: null", parseError("{'k':'v"));
		assertEquals("Exception: Invalid input: x", parseError("-x"));
		assertEquals("Exception: Invalid input: ;", parseError("[1;2]"));
	}

	@Test
	public void saveAndLoadFile() throws Exception {
		// The rule deletes the temporary folder after the test.
		String aPath = new File(theFolder.getRoot(), "value.bin").getPath();
		Value aValue = Value.parse("{'list':[1,2,3],'name':'x'}");
		Value.saveFile(aValue, aPath);
		assertEquals(aValue, Value.loadFile(aPath));
	}
}
