/*
 * Models dynamic values (null, booleans, 64-bit integers, doubles, strings, byte arrays, growable
 * arrays and hash tables) and converts them to and from a compact tagged binary form and a short
 * text form. Hidden subclasses override only the is, as, get, put and size methods that fit their
 * kind, and every other base method throws RuntimeException, so callers test with an isX method
 * before converting. write picks the smallest tag and length prefix for each value and recurses
 * into arrays and tables. read dispatches on the leading tag byte and rebuilds the same shape, and
 * flatten, unflatten, loadFile and saveFile wrap these two over byte arrays and files. parse and
 * format use a separate text syntax handled by the nested Parser and Formatter.
 */
package is.hi.snorri.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Objects;

// A Value represents an IDL-friendly data structure.
// Any Value can be written to, and read from,
// a DataOutput/DataInput.

public abstract class Value {

	protected Value() {}

	/**
	 * The read switch treats any leading byte it has no case for as a one-byte integer, so these
	 * tags (-128..-97 as signed bytes) must stay out of the small-integer range -63..127.
	 */
	public static final byte TYPE_NULL = (byte)0x80;
	public static final byte TYPE_INT8 = (byte)0x81;
	public static final byte TYPE_INT16 = (byte)0x82;
	public static final byte TYPE_INT32 = (byte)0x83;
	public static final byte TYPE_INT64 = (byte)0x84;
	public static final byte TYPE_STRING_LATIN1_8 = (byte)0x85;
	public static final byte TYPE_STRING_LATIN1_16 = (byte)0x86;
	public static final byte TYPE_STRING_LATIN1_32 = (byte)0x87;
	public static final byte TYPE_STRING_LATIN1_64 = (byte)0x88;
	public static final byte TYPE_STRING_UCS2_8 = (byte)0x89;
	public static final byte TYPE_STRING_UCS2_16 = (byte)0x8a;
	public static final byte TYPE_STRING_UCS2_32 = (byte)0x8b;
	public static final byte TYPE_STRING_UCS2_64 = (byte)0x8c;
	public static final byte TYPE_STRING_UCS4_8 = (byte)0x8d;
	public static final byte TYPE_STRING_UCS4_16 = (byte)0x8e;
	public static final byte TYPE_STRING_UCS4_32 = (byte)0x8f;
	public static final byte TYPE_STRING_UCS4_64 = (byte)0x90;
	public static final byte TYPE_ARRAY_8 = (byte)0x91;
	public static final byte TYPE_ARRAY_16 = (byte)0x92;
	public static final byte TYPE_ARRAY_32 = (byte)0x93;
	public static final byte TYPE_ARRAY_64 = (byte)0x94;
	public static final byte TYPE_TABLE_8 = (byte)0x95;
	public static final byte TYPE_TABLE_16 = (byte)0x96;
	public static final byte TYPE_TABLE_32 = (byte)0x97;
	public static final byte TYPE_TABLE_64 = (byte)0x98;
	public static final byte TYPE_BINARY_8 = (byte)0x99;
	public static final byte TYPE_BINARY_16 = (byte)0x9a;
	public static final byte TYPE_BINARY_32 = (byte)0x9b;
	public static final byte TYPE_BINARY_64 = (byte)0x9c;
	public static final byte TYPE_DOUBLE = (byte)0x9d;
	public static final byte TYPE_TRUE = (byte)0x9e;
	public static final byte TYPE_FALSE = (byte)0x9f;

	// Returns true iff v is within the range that can be tagged by a single byte
	public static boolean isSmallInteger(long v) {
		// The cast test rejects anything outside -128..127, and the cut at -64 keeps results clear
		// of the tag bytes, so 127 and -63 qualify while 128 and -64 do not.
		if ((byte)v != v) return false;
		return v > -64;
	}

	// Access methods
 
	public boolean isBoolean() { return false; }
	public boolean isTrue() { return false; }
	public boolean isFalse() { return false; }
	public boolean isDouble() { return false; }
	public boolean isLong() { return false; }
	public boolean isString() { return false; }
	public boolean isArray() { return false; }
	public boolean isTable() { return false; }
	public boolean isBinary() { return false; }

	// Array methods
	public void put(int idx, Value value) { throw new RuntimeException("Attempt to use val.put(int,Value) on a Value val that is not an array or a table"); }
	/**
	 * Only TArray overrides resize.
	 */
	public void resize(int n) {throw new RuntimeException("Attempt to use val.resize(int) on a Value val that is not an array"); }

	// Table methods

	public void put(Value key, Value val) { throw new RuntimeException("Attempt to use val.put(Value,Value) on a Value val that is not a table"); }

	// Array/Table methods

	public Value get(int idx) { throw new RuntimeException("Attempt to use val.get(int) on a Value val that is not an array"); }

	// Table methods

	public Value get(Value key) { throw new RuntimeException("Attempt to use val.get(Value) on a Value val that is not a table"); }
	/**
	 * Only TTable overrides keys.
	 */
	public Value[] keys() { throw new RuntimeException("Attempt to use keys() on a Value that is not a table"); }

	// Converters

	public Value[] asArray() { throw new RuntimeException("Attempt to use asArray() on a Value that is not an array"); }
	/**
	 * Each base converter throws; only the subclass of the matching kind overrides it, so check
	 * the matching isX method first.
	 */
	public boolean asBoolean() { throw new RuntimeException("Attempt to use asBoolean() on a Value that is not a boolean"); }
	public double asDouble() { throw new RuntimeException("Attempt to use asDouble() on a Value that is not a floating point"); }
	public long asLong() { throw new RuntimeException("Attempt to use asLong() on a Value that is not an integer"); }
	public byte[] asByteArray() { throw new RuntimeException("Attempt to use asByteArray() on a Value that is not a binary"); }
	public String asString() { throw new RuntimeException("Attempt to use asString() on a Value that is not a string"); }

	/**
	 * TArray reports its slot count, unset null slots included, and TTable its entry count.
	 */
	public int size() { throw new RuntimeException("Attempt to use size() on a Value that is not an array or table"); }

	/**
	 * Equality is identity, which holds because makeBoolean and read only hand out the two shared
	 * instances below.
	 */
	private static class TTrue extends Value {
		public int hashCode() { return 1; }
		public boolean equals(Object o) { return o == this; }
		public boolean isTrue() { return true; }
		public boolean isBoolean() { return true; }
		public boolean asBoolean() { return true; }
	}
	private static class TFalse extends Value {
		public int hashCode() { return 0; }
		public boolean equals(Object o) { return o == this; }
		public boolean isFalse() { return true; }
		public boolean isBoolean() { return true; }
		public boolean asBoolean() { return false; }
	}
	private static TTrue myTrue = new TTrue();
	private static TFalse myFalse = new TFalse();

	/**
	 * Holds every integer kind; makeByte, makeInt and makeLong all widen to long, so a value read
	 * back through an INT16 tag equals one built with makeLong.
	 */
	private static class TInteger extends Value {
		private long val;
		public int hashCode() { return new Long(val).hashCode(); }
		public boolean equals(Object o) {
			if (!(o instanceof TInteger)) return false;
			return val == ((TInteger) o).val;
		}
		protected TInteger(long val) { this.val = val; }
		public boolean isLong() { return true; }
		public long asLong() { return val; }
	}
	private static class TDouble extends Value {
		private double val;
		/**
		 * val == 0 is also true for -0.0, so both zeros hash as 0.0, matching equals, where -0.0
		 * == 0.0.
		 */
		public int hashCode() { return new Double(val == 0 ? 0.0 : val).hashCode(); }
		public boolean equals(Object o) {
			if (!(o instanceof TDouble)) return false;
			return val == ((TDouble) o).val;
		}
		protected TDouble(double val) { this.val = val; }
		public boolean isDouble() { return true; }
		public double asDouble() { return val; }
	}

	private static class TString extends Value {
		private String val;
		public int hashCode() { return val.hashCode(); }
		public boolean equals(Object o) {
			if (!(o instanceof TString)) return false;
			return val.equals(((TString) o).val);
		}
		protected TString(String val) { this.val = val; }
		public boolean isString() { return true; }
		public String asString() { return val; }
	}
	private static class TBinary extends Value {
		private byte[] val;
		/**
		 * Sums each byte times its index, so the first byte never contributes; for bytes {5,2,3}
		 * the hash is 0+2+6 = 8.
		 */
		public int hashCode() {
			int h = 0;
			int len = val.length;
			for (int i = 0 ; i != len ; i++)
				h += val[i] * i;
			return h;
		}
		public boolean equals(Object o) {
			if (!(o instanceof TBinary)) return false;
			TBinary b = (TBinary) o;
			int len = val.length;
			if (len != b.val.length) return false;
			for (int i = 0 ; i != len ; i++)
				if (val[i] != b.val[i]) return false;
			return true;
		}
		/**
		 * Keeps the caller's array without copying and asByteArray returns it, so changing that
		 * array changes this value and its hash.
		 */
		protected TBinary(byte[] val) { this.val = val; }
		public boolean isBinary() { return true; }
		public byte[] asByteArray() { return val; }
	}

	/**
	 * Slots may be null, either unset or stored as null; hashCode and equals both allow for that.
	 */
	private static class TArray extends Value {
		private Value[] val;
		public int hashCode() {
			int len = val.length;
			int h = 0;
			for (int i = 0 ; i != len ; i++) {
				Value x = val[i];
				// A null slot adds its index; for [true, null, false] the hash is 0*1 + 1 + 2*0 =
				// 1.
				if (x == null) h += i;
				else h += i*x.hashCode();
			}
			return h;
		}
		public boolean equals(Object o) {
			if (!(o instanceof TArray)) return false;
			TArray a = (TArray) o;
			int len = val.length;
			if (a.size() != len) return false;
			for (int i = 0 ; i != len ; i++)
				if (!Objects.equals(val[i], a.get(i))) return false;
			return true;
		}
		protected TArray(int len) { val = new Value[len]; }
		/**
		 * Stores the given array itself, so asArray and the caller share it until a resize
		 * replaces it.
		 */
		protected TArray(Value[] val) { this.val = val; }
		public boolean isArray() { return true; }
		public Value[] asArray() { return val; }

		public void put(int idx, Value value) {
			// Writing past the end grows the array to idx+1; on length 2, put(5,x) gives length 6
			// with slots 2..4 left null.
			if (idx >= val.length) resize(idx+1);
			val[idx] = value;
		}
		/**
		 * No growth here; an index outside 0..size()-1 throws ArrayIndexOutOfBoundsException.
		 */
		public Value get(int idx) { return val[idx]; }

		public int size() {
			return val.length;
		}

		/**
		 * Copies the first min(oldSize, newSize) slots, so shrinking drops the tail and growing
		 * leaves new slots null.
		 */
		public void resize(int newSize) {
			int oldSize = val.length;
			if (oldSize == newSize) return;
			Value[] newVal = new Value[newSize];
			int keptSize = oldSize;
			if (keptSize > newSize) keptSize = newSize;
			for (int i = 0 ; i != keptSize ; i++) newVal[i] = val[i];
			val = newVal;
		}
	}

	private static class TTable extends Value {
		/**
		 * Hashtable rejects null keys and null values, which is why put turns a null value into a
		 * removal.
		 */
		private Hashtable<Value,Value> tab;
		public int hashCode() {
			// XOR of key and value hashes summed over entries does not depend on enumeration
			// order, so equal tables hash alike.
			Value[] keys = keys();
			int len = keys.length;
			int h = 0;
			for (int i = 0 ; i != len ; i++) {
				Value x = keys[i];
				h += x.hashCode() ^ this.get(x).hashCode();
			}
			return h;
		}
		public boolean equals(Object o) {
			if (!(o instanceof TTable)) return false;
			TTable t = (TTable) o;
			int len = tab.size();
			if (len != t.tab.size()) return false;
			// With sizes equal, every key here must map to an equal value there; get returns null
			// for a missing key.
			Value[] keys = keys();
			for (int i = 0 ; i != len ; i++) {
				Value key = keys[i];
				Value y = t.get(key);
				if (y == null) return false;
				if (!this.get(key).equals(y)) return false;
			}
			return true;
		}
		protected TTable() { tab = new Hashtable<Value,Value>(); }
		public boolean isTable() { return true; }

		/**
		 * Keys come out in Hashtable enumeration order, not insertion order, and write and format
		 * follow that order.
		 */
		public Value[] keys() {
			Value[] arr = new Value[tab.size()];
			Enumeration<Value> e = tab.keys();
			int i = 0;
			while (e.hasMoreElements()) {
				arr[i] = e.nextElement();
				i++;
			}
			return arr;
		}

		public int size() {
			return tab.size();
		}

		public void put(Value key, Value val) {
			// Storing null deletes the key, so a table never holds null values; a null key makes
			// Hashtable throw NullPointerException.
			if (val == null) {
				tab.remove(key);
				return;
			}
			tab.put(key, val);
		}

		/**
		 * The index becomes an integer key, so put(3,x) and put(makeLong(3),x) reach the same
		 * entry; get(int) does the same.
		 */
		public void put(int idx, Value value) { put(makeLong(idx), value); }

		public Value get(Value key) {
			return tab.get(key);
		}
		public Value get(int idx) { return get(makeLong(idx)); }
	}

	/**
	 * Always returns one of the two shared instances.
	 */
	public static Value makeBoolean(boolean b) { return b ? myTrue : myFalse; }
	public static Value makeInt(int v) { return new TInteger(v); }
	public static Value makeByte(byte v) { return new TInteger(v); }
	public static Value makeLong(long v) { return new TInteger(v); }
	public static Value makeDouble(double v) { return new TDouble(v); }
	/**
	 * The float is widened to double, so it reads back through asDouble.
	 */
	public static Value makeFloat(float v) { return new TDouble(v); }
	public static Value makeString(String v) {
		if (v == null) throw new RuntimeException("Attempt to call makeString(null)");
		return new TString(v);
	}

	public static Value makeBinary(byte[] val) {
		if (val == null) throw new RuntimeException("Attempt to call makeBinary(null)");
		return new TBinary(val);
	}

	// The created array has 0 length and can be resized to a larger length when needed
	public static Value makeArray() {
		return new TArray(0);
	}

	public static Value makeArray(int len) {
		return new TArray(len);
	}
	/**
	 * The array is stored as given, so the caller's array and the value stay linked.
	 */
	public static Value makeArray(Value[] val) {
		if (val == null) throw new RuntimeException("Attempt to call makeArray(null)");
		return new TArray(val);
	}
	public static Value makeTable() {
		return new TTable();
	}

	// -------------------- Read/write --------------------

	// Encode i as an unsigned byte
	// Input is in the range 0..255 - return in the range -128..127

	private static byte encodeUnsignedAsByte(int i) {
		if (i>255) throw new RuntimeException("Attempt to encode " + i + " as an unsigned byte");
		// Values 128..255 get their high bits set; 200 becomes -56, whose low byte 0xC8 is what
		// writeByte emits.
		if (i<128) return (byte)i;
		return (byte)(i | 0xffffff00);
	}

	// Decode i as if it were an unsigned byte
	// Result is in the range 0..255

	private static int decodeUnsignedAsByte(byte i) {
		if (i>0) return i;
		// readByte yields -128..127; masking restores 0..255, so -56 becomes 200 again.
		return i & 0xff;
	}

	// Encode i as an unsigned short.
	// Input is in the range 0..65535 - return in the range -32768..32767

	private static int encodeUnsignedAsShort(int i) {
		if (i>65535) throw new RuntimeException("Attempt to encode " + i + " as an unsigned short");
		if (i<32768) return i;
		// 40000 becomes -25536; writeShort keeps only its low 16 bits, 0x9C40.
		return (i | 0xffff0000);
	}

	// Decode i as if it were an unsigned short
	// Output is in the range 0..65535

	private static int decodeUnsignedAsShort(int i) {
		if (i>0) return i;
		// readShort yields a signed value; -25536 & 0xffff gives 40000 again.
		return i & 0xffff;
	}

	/**
	 * True when every char fits in one byte, so the Latin-1 tags can store one byte per char; an
	 * empty string counts as Latin-1.
	 */
	private static boolean isStringLatin1(String str) {
		int len = str.length();
		for (int i = 0 ; i != len ; i++)
			if (str.charAt(i) > 255) return false;
		return true;
	}

	// Writes v to DataOutput out.
	// Reading the written data with read()
	// returns a Value equal to v.

	public static void write(Value v, DataOutput out) throws IOException {
		if (v == null) {
			// A null Value takes one tag byte, and read returns null for it.
			out.writeByte(TYPE_NULL);
			return;
		}
		if (v.isBoolean()) {
			out.writeByte(v.asBoolean() ? TYPE_TRUE : TYPE_FALSE);
			return;
		}
		if (v.isLong()) {
			long x = v.asLong();
			// 100 fits, so it goes out as the single byte 0x64 with no tag.
			if (isSmallInteger(x)) {
				out.writeByte((byte)x);
				return;
			}
			// -100 fails the small test but fits a byte, so it costs a tag plus one byte.
			if ((byte)x == x) {
				out.writeByte(TYPE_INT8);
				out.writeByte((byte)x);
				return;
			}

			// 1000 goes out as INT16 plus two bytes; 100000 falls through to INT32 below; anything
			// wider takes INT64 and eight bytes.
			if (Short.MIN_VALUE <= x && x <= Short.MAX_VALUE) {
				out.writeByte(TYPE_INT16);
				out.writeShort((int)x);
				return;
			}

			if ((int)x == x) {
				out.writeByte(TYPE_INT32);
				out.writeInt((int)x);
				return;
			}
			out.writeByte(TYPE_INT64);
			out.writeLong(x);
			return;
		}

		if (v.isString()) {
			String str = v.asString();
			int len = str.length();
			// The length prefix grows with the length: one unsigned byte below 256, two below
			// 65536, else a signed int; a 300-char Latin-1 string gets LATIN1_16 and the short
			// 300.
			if (isStringLatin1(str)) {
				if (len < 256) {
					out.writeByte(TYPE_STRING_LATIN1_8);
					out.writeByte(encodeUnsignedAsByte(len));
					// Each char is at most 255 here, as isStringLatin1 checked, so the encoder
					// never throws.
					for (int i = 0 ; i != len ; i++) out.writeByte(encodeUnsignedAsByte(str.charAt(i)));
				}
				else
					if (len < 65536) {
						out.writeByte(TYPE_STRING_LATIN1_16);
						out.writeShort(encodeUnsignedAsShort(len));
						for (int i = 0 ; i != len ; i++) out.writeByte(encodeUnsignedAsByte(str.charAt(i)));
					}
					else {
						out.writeByte(TYPE_STRING_LATIN1_32);
						out.writeInt(len);
						for (int i = 0 ; i != len ; i++) out.writeByte(encodeUnsignedAsByte(str.charAt(i)));
					}
			}
			else {
				// Java strings are sequences of UCS-2 characters
				if (len < 256) {
					// Surrogate pairs go out as two UTF-16 units, so write never needs the UCS4
					// tags, which only read handles.
					out.writeByte(TYPE_STRING_UCS2_8);
					out.writeByte(encodeUnsignedAsByte(len));
					for (int i = 0 ; i != len ; i++) out.writeChar(str.charAt(i));
				}
				else
					if (len < 65536) {
						out.writeByte(TYPE_STRING_UCS2_16);
						out.writeShort(encodeUnsignedAsShort(len));
						for (int i = 0 ; i != len ; i++) out.writeChar(str.charAt(i));
					}
					else {
						out.writeByte(TYPE_STRING_UCS2_32);
						out.writeInt(len);
						for (int i = 0 ; i != len ; i++) out.writeChar(str.charAt(i));
					}
			}
			return;
		}
		if (v.isDouble()) {
			out.writeByte(TYPE_DOUBLE);
			out.writeDouble(v.asDouble());
			return;
		}
		if (v.isBinary()) {
			// Binary data uses the same prefix scheme followed by the raw bytes.
			byte[] a = v.asByteArray();
			int len = a.length;
			if (len < 256) {
				out.writeByte(TYPE_BINARY_8);
				out.writeByte(encodeUnsignedAsByte(len));
				out.write(a);
			}
			else
				if (len < 65536) {
					out.writeByte(TYPE_BINARY_16);
					out.writeShort(encodeUnsignedAsShort(len));
					out.write(a);
				}
				else {
					out.writeByte(TYPE_BINARY_32);
					out.writeInt(len);
					out.write(a);
				}
			return;
		}
		if (v.isTable()) {
			// Each entry is written as its key and then its value, both recursively and in keys()
			// order.
			Value ks[] = v.keys();
			int len = ks.length;
			if (len < 256) {
				out.writeByte(TYPE_TABLE_8);
				out.writeByte(encodeUnsignedAsByte(len));
				for (int i = 0 ; i != len ; i++) {
					write(ks[i],out);
					write(v.get(ks[i]),out);
				}
			}
			else
				if (len < 65536) {
					out.writeByte(TYPE_TABLE_16);
					out.writeShort(encodeUnsignedAsShort(len));
					for (int i = 0 ; i != len ; i++) {
						write(ks[i],out);
						write(v.get(ks[i]),out);
					}
				}
				else {
					out.writeByte(TYPE_TABLE_32);
					out.writeInt(len);
					for (int i = 0 ; i != len ; i++) {
						write(ks[i],out);
						write(v.get(ks[i]),out);
					}
				}
			return;
		}
		// Array
		{
			// Only arrays remain among the kinds handled above; asArray throws RuntimeException
			// for any other Value, and null slots go out as TYPE_NULL.
			Value[] a = v.asArray();
			int len = a.length;
			if (len < 256) {
				out.writeByte(TYPE_ARRAY_8);
				out.writeByte(encodeUnsignedAsByte(len));
				for (int i = 0 ; i != len ; i++)
					write(a[i], out);
			}
			else
				if (len < 65536) {
					out.writeByte(TYPE_ARRAY_16);
					out.writeShort(encodeUnsignedAsShort(len));
					for (int i = 0 ; i != len ; i++) write(a[i], out);
				}
				else {
					out.writeByte(TYPE_ARRAY_32);
					out.writeInt(len);
					for (int i = 0 ; i != len ; i++) write(a[i], out);
				}
			return;
		}
	}

	// Initial capacity used when reading; storage grows as data actually arrives
	private static final int READ_CHUNK = 8192;

	/**
	 * Only the 32-bit length fields can arrive negative; the 8- and 16-bit ones are decoded as
	 * unsigned.
	 */
	private static int checkLength(int len) throws IOException {
		if (len < 0) throw new IOException("Invalid length: " + len);
		return len;
	}

	private static String readLatin1(DataInput in, int len) throws IOException {
		checkLength(len);
		StringBuilder buf = new StringBuilder(Math.min(len, READ_CHUNK));
		// Each byte is decoded back to 0..255 and used as a char, reversing the Latin-1 write.
		for (int i = 0 ; i != len ; i++) buf.append((char)decodeUnsignedAsByte(in.readByte()));
		return buf.toString();
	}

	private static String readUCS2(DataInput in, int len) throws IOException {
		checkLength(len);
		StringBuilder buf = new StringBuilder(Math.min(len, READ_CHUNK));
		for (int i = 0 ; i != len ; i++) buf.append(in.readChar());
		return buf.toString();
	}

	private static String readUCS4(DataInput in, int len) throws IOException {
		checkLength(len);
		StringBuilder buf = new StringBuilder(Math.min(len, READ_CHUNK));
		for (int i = 0 ; i != len ; i++) {
			int c = in.readInt();
			// Code points above 0xFFFF become a surrogate pair; anything else is appended as one
			// char.
			if (Character.isSupplementaryCodePoint(c)) buf.appendCodePoint(c);
			else buf.append((char) c);
		}
		return buf.toString();
	}

	private static Value readArray(DataInput in, int len) throws IOException {
		checkLength(len);
		ArrayList<Value> list = new ArrayList<Value>(Math.min(len, READ_CHUNK));
		// Elements are read recursively, in order, and the list grows only as they arrive.
		for (int i = 0 ; i != len ; i++) list.add(read(in));
		return makeArray(list.toArray(new Value[list.size()]));
	}

	private static Value readTable(DataInput in, int len) throws IOException {
		checkLength(len);
		Value t = makeTable();
		// A later duplicate key overwrites an earlier one, and an entry whose value decodes as
		// null is dropped by put.
		for (int i = 0 ; i != len ; i++) {
			Value key = read(in);
			Value val = read(in);
			t.put(key, val);
		}
		return t;
	}

	private static Value readBinary(DataInput in, int len) throws IOException {
		checkLength(len);
		// Small payloads are read in one allocation; larger ones are copied chunk by chunk, so
		// memory grows with the data received, and readFully throws EOFException on a short
		// stream.
		if (len <= READ_CHUNK) {
			byte[] b = new byte[len];
			in.readFully(b);
			return makeBinary(b);
		}
		ByteArrayOutputStream buf = new ByteArrayOutputStream(READ_CHUNK);
		byte[] chunk = new byte[READ_CHUNK];
		int remaining = len;
		while (remaining > 0) {
			int n = Math.min(remaining, READ_CHUNK);
			in.readFully(chunk, 0, n);
			buf.write(chunk, 0, n);
			remaining -= n;
		}
		return makeBinary(buf.toByteArray());
	}

	// Reads a Value from DataInput in. Returns that Value.
	// If an exception is thrown there is no guarantee about
	// which data has been read from in. Note that the Value
	// can be null
	public static Value read(DataInput in) throws IOException {
		// Every encoded value starts with one byte that is either a tag or a small integer.
		byte tag = in.readByte();
		switch (tag) {
		case TYPE_NULL:
			return null;
		case TYPE_TRUE:
			return makeBoolean(true);
		case TYPE_FALSE:
			return makeBoolean(false);
		case TYPE_INT8: {
			// The INT8 payload is a signed byte, matching the write side.
			return makeByte(in.readByte());
			}
		case TYPE_INT16: {
			return makeInt(in.readShort());
			}
		case TYPE_INT32: {
			return makeInt(in.readInt());
			}
		case TYPE_INT64: {
			return makeLong(in.readLong());
			}
		case TYPE_DOUBLE: {
			return makeDouble(in.readDouble());
			}
		case TYPE_STRING_LATIN1_8: {
			// For 8- and 16-bit length fields the read value is treated as unsigned.
			int len = decodeUnsignedAsByte(in.readByte());
			return makeString(readLatin1(in,len));
			}
		case TYPE_STRING_LATIN1_16: {
			int len = decodeUnsignedAsShort(in.readShort());
			return makeString(readLatin1(in,len));
			}
		case TYPE_STRING_LATIN1_32: {
			// A 32-bit length is read as signed; checkLength rejects negatives.
			int len = in.readInt();
			return makeString(readLatin1(in,len));
			}
		case TYPE_STRING_UCS2_8: {
			int len = decodeUnsignedAsByte(in.readByte());
			return makeString(readUCS2(in,len));
			}
		case TYPE_STRING_UCS2_16: {
			int len = decodeUnsignedAsShort(in.readShort());
			return makeString(readUCS2(in,len));
			}
		case TYPE_STRING_UCS2_32: {
			int len = in.readInt();
			return makeString(readUCS2(in,len));
			}
		case TYPE_STRING_UCS4_8: {
			int len = decodeUnsignedAsByte(in.readByte());
			return makeString(readUCS4(in,len));
			}
		case TYPE_STRING_UCS4_16: {
			int len = decodeUnsignedAsShort(in.readShort());
			return makeString(readUCS4(in,len));
			}
		case TYPE_STRING_UCS4_32: {
			int len = in.readInt();
			return makeString(readUCS4(in,len));
			}
		case TYPE_ARRAY_8: {
			int len = decodeUnsignedAsByte(in.readByte());
			return readArray(in,len);
			}
		case TYPE_ARRAY_16: {
			int len = decodeUnsignedAsShort(in.readShort());
			return readArray(in,len);
			}
		case TYPE_ARRAY_32: {
			int len = in.readInt();
			return readArray(in,len);
			}
		case TYPE_TABLE_8: {
			int len = decodeUnsignedAsByte(in.readByte());
			return readTable(in,len);
			}
		case TYPE_TABLE_16: {
			int len = decodeUnsignedAsShort(in.readShort());
			return readTable(in,len);
			}
		case TYPE_TABLE_32: {
			int len = in.readInt();
			return readTable(in,len);
			}
		case TYPE_BINARY_8: {
			int len = decodeUnsignedAsByte(in.readByte());
			return readBinary(in,len);
			}
		case TYPE_BINARY_16: {
			int len = decodeUnsignedAsShort(in.readShort());
			return readBinary(in,len);
			}
		case TYPE_BINARY_32: {
			int len = in.readInt();
			return readBinary(in,len);
			}
		default:
			// A byte with no case is the integer itself, the inverse of write's single-byte form;
			// byte 0x64 reads as 100.
			return makeByte(tag);
		}
	}

	// -------------------- Flatten/unflatten --------------------

	// Returns a Value holding a copy of the data of Value orig.
	// The result is a byte array. The invariant
	// orig.equals(unflatten(flatten(orig)))
	// holds.

	public static Value flatten(Value orig) throws IOException {
		ByteArrayOutputStream arr = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(arr);
		write(orig,out);
		// All bytes must be in the array before toByteArray copies them.
		out.flush();
		return makeBinary(arr.toByteArray());
	}

	// Return a Value holding the data of b.
	// If b was produced by the flatten method
	// then the invariant
	// orig.equals(unflatten(flatten(orig)))
	// holds.

	public static Value unflatten(Value b) throws IOException {
		// Only the first encoded value is read and any trailing bytes are ignored; a non-binary
		// argument makes asByteArray throw.
		ByteArrayInputStream arr = new ByteArrayInputStream(b.asByteArray());
		return(read(new DataInputStream(arr)));
	}

	// -------------------- Parsing --------------------

	private static class Parser {

		/**
		 * next is the one-char lookahead, or -1 at end of input; each step consumes the current
		 * char by reading a new one.
		 */
		private int next;
		private StringReader in;

		public Parser(StringReader i) throws Exception {
			in = i;
			// Priming the lookahead lets parse dispatch on the first char.
			next = in.read();
		}

		public boolean done() {
			return next == -1;
		}

		private void advance() throws Exception {
			next = in.read();
		}

		private static boolean isDigit(int i) {
			return '0' <= i && i <= '9';
		}

		/**
		 * Always consumes the current char first, then any spaces after it; used after a delimiter
		 * or closing bracket.
		 */
		private void advanceSpaces() throws Exception {
			do {
				next = in.read();
			} while ((char)next == ' ');
		}

		/**
		 * Parses one value starting at next and leaves next on the first char after it.
		 */
		public Value parse() throws Exception {
			while ((char)next== ' ') advance();
			if (next == -1) throw new EOFException();
			switch ((char)next) {
			case '-': {
				// The minus must be followed directly by a digit; the digits are parsed
				// recursively and negated, so "-42" yields 42 and then -42.
				advance();
				if (!isDigit(next)) throw new Exception("Invalid input: "+(char)next);
				long val = parse().asLong();
				return makeLong(-val);
				}
			// No escapes: the string ends at the first matching quote, and input ending before it
			// throws EOFException.
			case '\'': {
				StringBuffer buf = new StringBuffer();
				advance();
				while (true) {
					if (next == -1) throw new EOFException();
					if ((char)next == '\'') break;
					buf.append((char)next);
					advance();
				}
				// Consumes the closing quote so next sits after the string.
				advance();
				return makeString(buf.toString());
				}
			case '"': {
				StringBuffer buf = new StringBuffer();
				advance();
				while (true) {
					if (next == -1) throw new EOFException();
					if ((char)next == '"') break;
					buf.append((char)next);
					advance();
				}
				advance(); 
				return makeString(buf.toString());
				}

			case '[': {
				// Right after '[' a ']' means an empty array.
				Value arr = makeArray();
				advanceSpaces();
				if ((char)next == ']') {
					advanceSpaces();
					return arr;
				}
				while (true) {
					// Each element is appended at the current size, growing the array by one slot.
					arr.put(arr.size(),parse());
					if ((char)next == ',') {
						advanceSpaces();
						continue;
					}
					break;
				}
				if ((char)next == ']') {
					advanceSpaces();
					return arr;
				}
				if (next == -1) throw new EOFException();
				throw new Exception("Invalid input: "+(char)next);
				}
			case '{': {
				Value table = makeTable();
				advanceSpaces();
				if ((char)next == '}') {
					advanceSpaces();
					return table;
				}
				while (true) {
					// Any value may be a key; the colon must follow the key with no space between.
					Value key = parse(); 
					if (next == -1) throw new EOFException();
					if ((char) next != ':') throw new Exception();
					advanceSpaces();
					Value val = parse();
					table.put(key,val);
					while ((char)next == ' ') advance();
					if ((char)next == ',') {
						advanceSpaces();
						continue;
					}
					break;
				}
				if ((char) next == '}') {
					advanceSpaces();
					return table;
				}
				if (next == -1) throw new EOFException();
				throw new Exception("Invalid input: "+(char) next); }
			case 'n':
				// Only this one letter is consumed; format writes null, true and false as n, t and
				// f.
				advance();
				return null;
			case 't':
				advance();
				return makeBoolean(true);
			case 'f':
				advance();
				return makeBoolean(false);
			case '0': case '1': case '2': case '3': case '4':
				case '5': case '6': case '7': case '8': case '9':
			{
				// Digits accumulate in decimal; "305" builds 3, 30, then 305.
				long x = next-'0';
				advance();
				while (isDigit(next)) {
					x = x*10 + (next - '0');
					advance();
				}
				return makeLong(x);
			}
			default:
				throw new Exception("Invalid input: "+(char)next);
			}
		}
	}

	// -------------------- Parse --------------------

	// Parses s that holds a textual representation of a Value. 
	// Integers are returned as long Values.
	// Note that there is no built-in parser for doubles or binary strings

	private static Value parse(StringReader r) throws Exception {
		// The whole input must be one value; any char left after it raises "Expected EOF".
		Parser p = new Parser(r);
		Value ret = p.parse();
		if (!p.done()) throw new Exception("Expected EOF");
		return ret;
	}

	public static Value parse(String s) throws Exception {
		// Wraps the string in a reader for the private parse.
		return parse(new StringReader(s));
	}

	// -------------------- Format --------------------

	private static class Formatter {
		/**
		 * Text accumulates here across the recursive format calls; result returns it.
		 */
		StringWriter out;
		public Formatter() {
			out = new StringWriter();
		}
		public void format(Value v) {
			if (v == null) { out.write("n"); return; }
			if (v.isTrue()) { out.write("t"); return; }
			if (v.isFalse()) { out.write("f"); return; }
			if (v.isString()) {
				// Single quotes are used unless the string holds one, in which case double quotes
				// are used; parse accepts both.
				String quote = v.asString().indexOf('\'') < 0 ? "'" : "\"";
				out.write(quote);
				out.write(v.asString());
				out.write(quote);
				return;
			}
			if (v.isBinary()) {
				// Binary prints only its length, as in <bin3>, which parse has no case for.
				out.write("<bin"+v.asByteArray().length+">");
				return;
			}
			if (v.isLong()) {
				// Integers print in decimal, which parse reads back; doubles print via
				// Double.toString, which parse does not read.
				out.write(""+v.asLong());
				return;
			}
			if (v.isDouble()) {
				out.write(""+v.asDouble());
				return;
			}
			if (v.isArray()) {
				// Unset or null slots print as n.
				int len = v.size();
				if (len == 0) {
					out.write("[]");
					return;
				}
				out.write("[");
				for (int i = 0 ; i != len ; i++) {
					format(v.get(i));
					if (i != len - 1) out.write(",");
				}
				out.write("]");
				return;
			}
			if (v.isTable()) {
				// Entries print in Hashtable order with no spaces, as key:value pairs separated by
				// commas.
				Value ks[] = v.keys();
				int len = ks.length;
				if (len == 0) {
					out.write("{}");
					return;
				}
				out.write("{");
				for (int i = 0 ; i != len ; i++) {
					format(ks[i]);
					out.write(":");
					format(v.get(ks[i]));
					if (i != len - 1) out.write(",");
				}
				out.write("}");
				return;
			}
		}

		public String result() {
			return out.toString();
		}
	}

	// Returns a String formatting of v in the syntax read by parse().
	public static String format(Value v) {
		// A fresh Formatter per call keeps output from separate calls apart.
		Formatter f = new Formatter();
		f.format(v);
		return f.result();
	}

	// -------------------- IO --------------------

	// Read the Value in the specified file
	public static Value loadFile(String path) throws FileNotFoundException, IOException {
		// The file must start with one value in write's format; bytes after it are ignored.
		FileInputStream fileIn = new FileInputStream(path);
		DataInputStream in = new DataInputStream(fileIn);
		try {
			return read(in);
		} finally {
			// Closing the DataInputStream also closes fileIn, so the second close has nothing left
			// to do.
			in.close();
			fileIn.close();
		}
	}

	// Write the specified Value in the file.
	public static void saveFile(Value val, String path) throws FileNotFoundException, IOException {
		// Creates the file or truncates an existing one before writing the single value.
		FileOutputStream fileOut = new FileOutputStream(path);
		DataOutputStream out = new DataOutputStream(fileOut);
		try {
			write(val,out);
		} finally {
			out.close();
			fileOut.close();
		}
	}
}
