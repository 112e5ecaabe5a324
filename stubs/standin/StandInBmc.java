/*
 * Stand-in for the BMC (the server's management controller) that this library talks to.
 * It is not a BMC: it speaks the library's ports on this machine so that the library can be
 * run and tested. It prints a line for everything it receives.
 */
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stand-in BMC's main program. Options are <code>--name=value</code>; see {@link #SETTINGS}.
 * Tests start it with {@link #start(String...)} and read what it printed with {@link #lines()}.
 */
public final class StandInBmc {

	/** The settings and their defaults. */
	public static final String[][] SETTINGS = {
		{ "host", "127.0.0.1", "address to listen on" },
		{ "id", "2", "server family: 1 or 2 (VideoProtocol), 3 (AST2000), 4 (AST2100)" },
		{ "ver", "2", "server version" },
		{ "user", "admin", "user name it accepts" },
		{ "password", "admin", "password it accepts" },
		{ "picture", "", "PNG file the remote screen shows" },
		{ "sessions", "4", "maximum number of video sessions" },
		{ "console", "", "text file the serial console (7579) sends first (default: a banner)" },
		{ "serialcrypt", "0", "1: the serial console asks for Blowfish encryption of typed keys" },
		{ "hidcrypt", "1", "1: the HID port offers Blowfish encryption of key and mouse reports; 0: it does not" },
		{ "tokens", "off", "on: run the token service (5556); the other ports then take only its tokens" },
		{ "keystore", "target/standin-bmc.p12", "PKCS12 store (password standin) of the SSL key pair; made if missing" },
		{ "fragment", "0", "largest IVTP video fragment in bytes (serverID 3 and 4); 0: a frame is one fragment" },
		{ "rc4", "0", "1: the AST2000 (serverID 3) frames are RC4-encrypted with the client's built-in key" },
		{ "cursor", "mono", "colour: the IVTP family's cursor is a colour arrow with a half-transparent outline" },
		{ "floppy", "yes", "no: the floppy port answers that the host does not support floppy redirection" },
		{ "scsi", "", "more SCSI command blocks (hex, comma-separated) the media ports send after their reads" },
	};

	/** What a port does with each connection it accepts. */
	public interface Port {
		void serve(Socket socket, StandInBmc bmc) throws Exception;
	}

	private final Map<String, String> settings = new HashMap<>();
	private final List<ServerSocket> listeners = new ArrayList<>();
	private final List<Thread> accepting = new ArrayList<>();
	private final List<Socket> connections = Collections.synchronizedList(new ArrayList<>());
	private final List<String> printed = Collections.synchronizedList(new ArrayList<>());
	private volatile boolean stopped;

	/** The tokens the token service issued (hex), and its challenge data by session handle (hex). */
	final Set<String> tokens = ConcurrentHashMap.newKeySet();
	final Map<String, byte[]> challenges = new ConcurrentHashMap<>();

	private StandInBmc(String... args) {
		for (String[] s : SETTINGS)
			settings.put(s[0], s[1]);
		for (String arg : args) {
			int eq = arg.indexOf('=');
			if (!arg.startsWith("--") || eq < 0 || !settings.containsKey(arg.substring(2, eq)))
				throw new IllegalArgumentException("Unknown option: " + arg);
			settings.put(arg.substring(2, eq), arg.substring(eq + 1));
		}
	}

	/** Starts a stand-in with the given options. */
	public static StandInBmc start(String... args) throws Exception {
		StandInBmc bmc = new StandInBmc(args);
		if (bmc.getInt("id") == 4 || bmc.get("tokens").equals("on"))
			TokenService.keys(bmc);
		bmc.listen(7578, bmc.getInt("id") >= 3 ? IvtpVideo::serve : VideoPort::serve);
		if (bmc.getInt("id") == 4)
			bmc.listen(5555, IvtpVideo::serveKey);
		bmc.listen(7579, VideoPort::serve);
		bmc.listen(5121, HidPort::serve);
		bmc.listen(5120, MediaPort::serve);
		bmc.listen(5123, MediaPort::serve);
		if (bmc.get("tokens").equals("on"))
			bmc.listen(5556, TokenService::serve);
		return bmc;
	}

	public static void main(String[] args) throws Exception {
		if (args.length > 0 && args[0].equals("--help")) {
			for (String[] s : SETTINGS)
				System.out.println("--" + s[0] + "=" + s[2] + " (default " + s[1] + ")");
			return;
		}
		start(args);
		Thread.currentThread().join(); // the listeners are daemon threads: serve until killed
	}

	/** A setting's value. */
	public String get(String name) {
		return settings.get(name);
	}

	public int getInt(String name) {
		return Integer.parseInt(settings.get(name));
	}

	/** Prints a line and keeps it for {@link #lines()}. */
	public void print(String line) {
		printed.add(line);
		System.out.println("[BMC] " + line);
	}

	/** Every line printed so far. */
	public List<String> lines() {
		synchronized (printed) {
			return new ArrayList<>(printed);
		}
	}

	/** Waits up to ten seconds for a printed line that contains <code>text</code>. */
	public String waitFor(String text) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			for (String line : lines())
				if (line.contains(text))
					return line;
			Thread.sleep(50);
		}
		return null;
	}

	/** Listens on a port, serving each connection in its own thread. */
	public void listen(int port, Port handler) throws IOException {
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new java.net.InetSocketAddress(InetAddress.getByName(get("host")), port));
		listeners.add(server);
		Thread t = new Thread(() -> {
			while (!stopped) {
				try {
					Socket s = server.accept();
					connections.add(s);
					new Thread(() -> {
						try {
							handler.serve(s, this);
						} catch (Exception e) {
							if (!stopped)
								print("port " + port + ": connection ended: " + e);
						} finally {
							connections.remove(s);
							try {
								s.close();
							} catch (IOException e) {
							}
						}
					}, "bmc-" + port).start();
				} catch (IOException e) {
					if (!stopped)
						print("port " + port + ": " + e);
				}
			}
		}, "bmc-listen-" + port);
		t.setDaemon(true);
		t.start();
		accepting.add(t);
	}

	/** Closes every port and connection. */
	public void stop() {
		stopped = true;
		for (ServerSocket s : listeners)
			try {
				s.close();
			} catch (IOException e) {
			}
		// a port is free again only once the thread blocked in its accept has left it
		for (Thread t : accepting)
			try {
				t.join();
			} catch (InterruptedException e) {
			}
		synchronized (connections) {
			for (Socket s : connections)
				try {
					s.close();
				} catch (IOException e) {
				}
		}
	}
}
