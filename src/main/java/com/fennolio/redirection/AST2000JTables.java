package com.fennolio.redirection;

/**
 * Constant JPEG tables shared by {@link AST2000Decoder} and {@link AST2100Decoder}: the zigzag
 * scan order, the eight quality levels of luminance / chrominance quantization tables, and the
 * standard Huffman tables (BITS and HUFFVAL of ITU-T T.81 Annex K.3-K.6) together with 16-bit
 * look-ahead code length tables derived from them.
 */
public class AST2000JTables {

	/** Zigzag position of each coefficient, indexed by natural (row-major) position. */
	public static final int[] zigzag = {
		 0,  1,  5,  6, 14, 15, 27, 28,
		 2,  4,  7, 13, 16, 26, 29, 42,
		 3,  8, 12, 17, 25, 30, 41, 43,
		 9, 11, 18, 24, 31, 40, 44, 53,
		10, 19, 23, 32, 39, 45, 52, 54,
		20, 22, 33, 38, 46, 51, 55, 60,
		21, 34, 37, 47, 50, 56, 59, 61,
		35, 36, 48, 49, 57, 58, 62, 63
	};

	/**
	 * Natural position of each coefficient, indexed by zigzag position (the inverse of
	 * {@link #zigzag}). Entries 64-79 are 63 so that a corrupt run length cannot index past the
	 * block.
	 */
	public static final int[] dezigzag = new int[80];

	/*
	 * Quantization tables in natural order, named by quality percentage pct: T.81 Annex K.1
	 * (luminance) and K.2 (chrominance) scaled by the IJG quality rule at quality q = 50 + pct/2,
	 * i.e. scale = 200 - 2q = 100 - pct, v = (base * scale + 50) / 100. Tbl_000 is Annex K as is,
	 * Tbl_100 is all 1. Values are clamped to 1..127 because Java bytes are signed (with q >= 50
	 * no entry exceeds 121 anyway).
	 */
	public static final byte[] Tbl_000Y = scaledQT(true, 0);
	public static final byte[] Tbl_014Y = scaledQT(true, 14);
	public static final byte[] Tbl_029Y = scaledQT(true, 29);
	public static final byte[] Tbl_043Y = scaledQT(true, 43);
	public static final byte[] Tbl_057Y = scaledQT(true, 57);
	public static final byte[] Tbl_071Y = scaledQT(true, 71);
	public static final byte[] Tbl_086Y = scaledQT(true, 86);
	public static final byte[] Tbl_100Y = scaledQT(true, 100);
	public static final byte[] Tbl_000UV = scaledQT(false, 0);
	public static final byte[] Tbl_014UV = scaledQT(false, 14);
	public static final byte[] Tbl_029UV = scaledQT(false, 29);
	public static final byte[] Tbl_043UV = scaledQT(false, 43);
	public static final byte[] Tbl_057UV = scaledQT(false, 57);
	public static final byte[] Tbl_071UV = scaledQT(false, 71);
	public static final byte[] Tbl_086UV = scaledQT(false, 86);
	public static final byte[] Tbl_100UV = scaledQT(false, 100);

	/** Currently selected base tables; the decoders assign one of the Tbl_* tables here. */
	public static byte[] std_luminance_qt = Tbl_000Y;
	public static byte[] std_chrominance_qt = Tbl_000UV;

	/* Huffman BITS (index 0 unused, 1-16 = number of codes of that length), T.81 K.3-K.6 */
	public static final byte[] std_dc_luminance_nrcodes = { 0, 0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0 };
	public static final byte[] std_dc_chrominance_nrcodes = { 0, 0, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0 };
	public static final byte[] std_ac_luminance_nrcodes = { 0, 0, 2, 1, 3, 3, 2, 4, 3, 5, 5, 4, 4, 0, 0, 1, 0x7d };
	public static final byte[] std_ac_chrominance_nrcodes = { 0, 0, 2, 1, 2, 4, 4, 3, 4, 7, 5, 4, 4, 0, 1, 2, 0x77 };

	/* Huffman HUFFVAL in code order, T.81 K.3-K.6 */
	private static final int[] DC_VALUES = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };

	private static final int[] AC_LUMINANCE_VALUES = {
		0x01, 0x02, 0x03, 0x00, 0x04, 0x11, 0x05, 0x12,
		0x21, 0x31, 0x41, 0x06, 0x13, 0x51, 0x61, 0x07,
		0x22, 0x71, 0x14, 0x32, 0x81, 0x91, 0xa1, 0x08,
		0x23, 0x42, 0xb1, 0xc1, 0x15, 0x52, 0xd1, 0xf0,
		0x24, 0x33, 0x62, 0x72, 0x82, 0x09, 0x0a, 0x16,
		0x17, 0x18, 0x19, 0x1a, 0x25, 0x26, 0x27, 0x28,
		0x29, 0x2a, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39,
		0x3a, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49,
		0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59,
		0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69,
		0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79,
		0x7a, 0x83, 0x84, 0x85, 0x86, 0x87, 0x88, 0x89,
		0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98,
		0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5, 0xa6, 0xa7,
		0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6,
		0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3, 0xc4, 0xc5,
		0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4,
		0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda, 0xe1, 0xe2,
		0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea,
		0xf1, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8,
		0xf9, 0xfa
	};

	private static final int[] AC_CHROMINANCE_VALUES = {
		0x00, 0x01, 0x02, 0x03, 0x11, 0x04, 0x05, 0x21,
		0x31, 0x06, 0x12, 0x41, 0x51, 0x07, 0x61, 0x71,
		0x13, 0x22, 0x32, 0x81, 0x08, 0x14, 0x42, 0x91,
		0xa1, 0xb1, 0xc1, 0x09, 0x23, 0x33, 0x52, 0xf0,
		0x15, 0x62, 0x72, 0xd1, 0x0a, 0x16, 0x24, 0x34,
		0xe1, 0x25, 0xf1, 0x17, 0x18, 0x19, 0x1a, 0x26,
		0x27, 0x28, 0x29, 0x2a, 0x35, 0x36, 0x37, 0x38,
		0x39, 0x3a, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48,
		0x49, 0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58,
		0x59, 0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68,
		0x69, 0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78,
		0x79, 0x7a, 0x82, 0x83, 0x84, 0x85, 0x86, 0x87,
		0x88, 0x89, 0x8a, 0x92, 0x93, 0x94, 0x95, 0x96,
		0x97, 0x98, 0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5,
		0xa6, 0xa7, 0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4,
		0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3,
		0xc4, 0xc5, 0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2,
		0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda,
		0xe2, 0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9,
		0xea, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8,
		0xf9, 0xfa
	};

	/* HUFFVAL as (signed) bytes, used by AST2000Decoder */
	public static final byte[] std_dc_luminance_values = toBytes(DC_VALUES);
	public static final byte[] std_dc_chrominance_values = toBytes(DC_VALUES);
	public static final byte[] std_ac_luminance_values = toBytes(AC_LUMINANCE_VALUES);
	public static final byte[] std_ac_chrominance_values = toBytes(AC_CHROMINANCE_VALUES);

	/* HUFFVAL as shorts 0-255, used by AST2100Decoder */
	public static final short[] std_dc_luminance_values_AST2100 = toShorts(DC_VALUES);
	public static final short[] std_dc_chrominance_values_AST2100 = toShorts(DC_VALUES);
	public static final short[] std_ac_luminance_values_AST2100 = toShorts(AC_LUMINANCE_VALUES);
	public static final short[] std_ac_chrominance_values_AST2100 = toShorts(AC_CHROMINANCE_VALUES);

	/*
	 * Code length by 16-bit look-ahead, for AST2100Decoder's Len[] table. Indices 0 and 1 are a
	 * placeholder pair (0, 0) that the decoder never reads (it starts at index 2 and sets Len[0]
	 * itself); from index 2 come pairs (B, L): look-ahead values below B (and not below the
	 * previous B) have code length L. There is one pair per non-empty length, in increasing
	 * order, with B = (last code of length L + 1) << (16 - L); the last B is 0x10000 so that
	 * look-ahead values past the last valid code still get a non-zero length.
	 */
	public static final int[] DC_LUMINANCE_HUFFMANCODE = huffmanCode(std_dc_luminance_nrcodes);
	public static final int[] AC_LUMINANCE_HUFFMANCODE = huffmanCode(std_ac_luminance_nrcodes);
	public static final int[] DC_CHROMINANCE_HUFFMANCODE = huffmanCode(std_dc_chrominance_nrcodes);
	public static final int[] AC_CHROMINANCE_HUFFMANCODE = huffmanCode(std_ac_chrominance_nrcodes);

	static {
		for (int i = 0; i < 64; i++)
			dezigzag[zigzag[i]] = i;
		for (int i = 64; i < dezigzag.length; i++)
			dezigzag[i] = 63;
	}

	/** T.81 Annex K.1 (luminance) or K.2 (chrominance) scaled for quality 50 + pct/2. */
	private static byte[] scaledQT(boolean luminance, int pct) {
		final int[] k1 = {
			16, 11, 10, 16,  24,  40,  51,  61,
			12, 12, 14, 19,  26,  58,  60,  55,
			14, 13, 16, 24,  40,  57,  69,  56,
			14, 17, 22, 29,  51,  87,  80,  62,
			18, 22, 37, 56,  68, 109, 103,  77,
			24, 35, 55, 64,  81, 104, 113,  92,
			49, 64, 78, 87, 103, 121, 120, 101,
			72, 92, 95, 98, 112, 100, 103,  99
		};
		final int[] k2 = {
			17, 18, 24, 47, 99, 99, 99, 99,
			18, 21, 26, 66, 99, 99, 99, 99,
			24, 26, 56, 99, 99, 99, 99, 99,
			47, 66, 99, 99, 99, 99, 99, 99,
			99, 99, 99, 99, 99, 99, 99, 99,
			99, 99, 99, 99, 99, 99, 99, 99,
			99, 99, 99, 99, 99, 99, 99, 99,
			99, 99, 99, 99, 99, 99, 99, 99
		};
		int[] base = luminance ? k1 : k2;
		int scale = 100 - pct; /* = 200 - 2 * q for q = 50 + pct / 2 */
		byte[] table = new byte[64];
		for (int i = 0; i < 64; i++) {
			int v = (base[i] * scale + 50) / 100;
			table[i] = (byte) Math.max(1, Math.min(127, v));
		}
		return table;
	}

	/** Builds the (B, L) look-ahead pairs from a BITS table, see above. */
	private static int[] huffmanCode(byte[] bits) {
		int[] pairs = new int[2 + 2 * 16];
		int n = 2;
		int code = 0;
		for (int len = 1; len <= 16; len++) {
			int count = bits[len] & 0xff;
			code += count;
			if (count > 0) {
				pairs[n++] = code << (16 - len);
				pairs[n++] = len;
			}
			code <<= 1;
		}
		pairs[n - 2] = 0x10000;
		return java.util.Arrays.copyOf(pairs, n);
	}

	private static byte[] toBytes(int[] values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			b[i] = (byte) values[i];
		return b;
	}

	private static short[] toShorts(int[] values) {
		short[] s = new short[values.length];
		for (int i = 0; i < values.length; i++)
			s[i] = (short) values[i];
		return s;
	}
}
