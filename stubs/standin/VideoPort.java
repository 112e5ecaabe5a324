/*
 * Stand-in for the BMC: the video port of the VideoProtocol family (7578, server ids 1 and 2) and
 * the serial console port (7579). It logs the client in, sends its picture as TakeScreen frames
 * (16 bpp as 5-5-5 RGB, 8 bpp as 3-3-2 RGB) or its console text, and echoes the keys typed on the
 * serial console.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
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

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/** One connection to the video or the serial console port. */
final class VideoPort {
	private static final int W = 1024, H = 768;
	/** The started sessions of every stand-in: for ActiveClients, the session limit, the write lock. */
	private static final List<VideoPort> SESSIONS = new ArrayList<>();

	private final StandInBmc bmc;
	private final OutputStream out;
	private final boolean serial;
	private final int id, ver;
	private String user = "";
	private volatile boolean paused, closed;
	private boolean writeLock;
	private int bpp;

	private VideoPort(Socket socket, StandInBmc bmc) throws IOException {
		this.bmc = bmc;
		out = socket.getOutputStream();
		serial = socket.getLocalPort() == 7579;
		id = bmc.getInt("id");
		ver = bmc.getInt("ver");
	}

	static void serve(Socket socket, StandInBmc bmc) throws Exception {
		VideoPort v = new VideoPort(socket, bmc);
		try {
			v.run(new DataInputStream(socket.getInputStream()));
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

	private void run(DataInputStream in) throws Exception {
		String what = serial ? "serial: " : "video: ", salt = null;
		byte[] challenge = null, head = new byte[24];
		boolean loggedIn = false, tokens = bmc.get("tokens").equals("on"), token = false;
		byte[] k = null;
		SecretKeySpec key = null;
		while (true) {
			try {
				in.readFully(head);
			} catch (EOFException e) { // the client closed, or only probed the port
				return;
			}
			ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
			byte[] d = new byte[h.getInt(10)];
			in.readFully(d);
			int cmd = h.getShort(14) & 0xFFFF;
			switch (cmd) {
			case 6: // device capabilities: reserved[1] = 1 asks the serial client for encryption
				bmc.print(what + "device capabilities");
				send(6, 0, new byte[] { 1, 0, 0, (byte) (serial ? bmc.getInt("serialcrypt") : 0) });
				break;
			case 7: // port capabilities: no clients, so the client keeps its own bpp
				bmc.print(what + "port capabilities");
				send(7, 0, new byte[] { 0, 0, 0, 0, (byte) (serial ? 0 : 16), 0, 0, 0 });
				break;
			case 0x17: // token from the token service
				token = tokens && bmc.tokens.contains(Logins.hex(d));
				bmc.print(what + "token " + (token ? "accepted" : "refused"));
				send(0x17, token ? 0 : 0x80A, d);
				if (!token)
					return;
				break;
			case 1: // challenge: id 1 uses the fixed salt, id 2 an MD5 salt (version 1: a DES salt)
				bmc.print(what + "challenge request");
				salt = id == 1 ? Logins.FIXED_SALT : ver == 1 ? Logins.md5Salt().substring(3, 5) : Logins.md5Salt();
				challenge = Logins.random(32);
				send(1, 0, challenge(d, salt, challenge));
				break;
			case 2: // login: user, digest
				int n = id == 1 ? 32 : 16;
				user = Logins.cString(Arrays.copyOf(d, n));
				loggedIn = token == tokens && Logins.check(bmc, user, Arrays.copyOfRange(d, n, n + 16), salt, challenge);
				send(2, loggedIn ? 0 : 0x80A, new byte[0]);
				if (!loggedIn)
					return;
				break;
			case 0x18: // serial encryption challenge; the key is derived from the user name
				k = Logins.random(32);
				send(0x18, 0, challenge(d, Logins.FIXED_SALT, k));
				bmc.print(what + "encryption on");
				break;
			case 3: // start: port, bpp, ...
				if (!loggedIn)
					return;
				bpp = d[2];
				boolean room;
				synchronized (SESSIONS) {
					room = peers().size() < bmc.getInt("sessions") && SESSIONS.add(this);
				}
				if (!room) {
					bmc.print(what + "start refused: " + bmc.get("sessions") + " sessions already");
					send(3, 0x80C, new byte[0]);
					return;
				}
				bmc.print(what + "start" + (serial ? "" : ", " + bpp + " bpp"));
				if (!serial)
					send(10, 0, new byte[9]); // an empty palette
				activeClients();
				if (serial)
					console(bmc.get("console").isEmpty() ? "Stand-in BMC serial console\r\nlogin: "
							: new String(Files.readAllBytes(Paths.get(bmc.get("console"))), StandardCharsets.ISO_8859_1));
				else
					new Thread(this::frames, "bmc-frames").start();
				break;
			case 0x11:
				bmc.print(what + "pause");
				paused = true;
				break;
			case 0x12:
				bmc.print(what + "resume");
				paused = false;
				break;
			case 5:
				bmc.print(what + "stop");
				return;
			case 0x15: // write lock: 0 release, else take if nobody holds it
				VideoPort owner;
				synchronized (SESSIONS) {
					if (d[0] == 0 || owner() == null)
						writeLock = d[0] != 0;
					owner = owner();
				}
				String name = owner == null ? "" : owner.user;
				bmc.print(what + (d[0] == 0 ? "write lock released" : "write lock requested") + ", owner '" + name + "'");
				send(22, 0, ByteBuffer.allocate(21).put((byte) (writeLock ? 1 : 0)).put(Arrays.copyOf(name.getBytes(), 16)).array());
				break;
			case 0x14: // key: 1, modifiers, 0, character; encrypted: 1, then Blowfish of the last three
				boolean encrypted = head[21] == 1;
				if (encrypted && key == null) // with tokens, the challenge data the token service gave for k
					key = new SecretKeySpec(Logins.digest(user, Logins.FIXED_SALT,
							tokens ? bmc.challenges.get(Logins.hex(Arrays.copyOf(k, 4))) : k), "Blowfish");
				if (encrypted) {
					Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
					cipher.init(Cipher.DECRYPT_MODE, key);
					d = ByteBuffer.allocate(4).put(d[0]).put(cipher.doFinal(d, 1, d.length - 1)).array();
				}
				char c = (char) (d[3] & 0xFF);
				if (c == 0)
					break; // key release
				bmc.print(what + "key " + (c < ' ' ? String.format("0x%02x", (int) c) : "'" + c + "'")
						+ (encrypted ? " (encrypted)" : ""));
				console(c == '\r' || c == '\n' ? "\r\n" : String.valueOf(c));
				break;
			default:
				bmc.print(what + "command 0x" + Integer.toHexString(cmd) + " not handled");
			}
		}
	}

	/** A challenge reply: for id 2 the user and salt fields, then the challenge. */
	private byte[] challenge(byte[] request, String salt, byte[] challenge) {
		if (id == 1)
			return challenge;
		return ByteBuffer.allocate(ver == 1 ? 56 : 60).put(Arrays.copyOf(request, 16))
				.put(Arrays.copyOf(salt.getBytes(StandardCharsets.US_ASCII), ver == 1 ? 8 : 12)).put(challenge).array();
	}

	/** The started sessions on this stand-in's port. Hold the SESSIONS lock. */
	private List<VideoPort> peers() {
		List<VideoPort> peers = new ArrayList<>();
		for (VideoPort v : SESSIONS)
			if (v.bmc == bmc && v.serial == serial)
				peers.add(v);
		return peers;
	}

	/** The session that holds the serial write lock, or null. Hold the SESSIONS lock. */
	private VideoPort owner() {
		for (VideoPort v : peers())
			if (v.writeLock)
				return v;
		return null;
	}

	/** Tells every started session on this port how many there are. */
	private void activeClients() {
		List<VideoPort> peers;
		synchronized (SESSIONS) {
			peers = peers();
		}
		bmc.print((serial ? "serial: " : "video: ") + peers.size() + " active clients");
		for (VideoPort v : peers)
			try {
				v.send(8, 0, new byte[] { (byte) peers.size(), (byte) (peers.size() >> 8), 0, 0 });
			} catch (IOException e) { // that session is ending
			}
	}

	private void console(String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.ISO_8859_1);
		send(19, 0, ByteBuffer.allocate(6 + b.length).order(ByteOrder.LITTLE_ENDIAN).putInt(b.length).putShort((short) 0).put(b).array());
	}

	/** Sends the picture while not paused: a first frame, then an XOR update whenever it changes. */
	private void frames() {
		try {
			int[] sent = null, words = null;
			FileTime shown = null;
			for (int frame = 1; !closed; Thread.sleep(100)) {
				String file = bmc.get("picture");
				FileTime t = file.isEmpty() ? null : Files.getLastModifiedTime(Paths.get(file));
				if (words == null || !Objects.equals(t, shown)) {
					words = words(picture(file), bpp);
					shown = t;
				}
				if (paused || Arrays.equals(words, sent))
					continue;
				frame(frame++, words, sent);
				sent = words;
			}
		} catch (Exception e) {
			if (!closed)
				bmc.print("video: frames ended: " + e);
		}
	}

	/** Sends RLE XOR when it is the smallest, else RLE, else raw pixels. */
	private void frame(int number, int[] words, int[] sent) throws IOException {
		int raw = words.length * 4, type = 3;
		byte[] data = null;
		if (sent != null) {
			int[] xor = new int[words.length];
			for (int i = 0; i < xor.length; i++)
				xor[i] = words[i] ^ sent[i];
			data = rle(xor);
		}
		if (data == null || data.length > raw) {
			data = rle(words);
			type = 2;
		}
		if (data.length > raw) {
			ByteBuffer b = ByteBuffer.allocate(raw);
			b.asIntBuffer().put(words);
			data = b.array();
			type = 0;
		}
		bmc.print("video: frame " + number + ", " + new String[] { "raw", "", "RLE", "RLE XOR" }[type] + ", "
				+ data.length + " bytes");
		ByteBuffer f = ByteBuffer.allocate(20 + data.length).order(ByteOrder.LITTLE_ENDIAN);
		f.putShort((short) W).putShort((short) H).put((byte) bpp).putInt(number).put((byte) 0).put((byte) type);
		send(4, 0, f.put((byte) 0).put((byte) 0).putInt(data.length).position(20).put(data).array());
	}

	/** The picture scaled to 1024x768; without a picture file, eight colour bars. */
	private static BufferedImage picture(String file) throws IOException {
		BufferedImage screen = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = screen.createGraphics();
		if (file.isEmpty())
			for (int i = 0; i < 8; i++) {
				g.setColor(new Color((i & 4) * 63, (i & 2) * 127, (i & 1) * 255));
				g.fillRect(i * W / 8, 0, W / 8, H);
			}
		else
			g.drawImage(ImageIO.read(new File(file)), 0, 0, W, H, null);
		g.dispose();
		return screen;
	}

	/** The pixels as the client reads them: each 32-bit word holds pixels x+1, x (or x+3 .. x). */
	private static int[] words(BufferedImage screen, int bpp) {
		int[] rgb = screen.getRGB(0, 0, W, H, null, 0, W), w = new int[W * H * bpp / 32];
		for (int i = 0; i < rgb.length; i++) {
			int r = rgb[i] >> 16 & 255, g = rgb[i] >> 8 & 255, b = rgb[i] & 255;
			int v = bpp == 16 ? r >> 3 << 10 | g >> 3 << 5 | b >> 3 : r >> 5 << 5 | g >> 5 << 2 | b >> 6;
			w[i * bpp / 32] |= v << i * bpp % 32;
		}
		return w;
	}

	/** Segments of n words then the control word n, or one word then 0x80000000 | n repeats. */
	private static byte[] rle(int[] w) {
		ByteBuffer out = ByteBuffer.allocate(w.length * 8 + 8);
		int from = 0;
		for (int i = 0, j; i < w.length; i = j) {
			for (j = i + 1; j < w.length && w[j] == w[i]; j++)
				;
			if (j - i < 3)
				continue;
			literal(out, w, from, i);
			out.putInt(w[i]).putInt(0x80000000 | j - i);
			from = j;
		}
		literal(out, w, from, w.length);
		return Arrays.copyOf(out.array(), out.position());
	}

	private static void literal(ByteBuffer out, int[] w, int from, int to) {
		for (int k = from; k < to; k++)
			out.putInt(w[k]);
		if (to > from)
			out.putInt(to - from);
	}

	/** Sends a packet with the 24-byte header, carrying the stand-in's server id and version. */
	private void send(int cmd, int status, byte[] data) throws IOException {
		ByteBuffer h = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
		h.put("REDIRECT".getBytes(StandardCharsets.US_ASCII)).putShort((short) 24).putInt(data.length);
		h.putShort((short) cmd).putShort((short) status).put((byte) 0).put((byte) id).put((byte) ver);
		synchronized (out) {
			out.write(h.array());
			out.write(data);
		}
	}
}
