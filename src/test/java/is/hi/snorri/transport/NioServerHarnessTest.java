/*
 * Runs a real NioServerHarness on a loopback port and drives it with plain blocking sockets.
 * EchoHarness records handler callbacks as strings in a blocking queue that the test thread drains
 * with next(), so each test checks both the bytes that come back and the order of connect, closing
 * and disconnect events. Every test starts serve on a daemon thread, retries connecting until it
 * has bound, and calls kill at the end. The last test shows that kill ends serve and that a second
 * harness can then bind the same port.
 */
package is.hi.snorri.transport;

import static org.junit.Assert.*;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class NioServerHarnessTest {

	/** Echoes each Value; the string 'bye' makes the handler close the connection instead. */
	static class EchoHarness extends NioServerHarness {
		/**
		 * Handler callbacks add to this queue and the test thread takes from it, so it needs to be
		 * a thread-safe queue.
		 */
		final BlockingQueue<String> theEvents = new LinkedBlockingQueue<String>();
		/**
		 * Keeps the largest getThreadCount seen inside any onValueReceived; the pipelined test
		 * checks that it stays within setMaxThreads.
		 */
		volatile int theMostThreads = 0;

		public NioHandler newNioHandler() {
			return new NioHandler() {
				// isBusy is true only while onValueReceived runs, so a second call on the same
				// handler starting before the first returns adds "overlap" and breaks the event
				// order the tests assert.
				boolean isBusy = false;

				public void onConnect() {
					theEvents.add("connect");
				}

				public void onDisconnect() {
					theEvents.add("disconnect");
				}

				public void onValueReceived(Value val) {
					if (isBusy) theEvents.add("overlap");
					isBusy = true;
					theMostThreads = Math.max(theMostThreads, getHarness().getThreadCount());
					if (Value.makeString("bye").equals(val)) {
						// For "bye", close runs as a queued action rather than inline, and the
						// tests expect "closing" between "connect" and "disconnect".
						queueAction(new NioHandlerAction() {
							public void run() {
								theEvents.add("closing");
								close();
							}
						});
					} else {
						try {
							send(val);
							flush();
						} catch (Exception e) {
							// A send failure becomes an event instead of an exception, so the next
							// assertEquals on next() fails showing the exception text.
							theEvents.add(e.toString());
						}
					}
					isBusy = false;
				}
			};
		}

		String next() throws InterruptedException {
			// Returns null when no event arrives within 10 seconds, so a missing event fails the
			// assertion instead of hanging the test.
			return theEvents.poll(10, TimeUnit.SECONDS);
		}
	}

	/**
	 * Port 0 lets the system choose a free port; the socket is closed again so that serve can bind
	 * that port.
	 */
	static int freePort() throws IOException {
		ServerSocket aSocket = new ServerSocket(0);
		int aPort = aSocket.getLocalPort();
		aSocket.close();
		return aPort;
	}

	static Thread start(final NioServerHarness aHarness, final int aPort) {
		Thread aThread = new Thread() {
			public void run() {
				try {
					aHarness.serve(aPort);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// A daemon thread cannot keep the JVM running if serve does not return.
		aThread.setDaemon(true);
		aThread.start();
		return aThread;
	}

	/** serve() binds in its own thread, so this tries for a while. */
	static Socket connect(int aPort) throws Exception {
		// A refused connect is retried every 50 ms, and attempt 100 rethrows, so it waits about
		// 100 × 50 ms = 5 seconds in all.
		for (int i = 0; ; i++) {
			try {
				Socket aSocket = new Socket(InetAddress.getLoopbackAddress(), aPort);
				// The 10 second read timeout turns a reply that never arrives into an exception
				// instead of a hang.
				aSocket.setSoTimeout(10000);
				return aSocket;
			} catch (ConnectException e) {
				if (i == 100) throw e;
				Thread.sleep(50);
			}
		}
	}

	static void assertEcho(Socket aSocket, String... theTexts) throws Exception {
		DataOutputStream out = new DataOutputStream(aSocket.getOutputStream());
		DataInputStream in = new DataInputStream(aSocket.getInputStream());
		for (String aText : theTexts) {
			Value aValue = Value.parse(aText);
			Value.write(aValue, out);
			// Each Value is read back before the next is written, so this checks one round trip at
			// a time.
			assertEquals(aValue, Value.read(in));
		}
	}

	@Test(timeout = 60000)
	public void echoServer() throws Exception {
		EchoHarness aHarness = new EchoHarness();
		int aPort = freePort();
		start(aHarness, aPort);
		Socket aSocket = connect(aPort);
		// Covers a nested array and table, a number too big for an int, null and an empty array.
		assertEcho(aSocket, "[1,'two',{'k':-300}]", "12345678901", "n", "[]");
		aSocket.close();
		// Events are read only after the client closes, because "disconnect" follows that close.
		assertEquals("connect", aHarness.next());
		assertEquals("disconnect", aHarness.next());

		aSocket = connect(aPort);
		Value.write(Value.makeString("bye"), new DataOutputStream(aSocket.getOutputStream()));
		// "bye" gets no echo: the first read sees end of stream once the server has closed its
		// side.
		assertEquals(-1, aSocket.getInputStream().read());
		assertEquals("connect", aHarness.next());
		assertEquals("closing", aHarness.next());
		assertEquals("disconnect", aHarness.next());
		aSocket.close();
		aHarness.kill();
	}

	@Test(timeout = 120000)
	public void pipelinedRepliesComeBackInOrder() throws Exception {
		EchoHarness aHarness = new EchoHarness();
		aHarness.setMaxThreads(4);
		int aPort = freePort();
		start(aHarness, aPort);
		Socket aSocket = connect(aPort);
		// All 20000 requests go through buffered streams before any reply is read, so many Values
		// reach the server together and up to four threads handle them; element 0 of each reply
		// must still count up from 0.
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(aSocket.getOutputStream()));
		DataInputStream in = new DataInputStream(new BufferedInputStream(aSocket.getInputStream()));
		int aCount = 20000;
		for (int i = 0; i != aCount; i++) {
			Value.write(Value.parse("[" + i + ",'some payload " + i + "']"), out);
		}
		out.flush();
		for (int i = 0; i != aCount; i++) {
			assertEquals(Value.makeInt(i), Value.read(in).get(0));
		}
		aSocket.close();
		assertEquals("connect", aHarness.next());
		assertEquals("disconnect", aHarness.next());
		assertTrue(aHarness.theMostThreads <= 4);
		assertEquals(0, aHarness.getWaitingCount());
		aHarness.kill();
	}

	@Test(timeout = 60000)
	public void killEndsServeAndFreesThePort() throws Exception {
		EchoHarness aHarness = new EchoHarness();
		int aPort = freePort();
		Thread aThread = start(aHarness, aPort);
		connect(aPort).close();
		assertEquals("connect", aHarness.next());
		assertEquals("disconnect", aHarness.next());
		aHarness.kill();
		// Waits at most 5 seconds for serve to return after kill.
		aThread.join(5000);
		assertFalse(aThread.isAlive());

		// A second harness binding the same port shows that kill released it.
		EchoHarness aSecond = new EchoHarness();
		start(aSecond, aPort);
		Socket aSocket = connect(aPort);
		assertEcho(aSocket, "'again'");
		aSocket.close();
		aSecond.kill();
	}
}
