/*
 * Stand-in for the BMC: the CD-ROM (5120) and floppy (5123) ports. It is not a BMC: it answers
 * the client's redirection, then acts as the managed host using the redirected drive, sending
 * SCSI commands that the client's native library answers, and prints what it read and wrote.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** One redirected CD-ROM or floppy drive, seen from the managed host. */
final class MediaPort {
	/** The drives a session holds, as (stand-in, port). */
	private static final Set<List<Object>> HELD = ConcurrentHashMap.newKeySet();

	private final StandInBmc bmc;
	private final boolean cd;
	private final String name;
	private final int sector;
	private final DataInputStream in;
	private final OutputStream out;
	private int tag;

	private MediaPort(Socket socket, StandInBmc bmc) throws Exception {
		this.bmc = bmc;
		cd = socket.getLocalPort() == 5120;
		name = cd ? "cdrom" : "floppy";
		sector = cd ? 2048 : 512;
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		out = socket.getOutputStream();
	}

	static void serve(Socket socket, StandInBmc bmc) throws Exception {
		MediaPort m = new MediaPort(socket, bmc);
		if (bmc.get("tokens").equals("on")) {
			byte[] token = new byte[20];
			m.in.readFully(token);
			boolean ok = bmc.tokens.contains(Logins.hex(token));
			bmc.print(m.name + ": token " + (ok ? "accepted" : "refused"));
			if (!ok)
				return;
		}
		List<Object> drive = Arrays.asList(bmc, socket.getLocalPort());
		int status = !m.cd && bmc.get("floppy").equals("no") ? 3 : HELD.add(drive) ? 1 : 2;
		bmc.print(m.name + ": redirection " + new String[] { "accepted", "refused: in use",
				"refused: not supported" }[status - 1]);
		m.out.write(m.packet(new byte[] { (byte) 0xF1, (byte) status }, 0, new byte[0]));
		if (status != 1)
			return;
		try {
			m.host();
		} finally {
			HELD.remove(drive);
		}
	}

	/** The host's side: an INQUIRY, answered by the client's library or, in NFS mode, not at all. */
	private void host() throws Exception {
		out.write(packet(new byte[] { 0x12, 0, 0, 0, 36, 0 }, 36, new byte[0]));
		ByteBuffer p = receive();
		if ((p.get(41) & 0xFF) == 0xF0) {
			nfs(new String(p.array(), 61, p.limit() - 61, StandardCharsets.UTF_8));
			return;
		}
		use(data("INQUIRY", p));
		while (in.read() >= 0)
			;
		bmc.print(name + ": client stopped");
	}

	/** Reads the drive's size and first volume sector, writes and reads back a floppy sector. */
	private void use(byte[] d) throws Exception {
		if (d == null)
			return;
		bmc.print(name + ": INQUIRY: vendor '" + new String(d, 8, 8).trim() + "' product '"
				+ new String(d, 16, 16).trim() + "'");
		d = command("READ CAPACITY", new byte[] { 0x25, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, 8, new byte[0]);
		if (d == null)
			return;
		ByteBuffer cap = ByteBuffer.wrap(d);
		long sectors = (cap.getInt(0) & 0xFFFFFFFFL) + 1;
		bmc.print(name + ": capacity " + sectors + " sectors of " + cap.getInt(4) + " bytes");
		d = command("READ(10)", read10(0x28, cd ? 16 : 0), sector, new byte[0]);
		if (d != null)
			label(d);
		if (!cd) {
			int last = (int) sectors - 1;
			byte[] written = String.format("%-512s", "written by the stand-in BMC to sector " + last)
					.getBytes(StandardCharsets.US_ASCII);
			if (command("WRITE(10)", read10(0x2A, last), 0, written) != null) {
				d = command("READ(10)", read10(0x28, last), sector, new byte[0]);
				bmc.print(name + ": wrote sector " + last + ", read back "
						+ (Arrays.equals(d, written) ? "the same" : "something else"));
			}
		}
		for (String cdb : bmc.get("scsi").split(",")) {
			d = cdb.isEmpty() ? null : command("command " + cdb, HexFormat.of().parseHex(cdb), 0, new byte[0]);
			if (d != null)
				bmc.print(name + ": command " + cdb + " answered " + d.length + " bytes "
						+ HexFormat.of().formatHex(d, 0, Math.min(d.length, 36)));
		}
	}

	/** NFS mode: the host opens the image itself and drains the client's continue packets. */
	private void nfs(String path) throws Exception {
		bmc.print(name + ": NFS image '" + path + "'");
		try (RandomAccessFile image = new RandomAccessFile(path, "r")) {
			byte[] d = new byte[sector];
			image.seek(cd ? 16 * 2048 : 0);
			image.readFully(d);
			label(d);
		} catch (Exception e) {
			bmc.print(name + ": cannot read image: " + e);
		}
		int continues = 0;
		try {
			while (true)
				if ((receive().get(41) & 0xFF) == 0xF4)
					continues++;
		} catch (EOFException e) {
			bmc.print(name + ": client stopped after " + continues + " continue packets");
		}
	}

	/** Prints the volume label of an ISO-9660 primary volume descriptor or a FAT boot sector. */
	private void label(byte[] d) {
		if (cd && d[0] == 1 && new String(d, 1, 5).equals("CD001"))
			bmc.print(name + ": volume label '" + new String(d, 40, 32).trim() + "'");
		else if (!cd && (d[510] & 0xFF) == 0x55 && (d[511] & 0xFF) == 0xAA)
			bmc.print(name + ": boot sector OEM '" + new String(d, 3, 8).trim() + "' volume label '"
					+ (d[38] == 0x29 ? new String(d, 43, 11).trim() : "") + "'");
		else
			bmc.print(name + ": no volume descriptor found");
	}

	private static byte[] read10(int opcode, int lba) {
		return ByteBuffer.allocate(10).put((byte) opcode).put((byte) 0).putInt(lba).put((byte) 0)
				.putShort((short) 1).array();
	}

	/** Sends a command and returns the reply's data, or null (printed) when it failed. */
	private byte[] command(String what, byte[] cdb, int expected, byte[] data) throws Exception {
		out.write(packet(cdb, expected, data));
		return data(what, receive());
	}

	private byte[] data(String what, ByteBuffer p) {
		if (p.get(57) != 0) {
			bmc.print(name + ": " + what + " failed: status " + p.get(57) + " sense "
					+ String.format("%02X/%02X/%02X", p.get(58), p.get(59), p.get(60)));
			return null;
		}
		return Arrays.copyOfRange(p.array(), 61, p.limit());
	}

	/** A request: the IUSB header, transfer length, tag, the command block at 41, data from 61. */
	private byte[] packet(byte[] cdb, int expected, byte[] data) {
		ByteBuffer b = ByteBuffer.allocate(61 + data.length).order(ByteOrder.LITTLE_ENDIAN);
		b.put("IUSB    ".getBytes(StandardCharsets.US_ASCII)).put((byte) 1).put((byte) 0).put((byte) 32);
		b.put((byte) 0).putInt(29 + data.length).put((byte) 0).put((byte) (cd ? 5 : 4));
		b.putInt(24, ++tag).putInt(32, expected).putInt(36, tag);
		b.position(41);
		b.put(cdb);
		b.position(61);
		b.put(data);
		return b.array();
	}

	/** The next packet from the client, whole (header and the bytes it counts). */
	private ByteBuffer receive() throws Exception {
		byte[] header = new byte[32];
		in.readFully(header);
		if (!new String(header, 0, 8, StandardCharsets.US_ASCII).equals("IUSB    "))
			throw new IllegalStateException("not an IUSB packet");
		byte[] p = Arrays.copyOf(header, 32 + ByteBuffer.wrap(header, 12, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
		in.readFully(p, 32, p.length - 32);
		return ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
	}
}
