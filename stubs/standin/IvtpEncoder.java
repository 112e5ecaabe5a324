/*
 * Stand-in for the BMC's video engine: encodes a picture into the frames of the IVTP video family
 * (serverID 3, AST2000; 4, AST2100). Not a BMC.
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import com.fennolio.redirection.AST2000JTables;

/**
 * A frame's bit stream: baseline JPEG blocks (forward DCT, each coefficient quantised with the
 * table the engine settings select, Huffman-coded with the standard tables of T.81 Annex K.3-K.6);
 * for the AST2100 also VQ blocks of one or two colours from a four-colour cache.
 */
final class IvtpEncoder {
	/** Luminance tables by selector, then chrominance tables. */
	private static final byte[][] TABLES = { AST2000JTables.Tbl_000Y, AST2000JTables.Tbl_014Y,
			AST2000JTables.Tbl_029Y, AST2000JTables.Tbl_043Y, AST2000JTables.Tbl_057Y, AST2000JTables.Tbl_071Y,
			AST2000JTables.Tbl_086Y, AST2000JTables.Tbl_100Y, AST2000JTables.Tbl_000UV, AST2000JTables.Tbl_014UV,
			AST2000JTables.Tbl_029UV, AST2000JTables.Tbl_043UV, AST2000JTables.Tbl_057UV,
			AST2000JTables.Tbl_071UV, AST2000JTables.Tbl_086UV, AST2000JTables.Tbl_100UV };
	/** Huffman codes (code << 5 | length) by symbol: DC luminance and chrominance, then AC. */
	private static final int[][] HUFFMAN = {
			codes(AST2000JTables.std_dc_luminance_nrcodes, AST2000JTables.std_dc_luminance_values),
			codes(AST2000JTables.std_dc_chrominance_nrcodes, AST2000JTables.std_dc_chrominance_values),
			codes(AST2000JTables.std_ac_luminance_nrcodes, AST2000JTables.std_ac_luminance_values),
			codes(AST2000JTables.std_ac_chrominance_nrcodes, AST2000JTables.std_ac_chrominance_values) };
	/** cos((2n + 1) k pi / 16) by k, n, times C(k) / 2 of the forward DCT. */
	private static final double[][] COS = new double[8][8];

	static {
		for (int k = 0; k < 8; k++)
			for (int n = 0; n < 8; n++)
				COS[k][n] = (k == 0 ? Math.sqrt(0.5) : 1) / 2 * Math.cos((2 * n + 1) * k * Math.PI / 16);
	}

	private ByteArrayOutputStream words;
	private long bits;
	private int count;
	private int[] predictor, cache;
	private int next;
	/** VQ blocks in the last frame. */
	int vq;
	/** The picture as Y, Cb and Cr planes, in the client decoder's colour model. */
	private final double[][] planes;
	/** The picture's size (the destination size) and the source size the header gives. */
	final int width, height, sourceWidth, sourceHeight;

	/**
	 * The AST2100 decoder's luma has the studio range (16-235), the AST2000's the full range. The
	 * picture is the screen of the source size scaled to the destination size.
	 */
	IvtpEncoder(BufferedImage picture, boolean studio, int sourceWidth, int sourceHeight) {
		width = picture.getWidth();
		height = picture.getHeight();
		this.sourceWidth = sourceWidth;
		this.sourceHeight = sourceHeight;
		planes = new double[3][width * height];
		for (int i = 0; i < planes[0].length; i++) {
			int rgb = picture.getRGB(i % width, i / width);
			int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
			double y = 0.29874 * r + 0.58742 * g + 0.11384 * b;
			planes[0][i] = studio ? 16 + y / 1.164 : y;
			planes[1][i] = 128 + (b - y) / 2.015625;
			planes[2][i] = 128 + (r - y) / 1.597656;
		}
	}

	/** Canonical Huffman codes by symbol from BITS (the number of codes of each length) and HUFFVAL. */
	private static int[] codes(byte[] bits, byte[] values) {
		int[] codes = new int[256];
		int code = 0, n = 0;
		for (int length = 1; length <= 16; length++, code <<= 1)
			for (int i = 0; i < bits[length]; i++)
				codes[values[n++] & 255] = code++ << 5 | length;
		return codes;
	}

	/** Appends the n low bits of value, most significant first, in 32-bit little-endian words. */
	private void put(int value, int n) {
		bits = bits << n | value & ((1L << n) - 1);
		count += n;
		if (count >= 32) {
			count -= 32;
			int w = (int) (bits >>> count);
			words.write(w);
			words.write(w >> 8);
			words.write(w >> 16);
			words.write(w >> 24);
		}
	}

	/** The mean of a component over a size x size square. */
	private double mean(int component, int x, int y, int size) {
		double sum = 0;
		for (int j = y; j < y + size; j++)
			for (int i = x; i < x + size; i++)
				sum += planes[component][j * width + i];
		return sum / (size * size);
	}

	/** The quantiser the decoder builds from a table and a scale factor (16 = table as is). */
	static int[] quantiser(int table, int scale) {
		int[] q = new int[64];
		for (int i = 0; i < 64; i++)
			q[i] = Math.max(1, Math.min(255, TABLES[table][i] * 16 / scale));
		return q;
	}

	/**
	 * One block: the forward DCT of a component's 8x8 samples from x, y (each the mean of step x
	 * step pixels, level-shifted by 127.5: the decoder's descale truncates), quantised; the DC
	 * difference, then the AC coefficients in zigzag order as run/size symbols, ZRL for sixteen
	 * zeros, end of block when the rest are zero.
	 */
	private void block(int component, int x, int y, int step, int[] q) {
		double[] samples = new double[64];
		for (int n = 0; n < 64; n++)
			samples[n] = mean(component, x + n % 8 * step, y + n / 8 * step, step) - 127.5;
		int[] c = new int[64];
		for (int k = 0; k < 64; k++) {
			double sum = 0;
			for (int n = 0; n < 64; n++)
				sum += samples[n] * COS[k % 8][n % 8] * COS[k / 8][n / 8];
			c[k] = (int) Math.round(sum / q[k]);
		}
		int table = component == 0 ? 0 : 1, run = 0;
		code(HUFFMAN[table], 0, c[0] - predictor[component]);
		predictor[component] = c[0];
		for (int k = 1; k < 64; k++) {
			int ac = c[AST2000JTables.dezigzag[k]];
			if (ac == 0)
				run++;
			else {
				for (; run > 15; run -= 16)
					code(HUFFMAN[2 + table], 0xF0, 0);
				code(HUFFMAN[2 + table], run << 4, ac);
				run = 0;
			}
		}
		if (run > 0)
			code(HUFFMAN[2 + table], 0, 0);
	}

	/** The code of run << 4 | the value's size category, then the value in that many bits. */
	private void code(int[] codes, int run, int value) {
		int size = 32 - Integer.numberOfLeadingZeros(Math.abs(value));
		int code = codes[run | size];
		put(code >> 5, code & 31);
		put(value < 0 ? value - 1 : value, size);
	}

	/**
	 * An AST2000 frame: 4:2:0 macroblocks of 16x16 (Y Y Y Y Cb Cr), the first of each row with its
	 * position (code 11 + x + y), the others at the next position (code 01), table set 0.
	 * <code>settings</code> are the engine settings (quality at 1, table at 2, advance quality and
	 * table at 4 and 5, compression mode at 6).
	 */
	byte[] ast2000(byte[] settings, int number) {
		start();
		int[] qy = quantiser(settings[2], settings[1]), qc = quantiser(8 + settings[2], settings[1]);
		int mbs = 0;
		for (int y = 0; y < height; y += 16)
			for (int x = 0; x < width; x += 16, mbs++) {
				if (x == 0)
					put(3 << 14 | y / 16, 16);
				else
					put(1, 2);
				for (int b = 0; b < 4; b++)
					block(0, x + b % 2 * 8, y + b / 2 * 8, 1, qy);
				block(1, x, y, 2, qc);
				block(2, x, y, 2, qc);
			}
		return frame(settings, number, mbs, 84);
	}

	/** Starts a frame: an empty bit stream, DC predictors at 0, the VQ cache as the decoder resets it. */
	private void start() {
		words = new ByteArrayOutputStream();
		count = 0;
		predictor = new int[3];
		cache = new int[] { 0x008080, 0xFF8080, 0x808080, 0xC08080 };
		vq = 0;
	}

	/**
	 * An AST2100 frame in 4:4:4 mode: 8x8 blocks, VQ when the block has one or two colours (and
	 * the compression mode is not 0), else a JPEG block (Y Cb Cr, table set 0); the first block of
	 * each row with its position (code | 8, x, y); then the frame end code. RC4 is left to the
	 * caller: the header says it is on, <code>reset</code> whether the key stream restarts.
	 */
	byte[] ast2100(byte[] settings, int number, boolean reset) {
		start();
		int[] qy = quantiser(settings[2], settings[1]), qc = quantiser(8 + settings[2], settings[1]);
		int blocks = 0;
		for (int y = 0; y < height; y += 8)
			for (int x = 0; x < width; x += 8, blocks++) {
				int[] colours = colours(x, y);
				int code = settings[6] == 0 || colours.length > 2 ? 0 : 4 + colours.length;
				put(x == 0 ? code | 8 : code, 4);
				if (x == 0)
					put(y / 8, 16);
				if (code == 0) {
					for (int c = 0; c < 3; c++)
						block(c, x, y, 1, c == 0 ? qy : qc);
					continue;
				}
				vq++;
				int first = colour(colours[0], -1);
				if (colours.length == 2) {
					colour(colours[1], first);
					for (int i = 0; i < 64; i++)
						put(yuv(x + i % 8, y + i / 8) == colours[0] ? 0 : 1, 1);
				}
			}
		put(9, 4);
		byte[] frame = frame(settings, number, blocks, 86);
		frame[92] = 1;
		frame[93] = (byte) (reset ? 1 : 0);
		return frame;
	}

	/** A pixel's Y, Cb and Cr as Y << 16 | Cb << 8 | Cr. */
	private int yuv(int x, int y) {
		int i = y * width + x;
		return (int) Math.round(planes[0][i]) << 16 | (int) Math.round(planes[1][i]) << 8 | (int) Math.round(planes[2][i]);
	}

	/** The colours of an 8x8 block, as many as it has up to three. */
	private int[] colours(int x, int y) {
		int[] colours = new int[3];
		int n = 0;
		for (int i = 0; i < 64 && n < 3; i++) {
			int c = yuv(x + i % 8, y + i / 8), k = 0;
			while (k < n && colours[k] != c)
				k++;
			if (k == n)
				colours[n++] = c;
		}
		return Arrays.copyOf(colours, n);
	}

	/**
	 * A VQ colour: update bit 0 and the cache slot that holds it, or update bit 1, a slot (not
	 * <code>keep</code>) and the colour. Returns the slot.
	 */
	private int colour(int yuv, int keep) {
		for (int slot = 0; slot < 4; slot++)
			if (cache[slot] == yuv) {
				put(slot, 3);
				return slot;
			}
		do
			next = (next + 1) % 4;
		while (next == keep);
		cache[next] = yuv;
		put(4 | next, 3);
		put(yuv, 24);
		return next;
	}

	/**
	 * The frame: a 39-byte video header ("ASP-2000" at 19), the image header and the bit stream
	 * padded with zero words. Only the fields the client reads are filled in.
	 */
	private byte[] frame(byte[] settings, int number, int mbs, int imageHeader) {
		put(0, (32 - count) % 32);
		put(0, 32);
		put(0, 32);
		byte[] stream = words.toByteArray();
		ByteBuffer f = ByteBuffer.allocate(39 + imageHeader + stream.length).order(ByteOrder.LITTLE_ENDIAN);
		f.position(19);
		f.put("ASP-2000".getBytes(StandardCharsets.US_ASCII));
		f.putShort(41, (short) imageHeader);
		f.putShort(43, (short) sourceWidth);
		f.putShort(45, (short) sourceHeight);
		for (int at : new int[] { 52, 69 }) {
			f.putShort(at, (short) width);
			f.putShort(at + 2, (short) height);
		}
		f.putInt(65, number);
		f.put(81, settings[6]);
		f.put(82, settings[1]);
		f.put(83, settings[2]);
		f.put(85, settings[3]);
		f.put(86, settings[5]);
		f.put(87, settings[4]);
		f.putInt(88, mbs);
		f.put(imageHeader == 84 ? 95 : 96, settings[0]);
		f.putInt(imageHeader == 84 ? 106 : 108, stream.length);
		f.position(39 + imageHeader);
		f.put(stream);
		return f.array();
	}
}
