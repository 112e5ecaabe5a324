/*
 * Stand-in for the BMC: the video port (7578) of the IVTP family, serverID 3 (AST2000) and 4
 * (AST2100), and the AST2100's RC4 key service (5555). It logs the client in, encodes its picture
 * into frames (RC4-encrypted for the AST2100, and on request for the AST2000), scaled to the size
 * the client asks for, and takes the engine settings, compression mode, scaling, pause and resume
 * commands. Not a BMC.
 */
package standin;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLSocket;

/** One video session: devcaps, login, then frames of the picture until the client goes. */
final class IvtpVideo {
	/** The logged-in sessions of every stand-in: for the session limit and ActiveClients. */
	private static final List<IvtpVideo> SESSIONS = new ArrayList<>();
	/** The keys the RC4 key service handed out, for the AST2100 session that awaits one. */
	private static final BlockingQueue<byte[]> KEYS = new LinkedBlockingQueue<>();
	/** The AST2000 client's built-in RC4 key. */
	private static final byte[] AST2000_KEY = "RC4_KEY_PLACEHOLDER".getBytes(StandardCharsets.US_ASCII);

	private final StandInBmc bmc;
	private final DataInputStream in;
	private final OutputStream out;
	private final int id;
	/** Type of the packet last received. */
	private int type;
	/**
	 * Engine settings: differential, DCT quality and table, sharp mode, sharp quality and table,
	 * compression mode, hardware cursor off (and for serverID 4 RC4 enable and reset).
	 */
	private volatile byte[] settings = { 0, 16, 4, 0, 16, 4, 2, 0, 1, 0 };
	/** Paused by the client; a new frame is due (new picture or settings, resumed). */
	private volatile boolean paused, due = true, closed;
	/** The session's RC4 key (serverID 4). */
	private byte[] key;
	/** The destination size the client scales the screen to, width and height; null: none. */
	private volatile short[] scaling;

	private IvtpVideo(Socket socket, StandInBmc bmc) throws IOException {
		this.bmc = bmc;
		in = new DataInputStream(socket.getInputStream());
		out = socket.getOutputStream();
		id = bmc.getInt("id");
	}

	static void serve(Socket socket, StandInBmc bmc) throws Exception {
		IvtpVideo v = new IvtpVideo(socket, bmc);
		try {
			v.run();
		} catch (EOFException e) { // the client closed, or only probed the port
		} finally {
			v.closed = true;
			boolean started;
			synchronized (SESSIONS) {
				started = SESSIONS.remove(v);
			}
			if (started)
				v.activeClients();
		}
	}

	/** The RC4 key service: over SSL, a fresh random 16-byte key, acknowledged with a byte 1. */
	static void serveKey(Socket socket, StandInBmc bmc) throws Exception {
		SSLSocket ssl = TokenService.ssl(socket);
		byte[] key = Logins.random(16);
		ssl.getOutputStream().write(key);
		boolean ack = ssl.getInputStream().read() == 1;
		bmc.print("RC4 key service (" + ssl.getSession().getProtocol() + "): key " + Logins.hex(key)
				+ (ack ? " acknowledged" : " not acknowledged"));
		if (ack)
			KEYS.add(key);
	}

	private ByteBuffer read(int n) throws IOException {
		byte[] b = new byte[n];
		in.readFully(b);
		return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** Reads an IVTP packet (u8 type, u32 size, u16 status, data) and returns its data. */
	private ByteBuffer receive() throws IOException {
		ByteBuffer header = read(7);
		type = header.get(0);
		return read(header.getInt(1));
	}

	private synchronized void send(int type, int status, byte... data) throws IOException {
		ByteBuffer p = ByteBuffer.allocate(7 + data.length).order(ByteOrder.LITTLE_ENDIAN);
		out.write(p.put((byte) type).putInt(data.length).putShort((short) status).put(data).array());
	}

	/** The logged-in sessions of this stand-in. */
	private List<IvtpVideo> peers() {
		List<IvtpVideo> peers = new ArrayList<>();
		synchronized (SESSIONS) {
			for (IvtpVideo v : SESSIONS)
				if (v.bmc == bmc)
					peers.add(v);
		}
		return peers;
	}

	/** Tells every session how many there are. */
	private void activeClients() {
		List<IvtpVideo> peers = peers();
		bmc.print("video: " + peers.size() + " active clients");
		for (IvtpVideo v : peers)
			try {
				v.send(0x33, 0, (byte) peers.size());
			} catch (IOException e) { // that session is ending
			}
	}

	/** DeviceCapabilities in the VideoProtocol header, answered with the switch to IVTP. */
	private void run() throws Exception {
		read(read(24).getInt(10));
		boolean full = peers().size() >= bmc.getInt("sessions");
		bmc.print("video: device capabilities" + (full ? ", session limit reached" : ""));
		ByteBuffer caps = ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN);
		caps.put("REDIRECT".getBytes(StandardCharsets.US_ASCII)).putShort((short) 24).putInt(4).putShort((short) 6);
		out.write(caps.put(19, (byte) id).put(26, (byte) 1).put(27, (byte) (full ? 1 : 0)).array());
		if (full || !login())
			return;
		synchronized (SESSIONS) {
			SESSIONS.add(this);
		}
		KEYS.clear();
		activeClients();
		if (id == 4 && (key = KEYS.poll(10, TimeUnit.SECONDS)) == null) {
			bmc.print("video: no RC4 key fetched");
			return;
		}
		new Thread(this::frames, "bmc-frames").start();
		commands();
	}

	/** ServerInfo, then the token (when the token service runs), challenge and login. */
	private boolean login() throws Exception {
		send(0x34, 0, (byte) id, (byte) bmc.getInt("ver"));
		ByteBuffer p = receive();
		boolean tokens = bmc.get("tokens").equals("on"), token = false;
		if (type == 0x3A) { // token from the token service
			byte[] t = new byte[20];
			p.get(t);
			token = tokens && bmc.tokens.contains(Logins.hex(t));
			bmc.print("video: token " + (token ? "accepted" : "refused"));
			send(0x3A, token ? 0 : 2, t);
			if (!token)
				return false;
			p = receive();
		}
		byte[] user = new byte[16];
		p.get(user);
		String salt = Logins.md5Salt();
		byte[] challenge = Logins.random(32);
		ByteBuffer c = ByteBuffer.allocate(60).put(user).put(salt.getBytes(StandardCharsets.US_ASCII)).put(challenge);
		send(1, 0, c.array());
		p = receive();
		byte[] digest = new byte[16];
		p.get(user).get(digest);
		boolean ok = token == tokens && Logins.check(bmc, Logins.cString(user), digest, salt, challenge);
		if (!ok)
			send(2, 2);
		return ok;
	}

	/** Engine settings, scaling, pause and resume, until the client goes. */
	private void commands() throws IOException {
		while (true) {
			ByteBuffer p = receive();
			if (type == 0x29)
				send(0x29, 0, Arrays.copyOf(settings, 8));
			else if (type == 0x28) {
				byte[] s = settings.clone();
				p.get(s, 0, Math.min(p.remaining(), s.length));
				settings = s;
				due = true;
				bmc.print(String.format("video: engine settings: differential %d, quality %d, table %d, sharp mode %d,"
						+ " sharp quality %d, sharp table %d, compression mode %d, hardware cursor off %d"
						+ (p.capacity() > 8 ? ", RC4 %d, RC4 reset %d" : ""), s[0], s[1], s[2], s[3], s[4], s[5],
						s[6], s[7], s[8], s[9]));
			} else if (type == 0x32) {
				bmc.print(String.format("video: scaling to %dx%d, filters %08x %08x %08x %08x, method %d",
						p.getShort(18), p.getShort(20), p.getInt(0), p.getInt(4), p.getInt(8), p.getInt(12), p.getShort(16)));
				scaling = new short[] { p.getShort(18), p.getShort(20) };
			} else if (type == 0x0D || type == 0x0E) {
				paused = type == 0x0D;
				due = true;
				bmc.print("video: " + (paused ? "paused" : "resumed"));
			} else if (type == 0x21)
				bmc.print("video: mouse mode request");
			else
				bmc.print("video: packet type " + type + " of " + p.capacity() + " bytes");
		}
	}

	/**
	 * Sends the picture while not paused: a frame at the start, when the picture file, the scaling
	 * or the engine settings change and on resume; a blank screen when there is no picture. With
	 * <code>--fragment</code> a frame goes in fragments of at most that many bytes.
	 */
	private void frames() {
		try {
			IvtpEncoder encoder = null;
			FileTime shown = FileTime.fromMillis(0);
			short[] scaled = null;
			Cipher rc4 = null;
			for (int n = 1; !closed; Thread.sleep(100)) {
				String file = bmc.get("picture");
				FileTime t = file.isEmpty() ? null : Files.getLastModifiedTime(Paths.get(file));
				if (!Objects.equals(t, shown) || scaled != scaling) {
					BufferedImage p = t == null ? null : ImageIO.read(new File(file));
					scaled = scaling;
					encoder = p == null ? null : encoder(p.getSubimage(0, 0, p.getWidth() & ~15, p.getHeight() & ~15), scaled);
					shown = t;
					due = true;
				}
				if (paused || !due)
					continue;
				due = false;
				if (encoder == null) {
					bmc.print("video: blank screen");
					send(0x0F, 0);
					continue;
				}
				byte[] s = settings, frame = id == 3 ? encoder.ast2000(s, n) : encoder.ast2100(s, n, rc4 == null);
				if (id == 4) { // the first frame resets RC4 to the key, later frames continue its stream
					if (rc4 == null) {
						rc4 = Cipher.getInstance("ARCFOUR");
						rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
					}
					rc4.update(frame, 125, frame.length - 125, frame, 125);
				}
				boolean crypt = id == 3 && bmc.getInt("rc4") == 1;
				if (crypt) { // the client's key, from the start of its stream in every frame
					Cipher c = Cipher.getInstance("ARCFOUR");
					c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AST2000_KEY, "ARCFOUR"));
					c.update(frame, 123, frame.length - 123, frame, 123);
					frame[92] = frame[93] = 1;
				}
				bmc.print("video: frame " + n + ", " + (id == 3 ? "4:2:0" + (crypt ? ", RC4" : "") : "4:4:4, " + encoder.vq + " VQ blocks, RC4")
						+ ", mode " + s[6] + ", table " + s[2] + ", quality " + s[1] + ", " + frame.length + " bytes"
						+ (scaled == null ? "" : ", " + encoder.sourceWidth + "x" + encoder.sourceHeight + " scaled to "
								+ encoder.width + "x" + encoder.height));
				int size = bmc.getInt("fragment") > 0 ? bmc.getInt("fragment") : frame.length;
				for (int at = 0, number = 0; at < frame.length; at += size, number++) {
					int end = Math.min(at + size, frame.length); // the last fragment has the high bit
					ByteBuffer fragment = ByteBuffer.allocate(2 + end - at).order(ByteOrder.LITTLE_ENDIAN);
					send(5, 0, fragment.putShort((short) (end == frame.length ? 0x8000 | number : number)).put(frame, at, end - at).array());
				}
				if (n++ == 1)
					cursor();
			}
		} catch (Exception e) {
			if (!closed)
				bmc.print("video: frames ended: " + e);
		}
	}

	/**
	 * A monochrome arrow at the top left: black outline, white inside, the rest transparent; with
	 * <code>--cursor=colour</code> a colour one (alpha, R, G, B in 4 bits each) whose outline is
	 * orange at alpha 8 of 15.
	 */
	private void cursor() throws IOException {
		boolean colour = bmc.get("cursor").equals("colour");
		int[] pixels = colour ? new int[] { 0, 0x8F80, 0xFFFF } : new int[] { 0x8000, 0, 0xFFF }; // outside, outline, inside
		ByteBuffer c = ByteBuffer.allocate(57 + 8192).order(ByteOrder.LITTLE_ENDIAN);
		c.putInt(41, colour ? 1 : 0).putInt(45, 1);
		for (int y = 0; y < 64; y++)
			for (int x = 0; x < 64; x++)
				c.putShort(57 + 2 * (y * 64 + x), (short) pixels[x > y || y > 11 ? 0 : x == 0 || x == y || y == 11 ? 1 : 2]);
		send(0x30, 0, c.array());
	}

	/** An encoder for the picture, scaled to the size the client asked for, if it did. */
	private IvtpEncoder encoder(BufferedImage picture, short[] scaling) {
		if (scaling == null)
			return new IvtpEncoder(picture, id == 4, picture.getWidth(), picture.getHeight());
		BufferedImage scaled = new BufferedImage(scaling[0], scaling[1], BufferedImage.TYPE_INT_RGB);
		Graphics2D g = scaled.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(picture, 0, 0, scaling[0], scaling[1], null);
		g.dispose();
		return new IvtpEncoder(scaled, id == 4, picture.getWidth(), picture.getHeight());
	}
}
