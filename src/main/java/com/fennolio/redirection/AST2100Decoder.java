/*
 * Decodes compressed video frames, held as arrays of 32-bit words, into a BGR byte buffer that
 * backs m_image. decode takes sizes and table choices from the frame header, builds four
 * quantization tables, then reads a 4-bit code per block: JPEG-style blocks go through Huffman
 * decoding, an integer IDCT and YCbCr-to-RGB conversion, VQ blocks are painted from a four-entry
 * color cache, and skip codes set the tile position directly. The bit window in
 * m_RecvBuffer[0..1], m_newbits and _index is shifted in place by skipKbits, getKbits and
 * updatereadbuf, so reads must follow stream order. Drawn tiles are merged into changeBox.
 */
package com.fennolio.redirection;

import com.fennolio.redirection.protocol.AST2000HuffmanTable;
import com.fennolio.redirection.protocol.AST2000KVMProtocol;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.WritableRaster;
import java.util.Arrays;

public class AST2100Decoder {

	public static final int MAX_X_RESOLUTION = 1500;
	public static final int MAX_Y_RESOLUTION = 1500;
	/**
	 * Receives each decoded pixel through SetPointInSavedScreen while its m_bIsValidMouseReader
	 * flag is set.
	 */
	private AST2100Video m_vidClnt_AST2100;

	/**
	 * Drawing target: three bytes per pixel in B, G, R order, with consecutive rows WIDTH pixels
	 * apart while decoding.
	 */
	public byte[] m_alovicaBuf; // pointer to displayed video
	short signed_wordvalue;
	long uprdbuf_readbuf;

	final int nBlocksInMcu = 6;
	int nZeroACTerms = 0;
	int[] rc4Tmp = new int[256];

	/**
	 * Packs two bytes, read unsigned, into the high and low halves, e.g. (3, 2) gives 0x0302;
	 * Huffman lookups use it as a (code length, ordinal) key into the value table.
	 */
	final short WORD_hi_lo(byte byte_high, byte byte_low) {
		return (short) ((getShort(byte_high) << 8) | getShort(byte_low));

	}

	/**
	 * Returns the int as an unsigned 32-bit value so later right shifts bring in zeros, e.g.
	 * 0x80000000 becomes 2147483648 rather than a negative number.
	 */
	final long getLong(int num) {
		return num & 0xffffffffL;
	}

	/**
	 * Keeps only the low 16 bits, e.g. a short of -1 becomes 65535.
	 */
	final int getInt(int num) {
		return num & 0xffff;
	}

	/**
	 * Reads a byte as unsigned, e.g. (byte) 0xFF gives 255.
	 */
	final short getShort(byte bnum) {
		return (short) (bnum & 0xff);
	}

	final int POWEROFTOW = 17;
	final int LENGTH_256 = 256;

	byte YQ_nr;
	byte CbQ_nr;
	byte CrQ_nr;
	byte m_YDC_nr;
	byte m_CbDC_nr;
	byte m_CrDC_nr;
	byte m_YAC_nr;
	byte m_CbAC_nr;
	byte m_CrAC_nr;

	/**
	 * One-element arrays so process_Huffman_data_unit can update the running DC value in place;
	 * being static, all decoder instances share these three predictors.
	 */
	static short[] m_DCY = new short[1];
	static short[] DCCb = new short[1];
	static short[] DCCr = new short[1];

	/**
	 * In 4:2:0 mode four 8x8 Y blocks sit at 0, 64, 128 and 192, Cb at 256 and Cr at 320; in 4:4:4
	 * mode only Y at 0, Cb at 64 and Cr at 128 are used. Entries hold 0..255 after IDCT range
	 * limiting.
	 */
	int[] m_byTileYuv = new int[768]; // tile yuv data
	/**
	 * Up to six 64-entry coefficient blocks at the same offsets as m_byTileYuv, each in natural
	 * row-major order after de-zigzagging.
	 */
	int[] m_DCT_coeff = new int[384];

	byte Y[] = new byte[64];
	byte Cb[] = new byte[64];
	byte Cr[] = new byte[64];

	final int RTABLE_LENGTH = 1408;

	/**
	 * Clamp tables laid out by prepare_range_limit_table; the byte version serves RGB output and
	 * the short version IDCT output.
	 */
	byte[] m_rlimit_table = new byte[RTABLE_LENGTH];
	short[] m_rlimit_table_short = new short[RTABLE_LENGTH];

	/**
	 * Color conversion terms indexed by an unsigned 0..255 sample; see InitColorTable.
	 */
	int[] m_CrToR = new int[LENGTH_256];
	int[] m_CbToB = new int[LENGTH_256];
	int[] m_CrToG = new int[LENGTH_256];
	int[] m_CbToG = new int[LENGTH_256];
	int[] m_Y = new int[LENGTH_256];

	int position;

	int SCALEFACTOR, SCALEFACTORUV;
	int ADVANCESCALEFACTOR, ADVANCESCALEFACTORUV;
	int selector, advance_selector;
	int Mapping;
	rc4_state s;
	boolean DecodeRC4State;
	int SharpModeSelection;

	byte m_Mode420 = 1;
	int txb; // horizontal tile index
	int tyb; // vertical tile index
	int oldxb; // horizontal old tile index
	int oldyb; // vertical old tile index

	long pixels;
	int readbuf;
	int m_codebuf;
	int m_newbuf;
	int codesize;
	/**
	 * Count of valid bits still waiting, left aligned, in m_RecvBuffer[1]; static, so shared by
	 * all instances.
	 */
	static int m_newbits;
	AST2100Decoder.COMPRESSHEADER yheader;
	AST2100Decoder.COMPRESSHEADER uvheader;

	/**
	 * Words 0 and 1 form a 64-bit bit window whose top bits lookKbits reads; the stream itself
	 * continues at word VIRTADD + _index.
	 */
	int[] m_RecvBuffer;

	AST2100Decoder.RGB1[] bitmap;
	int _index;

	/**
	 * Source size padded up to a multiple of 16 (4:2:0) or 8 (4:4:4); WIDTH is also the row stride
	 * in pixels for m_alovicaBuf.
	 */
	int WIDTH;
	int HEIGHT;
	/**
	 * Destination size in pixels, padded like WIDTH and HEIGHT; MoveBlockIndex divides these by
	 * the tile size to find where rows and the frame wrap.
	 */
	int tmp_HEIGHTBy16; // tmp height
	int tmp_WIDTHBy16; // tmp width

	byte[] DecodeKeys = "fedcba9876543210".getBytes();
	byte[] m_DecodeKeys = new byte[256];

	byte[] buf;
	byte bp;
	int byte_pos;
	byte YH, YV, CbH, CbV, CrH, CrV;
	/**
	 * Four 8x8 dequantization tables in 16.16 fixed point with the IDCT row and column scale
	 * folded in: 0 luma, 1 chroma, 2 and 3 the advance luma and chroma tables used by the low JPEG
	 * codes.
	 */
	long[][] m_QT;
	/**
	 * Huffman tables by table number; only entries 0 (Y) and 1 (Cb and Cr) are loaded, matching
	 * the numbers the constructor assigns.
	 */
	AST2000HuffmanTable[] m_HTDC = new AST2000HuffmanTable[4];
	AST2000HuffmanTable[] m_HTAC = new AST2000HuffmanTable[4];

	byte tab_1[] = new byte[64];
	byte tab_2[] = new byte[64];
	byte tab_3[] = new byte[64];
	byte tab_4[] = new byte[64];
	short[] m_Cr_tab = new short[256];
	short[] m_Cb_tab = new short[256];
	short[] m_Cr_Cb_green_tab = new short[65536];
	byte d_k;
	short w1;
	short w2;
	int wordval;
	/**
	 * Filled by calculate_mask with (65536 >> k) - 1.
	 */
	int[] m_mask = new int[POWEROFTOW];
	/**
	 * neg_pow2[k] = 1 - 2^k, added by getKbits to turn a k-bit magnitude with a clear top bit into
	 * its negative value; e.g. neg_pow2[3] is -7.
	 */
	short neg_pow2[] = new short[POWEROFTOW];
	public final int NO_LEAF          = 0;
	public final int LEFT_LEAF        = 1;
	public final int RIGHT_LEAF       = 2;

	// data constant in compressed data
	public final int VQ_BLOCK_START_CODE     = 0;
	public final int JPEG_BLOCK_START_CODE   = 1;
	public final int VQ_BLOCK_SKIP_CODE      = 2;
	public final int JPEG_BLOCK_SKIP_CODE    = 3;
	public final int BLOCK_START_LENGTH      = 2;
	public final int BLOCK_START_MASK        = 3;

	public final int BLOCK_HEADER_S_MASK     = 1;
	public final int BLOCK_HEADER_MASK       = (7|8);

	public final int VQ_HEADER_MASK          = 1;
	public final int VQ_NO_UPDATE_HEADER     = 0;
	public final int VQ_UPDATE_HEADER        = 1;

	/**
	 * A VQ color entry is a 1-bit update flag and a 2-bit cache slot (3 bits), plus a 24-bit color
	 * when the flag is set (27 bits).
	 */
	public final int VQ_NO_UPDATE_LENGTH     = 3;
	public final int VQ_UPDATE_LENGTH        = 27;
	public final int VQ_INDEX_MASK           = 3;
	public final int VQ_COLOR_MASK           = 0x00ffffff;

	/**
	 * Values of the 4-bit block code that decode compares against the top of m_RecvBuffer[0]; the
	 * skip variants 8, 12, 13, 14 and 15 also carry an 8-bit tile x and an 8-bit tile y.
	 */
	public final int JPEG_NO_SKIP_CODE       = 0;
	public final int LOW_JPEG_NO_SKIP_CODE   = 4;
	public final int LOW_JPEG_SKIP_CODE      = 12;
	public final int JPEG_SKIP_CODE          = 8;
	public final int FRAME_END_CODE          = 9;

	public final int VQ_NO_SKIP_1_COLOR_CODE = 5;
	public final int VQ_NO_SKIP_2_COLOR_CODE = 6;
	public final int VQ_NO_SKIP_4_COLOR_CODE = 7;
	public final int VQ_SKIP_1_COLOR_CODE    = 13;
	public final int VQ_SKIP_2_COLOR_CODE    = 14;
	public final int VQ_SKIP_4_COLOR_CODE    = 15;
	
	/**
	 * A plain block header is the 4-bit code alone; a skip header adds 8 bits of tile x and 8 of
	 * tile y, 20 bits in all.
	 */
	public final int BLOCK_AST2100_START_LENGTH = 4;
	public final int BLOCK_AST2100_SKIP_LENGTH = 20;

	int workspace[] = new int[64];
	short lookBitResult;
	short DCT_tcoeff[] = new short[64];
	short min_code[], maj_code[], huff_values[];
	/**
	 * Multipliers in 8-bit fixed point for MULTIPLY, e.g. 362 / 256 is about 1.414.
	 */
	final int FIX_1_082392200 = 277; /* FIX(1.082392200) */
	final int FIX_1_414213562 = 362; /* FIX(1.414213562) */
	final int FIX_1_847759065 = 473; /* FIX(1.847759065) */
	final int FIX_2_613125930 = 669; /* FIX(2.613125930) */
	final int DCTSIZE = 8;
	// for AST 2100
	final int DCTSIZE_0 = 0;
	/**
	 * Offsets of rows 1 to 7 within a 64-entry block, used to step down a column in
	 * IDCT_transform.
	 */
	final int DCTSIZE_1 = 8;
	final int DCTSIZE_2 = 16;
	final int DCTSIZE_3 = 24;
	final int DCTSIZE_4 = 32;
	final int DCTSIZE_5 = 40;
	final int DCTSIZE_6 = 48;
	final int DCTSIZE_7 = 56;

	/**
	 * Per-block Y, Cb and Cr samples that YUVToRGB gathers out of m_byTileYuv before converting.
	 */
	int py[] = new int[768];
	int py420[][] = new int[4][64];
	int pcb[] = new int[64];
	int pcr[] = new int[64];
	/**
	 * Color cache for VQ blocks; slots persist from block to block until decode resets them at the
	 * start of each frame.
	 */
	COLOR_CACHE m_VQ = new COLOR_CACHE();

	/**
	 * Area of the image touched so far; it only grows through updateChangeBox until the
	 * constructor or a setBuf call replaces it.
	 */
	public Rectangle changeBox;

	public BufferedImage m_image;

	public static final int DEFAULT_VIEW_WIDTH = 1600;
	public static final int DEFAULT_VIEW_HEIGHT = 1200;

	class RGB1 {

		byte B;
		byte G;
		byte R;

		public RGB1() {

		}
	}

	class YUV {

		byte U = 0;
		byte Y = 0;
		byte V = 0;

		public YUV() {

		}
	}

	class COMPRESSHEADER {

		int codesize;
		int width;
		int height;
		int modes;
		int bwidth;
		int bheight;
		int nd0;
		int nd1;

		int cmptype;
		int qfactor;
		int qfactoruv;
		int nd11;
		int nd12;
		int nd13;
		int nd14;
		int nd15;

	};

	/**
	 * Color holds packed samples with Y in bits 23-16, Cb in 15-8 and Cr in 7-0; Index maps a
	 * bitmap value to a Color slot; BitMapBits is 0, 1 or 2 bits per pixel.
	 */
	class COLOR_CACHE {

		long Color[] = new long[4];
		char Index[] = new char[4];
		byte BitMapBits;
	};

	class YUV444 {

		byte U = 0;
		byte Y = 0;
		byte V = 0;

		public YUV444() {

		}
	};

	class YUV422 {

		byte Y0 = 0;
		byte U = 0;
		byte Y1 = 0;
		byte V = 0;

		public YUV422() {

		}
	};

	/**
	 * RC4 keystream state: m is the 256-entry permutation, x and y the two running indices kept
	 * between RC4_crypt calls.
	 */
	class rc4_state {

		int x;
		int y;
		int m[] = new int[256];
	}

	/**
	 * Starts with a blank 1600x1200 image whose raster array is the drawing buffer, and assigns
	 * Huffman table 0 to Y and table 1 to Cb and Cr.
	 */
	public AST2100Decoder(AST2100Video vidClnt) {

		m_vidClnt_AST2100 = vidClnt;
		changeBox = null;
		changeBox = new Rectangle(0, 0, DEFAULT_VIEW_WIDTH, DEFAULT_VIEW_HEIGHT);
		m_image = new BufferedImage(DEFAULT_VIEW_WIDTH, DEFAULT_VIEW_HEIGHT, BufferedImage.TYPE_3BYTE_BGR);

		m_alovicaBuf = imageMemoryByte();
		Arrays.fill(m_alovicaBuf, (byte) 0);

		position = 0;

		DecodeRC4State = false;
		s = new rc4_state();
		m_YDC_nr = 0;
		m_CbDC_nr = 1;
		m_CrDC_nr = 1;
		m_YAC_nr = 0;
		m_CbAC_nr = 1;
		m_CrAC_nr = 1;
		d_k = 0;

		// e.g. i = 3 gives 1 - 8 = -7; index 0 stays zero.
		for (int i = 1; i < 17; i++) {
			int val = (int) (1.0 - Math.pow(2.0, i));
			neg_pow2[i] = (short) val;
		}

		// The table objects must exist before init_jpg_table fills them, so this loop comes first.
		for (int l = 0; l < 4; l++) {
			m_HTDC[l] = new AST2000HuffmanTable();
			m_HTAC[l] = new AST2000HuffmanTable();
		}

		uvheader = new COMPRESSHEADER();
		yheader = new COMPRESSHEADER();
		w1 = 0;
		w2 = 0;
		bp = 0;
		wordval = 0;
		init_jpg_table();
	}

	/**
	 * Redirects drawing to another array; m_image keeps its own raster, so pixels written
	 * afterwards do not reach m_image.
	 */
	public final void setBuf(byte[] buf) {

		m_alovicaBuf = buf;
	}

	/**
	 * Builds the clamp used by IDCT_transform and YUVToRGB. Entries 256..511 hold 0..255, 512..895
	 * saturate to 255, 896..1278 hold 0, and 1280..1407 hold 0..127 again, so a signed value
	 * offset into the table lands on the right part; IDCT_transform traces a worked index.
	 */
	final void prepare_range_limit_table() {
		int j;

		Arrays.fill(m_rlimit_table, 0, 255, (byte) 0);
		
		for (j = 0; j < 256; j++) {
			m_rlimit_table[j + 256] = (byte) j;
			m_rlimit_table_short[j + 256] = (short) j;
		}
		
		Arrays.fill(m_rlimit_table, 512, 896, (byte) 0xff);
		Arrays.fill(m_rlimit_table_short, 512, 896, (short) 255);
		Arrays.fill(m_rlimit_table, 896, 1279, (byte) 0);
		Arrays.fill(m_rlimit_table_short, 896, 1279, (short) 0);
		
		// Both (byte) j and j & 255 give 0..127 here, since j runs from 1024 to 1151.
		for (j = 1024; j < 1152; j++) {
			m_rlimit_table[j + 256] = (byte) j;
			m_rlimit_table_short[j + 256] = (short) (j & 255);
		}
	}

	
	/**
	 * Returns the next k stream bits without consuming them: the top k bits of word 0, read
	 * unsigned. E.g. word 0 = 0xA0000000 and k = 3 give 5.
	 */
	final short lookKbits(byte k) {
		return (short) (getLong(m_RecvBuffer[0]) >> (32 - k));
	}

	/**
	 * Consumes k bits by shifting them out of word 0 and pulling the next k bits up from word 1.
	 * When word 1 holds no more than k bits, the next stream word is merged in and m_newbits
	 * becomes 32 + m_newbits - k; updatereadbuf traces the same arithmetic.
	 */
	final void skipKbits(byte k) {
		if (((m_newbits - k)) <= 0) {
			// Near the end of the array the read position is pinned to the last word, so a stream
			// that runs out keeps re-reading that word rather than stepping past the array.
			if (AST2000KVMProtocol.VIRTADD + _index > m_RecvBuffer.length - 1) {
				_index = m_RecvBuffer.length - 1 - AST2000KVMProtocol.VIRTADD;
			}
			m_RecvBuffer[0] = (m_RecvBuffer[0] << k)
					| (int) ((getLong(m_RecvBuffer[1]) | ((getLong(m_RecvBuffer[AST2000KVMProtocol.VIRTADD + _index]) >> m_newbits)))
							>> (32 - k));
			m_RecvBuffer[1] = (int) ((getLong(m_RecvBuffer[AST2000KVMProtocol.VIRTADD + _index]) << (k - m_newbits)));
			m_newbits = 32 + m_newbits - k;
			_index++;
		} else {
			m_RecvBuffer[0] = (m_RecvBuffer[0] << k) | (int) ((getLong(m_RecvBuffer[1]) >> (32 - k)));
			m_RecvBuffer[1] = m_RecvBuffer[1] << k;
			m_newbits -= k;
		}
	}

	/**
	 * Reads a k-bit JPEG magnitude and sign-extends it: a clear top bit means a negative value,
	 * e.g. k = 3 with bits 010 gives 2 + (1 - 8) = -5, while 110 stays 6.
	 */
	final short getKbits(byte k) {
		signed_wordvalue = lookKbits(k);
		if ((1L << (k - 1) & signed_wordvalue) == 0)
			signed_wordvalue += neg_pow2[k];

		skipKbits(k);
		return (signed_wordvalue);
	}

	/**
	 * e.g. k = 0 gives 65535 and k = 4 gives 4095.
	 */
	final void calculate_mask() {
		byte k;
		for (k = 0; k <= 16; k++) {
			m_mask[k] = (int) ((getLong(65536) >> k) - 1);
		}
	}

	/**
	 * Scales each of the 64 base entries by 16 / scale_factor, clamps to 1..255 and stores it at
	 * the zigzag position, e.g. base 10 with scale 4 gives 40. A scale_factor of zero throws
	 * ArithmeticException; newtable is filled in place and also returned.
	 */
	byte[] set_quant_table(byte basic_table[], byte scale_factor, byte newtable[]) {
		byte i;
		long temp;
		for (i = 0; i < 64; i++) {
			temp = basic_table[i] * 16 / scale_factor;
			if (temp <= 0L)
				temp = 1;
			
			if (temp > 255)
				temp = 255;
			
			newtable[AST2000JTables.zigzag[i]] = (byte) temp;
		}
		return newtable;
	}

	/**
	 * Builds the luma dequantization table from selector (0..7) and SCALEFACTOR. It sets the
	 * static AST2000JTables.std_luminance_qt, which any later reader of that field sees. Each
	 * entry becomes scaled value * 65536 * scalefactor[row] * scalefactor[col]; e.g. 16 at row 1,
	 * column 0 becomes about 1454417.
	 */
	void load_quant_table(long quant_table[]) {
		byte j;
		byte row, col;
		float scalefactor[] = { 1.0f, 1.387039845f, 1.306562965f, 1.175875602f,
				1.0f, 0.785694958f, 0.541196100f, 0.275899379f };
		byte tempQT[]= new byte[64];
		
		// A selector outside 0..7 matches no case and leaves the base table chosen by an earlier
		// call.
		switch (selector) {
	
		case 0:
			AST2000JTables.std_luminance_qt = AST2000JTables.Tbl_000Y;
			break;
		case 1:
			AST2000JTables.std_luminance_qt = AST2000JTables.Tbl_014Y;
			break;
		case 2:
			AST2000JTables.std_luminance_qt = AST2000JTables.Tbl_029Y;
			break;
		case 3:
			AST2000JTables.std_luminance_qt = AST2000JTables.Tbl_043Y;
			break;
		case 4:
			AST2000JTables.std_luminance_qt = AST2000JTables.Tbl_057Y;
			break;
		case 5:
			AST2000JTables.std_luminance_qt = AST2000JTables.Tbl_071Y;
			break;
		case 6:
			AST2000JTables.std_luminance_qt = AST2000JTables.Tbl_086Y;
			break;
		case 7:
			AST2000JTables.std_luminance_qt = AST2000JTables.Tbl_100Y;
			break;
		}

		tempQT = set_quant_table(AST2000JTables.std_luminance_qt,(byte)SCALEFACTOR, tempQT);
		
		// Reading back through the same zigzag index undoes the reordering, so entry j gets the
		// value computed from base entry j as long as zigzag maps indices one to one.
		for (j = 0; j <= 63; j++) {
			quant_table[j] = getShort(tempQT[AST2000JTables.zigzag[j]]);
		}
		j = 0;
		// Folds the IDCT's per-row and per-column scale into the table so IDCT_transform needs
		// only one multiply and a 16-bit shift per coefficient.
		for (row = 0; row <= 7; row++) {
			for (col = 0; col <= 7; col++) {
				quant_table[j] = (long) (65536.0f * quant_table[j]
						* (scalefactor[row] * scalefactor[col]));

				j++;
			}
		}
		// Advances byte_pos by one table's size; init_JPG_decoding resets it to 0 first.
		byte_pos += 64;
	}

	/**
	 * Chroma variant: with Mapping 1 the Y base tables serve Cb and Cr, otherwise the UV tables;
	 * scaling matches load_quant_table but uses SCALEFACTORUV.
	 */
	void load_quant_tableCb(long quant_table[]) {
		byte j;
		byte row, col;
		float scalefactor[] = { 1.0f, 1.387039845f, 1.306562965f, 1.175875602f,
				1.0f, 0.785694958f, 0.541196100f, 0.275899379f };
		byte tempQT[]= new byte[64];
		if (Mapping == 1) {/* YUV Mapping */
			switch (selector) {
		
			case 0:
				AST2000JTables.std_chrominance_qt = AST2000JTables.Tbl_000Y;
				break;
			case 1:
				AST2000JTables.std_chrominance_qt = AST2000JTables.Tbl_014Y;
				break;
			case 2:
				AST2000JTables.std_chrominance_qt = AST2000JTables.Tbl_029Y;
				break;
			case 3:
				AST2000JTables.std_chrominance_qt = AST2000JTables.Tbl_043Y;
				break;
			case 4:
				AST2000JTables.std_chrominance_qt = AST2000JTables.Tbl_057Y;
				break;
			case 5:
				AST2000JTables.std_chrominance_qt = AST2000JTables.Tbl_071Y;
				break;
			case 6:
				AST2000JTables.std_chrominance_qt = AST2000JTables.Tbl_086Y;
				break;
			case 7:
				AST2000JTables.std_chrominance_qt = AST2000JTables.Tbl_100Y;
				break;
			}

		} else { /* YCbCr Mapping */
			switch (selector) {
			
			case 0:
				AST2000JTables.std_chrominance_qt = AST2000JTables.Tbl_000UV;
				break;
			case 1:
				AST2000JTables.std_chrominance_qt = AST2000JTables.Tbl_014UV;
				break;
			case 2:
				AST2000JTables.std_chrominance_qt = AST2000JTables.Tbl_029UV;
				break;
			case 3:
				AST2000JTables.std_chrominance_qt = AST2000JTables.Tbl_043UV;
				break;
			case 4:
				AST2000JTables.std_chrominance_qt = AST2000JTables.Tbl_057UV;
				break;
			case 5:
				AST2000JTables.std_chrominance_qt = AST2000JTables.Tbl_071UV;
				break;
			case 6:
				AST2000JTables.std_chrominance_qt = AST2000JTables.Tbl_086UV;
				break;
			case 7:
				AST2000JTables.std_chrominance_qt = AST2000JTables.Tbl_100UV;
				break;
			}

		}
		tempQT = set_quant_table(AST2000JTables.std_chrominance_qt,(byte)SCALEFACTORUV, tempQT);
		
		for (j = 0; j <= 63; j++) {
			quant_table[j] = getShort(tempQT[AST2000JTables.zigzag[j]]);
		}
		j = 0;
		for (row = 0; row <= 7; row++) {
			for (col = 0; col <= 7; col++) {
				quant_table[j] = (long) (65536.0f * quant_table[j]
						* (scalefactor[row] * scalefactor[col]));

				j++;
			}
		}
		byte_pos += 64;
	}

	/**
	 * Same as load_quant_table but chosen by advance_selector and scaled by ADVANCESCALEFACTOR;
	 * the result fills m_QT[2] for the low JPEG codes.
	 */
	void load_advance_quant_table(long quant_table[]) {
		byte j;
		byte row, col;
		float scalefactor[] = { 1.0f, 1.387039845f, 1.306562965f, 1.175875602f,
				1.0f, 0.785694958f, 0.541196100f, 0.275899379f };
		byte tempQT[]= new byte[64];
		
		switch (advance_selector) {
	
		case 0:
			AST2000JTables.std_luminance_qt = AST2000JTables.Tbl_000Y;
			break;
		case 1:
			AST2000JTables.std_luminance_qt = AST2000JTables.Tbl_014Y;
			break;
		case 2:
			AST2000JTables.std_luminance_qt = AST2000JTables.Tbl_029Y;
			break;
		case 3:
			AST2000JTables.std_luminance_qt = AST2000JTables.Tbl_043Y;
			break;
		case 4:
			AST2000JTables.std_luminance_qt = AST2000JTables.Tbl_057Y;
			break;
		case 5:
			AST2000JTables.std_luminance_qt = AST2000JTables.Tbl_071Y;
			break;
		case 6:
			AST2000JTables.std_luminance_qt = AST2000JTables.Tbl_086Y;
			break;
		case 7:
			AST2000JTables.std_luminance_qt = AST2000JTables.Tbl_100Y;
			break;
		}

		tempQT = set_quant_table(AST2000JTables.std_luminance_qt,(byte)ADVANCESCALEFACTOR, tempQT);
		
		for (j = 0; j <= 63; j++) {
			quant_table[j] = getShort(tempQT[AST2000JTables.zigzag[j]]);
		}
		j = 0;
		for (row = 0; row <= 7; row++) {
			for (col = 0; col <= 7; col++) {
				quant_table[j] = (long) (65536.0f * quant_table[j]
						* (scalefactor[row] * scalefactor[col]));

				j++;
			}
		}
		byte_pos += 64;
	}

	/**
	 * Advance chroma table for m_QT[3], chosen by Mapping and advance_selector and scaled by
	 * ADVANCESCALEFACTORUV.
	 */
	void load_advance_quant_tableCb(long quant_table[]) {
		byte j;
		byte row, col;
		float scalefactor[] = { 1.0f, 1.387039845f, 1.306562965f, 1.175875602f,
				1.0f, 0.785694958f, 0.541196100f, 0.275899379f };
		byte tempQT[]= new byte[64];
		
		if (Mapping == 1) { // YUV Mapping
			switch (advance_selector) {
		
			case 0:
				AST2000JTables.std_chrominance_qt = AST2000JTables.Tbl_000Y;
				break;
			case 1:
				AST2000JTables.std_chrominance_qt = AST2000JTables.Tbl_014Y;
				break;
			case 2:
				AST2000JTables.std_chrominance_qt = AST2000JTables.Tbl_029Y;
				break;
			case 3:
				AST2000JTables.std_chrominance_qt = AST2000JTables.Tbl_043Y;
				break;
			case 4:
				AST2000JTables.std_chrominance_qt = AST2000JTables.Tbl_057Y;
				break;
			case 5:
				AST2000JTables.std_chrominance_qt = AST2000JTables.Tbl_071Y;
				break;
			case 6:
				AST2000JTables.std_chrominance_qt = AST2000JTables.Tbl_086Y;
				break;
			case 7:
				AST2000JTables.std_chrominance_qt = AST2000JTables.Tbl_100Y;
				break;
			}

		} else { /* YCbCr Mapping */
			switch (advance_selector) {
			case 0:
				AST2000JTables.std_chrominance_qt = AST2000JTables.Tbl_000UV;
				break;
			case 1:
				AST2000JTables.std_chrominance_qt = AST2000JTables.Tbl_014UV;
				break;
			case 2:
				AST2000JTables.std_chrominance_qt = AST2000JTables.Tbl_029UV;
				break;
			case 3:
				AST2000JTables.std_chrominance_qt = AST2000JTables.Tbl_043UV;
				break;
			case 4:
				AST2000JTables.std_chrominance_qt = AST2000JTables.Tbl_057UV;
				break;
			case 5:
				AST2000JTables.std_chrominance_qt = AST2000JTables.Tbl_071UV;
				break;
			case 6:
				AST2000JTables.std_chrominance_qt = AST2000JTables.Tbl_086UV;
				break;
			case 7:
				AST2000JTables.std_chrominance_qt = AST2000JTables.Tbl_100UV;
				break;
			}

		}
		// The return value can be dropped because set_quant_table writes into tempQT itself.
		set_quant_table(AST2000JTables.std_chrominance_qt,(byte)ADVANCESCALEFACTORUV, tempQT);
		
		for (j = 0; j <= 63; j++) {
			quant_table[j] = getShort(tempQT[AST2000JTables.zigzag[j]]);
		}
		j = 0;
		for (row = 0; row <= 7; row++) {
			for (col = 0; col <= 7; col++) {
				quant_table[j] = (long) (65536.0f * quant_table[j]
						* (scalefactor[row] * scalefactor[col]));

				j++;
			}
		}
		byte_pos += 64;
	}

	/**
	 * Builds a Huffman table from counts per code length (nrcodes[1..16]), symbol values in code
	 * order, and a list of (threshold, length) pairs in Huff_code. It fills V keyed by (length,
	 * ordinal), the first and last canonical code of each length, and Len, which gives the code
	 * length for any 16-bit window prefix.
	 */
	AST2000HuffmanTable load_Huffman_table(AST2000HuffmanTable HT, byte nrcode[],
			short value[], int[] Huff_code) {
		byte i;
		byte j, k;
		int code_index;
		int index;
		short code;
		int tmp_Hcode;

		for (i = 1; i <= 16; i++)
			HT.Length[i] = nrcode[i];

		index = 0;
		// Symbols are taken in order: the i-th code of length j maps to value[index] under key (j
		// << 8) | i.
		for (j = 1; j <= 16; j++) {
			for (i = 0; i < getShort(HT.Length[j]); i++) {
				HT.V[getInt(WORD_hi_lo(j, i))] = value[index];
				index++;
			}
		}

		code = 0;

		// Canonical code ranges: codes of one length are consecutive and the next length starts at
		// double the following code. E.g. counts 0, 1, 5 for lengths 1, 2, 3 give length 2 the
		// code 0 and length 3 the codes 2 through 6.
		for (i = 1; i <= 16; i++) {
			HT.minor_code[i] = code;
			for (k = 1; k <= getShort(HT.Length[i]); k++)
				code++;

			HT.major_code[i] = (short) (code - 1);
			code *= 2;
			// A length with no codes is marked with minor 0xffff and major 0.
			if (getShort(HT.Length[i]) == 0) {
				HT.minor_code[i] = (short) 0xffff;
				HT.major_code[i] = 0;
			}
		}

		// For each 16-bit prefix from 1 to 0xFFFE the current pair applies while the prefix is
		// below its threshold Huff_code[code_index]; otherwise the walk moves to the next pair.
		// Len[0] is fixed at 2.
		code_index = 2;
		tmp_Hcode = 1;
		HT.Len[0] = 0x02;
		do {
			if (tmp_Hcode < Huff_code[code_index]) {
				HT.Len[tmp_Hcode] = (byte) ((Huff_code[code_index+1]) & 0x000000FF);
				tmp_Hcode++;

			} else {
				code_index += 2;
				HT.Len[tmp_Hcode] = (byte) ((Huff_code[code_index+1]) & 0x000000FF);
				tmp_Hcode++;
			}
		} while (tmp_Hcode < 0xFFFF);
		
		
		return HT;
	}
	
	/**
	 * Builds the count, value and code-range parts of a Y DC table from the std_dc_luminance
	 * tables; unlike load_Huffman_table it does not fill Len.
	 */
	AST2000HuffmanTable load_Huffman_table_YDC(AST2000HuffmanTable HT) {
		byte i;
		byte j, k;
		byte index;
		short code;

		for (i = 1; i <= 16; i++)
			HT.Length[i] = AST2000JTables.std_dc_luminance_nrcodes[i];

		index = 0;
		for (j = 1; j <= 16; j++) {
			for (i = 0; i < getShort(HT.Length[j]); i++) {
				HT.V[getInt(WORD_hi_lo(j, i))] = (short) AST2000JTables.std_dc_luminance_values[index];
				index++;
			}
		}

		code = 0;

		for (i = 1; i <= 16; i++) {
			HT.minor_code[i] = code;
			for (k = 1; k <= getShort(HT.Length[i]); k++)
				code++;
			HT.major_code[i] = (short) (code - 1);
			code *= 2;
			if (getShort(HT.Length[i]) == 0){
				HT.minor_code[i] = (short) 0xffff;
				HT.major_code[i] = 0;
			}
		}

		return HT;
	}

	/**
	 * Same as load_Huffman_table_YDC but from the std_ac_luminance tables.
	 */
	AST2000HuffmanTable load_Huffman_table_YAC(AST2000HuffmanTable HT) {
		byte i;
		byte j, k;
		int index;
		short code;
		for (i = 1; i <= 16; i++)
			HT.Length[i] = AST2000JTables.std_ac_luminance_nrcodes[i];

		index = 0;
		for (j = 1; j <= 16; j++) {
			for (i = 0; i < getShort(HT.Length[j]); i++) {
				HT.V[getInt(WORD_hi_lo(j, i))] = (short) AST2000JTables.std_ac_luminance_values[index];
				index++;
			}
		}

		code = 0;

		for (i = 1; i <= 16; i++) {
			HT.minor_code[i] = code;
			for (k = 1; k <= getShort(HT.Length[i]); k++)
				code++;
			HT.major_code[i] = (short) (code - 1);
			code *= 2;

			if (getShort(HT.Length[i]) == 0){
				HT.minor_code[i] = (short) 0xffff;
				HT.major_code[i] = 0;
			}
		}

		return HT;
	}

	/**
	 * Decodes one 8x8 block of coefficients into m_DCT_coeff at offset position. The DC term is a
	 * difference from previous_DC, which is updated; AC terms are (run, size) symbols followed by
	 * size magnitude bits, placed through dezigzag. Each symbol's length comes from Len via the
	 * top 16 window bits, then its value from V.
	 */
	void process_Huffman_data_unit(byte DC_nr, byte AC_nr, short previous_DC[],
			short position) {
		int sentemp;
	
		byte nr;
		byte k;
		int tmp_Hcode;
		byte size_val = 0;
		byte count_0 = 0;
		short max_val = 0;
		short min_val = 0;
		byte byte_temp = 0;
			
		// All 384 entries are cleared, not just this block, so each block must pass through
		// IDCT_transform before the next is decoded, as Decompress does.
		Arrays.fill(m_DCT_coeff, 0);
		
		min_code = m_HTDC[DC_nr].minor_code;
		huff_values = m_HTDC[DC_nr].V;

		nr = 0;

		// The top 16 window bits index Len to give this code's length k.
		k = m_HTDC[DC_nr].Len[(m_RecvBuffer[0] >> 16) & 0x0000ffff];
		tmp_Hcode = lookKbits(k);
		skipKbits(k);
		
		// Key = (k << 8) | (code - first code of length k); e.g. the 3-bit code 100 with first
		// code 2 is ordinal 2, key 0x0302.
		size_val = (byte)huff_values[WORD_hi_lo(k,(byte)(tmp_Hcode - min_code[k]))];

		// Size 0 means no difference, so the block's DC equals the predictor.
		if (size_val == 0)
			m_DCT_coeff[position + 0] = previous_DC[0];
		else {
			sentemp = previous_DC[0] + getKbits(size_val);
			m_DCT_coeff[position] = sentemp;
			previous_DC[0] = (short) m_DCT_coeff[position];
		}
		min_code = m_HTAC[AC_nr].minor_code;
		huff_values = m_HTAC[AC_nr].V;

		nr = 1;
		// nr counts coefficients filled in zigzag order, starting after the DC at 1.
		do {
			k = m_HTAC[AC_nr].Len[(m_RecvBuffer[0] >> 16) & 0x0000FFFF];
			tmp_Hcode = lookKbits(k);
			skipKbits(k);

			byte_temp = (byte)huff_values[WORD_hi_lo(k,(byte)(tmp_Hcode - min_code[k]))];

			size_val = (byte) (byte_temp & 0x0F);
			count_0 = (byte) ((byte_temp >> 4) & 0x0F);

			// Size 0 with run 15 skips 16 zero coefficients; size 0 with any other run ends the
			// block, leaving the rest zero.
			if (size_val == 0) {
				if (count_0 != 0x0F)
					return;
				
				nr += 16;
			} else {
				nr+= count_0;
				// e.g. symbol 0x23 skips 2 zeros, then reads a 3-bit value into the next zigzag
				// slot.
				m_DCT_coeff[position+ AST2000JTables.dezigzag[nr++]]= getKbits(size_val);
			}

		} while (nr < 64);
	}

	/**
	 * Float color offsets: Cr and Cb terms for red and blue, and a green table keyed by (Cr << 8)
	 * + Cb; e.g. k = 255 gives the Cr term 127 * 1.402 cast to 178.
	 */
	final void precalculate_Cr_Cb_tables() {
		short Cr_v, Cb_v, k;

		for (k = 0; k <= 0xff; k++)
			m_Cr_tab[k] = (short) ((k - 128.00) * 1.402);

		for (k = 0; k <= 0xff; k++)
			m_Cb_tab[k] = (short) ((k - 128.00) * 1.772);

		for (Cr_v = 0; Cr_v <= 0xff; Cr_v++)
			for (Cb_v = 0; Cb_v <= 0xff; Cb_v++)
				m_Cr_Cb_green_tab[(Cr_v << 8) + Cb_v] = (short) ((-.34414 * (Cb_v - 128.00))
						- (.71414 * (Cr_v - 128.00)));
	}

	/**
	 * Maps each pixel of a 16x16 area to a chroma sample index using the sampling factors YH and
	 * YV, then splits the map into four 8x8 quadrant tables; with YH = YV = 2, pixel x 5, y 3 maps
	 * to 1 * 8 + 2 = 10. YH and YV must be nonzero for the division.
	 */
	void calculate_tabs() {
		byte x, y;

		byte tab_temp[] = new byte[256];

		for (y = 0; y < 16; y++)
			for (x = 0; x < 16; x++)
				tab_temp[y * 16 + x] = (byte) ((y / YV) * 8 + (x / YH));

		for (y = 0; y < 8; y++) {
			for (x = 0; x < 8; x++)
				tab_1[y * 8 + x] = tab_temp[y * 16 + x];

			for (x = 8; x < 16; x++)
				tab_2[y * 8 + x - 8] = tab_temp[y * 16 + x];
		}

		for (y = 8; y < 16; y++) {
			for (x = 0; x < 8; x++)
				tab_3[(y - 8) * 8 + x] = tab_temp[y * 16 + x];

			for (x = 8; x < 16; x++)
				tab_4[(y - 8) * 8 + x - 8] = tab_temp[y * 16 + x];
		}
	}

	// builds the color, range limit and Huffman tables
	void init_jpg_table() {
		// Only storage is made here; init_JPG_decoding fills the four tables per frame.
		m_QT = new long[4][64];
		InitColorTable();
		prepare_range_limit_table();

		// Entries 0 and 1 are the only Huffman tables built, one luma and one chroma pair, each
		// with the full Len lookup.
		m_HTDC[0] = load_Huffman_table(m_HTDC[0],
				AST2000JTables.std_dc_luminance_nrcodes,
				AST2000JTables.std_dc_luminance_values_AST2100,
				AST2000JTables.DC_LUMINANCE_HUFFMANCODE);
		
		m_HTAC[0] = load_Huffman_table(m_HTAC[0],
				AST2000JTables.std_ac_luminance_nrcodes,
				AST2000JTables.std_ac_luminance_values_AST2100,
				AST2000JTables.AC_LUMINANCE_HUFFMANCODE);

		m_HTDC[1] = load_Huffman_table(m_HTDC[1],
				AST2000JTables.std_dc_chrominance_nrcodes,
				AST2000JTables.std_dc_chrominance_values_AST2100,
				AST2000JTables.DC_CHROMINANCE_HUFFMANCODE);

		m_HTAC[1] = load_Huffman_table(m_HTAC[1],
				AST2000JTables.std_ac_chrominance_nrcodes,
				AST2000JTables.std_ac_chrominance_values_AST2100,
				AST2000JTables.AC_CHROMINANCE_HUFFMANCODE);
	}

	// loads the four quantization tables for the current frame
	int init_JPG_decoding() {
		// Must run after decode has set selector, advance_selector, Mapping and the four scale
		// factors; always returns 1.
		byte_pos = 0;
		load_quant_table(m_QT[0]);
		load_quant_tableCb(m_QT[1]);
		load_advance_quant_table(m_QT[2]);
		load_advance_quant_tableCb(m_QT[3]);

		return (1);
	}

	/**
	 * Converts to 16.16 fixed point with rounding, e.g. 1.597656 gives 104704.
	 */
	final int FIX_G(double x) {
		return (int) ((x * 65536.0) + 0.5);
	}

	/**
	 * Builds integer color terms for a sample minus its offset (128 for chroma, 16 for luma),
	 * rounded by adding half a unit before the 16-bit shift. E.g. Cr 255 gives m_CrToR 203 and Y
	 * 235 gives m_Y 255; a chroma sample of 128 adds nothing to any channel.
	 */
	void InitColorTable() {
		int i, x;
		int nScale = 1 << 16;
		int nHalf = nScale >> 1;

		for (i = 0, x = -128; i < 256; i++, x++) {
			m_CrToR[i] = (FIX_G(1.597656) * x + nHalf) >> 16;
			m_CbToB[i] = (FIX_G(2.015625) * x + nHalf) >> 16;
			m_CrToG[i] = (-FIX_G(0.8125) * x + nHalf) >> 16;
			m_CbToG[i] = (-FIX_G(0.390625) * x + nHalf) >> 16;
		}
		for (i = 0, x = -16; i < 256; i++, x++) {
			m_Y[i] = (FIX_G(1.164) * x + nHalf) >> 16;
		}
	}

	void resync() {

		byte_pos += 2;
		byte_p(byte_pos);

		if (getShort(bp) == 0xFF)
			byte_pos++;
		
		w1 = WORD_hi_lo(bp, (byte)0);

		byte_p(byte_pos);
		if (getShort(bp) == 0xFF)
			byte_pos++;
		
		w1 += getShort(bp);
		byte_p(byte_pos);
		if (getShort(bp) == 0xFF)
			byte_pos++;
		
		w2 = WORD_hi_lo(bp, (byte)0);

		byte_p(byte_pos);
		if (getShort(bp) == 0xFF)
			byte_pos++;
		
		w2 += getShort(bp);

		wordval = getInt(w1);
		d_k = 0;
		// Zeroing the three DC predictors restarts differential DC coding, so the next block's DC
		// is taken as absolute.
		m_DCY[0] = 0;
		DCCb[0] = 0;
		DCCr[0] = 0;
	}

	final byte byte_p(int i) {
		return buf[i++];
	}
	
	/**
	 * Multiplies by an 8-bit fixed point constant, e.g. MULTIPLY(100, 362) = 36200 >> 8 = 141.
	 */
	final int MULTIPLY(final int var, final int cons) {
		return ((var * cons) >> 8);
	}

	/**
	 * Fast integer inverse DCT of the block at offset index, dequantized with m_QT[nBlock]. The
	 * first pass works down each of the 8 columns into workspace, the second across each row,
	 * writing range-limited 0..255 samples into m_byTileYuv at the same offset.
	 */
	void IDCT_transform(int index, byte nBlock) {
		int ctr, incquant, incwsptr, incinptr;
		int dcval;
		int re;
		int tmp0, tmp1, tmp2, tmp3, tmp4, tmp5, tmp6, tmp7;
		int tmp10, tmp11, tmp12, tmp13;
		int z5, z10, z11, z12, z13;
		int index1;

		incquant = 0;
		incwsptr = 0;
		incinptr = 0;

		incinptr = index;

		for (ctr = DCTSIZE; ctr > 0; ctr--) {
			// When a column's seven AC terms are all zero its transform is flat, so every row of
			// that column gets the dequantized DC; nZeroACTerms counts these columns.
			if ((m_DCT_coeff[incinptr + 8] | m_DCT_coeff[incinptr + 16]
					| m_DCT_coeff[incinptr + 24] | m_DCT_coeff[incinptr + 32]
					| m_DCT_coeff[incinptr + 40] | m_DCT_coeff[incinptr + 48] | m_DCT_coeff[incinptr + 56]) == 0) {
				dcval = (int) ((m_DCT_coeff[incinptr + DCTSIZE_0]
						* m_QT[nBlock][incquant + DCTSIZE_0])) >> 16;
				
				workspace[incwsptr + DCTSIZE_0] = dcval;
				workspace[incwsptr + DCTSIZE_1] = dcval;
				workspace[incwsptr + DCTSIZE_2] = dcval;
				workspace[incwsptr + DCTSIZE_3] = dcval;
				workspace[incwsptr + DCTSIZE_4] = dcval;
				workspace[incwsptr + DCTSIZE_5] = dcval;
				workspace[incwsptr + DCTSIZE_6] = dcval;
				workspace[incwsptr + DCTSIZE_7] = dcval;
				incinptr++;
				incquant++;
				incwsptr++;
				nZeroACTerms++;
				continue;
			} else {
				// Coefficient times its 16.16 table entry, shifted by 16, gives the dequantized
				// and prescaled input.
				tmp0 = (int) (m_DCT_coeff[incinptr + DCTSIZE_0]
								* m_QT[nBlock][incquant + DCTSIZE_0]) >> 16;
				tmp1 = (int) (m_DCT_coeff[incinptr + DCTSIZE_2]
								* m_QT[nBlock][incquant + DCTSIZE_2]) >> 16;
				tmp2 = (int) (m_DCT_coeff[incinptr + DCTSIZE_4]
								* m_QT[nBlock][incquant + DCTSIZE_4]) >> 16;
				tmp3 = (int) (m_DCT_coeff[incinptr + DCTSIZE_6]
								* m_QT[nBlock][incquant + DCTSIZE_6]) >> 16;

				tmp10 = tmp0 + tmp2;
				tmp11 = tmp0 - tmp2;
				tmp13 = tmp1 + tmp3;
				tmp12 = MULTIPLY((tmp1 - tmp3), FIX_1_414213562) - tmp13;
				tmp0 = tmp10 + tmp13;
				tmp3 = tmp10 - tmp13;
				tmp1 = tmp11 + tmp12;
				tmp2 = tmp11 - tmp12;
				tmp4 = (int) ((m_DCT_coeff[incinptr + DCTSIZE_1]
								* m_QT[nBlock][incquant + DCTSIZE_1])) >> 16;
				
				tmp5 = (int) ((m_DCT_coeff[incinptr + DCTSIZE_3]
						* m_QT[nBlock][incquant + DCTSIZE_3])) >> 16;
				
				tmp6 = (int) ((m_DCT_coeff[incinptr + DCTSIZE_5]
						* m_QT[nBlock][incquant + DCTSIZE_5])) >> 16;
				
				tmp7 = (int) ((m_DCT_coeff[incinptr + DCTSIZE_7]
						* m_QT[nBlock][incquant + DCTSIZE_7])) >> 16;

				z13 = tmp6 + tmp5;
				z10 = tmp6 - tmp5;
				z11 = tmp4 + tmp7;
				z12 = tmp4 - tmp7;

				tmp7 = z11 + z13;
				tmp11 = MULTIPLY((z11 - z13), FIX_1_414213562);
				z5 = MULTIPLY((z10 + z12), FIX_1_847759065);
				tmp10 = MULTIPLY(z12, FIX_1_082392200) - z5;
				tmp12 = MULTIPLY(z10, -FIX_2_613125930) + z5;
				tmp6 = tmp12 - tmp7;
				tmp5 = tmp11 - tmp6;
				tmp4 = tmp10 + tmp5;

				workspace[incwsptr + DCTSIZE_0] = tmp0 + tmp7;
				workspace[incwsptr + DCTSIZE_7] = tmp0 - tmp7;
				workspace[incwsptr + DCTSIZE_1] = tmp1 + tmp6;
				workspace[incwsptr + DCTSIZE_6] = tmp1 - tmp6;
				workspace[incwsptr + DCTSIZE_2] = tmp2 + tmp5;
				workspace[incwsptr + DCTSIZE_5] = tmp2 - tmp5;
				workspace[incwsptr + DCTSIZE_4] = tmp3 + tmp4;
				workspace[incwsptr + DCTSIZE_3] = tmp3 - tmp4;
			}
			incinptr++;
			incquant++;
			incwsptr++;
		}

		// Row pass: workspace is read row by row and each row's 8 results land at index + row * 8.
		incwsptr = 0;
		index1 = 0;
		re = 0;
		for (ctr = 0; ctr < DCTSIZE; ctr++) {
			index1 = index + ctr*DCTSIZE;
			tmp10 = workspace[incwsptr + 0] + workspace[incwsptr + 4];
			tmp11 = workspace[incwsptr + 0] - workspace[incwsptr + 4];
			tmp13 = workspace[incwsptr + 2] + workspace[incwsptr + 6];
			tmp12 = MULTIPLY((workspace[incwsptr + 2] - workspace[incwsptr + 6]),FIX_1_414213562) - tmp13;
			tmp0 = tmp10 + tmp13;
			tmp3 = tmp10 - tmp13;
			tmp1 = tmp11 + tmp12;
			tmp2 = tmp11 - tmp12;
			z13 = workspace[incwsptr + 5] + workspace[incwsptr + 3];
			z10 = workspace[incwsptr + 5] - workspace[incwsptr + 3];
			z11 = workspace[incwsptr + 1] + workspace[incwsptr + 7];
			z12 = workspace[incwsptr + 1] - workspace[incwsptr + 7];
			tmp7 = z11 + z13;
			tmp11 = MULTIPLY((z11 - z13),FIX_1_414213562);
			z5 = MULTIPLY((z10 + z12),FIX_1_847759065);
			tmp10 = MULTIPLY(z12,FIX_1_082392200) - z5;
			tmp12 = MULTIPLY(z10,-FIX_2_613125930) + z5;
			tmp6 = tmp12 - tmp7;
			tmp5 = tmp11 - tmp6;
			tmp4 = tmp10 + tmp5;

			re = 0;
			
			// The row result is 8 times the sample, hence the shift by 3 (the addition binds
			// first). Masking to 10 bits and adding 128 + 256 indexes the clamp: 10 gives 138; -5
			// becomes 1019 and reads entry 1403 = 123; 200 saturates to 255 and -200 to 0.
			re = (tmp0 + tmp7 >> 3) & 0x03ff;
			m_byTileYuv[index1 + 0] = m_rlimit_table_short[(re + 128)
								+ 256];
			re = (tmp0 - tmp7 >> 3) & 0x03ff;
			m_byTileYuv[index1 + 7] = m_rlimit_table_short[(re + 128)
								+ 256];
			re = (tmp1 + tmp6 >> 3) & 0x03ff;
			m_byTileYuv[index1 + 1] = m_rlimit_table_short[(re + 128)
								+ 256];
			re = (tmp1 - tmp6 >> 3) & 0x03ff;
			m_byTileYuv[index1 + 6] = m_rlimit_table_short[(re + 128)
								+ 256];
			re = (tmp2 + tmp5 >> 3) & 0x03ff;
			m_byTileYuv[index1 + 2] = m_rlimit_table_short[(re + 128)
								+ 256];
			re = (tmp2 - tmp5 >> 3) & 0x03ff;
			m_byTileYuv[index1 + 5] = m_rlimit_table_short[(re + 128)
								+ 256];
			re = (tmp3 + tmp4 >> 3) & 0x03ff;
			m_byTileYuv[index1 + 4] = m_rlimit_table_short[(re + 128)
								+ 256];
			re = (tmp3 - tmp4 >> 3) & 0x03ff;
			m_byTileYuv[index1 + 3] = m_rlimit_table_short[(re + 128)
								+ 256];
			incwsptr += 8;
		}
	}
	
	/**
	 * Consumes walks bits from the window like skipKbits, without pinning the read position. E.g.
	 * m_newbits 4 and walks 20 take the 4 bits left in word 1 plus the top 16 of the next word,
	 * keep that word's other 16 bits shifted up in word 1, and set m_newbits to 32 + 4 - 20 = 16.
	 */
	final void updatereadbuf(int walks) {
		if (((m_newbits - walks)) <= 0) {
			uprdbuf_readbuf=getLong(m_RecvBuffer[AST2000KVMProtocol.VIRTADD + _index]);
			
			_index++;
			m_RecvBuffer[0] = (int) ((getLong(m_RecvBuffer[0]) << walks))
					| (int) (((getLong(m_RecvBuffer[1]) | (uprdbuf_readbuf >> m_newbits))) >> (32 - walks));
			m_RecvBuffer[1] = (int) ((uprdbuf_readbuf << (walks - m_newbits)));
			m_newbits = 32 + m_newbits - walks;
		} else {
			m_RecvBuffer[0] = (int) ((getLong(m_RecvBuffer[0]) << walks)) | (int) ((getLong(m_RecvBuffer[1]) >> (32 - walks)));
			m_RecvBuffer[1] = (int) ((getLong(m_RecvBuffer[1]) << walks));
			m_newbits -= walks;
		}
	}
	
	/**
	 * Writes the decoded tile at tile position (txb, tyb) as BGR bytes: an 8x8 area in 4:4:4 mode
	 * or 16x16 in 4:2:0 mode. Each channel is the Y term plus chroma terms; a negative sum writes
	 * 0 and any other reads the clamp at sum + 256, e.g. 300 reads entry 556 = 255.
	 */
	void YUVToRGB(int txb, int tyb) {
		int index1, index2, index3;

		int i, j, y, cb, cr;

		int pos = 0;
		int m;
		int count = 0;
		int n = 0;
		index1 = 0;
		index2 = 0;
		index3 = 0;

		if (m_Mode420 == 0) {
			// Points the py field at m_byTileYuv itself; Y occupies its first 64 entries.
			py = m_byTileYuv;// get Y
			count = 64;
			for (j = 0; j < 64; j++) {
				pcb[j] = m_byTileYuv[count]; // get Cb
				pcr[j] = m_byTileYuv[count + 64]; // get Cr
				count++;
			}
			
			int pixel_x = txb * 8;
			int pixel_y = tyb * 8;
			// Pixel index of the tile's top-left corner; its bytes start at three times that
			// index.
			pos = pixel_y * WIDTH * 1 + pixel_x;
			for (j = 0; j < 8; j++) {
				for (i = 0; i < 8; i++) {
					m = (j << 3) + i;//j*8+i;
					y = py[m];
					cb = pcb[m];
					cr = pcr[m];
					n = (pos + i) * 3;
					
					index1 = m_Y[y] + m_CbToB[cb];
					index2 = m_Y[y] + m_CbToG[cb] + m_CrToG[cr];
					index3 = m_Y[y] + m_CrToR[cr];
					
					if (index1 >= 0)
						index1 = index1+256;
					else
						index1 = 0;

					if (index2 >= 0)
						index2 = index2+256;
					else
						index2 = 0;

					if (index3 >= 0)
						index3 = index3+256;

					else
						index3 = 0;
					
					// B, G, R order matches the TYPE_3BYTE_BGR raster behind m_alovicaBuf.
					m_alovicaBuf[n] = m_rlimit_table[index1];
					m_alovicaBuf[n + 1] = m_rlimit_table[index2];
					m_alovicaBuf[n + 2] = m_rlimit_table[index3];
					if(m_vidClnt_AST2100.m_bIsValidMouseReader)
					m_vidClnt_AST2100.SetPointInSavedScreen(pixel_x + i, pixel_y + j,
							m_alovicaBuf[n], m_alovicaBuf[n + 1], m_alovicaBuf[n + 2]);
				}
				pos+= WIDTH;
			}
		} else { /* for 420; big block */
			// 4:2:0: the four Y blocks come first, then one 8x8 Cb and one 8x8 Cr block for the
			// whole 16x16 area.
			for (i = 0; i < 4; i++)
				for (j = 0; j < 64; j++) {
					py420[i][j] = m_byTileYuv[count++];
				}
			
			for (j = 0; j < 64; j++) {
				pcb[j] = m_byTileYuv[count]; // get Cb
				pcr[j] = m_byTileYuv[count + 64]; // get Cr
				count++;
			}

			int pixel_x = txb * 16;
			int pixel_y = tyb * 16;

			pos = pixel_y * WIDTH*1 + pixel_x;
			int inds = 0;
			int inca = 0;// 0~63
			int incb = 0;// 64~127
			int incc = 0;// 128~191
			int incd = 0;// 192~255
			int s = 0;// b00~b11;
			int tmp = 0;
			int tmp2 = 0;
			
			int jMax;
			
			jMax = 16;
			// For a padded height of 608 the tile row at tyb 37 draws only its top 8 pixel rows.
			if(HEIGHT==608 && tyb ==37)
				jMax = 8;
			
			for (j = 0; j < jMax; j++) {
				// s picks the Y block by quadrant, (j >> 3) * 2 + (i >> 3): top-left 0, top-right
				// 1, bottom-left 2, bottom-right 3. Each block keeps its own counter because its
				// pixels are met in raster order within the quadrant.
				tmp = (j >> 3) * 2;
				tmp2 = (j >> 1) << 3;
				for (i = 0; i < 16; i++) {
					s = tmp + (i >> 3);
					
					switch (s) {
					case 0:
						inds = inca;
						inca += 1;
						break;
					case 1:
						inds = incb;
						incb += 1;
						break;
					case 2:
						inds = incc;
						incc += 1;
						break;
					default:
						inds = incd;
						incd += 1;
					}
					
					y = py420[s][inds];
					// Each chroma sample covers 2x2 pixels: e.g. i = 9, j = 5 gives s = 1 and m =
					// (5 >> 1) * 8 + (9 >> 1) = 20.
					m = (tmp2 + (i >> 1));
					cb = pcb[m];
					cr = pcr[m];
					
					index1 = m_Y[y] + m_CbToB[cb];
					index2 = m_Y[y] + (m_CbToG[cb] + m_CrToG[cr]);
					index3 = m_Y[y] + m_CrToR[cr];
					
					n = (pos + i) * 3;
					
					if (index1 >= 0)
						m_alovicaBuf[n] = m_rlimit_table[(index1+256)];
					else
						m_alovicaBuf[n] = 0;

					if (index2 >= 0)
						m_alovicaBuf[n + 1] = m_rlimit_table[(index2
								+ 256)];
					else
						m_alovicaBuf[n + 1] = 0;

					if (index3 >= 0)
						m_alovicaBuf[n + 2] = m_rlimit_table[(index3
								+ 256)];
					else
						m_alovicaBuf[n + 2] = 0;
					if(m_vidClnt_AST2100.m_bIsValidMouseReader)
					m_vidClnt_AST2100.SetPointInSavedScreen(pixel_x + i, pixel_y + j,
							m_alovicaBuf[n], m_alovicaBuf[n + 1], m_alovicaBuf[n + 2]);
				}
				pos+= WIDTH;
			}
		}
	}

	/**
	 * Decodes one JPEG-coded tile, transforming each block before decoding the next because the
	 * coefficient array is cleared per block. Y uses table QT_TableSelection and chroma the next
	 * one, so 0 picks m_QT[0] and [1] while 2 picks [2] and [3]. 4:2:0 reads four Y blocks then Cb
	 * and Cr; 4:4:4 reads one of each. Always returns true.
	 */
	final boolean Decompress(int txb, int tyb, byte QT_TableSelection) {

		process_Huffman_data_unit(m_YDC_nr, m_YAC_nr, m_DCY, (short) 0);
		IDCT_transform(0, QT_TableSelection);

		if (m_Mode420 == 0x01) {
			process_Huffman_data_unit(m_YDC_nr, m_YAC_nr, m_DCY, (short) 64);
			IDCT_transform(DCTSIZE * DCTSIZE, QT_TableSelection);
			process_Huffman_data_unit(m_YDC_nr, m_YAC_nr, m_DCY,
					(short) (DCTSIZE * DCTSIZE * 2));
			IDCT_transform(DCTSIZE * DCTSIZE * 2, QT_TableSelection);
			process_Huffman_data_unit(m_YDC_nr, m_YAC_nr, m_DCY,
					(short) (DCTSIZE * DCTSIZE * 3));
			IDCT_transform(DCTSIZE * DCTSIZE * 3, QT_TableSelection);

			process_Huffman_data_unit(m_CbDC_nr, m_CbAC_nr, DCCb,
					(short) (DCTSIZE * DCTSIZE * 4));
			IDCT_transform(DCTSIZE * DCTSIZE * 4, (byte) (QT_TableSelection + 1));

			process_Huffman_data_unit(m_CrDC_nr, m_CrAC_nr, DCCr,
					(short) (DCTSIZE * DCTSIZE * 5));
			IDCT_transform(DCTSIZE * DCTSIZE * 5, (byte) (QT_TableSelection + 1));
		} else {
			process_Huffman_data_unit(m_CbDC_nr, m_CbAC_nr, DCCb, (short) 64);
			IDCT_transform(DCTSIZE * DCTSIZE, (byte) (QT_TableSelection + 1));
	
			process_Huffman_data_unit(m_CrDC_nr, m_CrAC_nr, DCCr,
					(short) (DCTSIZE * DCTSIZE * 2));
			IDCT_transform(DCTSIZE * DCTSIZE * 2, (byte) (QT_TableSelection + 1));
		}

		YUVToRGB(txb, tyb);
		return true;
	}

	/**
	 * Paints a tile from the color cache: with BitMapBits 0 every pixel takes the color of slot
	 * Index[0], otherwise each pixel reads BitMapBits bits as a value v and takes Color[Index[v]].
	 * It writes 64 samples each to Y (0..63), Cb (64..127) and Cr (128..191).
	 */
	void VQ_Decompress(int txb, int tyb, byte QT_TableSelection) {
		int Data = 0;
		int count = 0;
		int i = 0;

		if (m_VQ.BitMapBits == 0) {
			for (i = 0; i < 64; i++) {
				m_byTileYuv[count + 0] = (char)((m_VQ.Color[m_VQ.Index[0]] & 0x00FF0000) >> 16);
				m_byTileYuv[count + 64] = (char)((m_VQ.Color[m_VQ.Index[0]] & 0x0000FF00) >> 8);
				m_byTileYuv[count + 128] = (char)(m_VQ.Color[m_VQ.Index[0]] & 0x000000FF);
				count++;
			}
			
		} else {
			// e.g. with BitMapBits 2 and window top bits 10, the pixel takes Color[Index[2]]
			// before those two bits are skipped.
			for (i = 0; i < 64; i++) {
				Data = lookKbits(m_VQ.BitMapBits);
				m_byTileYuv[count + 0] = (char) ((m_VQ.Color[m_VQ.Index[Data]] & 0x00FF0000) >> 16);
				m_byTileYuv[count + 64] = (char) ((m_VQ.Color[m_VQ.Index[Data]] & 0x0000FF00) >> 8);
				m_byTileYuv[count + 128] = (char) (m_VQ.Color[m_VQ.Index[Data]] & 0x000000FF);
				count++;
				skipKbits(m_VQ.BitMapBits);
			}

		}
		
		YUVToRGB(txb, tyb);
	}

	/**
	 * Advances to the next tile in raster order, wrapping to the next row and from the last row
	 * back to 0. Tiles per row are tmp_WIDTHBy16 / 8 in 4:4:4 and / 16 in 4:2:0, e.g. a
	 * 1024-pixel-wide 4:2:0 frame wraps after txb 63.
	 */
	final void MoveBlockIndex() {
		txb++;
	
		if(txb == tmp_WIDTHBy16)
			updateChangeBox(new Rectangle((txb-1)*16,tyb*16,16,16));
		
		if (m_Mode420 == 0x00) {
			if (txb >= (tmp_WIDTHBy16 / 8)) {
				tyb++;

				if (tyb >= (tmp_HEIGHTBy16 / 8))
					tyb = 0;
				txb = 0;
			}
		} else {
			if (txb >= (tmp_WIDTHBy16 / 16)) {
				tyb++;

				if (tyb >= (tmp_HEIGHTBy16 / 16))
					tyb = 0;
				txb = 0;
			}
		}
		pixels += 32 * 8;
	}

	/**
	 * Decodes one frame. Header values set the padded sizes, sampling mode and quantization
	 * choices; the loop then handles one block per pass by its 4-bit code until FRAME_END_CODE or
	 * until NumberOfMB + 1 passes are done. Any exception, such as an index past the end of
	 * RecvBuffer on a truncated stream, is logged and rethrown as DecodingException without the
	 * original as its cause.
	 */
	void decode(AST2100VideoEngineInfo VideoEngineInfoinst, int[] RecvBuffer)
			throws DecodingException {
		int NumberOfMB = 0;
		int i;
		int CompressBufferSize = 0;
		int MBProcessed = 0;
	
		try {

			// Each frame resets the cache to identity slots and four colors whose chroma bytes are
			// 0x80, which adds nothing to any channel, so they are grays from Y 0x00 up to Y 0xFF.
			for (i = 0; i < 4; i++) {
				m_VQ.Index[i] = (char) i;
			}
	
			m_VQ.Color[0] = 0x00008080;
			m_VQ.Color[1] = 0x00FF8080;
			m_VQ.Color[2] = 0x00808080;
			m_VQ.Color[3] = 0x00C08080;

			WIDTH = VideoEngineInfoinst.SourceModeInfo.X;
			HEIGHT = VideoEngineInfoinst.SourceModeInfo.Y;
			m_Mode420 = VideoEngineInfoinst.FrameHeader.Mode420;

			// Rounds up to whole tiles, e.g. 1366 becomes 1376 in 4:2:0 mode and 1368 in 4:4:4
			// mode.
			if (m_Mode420 == 1) {
				if (WIDTH % 16 != 0) {
					WIDTH = WIDTH + 16 - WIDTH % 16;
				}
				if (HEIGHT % 16 != 0) {
					HEIGHT = HEIGHT + 16 - HEIGHT % 16;
				}
			} else {
				if (WIDTH % 8 != 0) {
					WIDTH = WIDTH + 8 - WIDTH % 8;
				}
				if (HEIGHT % 8 != 0) {
					HEIGHT = HEIGHT + 8 - HEIGHT % 8;
				}
			}

			tmp_WIDTHBy16 = VideoEngineInfoinst.DestinationModeInfo.X;
			tmp_HEIGHTBy16 = VideoEngineInfoinst.DestinationModeInfo.Y;
			if (m_Mode420 == 1) {
				if (tmp_WIDTHBy16 % 16 != 0) {
					tmp_WIDTHBy16 = tmp_WIDTHBy16 + 16 - tmp_WIDTHBy16 % 16;
				}
				if (tmp_HEIGHTBy16 % 16 != 0) {
					tmp_HEIGHTBy16 = tmp_HEIGHTBy16 + 16 - tmp_HEIGHTBy16 % 16;
				}
			} else {
				if (tmp_WIDTHBy16 % 8 != 0) {
					tmp_WIDTHBy16 = tmp_WIDTHBy16 + 8 - tmp_WIDTHBy16 % 8;
				}
				if (tmp_HEIGHTBy16 % 8 != 0) {
					tmp_HEIGHTBy16 = tmp_HEIGHTBy16 + 8 - tmp_HEIGHTBy16 % 8;
				}
			}
			CompressBufferSize = VideoEngineInfoinst.CompressData.CompressSize/4;

			m_RecvBuffer = RecvBuffer;
			yheader.qfactor = VideoEngineInfoinst.FrameHeader.JPEGScaleFactor;
			yheader.height = VideoEngineInfoinst.DestinationModeInfo.Y;
			yheader.width = VideoEngineInfoinst.DestinationModeInfo.X;
			
			NumberOfMB = VideoEngineInfoinst.FrameHeader.NumberOfMB;

			// Luma and chroma share one scale factor, and so do the two advance tables.
			SCALEFACTOR = yheader.qfactor;
			SCALEFACTORUV = yheader.qfactor;
			ADVANCESCALEFACTOR = VideoEngineInfoinst.FrameHeader.AdvanceScaleFactor;
			ADVANCESCALEFACTORUV = VideoEngineInfoinst.FrameHeader.AdvanceScaleFactor;
			selector = VideoEngineInfoinst.FrameHeader.JPEGTableSelector;
			advance_selector = VideoEngineInfoinst.FrameHeader.AdvanceTableSelector;
			Mapping = VideoEngineInfoinst.FrameHeader.JPEGYUVTableMapping;
			SharpModeSelection = VideoEngineInfoinst.FrameHeader.SharpModeSelection;
			
			// Must follow the header copies above, since it reads them.
			init_JPG_decoding();
			// Words 0 and 1 are taken as a full 64-bit window (m_newbits 32), so the first stream
			// bits must already sit there; refills start at word VIRTADD + 2. DC predictors
			// restart at 0 each frame.
			_index = 2;
			tyb = 0;
			txb = 0;
			m_newbits = 32;
			DCCr[0] = 0;
			DCCb[0] = 0;
			m_DCY[0] = 0;
				
			do { /* while there is data to examine */

				// Plain JPEG block at the current tile: drop the 4-bit code and decode with tables
				// 0 and 1.
				if (((getLong(m_RecvBuffer[0]) >> 28) & 0x0F) == JPEG_NO_SKIP_CODE) {
					updatereadbuf(BLOCK_AST2100_START_LENGTH);
					Decompress(txb, tyb, (byte)0);
					MoveBlockIndex();
				} else if (((getLong(m_RecvBuffer[0]) >> 28) & 0x0F) == FRAME_END_CODE)
					break;
				else if (((getLong(m_RecvBuffer[0]) >> 28) & 0x0F) == JPEG_SKIP_CODE) {
					// Skip headers carry tile x in bits 27-20 and tile y in bits 19-12, read
					// before the 20 header bits are consumed.
					txb = (int) ((getLong(m_RecvBuffer[0]) & 0x0FF00000) >> 20);
					tyb = (int) ((getLong(m_RecvBuffer[0]) & 0x000FF000) >> 12);
					updatereadbuf(BLOCK_AST2100_SKIP_LENGTH);
					Decompress(txb, tyb, (byte) 0);
					MoveBlockIndex();
				}
				else if (((getLong(m_RecvBuffer[0]) >> 28) & 0x0F) == VQ_NO_SKIP_1_COLOR_CODE) {
					updatereadbuf(BLOCK_AST2100_START_LENGTH);
					m_VQ.BitMapBits = 0;
					// Each color entry: bit 31 is the update flag and bits 30-29 the cache slot;
					// with the flag set, bits 28-5 hold the new 24-bit color. The 1-, 2- and
					// 4-color forms read one, two and four entries.
					for (i = 0; i < 1; i++) {
						m_VQ.Index[i] =(char) ((getLong(m_RecvBuffer[0]) >> 29) & 0x03);
						
						if (((getLong(m_RecvBuffer[0]) >> 31) & 0x01) == 0) {
							updatereadbuf(VQ_NO_UPDATE_LENGTH);
						} else {
							m_VQ.Color[m_VQ.Index[i]] = ((getLong(m_RecvBuffer[0])) >> 5) & 0x00FFFFFF;
							updatereadbuf(VQ_UPDATE_LENGTH);
						}
					}
					
					VQ_Decompress(txb, tyb, (byte) 0);
					MoveBlockIndex();
				}
				
				else if (((getLong(m_RecvBuffer[0]) >> 28) & 0x0F) == VQ_SKIP_1_COLOR_CODE) {
					

					txb = (int) ((getLong(m_RecvBuffer[0]) & 0x0FF00000) >> 20);
					tyb = (int) ((getLong(m_RecvBuffer[0]) & 0x000FF000) >> 12);

					updatereadbuf(BLOCK_AST2100_SKIP_LENGTH);
					m_VQ.BitMapBits = 0;
					for (i = 0; i < 1; i++) {
						m_VQ.Index[i] =(char)( ((getLong(m_RecvBuffer[0]) >> 29)) & 0x03);
						if ((((getLong(m_RecvBuffer[0])) >> 31)&0x01) == 0)
							updatereadbuf(VQ_NO_UPDATE_LENGTH);
						else {
							m_VQ.Color[m_VQ.Index[i]] = ((getLong(m_RecvBuffer[0])) >> 5) & 0x00FFFFFF;
							updatereadbuf(VQ_UPDATE_LENGTH);
						}
					}
				
					VQ_Decompress(txb, tyb, (byte) 0);
					
					MoveBlockIndex();
					
				} else if (((getLong(m_RecvBuffer[0]) >> 28) & 0x0F) == VQ_NO_SKIP_2_COLOR_CODE) {
					updatereadbuf(BLOCK_AST2100_START_LENGTH);
					m_VQ.BitMapBits = 1;

					for (i = 0; i < 2; i++) { // 2 color
						m_VQ.Index[i] = (char) (((getLong(m_RecvBuffer[0]) >> 29)) & 0x03);

						if (((getLong(m_RecvBuffer[0]) >> 31)&0x01) == 0)
							updatereadbuf(VQ_NO_UPDATE_LENGTH);
						else {
							m_VQ.Color[m_VQ.Index[i]] = ((getLong(m_RecvBuffer[0])) >> 5) & 0x00FFFFFF;
							updatereadbuf(VQ_UPDATE_LENGTH);
						}
					}

					VQ_Decompress(txb, tyb, (byte) 0);
					MoveBlockIndex();
					
				} else if (((getLong(m_RecvBuffer[0]) >> 28) & 0x0F) == VQ_SKIP_2_COLOR_CODE) {
				

					txb = (int) ((getLong(m_RecvBuffer[0]) & 0x0FF00000) >> 20);
					tyb = (int) ((getLong(m_RecvBuffer[0]) & 0x000FF000) >> 12);

					updatereadbuf(BLOCK_AST2100_SKIP_LENGTH);
					m_VQ.BitMapBits = 1;
	
					for (i = 0; i < 2; i++) { // 2 color
						m_VQ.Index[i] = (char) (((getLong(m_RecvBuffer[0]) >> 29)) & 0x03);

						if (((getLong(m_RecvBuffer[0]) >> 31)&0x01) == 0)
							updatereadbuf(VQ_NO_UPDATE_LENGTH);
						else {
							m_VQ.Color[m_VQ.Index[i]] = ((getLong(m_RecvBuffer[0])) >> 5) & 0x00FFFFFF;
							updatereadbuf(VQ_UPDATE_LENGTH);
						}
					}

					VQ_Decompress(txb, tyb, (byte) 0);
					MoveBlockIndex();
					
				} else if (((getLong(m_RecvBuffer[0]) >> 28) & 0x0F) == VQ_NO_SKIP_4_COLOR_CODE) {
					
					updatereadbuf(BLOCK_AST2100_START_LENGTH);
					m_VQ.BitMapBits = 2;

					for (i = 0; i < 4; i++) { // 4 color
						m_VQ.Index[i] = (char) (((getLong(m_RecvBuffer[0]) >> 29)) & 0x03);

						if (((getLong(m_RecvBuffer[0]) >> 31)&0x01) == 0)
							updatereadbuf(VQ_NO_UPDATE_LENGTH);
						else {
							m_VQ.Color[m_VQ.Index[i]] = ((getLong(m_RecvBuffer[0])) >> 5) & 0x00FFFFFF;
							updatereadbuf(VQ_UPDATE_LENGTH);
						}
					}
					VQ_Decompress(txb, tyb, (byte) 0);
					
					MoveBlockIndex();
				}

				else if (((getLong(m_RecvBuffer[0]) >> 28) & 0x0F) == VQ_SKIP_4_COLOR_CODE) {

					txb = (int) ((getLong(m_RecvBuffer[0]) & 0x0FF00000) >> 20);
					tyb = (int) ((getLong(m_RecvBuffer[0]) & 0x000FF000) >> 12);

					updatereadbuf(BLOCK_AST2100_SKIP_LENGTH);
					m_VQ.BitMapBits = 2;

					for (i = 0; i < 4; i++) { // 4 color
						m_VQ.Index[i] = (char) ( ((getLong(m_RecvBuffer[0]) >> 29)) & 0x03);
						if (((getLong(m_RecvBuffer[0]) >> 31)&0x01) == 0)
							updatereadbuf(VQ_NO_UPDATE_LENGTH);
						else {
							m_VQ.Color[m_VQ.Index[i]] = ((getLong(m_RecvBuffer[0])) >> 5) & 0x00FFFFFF;
							updatereadbuf(VQ_UPDATE_LENGTH);
						}
					}
					VQ_Decompress(txb, tyb, (byte) 0);
					
					MoveBlockIndex();

				} else if (((getLong(m_RecvBuffer[0]) >> 28) & 0x0F) == LOW_JPEG_NO_SKIP_CODE) {
				
					updatereadbuf(BLOCK_AST2100_START_LENGTH);
					// Low JPEG codes use the advance tables m_QT[2] and m_QT[3].
					Decompress(txb, tyb, (byte) 2);
					MoveBlockIndex();
				} else if (((getLong(m_RecvBuffer[0]) >> 28) & 0x0F) == LOW_JPEG_SKIP_CODE) {
					
					txb = (int) ((getLong(m_RecvBuffer[0]) & 0x0FF00000) >> 20);
					tyb = (int) ((getLong(m_RecvBuffer[0]) & 0x000FF000) >> 12);

					updatereadbuf(BLOCK_AST2100_SKIP_LENGTH);
					Decompress(txb, tyb, (byte) 2);
					MoveBlockIndex();
				}
				
				// Adds the 16x16 area just left behind, since MoveBlockIndex has already advanced
				// txb; right after a row wrap txb is 0 and the area starts at x -16. A code
				// matching no branch consumes no bits, so the same word is examined again on the
				// next pass while MBProcessed still grows.
				updateChangeBox(new Rectangle((txb-1)*16,tyb*16,16,16));
				MBProcessed++;
			} while (MBProcessed <= NumberOfMB);
		} catch (Exception e) {
			DebugOut.logInfo("Video", "Exception: " + e.getMessage());
			throw new DecodingException("AST2100 Decoding failed");
		}
	}

	/**
	 * XORs each byte of data with the next RC4 keystream byte, permuting s.m in place and saving x
	 * and y so successive calls continue one keystream. Returns a new array; DecodeRC4_setup must
	 * run first.
	 */
	byte[] RC4_crypt(byte[] data, int length) {
		int i;
		int[] rc4Tmp;
		int a;
		int b;
		int x;
		int y;
		int index=0;
		byte [] tempByteArray = new byte[data.length];
	

		/* convert data */
		x = s.x;
		y = s.y;
		rc4Tmp = s.m;

		for ( i = 0; i < data.length; i++ ) {
			x = ( x + 1 ) % 256;
			a = rc4Tmp[x];
			y = ( y + a ) % 256;
			b = rc4Tmp[y];
			rc4Tmp[x] = b;
			rc4Tmp[y] = a;
			index = ( a + b ) % 256;
			tempByteArray[i] = (byte)(data[i] ^ rc4Tmp[index]);	/* encrypted value */
		}
		s.x = x;
		s.y = y;
		return tempByteArray;
	}

	/* rc4 initial */
	void DecodeRC4_setup(byte []key, AST2100VideoEngineInfo VideoEngineInfoinst) {
		// RC4 key setup: starts from the identity permutation and swaps using key[i] for i =
		// 0..255, so key must hold at least 256 bytes, such as m_DecodeKeys from Keys_Expansion.
		// Also resets x and y to 0.
		int[] m = new int[256];
		int a;
		int i, j;
		
		/* initialise */
		s.x = 0;
		s.y = 0;
		for ( i = 0; i < 256; i++ ) {
			m[i] = i;
		}
		for ( i = j = 0; i < 256; i++ ) {
			a = m[i];
			j = ( j + a + (key[i] & 0xFF) ) % 256;
			m[i] = m[j];
			m[j] = a;
		}
		s.m = m;
	}

	/**
	 * Repeats key cyclically into the 256-byte m_DecodeKeys, e.g. a 16-byte key appears 16 times
	 * in a row. An empty key throws ArithmeticException from the modulo.
	 */
	void Keys_Expansion(byte[] key) {
		short StringLength;
		short i;
		StringLength = (short) key.length;

		for (i = 0; i < 256; i++) {
			m_DecodeKeys[i] = key[i % StringLength];
		}
	}

	public Rectangle getChangeBox() {
		return this.changeBox;
	}

	/**
	 * The union only ever grows the box.
	 */
	public void updateChangeBox(Rectangle r) {
		this.changeBox =  this.changeBox.union(r);
	}

	/**
	 * Returns the raster's own backing array, so writes to it change m_image directly;
	 * TYPE_3BYTE_BGR stores three bytes per pixel.
	 */
	public byte[] imageMemoryByte() {

		//set data buffer of image
		WritableRaster r = m_image.getRaster();
		DataBufferByte dbuf = (DataBufferByte) r.getDataBuffer();
		return dbuf.getData();
	}

	public BufferedImage getM_image() {
		return m_image;
	}

	public byte[] getM_alovicaBuf() {
		return m_alovicaBuf;
	}

	/**
	 * Replaces the image with a dx by dy one, draws into its raster from then on and marks it all
	 * changed. decode uses WIDTH as the row stride, so pixels land on the right rows only when dx
	 * equals the padded WIDTH.
	 */
	public final void setBuf(int dx, int dy) {	
		m_image = new BufferedImage(dx, dy, BufferedImage.TYPE_3BYTE_BGR);
		m_alovicaBuf = this.imageMemoryByte();
		changeBox = new Rectangle(0, 0, dx, dy);
	}

	/**
	 * Restores the default 1600x1200 image, clears it to black and marks it all changed.
	 */
	public final void setBuf() {	
		m_image = new BufferedImage(DEFAULT_VIEW_WIDTH, DEFAULT_VIEW_HEIGHT,
				BufferedImage.TYPE_3BYTE_BGR);
		m_alovicaBuf = imageMemoryByte();
		Arrays.fill(m_alovicaBuf, (byte) 0);
		changeBox = new Rectangle(0, 0, DEFAULT_VIEW_WIDTH, DEFAULT_VIEW_HEIGHT);
	}
}
