// Example of the library from a user's side: an echo server, and a client that sends lines of Value text.
//   java -cp target/classes example/Echo.java server PORT
//   java -cp target/classes example/Echo.java client PORT [HOST]
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.Socket;

import is.hi.snorri.transport.NioHandler;
import is.hi.snorri.transport.NioServerHarness;
import is.hi.snorri.transport.Value;

/**
 * Both modes read the port from args[1] before args[0] is checked, so with fewer than two
 * arguments main fails with an ArrayIndexOutOfBoundsException before it opens anything.
 */
public class Echo {

	public static void main(String[] args) throws Exception {
		int aPort = Integer.parseInt(args[1]);
		if (args[0].equals("server")) {
			NioServerHarness aHarness = new NioServerHarness() {
				public NioHandler newNioHandler() {
					// Each handler from newNioHandler writes every received Value straight back
					// and flushes it, so a client gets each Value it sent returned unchanged.
					return new NioHandler() {
						public void onConnect() {
							System.out.println("connect " + getChannel().socket().getRemoteSocketAddress());
						}

						public void onDisconnect() {
							System.out.println("disconnect");
						}

						public void onValueReceived(Value val) {
							try {
								send(val);
								flush();
							} catch (Exception e) {
								// A failed send prints the trace and closes that connection, which
								// the harness reports through onDisconnect.
								e.printStackTrace();
								close();
							}
						}
					};
				}
			};
			System.out.println("serving on port " + aPort);
			aHarness.serve(aPort);
			return;
		}
		// A third argument names the host; without one the client connects to localhost.
		Socket aSocket = new Socket(args.length > 2 ? args[2] : "localhost", aPort);
		DataOutputStream out = new DataOutputStream(aSocket.getOutputStream());
		DataInputStream in = new DataInputStream(aSocket.getInputStream());
		BufferedReader aLines = new BufferedReader(new InputStreamReader(System.in));
		String aLine;
		while ((aLine = aLines.readLine()) != null) {
			Value aValue;
			try {
				aValue = Value.parse(aLine);
			} catch (Exception e) {
				System.out.println("error: " + e);
				continue;
			}
			Value.write(aValue, out);
			// One reply is read for each Value written before the next line is read, which keeps
			// every printed reply paired with its request.
			System.out.println(Value.format(Value.read(in)));
		}
		aSocket.close();
	}
}
