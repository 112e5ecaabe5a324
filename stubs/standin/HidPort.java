/*
 * Stand-in for the BMC: the keyboard and mouse (HID) port, 5121. It logs the client in, then
 * prints every key and mouse report it receives and answers lock keys with their LED state.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class HidPort {
	/** The modifier bits' names, bit 0 first. */
	private static final String[] MODIFIERS = { "LeftCtrl", "LeftShift", "LeftAlt", "LeftGUI",
			"RightCtrl", "RightShift", "RightAlt", "RightGUI" };
	/** The names of usages 40 to 99. */
	private static final String[] NAMES = ("Enter Esc Backspace Tab Space - = [ ] \\ # ; ' ` , . /"
			+ " CapsLock F1 F2 F3 F4 F5 F6 F7 F8 F9 F10 F11 F12 PrintScreen ScrollLock Pause Insert"
			+ " Home PageUp Delete End PageDown Right Left Down Up NumLock KP/ KP* KP- KP+ KPEnter"
			+ " KP1 KP2 KP3 KP4 KP5 KP6 KP7 KP8 KP9 KP0 KP.").split(" ");

	static void serve(Socket socket, StandInBmc bmc) throws Exception {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		OutputStream out = socket.getOutputStream();
		int id = bmc.getInt("id");
		int userLen = id == 1 ? 32 : 16;
		int saltLen = bmc.getInt("ver") == 1 ? 8 : 12;
		String salt = id == 1 ? Logins.FIXED_SALT
				: saltLen == 8 ? Logins.md5Salt().substring(3, 5) : Logins.md5Salt();
		byte[] challenge = Logins.random(32);
		String user = null;
		boolean loggedIn = false, token = false;
		Cipher cipher = null;
		int leds = 0;
		byte[] signature = new byte[8];
		while (true) {
			try {
				in.readFully(signature);
			} catch (EOFException e) {
				bmc.print("HID connection closed");
				return;
			}
			if (new String(signature, StandardCharsets.US_ASCII).equals("HIDCMD  ")) {
				ByteBuffer h = read(in, 8);
				int cmd = h.getShort() & 0xffff;
				h.getShort();
				ByteBuffer d = read(in, h.getInt());
				switch (cmd) {
				case 102: // device capabilities; reserved[0] = 1 offers encryption
					reply(out, 102, 0, new byte[] { 1, 1, 0, 0, 0, (byte) bmc.getInt("hidcrypt"), 0, 0 });
					break;
				case 103: // port capabilities
					reply(out, 103, 0, new byte[8]);
					break;
				case 104: // challenge: user, salt, challenge (family 1: the challenge alone)
				case 107: // encryption challenge: the same layout, a new challenge
					if (cmd == 107)
						challenge = Logins.random(32);
					if (id == 1)
						reply(out, cmd, 0, challenge);
					else
						reply(out, cmd, 0, Arrays.copyOf(d.array(), userLen),
								Arrays.copyOf(salt.getBytes(StandardCharsets.US_ASCII), saltLen), challenge);
					if (cmd == 107)
						bmc.print("HID encryption on");
					break;
				case 115: // token login: user, token from the token service
					byte[] tokenUser = new byte[16], tokenBytes = new byte[20];
					d.get(tokenUser).get(tokenBytes);
					user = Logins.cString(tokenUser);
					loggedIn = token = bmc.tokens.contains(Logins.hex(tokenBytes));
					bmc.print("HID token " + (token ? "accepted" : "refused") + " for user '" + user + "'");
					reply(out, 115, token ? 0 : 0x504);
					if (!token)
						return;
					break;
				case 105: // login: user, digest
					byte[] name = new byte[userLen], digest = new byte[16];
					d.get(name).get(digest);
					user = Logins.cString(name);
					loggedIn = Logins.check(bmc, user, digest, salt, challenge);
					reply(out, 105, loggedIn ? 0 : 0x504);
					if (!loggedIn)
						return;
					break;
				case 100: // start: port, mode, reserved
					if (!loggedIn) {
						bmc.print("HID start refused: not logged in");
						return;
					}
					bmc.print("HID started, mouse " + (d.get(2) == 0 ? "absolute" : "relative"));
					reply(out, 100, 0, d.array());
					break;
				case 111: // mouse mode change, answered with 112 and HID status 0
					bmc.print("mouse mode " + (d.get(0) == 0 ? "absolute" : "relative"));
					reply(out, 112, 0, new byte[1]);
					break;
				default:
					bmc.print("unknown HID command " + cmd);
				}
			} else {
				ByteBuffer h = read(in, 24);
				byte[] d = read(in, h.getInt(4)).array();
				if (h.get(20) == 1) { // encrypted: the first byte is clear, the rest Blowfish
					if (cipher == null) { // keyed at the first use: with tokens the key's challenge
						// is the data the token service gave for the handle (its first 4 bytes)
						byte[] k = token ? bmc.challenges.get(Logins.hex(Arrays.copyOf(challenge, 4))) : challenge;
						cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
						cipher.init(Cipher.DECRYPT_MODE,
								new SecretKeySpec(Logins.digest(user, Logins.FIXED_SALT, k), "Blowfish"));
					}
					byte[] plain = cipher.doFinal(d, 1, d.length - 1);
					d = ByteBuffer.allocate(1 + plain.length).put(d[0]).put(plain).array();
				}
				if (h.get(9) == 0x30) {
					StringBuilder line = new StringBuilder("key: modifiers ");
					line.append(d[1] == 0 ? "none" : String.format("0x%02x", d[1] & 0xff));
					for (int i = 0; i < 8; i++)
						if ((d[1] & 1 << i) != 0)
							line.append(' ').append(MODIFIERS[i]);
					line.append(", keys");
					for (int i = 3; i < 9; i++)
						if (d[i] != 0)
							line.append(String.format(" 0x%02x %s", d[i] & 0xff, name(d[i])));
					bmc.print(d[3] == 0 ? line.append(" none").toString() : line.toString());
					int lock = d[3] == 83 ? 1 : d[3] == 57 ? 2 : d[3] == 71 ? 4 : 0;
					if (lock != 0) {
						leds ^= lock;
						ByteBuffer status = ByteBuffer.allocate(34).order(ByteOrder.LITTLE_ENDIAN);
						status.put("IUSB    ".getBytes(StandardCharsets.US_ASCII)).put(new byte[] { 1, 0, 32, 0 })
								.putInt(2).put(new byte[] { 0, 0x30, 0, (byte) 0x80 }).position(33);
						out.write(status.put((byte) leds).array());
						bmc.print(String.format("LED state 0x%02x sent", leds));
					}
				} else if (d[0] == 3)
					bmc.print("mouse relative: buttons " + d[1] + " move " + d[2] + "," + d[3]);
				else {
					ByteBuffer m = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
					int w = m.getShort(8), ht = m.getShort(10);
					bmc.print("mouse absolute: buttons " + d[1] + " at " + Math.round(m.getShort(4) * w / 32767.0)
							+ "," + Math.round(m.getShort(6) * ht / 32767.0) + " of " + w + "x" + ht);
				}
			}
		}
	}

	/** A key's name from its usage ID. */
	private static String name(int usage) {
		if (usage >= 4 && usage <= 29)
			return String.valueOf((char) ('A' + usage - 4));
		if (usage >= 30 && usage <= 39)
			return String.valueOf((usage - 29) % 10);
		return usage >= 40 && usage <= 99 ? NAMES[usage - 40] : "?";
	}

	private static ByteBuffer read(DataInputStream in, int n) throws IOException {
		byte[] b = new byte[n];
		in.readFully(b);
		return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** Sends a HID packet (header and data in one write). */
	private static void reply(OutputStream out, int cmd, int status, byte[]... parts) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (byte[] part : parts)
			data.write(part);
		ByteBuffer h = ByteBuffer.allocate(16 + data.size()).order(ByteOrder.LITTLE_ENDIAN);
		h.put("HIDCMD  ".getBytes(StandardCharsets.US_ASCII)).putShort((short) cmd).putShort((short) status);
		out.write(h.putInt(data.size()).put(data.toByteArray()).array());
	}
}
