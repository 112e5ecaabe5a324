package com.fennolio.redirection;

import com.fennolio.redirection.protocol.AST2000HuffmanTable;
import com.fennolio.redirection.protocol.AST2000KVMProtocol;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.WritableRaster;
import java.util.Arrays;

public class AST2000Decoder {

	class RGB1 {
		byte B, G, R;
	}

	class YUV {
		byte U = 0;
		byte Y = 0;
		byte V = 0;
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
	}

	class YUV444 {
		byte U = 0;
		byte Y = 0;
		byte V = 0;
	}

	class YUV422 {
		byte Y0 = 0;
		byte U = 0;
		byte Y1 = 0;
		byte V = 0;
	}

	class rc4_state {
		int x, y, m[] = new int[256];
	}

	private AST2000Video m_vidClnt;
	short signed_wordvalue;
	long uprdbuf_readbuf;
	final int nBlocksInMcu = 6;

	final short WORD_hi_lo(byte byte_high, byte byte_low) {
		return (short) (getShort(byte_high) << 8 | getShort(byte_low));
	}

	final long getLong(int num) {
		return num & 0xFFFFFFFFL;
	}

	final int getInt(int num) {
		return num & 0xFFFF;
	}

	final short getShort(byte bnum) {
		return (short) (bnum & 0xff);
	}

	final int POWEROFTOW = 17;
	final int LENGTH_256 = 256;
	byte YQ_nr, CbQ_nr, CrQ_nr;
	byte m_YDC_nr, m_CbDC_nr, m_CrDC_nr, m_YAC_nr, m_CbAC_nr, m_CrAC_nr;
	int[] rc4Tmp = new int[256];

	static short[] m_DCY = new short[1];
	static short[] DCCb = new short[1];
	static short[] DCCr = new short[1];
	int[] m_byTileYuv = new int[768];

	short[] m_DCT_coeff = new short[64];
	byte[] Y = new byte[64];
	byte[] Cb = new byte[64];
	byte[] Cr = new byte[64];

	public byte[] m_alovicaBuf;
	public Rectangle changeBox;
	public BufferedImage m_image;

	public static final int DEFAULT_VIEW_WIDTH = 1600;
	public static final int DEFAULT_VIEW_HEIGHT = 1200;

	final int RTABLE_LENGTH = 5 * 256 + 128; // 5 times + 2 * 64 correction.
	byte[] m_rlimit_table = new byte[RTABLE_LENGTH];
	// Will be used as pointer to the byte array.
	short[] m_rlimit_table_short = new short[RTABLE_LENGTH];
	// RGB color tables
	int[] m_CrToR = new int[LENGTH_256];
	int[] m_CbToB = new int[LENGTH_256];
	int[] m_CrToG = new int[LENGTH_256];
	int[] m_CbToG = new int[LENGTH_256];
	int[] m_Y = new int[LENGTH_256];

	int position;

	int SCALEFACTOR, SCALEFACTORUV, ADVANCESCALEFACTOR, ADVANCESCALEFACTORUV, selector, advance_selector, Mapping;
	rc4_state s = new rc4_state();
	boolean DecodeRC4State;
	int SharpModeSelection;
	int txb, tyb, oldxb, oldyb;
	long pixels;
	int readbuf;
	int m_codebuf;
	int m_newbuf;
	int codesize;
	static int m_newbits;// no of bits remaining in the bit buffer
	COMPRESSHEADER yheader, uvheader;

	int[] m_RecvBuffer;
	RGB1[] bitmap;
	int _index, WIDTH, HEIGHT, tmp_HEIGHTBy16, tmp_WIDTHBy16;
	byte[] DecodeKeys = "RC4_KEY_PLACEHOLDER".getBytes(); // Key for RC4 decryption
	byte[] m_DecodeKeys = new byte[256]; // the key repeated to 256 bytes
	byte[] buf;
	byte bp;
	int byte_pos;
	byte YH, YV, CbH, CbV, CrH, CrV;
	float[][] m_QT; // The constituents will represent 4 elements
	/*
	 * Each element corresponds to a COMPONENT number and contains a dynamically
	 * allocated Area Containing the QuantizationTable( 64 Floating values for
	 * each qt).
	 */

	// Arrays for the 4 Huffman tables.
	AST2000HuffmanTable[] m_HTDC = new AST2000HuffmanTable[4];
	AST2000HuffmanTable[] m_HTAC = new AST2000HuffmanTable[4];

	byte[] tab_1 = new byte[64], tab_2 = new byte[64], tab_3 = new byte[64], tab_4 = new byte[64];

	// added for YUV to RGB conversion
	/** @info Cr Tables for YUV to RGB conversion */
	short[] m_Cr_tab = new short[256];
	/** @info Cb Tables for YUV to RGB conversion */
	short[] m_Cb_tab = new short[256];
	/** @info Cr and Cb Tables for YUV to RGB conversion */
	short[] m_Cr_Cb_green_tab = new short[256 * 256];
	byte d_k;
	short w1, w2;
	int wordval;
	int[] m_mask = new int[POWEROFTOW];
	short[] neg_pow2 = new short[POWEROFTOW];

	public final int NO_LEAF = 0;
	public final int LEFT_LEAF = 1;
	public final int RIGHT_LEAF = 2;
	public final int VQ_BLOCK_START_CODE = 0;
	public final int JPEG_BLOCK_START_CODE = 1;
	public final int VQ_BLOCK_SKIP_CODE = 2;
	public final int JPEG_BLOCK_SKIP_CODE = 3;
	public final int BLOCK_START_LENGTH = 2;
	public final int BLOCK_START_MASK = 3;

	int[] workspace = new int[64];
	short lookBitResult;
	short[] DCT_tcoeff = new short[64];
	short[] min_code;
	short[] maj_code;
	byte[] huff_values;

	// Fixed point IDCT constants (8 fractional bits)
	final int FIX_1_082392200 = 277;
	final int FIX_1_414213562 = 362;
	final int FIX_1_847759065 = 473;
	final int FIX_2_613125930 = 669;
	final int DCTSIZE = 8;
	final int DCTSIZE_0 = 0;
	final int DCTSIZE_1 = 8;
	final int DCTSIZE_2 = 16;
	final int DCTSIZE_3 = 24;
	final int DCTSIZE_4 = 32;
	final int DCTSIZE_5 = 40;
	final int DCTSIZE_6 = 48;
	final int DCTSIZE_7 = 56;

	int[][] py = new int[4][64];
	int[] pcb = new int[64];
	int[] pcr = new int[64];

	public AST2000Decoder(AST2000Video vidClnt) {
		m_vidClnt = vidClnt;
		changeBox = null;
		changeBox = new Rectangle(0, 0, DEFAULT_VIEW_WIDTH, DEFAULT_VIEW_HEIGHT);
		m_image = new BufferedImage(DEFAULT_VIEW_WIDTH, DEFAULT_VIEW_HEIGHT, BufferedImage.TYPE_3BYTE_BGR);
		m_alovicaBuf = imageMemoryByte();
		Arrays.fill(m_alovicaBuf, (byte) 0);
		position = 0;

		DecodeRC4State = false;
		YQ_nr = 0;
		CbQ_nr = 1;
		CrQ_nr = 1;
		m_YDC_nr = 0;
		m_CbDC_nr = 1;
		m_CrDC_nr = 1;
		m_YAC_nr = 0;
		m_CbAC_nr = 1;
		m_CrAC_nr = 1;
		d_k = 0;
		for (int i = 1; i < 17; i++) {
			int val = (int) (1.0 - (int) Math.pow(2.0, i));
			neg_pow2[i] = (short) (val & 65535);
		}
		for (int l = 0; l < 4; l++)
		{
			m_HTDC[l] = new AST2000HuffmanTable();
			m_HTAC[l] = new AST2000HuffmanTable();
		}
		
		uvheader = new COMPRESSHEADER();
		yheader = new COMPRESSHEADER();

		  w1 = 0;
		  w2 = 0;
		  bp = 0; // Buffer Pointer
		  wordval = 0;

		init_jpg_table();
	}
	
	public final void setBuf(int width, int height) {
		m_image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
		m_alovicaBuf = imageMemoryByte();
		changeBox = new Rectangle(0, 0, width, height);
	}

	public final void setBuf() {
		m_image = new BufferedImage(DEFAULT_VIEW_WIDTH, DEFAULT_VIEW_HEIGHT, BufferedImage.TYPE_3BYTE_BGR);
		m_alovicaBuf = imageMemoryByte();
		Arrays.fill(m_alovicaBuf, (byte) 0);
		changeBox = new Rectangle(0, 0, DEFAULT_VIEW_WIDTH, DEFAULT_VIEW_HEIGHT);
	}

	/* Setting up the Range Limit Table */
	final void prepare_range_limit_table() {
		/* table is made big enough to avoid any checking for overflow */
		/*
		 * The index of m_rlimit_table should start from 0x100 & hence pointer
		 */
		// The Table should have -ve & +ve no aswell

		Arrays.fill(m_rlimit_table, 0, 256 - 1, (byte) 0);

		/*
		 * Limiting Real IDCT output to 0 - 255
		 */
		for (short j = 0; j < LENGTH_256; j++) {
			m_rlimit_table[j + LENGTH_256] = (byte) j;
			m_rlimit_table_short[j + LENGTH_256] = j;
		}
		/*
		 * For overflows > 255 , stick at 255
		 */

		Arrays.fill(m_rlimit_table, 512, 896, (byte) 0xFF);
		Arrays.fill(m_rlimit_table_short, 512, 896, (short) 0xFF);

		/*
		 * For Underflows stick to the lower limit 0
		 */
		Arrays.fill(m_rlimit_table, 896, 1280 - 1, (byte) 0);
		Arrays.fill(m_rlimit_table_short, 896, 1280 - 1, (short) 0);

		/*
		 * Copy the values 0-127 to the end of the table
		 */
		for (short j = 0x400; j < 0x480; j++)
		{
			m_rlimit_table[j + LENGTH_256] = (byte) j;
			m_rlimit_table_short[j + LENGTH_256] = (short) (j & 0xff);
		}

	}// end of function void prepare_range_limit_table()

	/*
	 * Returns the next k bits of the bitstream without consuming them.
	 */
	final short lookKbits(byte k) {
		return (short) ((getLong(m_RecvBuffer[0])) >> (32 - k));
	}

	/*
	 * Consumes k bits of the bitstream, fetching the next word from the
	 * receive buffer when the current bits run out.
	 */
	final void skipKbits(byte k) {
		if ((m_newbits - k) <= 0) {
			if (((AST2000KVMProtocol.VIRTADD + _index) > m_RecvBuffer.length - 1)) {
				_index = ((m_RecvBuffer.length - 1) - AST2000KVMProtocol.VIRTADD);
			}
			m_RecvBuffer[0] = ((int) ((getLong(m_RecvBuffer[0]) << k) | (((getLong(m_RecvBuffer[1]) | (getLong(m_RecvBuffer[(AST2000KVMProtocol.VIRTADD + _index)])) >> (m_newbits)) >> (32 - k)))));
			m_RecvBuffer[1] = ((int) ((getLong(m_RecvBuffer[(AST2000KVMProtocol.VIRTADD + _index)])) << (k - m_newbits)));
			m_newbits = ((32 + m_newbits - k));
			_index++;
		} else {
			m_RecvBuffer[0] = ((int) ((m_RecvBuffer[0] << k)
					| ((getLong(m_RecvBuffer[1]) >> (32 - k)))));
			m_RecvBuffer[1] = ((int) ((getLong(m_RecvBuffer[1]) << k)));
			m_newbits -= k;
		}		
	}

	/* Reads k bits and extends them to a signed value. */
	final short getKbits(byte k) {
		signed_wordvalue = lookKbits(k);
		if ((1 & (signed_wordvalue >> (k - 1))) == 0) {
			signed_wordvalue += neg_pow2[k];
		}
		skipKbits(k);
		return signed_wordvalue;
	}

	/* Function to calculate all the masks */
	final void calculate_mask() {
		for (byte k = 0; k <= 16; k++) {
			m_mask[k] = (int) ((getLong(1 << 16) >> k) - 1);
		}
	}

	/*
	 * This function is used to create a quantisation table.
	 */
	byte[] set_quant_table(byte[] basic_table, byte scale_factor, byte[] newtable) {
		byte i;
		for (i = 0; i < 64; i++) {
			int temp = basic_table[i] * 16 / scale_factor;

			/*
			 * limit the values to the valid range.
			 */
			if (temp <= 0)
				temp = 1;
			if (temp > 255)
				temp = 255; /* This isn't ideal but should still work correctly */
			newtable[AST2000JTables.zigzag[i]] = (byte) temp;
		}
		return newtable;
	}

	/*
	 * Builds the luminance quant table from the selected base table and scale
	 * factor, pre-scaled for the fast IDCT.
	 */
	void load_quant_table(float[] quant_table) {
		float[] scalefactor = { (float) 1.0, (float) 1.387039845, (float) 1.306562965, (float) 1.175875602,
				(float) 1.0, (float) 0.785694958, (float) 0.541196100, (float) 0.275899379 };

		byte[] tempQT = new byte[64];
		byte i, j, k;

		/*
		 * Pick the base table for the selected quality
		 */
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

		tempQT = set_quant_table(AST2000JTables.std_luminance_qt, (byte) SCALEFACTOR, tempQT);

		/*
		 * Copy the Quantization Table from the Buffer
		 */
		for (i = 0; i <= 63; i++) {
			quant_table[i] = (short) ((getShort(tempQT[AST2000JTables.zigzag[i]]) & 255));
		}

		/*
		 * Now multiply in the constant from the scale factor map
		 */
		k = 0;
		for (j = 0; j <= 7; j++) {
			for (i = 0; i <= 7; i++) {
				quant_table[k] *= scalefactor[i] * scalefactor[j];
				k++;
			}
		}

		byte_pos += 64;
	}

	void load_quant_tableCb(float[] quant_table) {
		float[] scalefactor = { (float) 1.0, (float) 1.387039845, (float) 1.306562965, (float) 1.175875602,
				(float) 1.0, (float) 0.785694958, (float) 0.541196100, (float) 0.275899379 };

		byte[] tempQT = new byte[64];
		byte i, j, k;

		/*
		 * Pick the base table for the selected quality
		 */
		if (Mapping == 1) {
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
		} else {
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
		tempQT = set_quant_table(AST2000JTables.std_chrominance_qt, (byte) SCALEFACTORUV, tempQT);

		/*
		 * Copy the Quantization Table from the Buffer
		 */
		for (i = 0; i <= 63; i++) {
			quant_table[i] = getShort((tempQT[AST2000JTables.zigzag[i]]));
		}

		/*
		 * Now multiply in the constant from the scale factor map
		 */
		k = 0;
		for (j = 0; j <= 7; j++) {
			for (i = 0; i <= 7; i++) {
				quant_table[k] *= scalefactor[i] * scalefactor[j];
				k++;
			}
		}

		byte_pos += 64;

	}// End of void load_quant_tableCb()

	void load_advance_quant_table(float[] quant_table) {
		float[] scalefactor = { (float) 1.0, (float) 1.387039845, (float) 1.306562965, (float) 1.175875602,
				(float) 1.0, (float) 0.785694958, (float) 0.541196100, (float) 0.275899379 };

		byte[] tempQT = new byte[64];
		byte i, j, k;

		/*
		 * Pick the base table for the selected quality
		 */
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

		tempQT = set_quant_table(AST2000JTables.std_luminance_qt, (byte) ADVANCESCALEFACTOR, tempQT);

		/*
		 * Copy the Quantization Table from the Buffer
		 */
		for (i = 0; i <= 63; i++) {
			quant_table[i] = getShort((tempQT[AST2000JTables.zigzag[i]]));
		}

		/*
		 * Now multiply in the constant from the scale factor map
		 */
		k = 0;
		for (j = 0; j <= 7; j++) {
			for (i = 0; i <= 7; i++) {
				quant_table[k] *= scalefactor[i] * scalefactor[j];
				k++;
			}
		}

		byte_pos += 64;

	}// End of void load_advance_quant_table()

	void load_advance_quant_tableCb(float[] quant_table) {
		float[] scalefactor = { (float) 1.0, (float) 1.387039845, (float) 1.306562965, (float) 1.175875602,
				(float) 1.0, (float) 0.785694958, (float) 0.541196100, (float) 0.275899379 };

		byte[] tempQT = new byte[64];
		byte i, j, k;

		/*
		 * Pick the base table for the selected quality
		 */
		if (Mapping == 1) {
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
		} else {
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
		tempQT = set_quant_table(AST2000JTables.std_chrominance_qt, (byte) ADVANCESCALEFACTORUV, tempQT);

		/*
		 * Copy the Quantization Table from the Buffer
		 */
		for (i = 0; i <= 63; i++) {
			quant_table[i] = getShort((tempQT[AST2000JTables.zigzag[i]]));
		}

		/*
		 * Now multiply in the constant from the scale factor map
		 */
		k = 0;
		for (j = 0; j <= 7; j++) {
			for (i = 0; i <= 7; i++) {
				quant_table[k] *= scalefactor[i] * scalefactor[j];
				k++;
			}
		}

		byte_pos += 64;

	}// End of void load_advance_quant_tableCb()

	AST2000HuffmanTable load_Huffman_table(AST2000HuffmanTable HT, byte[] nrcode, byte[] value) {
		byte k;
		byte j;
		int i;
		int code = 0;
		for (j = 1; j <= 16; j++)
			HT.Length[j] = nrcode[j];
		i = 0; /** < @info Value 'i' storing the huffman table vals */
		for (k = 1; k <= 16; k++) {
			for (j = 0; j < getShort(HT.Length[k]); j++) {
				HT.V[getInt(WORD_hi_lo(k, j))] = value[i];
				i++;
			}
		}

		code = 0;
		for (k = 1; k <= 16; k++) {
			HT.minor_code[k] = (short) code;
			for (j = 1; j <= getShort(HT.Length[k]); j++)
				code++;
			HT.major_code[k] = (short) (code - 1);
			code *= 2;
			if (getShort(HT.Length[k]) == 0) {
				HT.minor_code[k] = -1;
				HT.major_code[k] = 0;
			}
		}
		return HT;
	}

	/* Function for Loading the Y Luminance Huffman Table having DCVals */
	AST2000HuffmanTable load_Huffman_table_YDC(AST2000HuffmanTable HT) {
		byte k;
		byte j;
		int i;
		int code = 0;
		for (j = 1; j <= 16; j++)
			HT.Length[j] = AST2000JTables.std_dc_luminance_nrcodes[j];
		i = 0; /* Value 'i' storing the huffman table vals */
		for (k = 1; k <= 16; k++) {
			for (j = 0; j < getShort(HT.Length[k]); j++) {
				HT.V[getInt(WORD_hi_lo(k, j))] = AST2000JTables.std_dc_luminance_values[i];
				i++;
			}
		}

		code = 0;

		for (k = 1; k <= 16; k++) {
			HT.minor_code[k] = (short) code;
			for (j = 1; j <= getShort(HT.Length[k]); j++)
				code++;
			HT.major_code[k] = (short) (code - 1);
			code *= 2;
			if (getShort(HT.Length[k]) == 0) {
				HT.minor_code[k] = -1;
				HT.major_code[k] = 0;
			}
		}
		return HT;
	}

	/*
	 * Function for Loading the Y Luminance Huffman Table having ACVals
	 */
	AST2000HuffmanTable load_Huffman_table_YAC(AST2000HuffmanTable HT) {
		byte k;
		byte j;
		int i;
		int code = 0;
		for (j = 1; j <= 16; j++)
			HT.Length[j] = AST2000JTables.std_ac_luminance_nrcodes[j];
		i = 0; /*
				 * Value 'i' storing the huffman table vals
				 */
		for (k = 1; k <= 16; k++) {
			for (j = 0; j < getShort(HT.Length[k]); j++) {
				HT.V[getInt(WORD_hi_lo(k, j))] = AST2000JTables.std_ac_luminance_values[i];
				i++;
			}
		}

		code = 0;

		for (k = 1; k <= 16; k++) {
			HT.minor_code[k] = (short) code;
			for (j = 1; j <= getShort(HT.Length[k]); j++)
				code++;
			HT.major_code[k] = (short) (code - 1);
			code *= 2;
			if (getShort(HT.Length[k]) == 0) {
				HT.minor_code[k] = -1;
				HT.major_code[k] = 0;
			}
		}
		return HT;
	}

	void process_Huffman_data_unit(byte DC_nr, byte AC_nr, short[] previous_DC) {
		byte size_val = 0;
		byte k;
		int tmp_Hcode;
		short max_val, min_val;
		short count_0;
		byte byte_temp;
		byte nr, j;

		Arrays.fill(DCT_tcoeff, (short) 0);

		max_val = min_val = count_0 = 0;
		byte_temp = 0;

		min_val = m_HTDC[DC_nr].minor_code[1];
		max_val = m_HTDC[DC_nr].major_code[1];

		k = 1;
		while (k <= 16) {
			tmp_Hcode = getInt(lookKbits(k));
			if (tmp_Hcode > getInt(max_val) || tmp_Hcode < getInt(min_val)) {
				if (k != 16) {
					min_val = m_HTDC[DC_nr].minor_code[k + 1];
					max_val = m_HTDC[DC_nr].major_code[k + 1];
				}
				k++;
			} else {
				skipKbits(k);
				size_val = (byte) m_HTDC[DC_nr].V[(WORD_hi_lo(k, (byte) (getInt(tmp_Hcode - getInt(min_val)))))];
				if (getShort(size_val) == 0) {
					DCT_tcoeff[0] = previous_DC[0];
				} else {
					DCT_tcoeff[0] = (short) (previous_DC[0] + getKbits(size_val));
					previous_DC[0] = DCT_tcoeff[0];
				}
				break;
			} // end of else
		} // End of while

		
		nr = 1;
		boolean EOB_found = false;

		while (nr <= 63 && EOB_found != true) {
			min_val = m_HTAC[AC_nr].minor_code[1];
			max_val = m_HTAC[AC_nr].major_code[1];

			k = 1;
			while (k <= 16) {
				tmp_Hcode = (getInt(lookKbits(k)));
				if (tmp_Hcode > getInt(max_val) || tmp_Hcode < getInt(min_val)) {
					/* Encoding of particular value not complete yet */
					if (k != 16) {
						min_val = m_HTAC[AC_nr].minor_code[k + 1];
						max_val = m_HTAC[AC_nr].major_code[k + 1];
					}
					k++;
				} else {
					skipKbits(k);
					byte_temp = (byte) m_HTAC[AC_nr].V[(WORD_hi_lo(k, (byte) (getInt(tmp_Hcode - getInt(min_val)))))];
					size_val = (byte) (byte_temp & 0xF); /* 4 LSB Bit signify the actual bits to read(next) */
					count_0 = (short) ((((byte_temp & 0xFF) >> 4) & 0xFF)); /* 4 MSB bits give the run of zeros */

					if (getShort(size_val) == 0) {
						if (count_0 == 0) {
							EOB_found = true;
						} else if (count_0 == 0xF) {
							nr += 16; // Indicating skipping 16 0's
						}						
					} else {
						nr += count_0;
						if (nr >= 64)
							nr = 63;
						DCT_tcoeff[nr++] = getKbits(size_val);
					}
					break;
				}
			}
			if (k > 16) // If Huffman code could not be found
				nr++; // Moving Up to the next Position
		} // End of While with condition nr< 63 and EOB not found
		
		for (j = 0; j <= 63; j++)
			m_DCT_coeff[j] = DCT_tcoeff[(AST2000JTables.zigzag[j])];
	} // end of process_Huffman_data_unit

	/*
	 * This function will be called ONLY ONCE as it makes a table of Cb and Cr
	 * values
	 */
	final void precalculate_Cr_Cb_tables() {
		short k;
		short Cr_v, Cb_v;

		/* Cr_r */
		for (k = 0; k <= 255; k++) {
			m_Cr_tab[k] = (short) ((k - 128.0) * 1.402);
		}
		/* Cb_b */
		for (k = 0; k <= 255; k++) {
			m_Cb_tab[k] = (short) ((k - 128.0) * 1.772);
		}
		/* Cr_g and Cb_g */
		for (Cr_v = 0; Cr_v <= 255; Cr_v++) {
			for (Cb_v = 0; Cb_v <= 255; Cb_v++) {
				m_Cr_Cb_green_tab[(Cr_v << 8) + Cb_v] = (short) (-0.34414 * (Cb_v - 128.0) - 0.71414 * (Cr_v - 128.0));
			}
		}
	}

	/*
	 * Initializes the color conversion, range limit and Huffman tables.
	 */
	@SuppressWarnings("static-access")
	void init_jpg_table() {

		m_QT = new float[4][64];
		InitColorTable();
		calculate_mask();
		/* Function for building up the Correct Range Limit Table */
		prepare_range_limit_table();
		/* Pre-calculates tables for YUV to RGB conversion */
		precalculate_Cr_Cb_tables();

		m_HTDC[0] = load_Huffman_table(m_HTDC[0], AST2000JTables.std_dc_luminance_nrcodes, AST2000JTables.std_dc_luminance_values);
		m_HTAC[0] = load_Huffman_table(m_HTAC[0], AST2000JTables.std_ac_luminance_nrcodes, AST2000JTables.std_ac_luminance_values);
		m_HTDC[1] = load_Huffman_table(m_HTDC[1], AST2000JTables.std_dc_chrominance_nrcodes, AST2000JTables.std_dc_chrominance_values);
		m_HTAC[1] = load_Huffman_table(m_HTAC[1], AST2000JTables.std_ac_chrominance_nrcodes, AST2000JTables.std_ac_chrominance_values);
	}

	/*
	 * Builds the four quantization tables for the current frame
	 */
	int init_JPG_decoding() {

		byte_pos = 0;

		load_quant_table(m_QT[0]);
		load_quant_tableCb(m_QT[1]);
		load_advance_quant_table(m_QT[2]);
		load_advance_quant_tableCb(m_QT[3]);

		return 1;

	}

	final int FIX_G(double x) {
		return (int) ((x) * (float) (1L << 16) + 0.5);
	}

	/** Function To Initialize the color conversion tables */
	void InitColorTable() {
		int i, x;
		int nScale = (1 << (16)); // equivalen to 2^16
		int nHalf = nScale >> 1;

		// Build Cr -> R and Cb -> B tables
		for (i = 0, x = -128; i < 256; i++, x++) {
			m_CrToR[i] = (FIX_G(1.597656) * x + nHalf) >> 16;
			m_CbToB[i] = (FIX_G(2.015625) * x + nHalf) >> 16;
			m_CrToG[i] = -FIX_G(0.8125) * x;
			m_CbToG[i] = -FIX_G(0.390625) * x + nHalf;
		}
		// Build Y scale table
		for (i = 0, x = -16; i < 256; i++, x++)
			m_Y[i] = (FIX_G(1.164) * x + nHalf) >> 16;

		// Fill Gamma Table
		for (i = 0; i < 128; i++) {
			double temp = i / 128.0;
			double temp1 = 1.00;
			double power = Math.pow(temp, temp1);
			m_Y[i] = ((int) (power * 128.0)) & 0xFF;
			if (m_Y[i] > 255)
				m_Y[i] = 255;
		}
		i = 128;
		for (; i < 256; i++)
		{
			m_Y[i] = (byte) (int) ((128 + (128 * (Math.pow(((i - 128.0) / 128.0), 1.0)))));
			m_Y[i] = ((short) (m_Y[i])) & 0xFF;
			if (m_Y[i] > 255)
				m_Y[i] = 255;
		}
	}// End of void InitColorTable()

	final byte byte_p(int i) {
		return buf[i++];
	}

	/*
	 * Fixed point multiply with 8 fractional bits, used by the inverse DCT.
	 */
	final int MULTIPLY(int var, int cons) {
		return ((var * cons) >> (8));
	}

	/* Inverse DCT transform image */
	void IDCT_transform(int index, byte nBlock) {
		int tmp0, tmp1, tmp2, tmp3, tmp4, tmp5, tmp6, tmp7;
		int tmp10, tmp11, tmp12, tmp13;
		int z5, z10, z11, z12, z13;
		int dcval;
		int incquant, incwsptr, incinptr;
		int ctr;

		incquant = 0;
		incwsptr = 0;
		incinptr = 0;

		/* Pass 1: dequantize and transform each column into the workspace */
		for (ctr = DCTSIZE; ctr > 0; ctr--) {
			if (( m_DCT_coeff[incinptr + DCTSIZE_1]
					| m_DCT_coeff[incinptr + DCTSIZE_2]
					| m_DCT_coeff[incinptr + DCTSIZE_3]
					| m_DCT_coeff[incinptr + DCTSIZE_4]
					| m_DCT_coeff[incinptr + DCTSIZE_5]
					| m_DCT_coeff[incinptr + DCTSIZE_6] 
					| m_DCT_coeff[incinptr + DCTSIZE_7]) == 0) {
				/*
				 * AC terms all zero ; -- not so rare as you' d think...
				 */

				dcval = (int) (m_DCT_coeff[incinptr + DCTSIZE_0] * (m_QT[nBlock][incquant + DCTSIZE_0]));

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
			} else {
				/* Even part */
				tmp0 = (int) (m_DCT_coeff[incinptr + DCTSIZE * 0] * (m_QT[nBlock][incquant + DCTSIZE * 0]));
				tmp1 = (int) (m_DCT_coeff[incinptr + (DCTSIZE * 2)] * (m_QT[nBlock][incquant + (DCTSIZE * 2)]));
				tmp2 = (int) (m_DCT_coeff[incinptr + (DCTSIZE * 4)] * (m_QT[nBlock][incquant + (DCTSIZE * 4)]));
				tmp3 = (int) (m_DCT_coeff[incinptr + (DCTSIZE * 6)] * (m_QT[nBlock][incquant + (DCTSIZE * 6)]));

				tmp10 = tmp0 + tmp2;
				tmp11 = tmp0 - tmp2;

				tmp13 = tmp1 + tmp3;
				tmp12 = (MULTIPLY(tmp1 - tmp3, (FIX_1_414213562))) - tmp13;

				tmp0 = tmp10 + tmp13;
				tmp3 = tmp10 - tmp13;
				tmp1 = tmp11 + tmp12;
				tmp2 = tmp11 - tmp12;

				/* Odd part per figure 8; the matrix is unitary and hence its
				 * transpose is its inverse.i0..i3 are y7,y5,y3,y1 respectively
				 */
				{
					tmp4 = (int) (m_DCT_coeff[incinptr + (DCTSIZE * 1)] * (m_QT[nBlock][incquant + (DCTSIZE * 1)]));
					tmp5 = (int) (m_DCT_coeff[incinptr + (DCTSIZE * 3)] * (m_QT[nBlock][incquant + (DCTSIZE * 3)]));
					tmp6 = (int) (m_DCT_coeff[incinptr + (DCTSIZE * 5)] * (m_QT[nBlock][incquant + (DCTSIZE * 5)]));
					tmp7 = (int) (m_DCT_coeff[incinptr + (DCTSIZE * 7)] * (m_QT[nBlock][incquant + (DCTSIZE * 7)]));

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
				}
				{
					workspace[incwsptr + DCTSIZE * 0] = tmp0 + tmp7;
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
		}

		incwsptr = 0;

		int[] recon = m_byTileYuv;
		int index1 = 0;
		int re = 0;

		/* Pass 2: transform each workspace row into the output tile */
		for (ctr = 0; ctr < DCTSIZE; ctr++) {

			index1 = index + ctr * DCTSIZE;

			/*
			 * Even part: reverse the even part of the forward DCT. The
			 * rotator is sqrt( 2) *c (-6).
			 */
			{
				tmp10 = ((workspace[incwsptr + 0] + workspace[incwsptr + 4]));
				tmp11 = ((workspace[incwsptr + 0] - workspace[incwsptr + 4]));

				tmp13 = ((workspace[incwsptr + 2] + workspace[incwsptr + 6]));

				tmp12 = (MULTIPLY((workspace[incwsptr + 2] - workspace[incwsptr + 6]), (FIX_1_414213562))) - tmp13;

				tmp0 = tmp10 + tmp13;
				tmp3 = tmp10 - tmp13;
				tmp1 = tmp11 + tmp12;
				tmp2 = tmp11 - tmp12;

				{
					/* Odd part per figure 8; the matrix is unitary and hence
					 * its transpose is its inverse. i0..i3 are y7,y5,y3,y1
					 * respectively
					 */

					z13 = ((workspace[incwsptr + 5] + workspace[incwsptr + 3]));
					z10 = ((workspace[incwsptr + 5] - workspace[incwsptr + 3]));

					z11 = ((workspace[incwsptr + 1]) + (workspace[incwsptr + 7]));
					z12 = ((workspace[incwsptr + 1]) - (workspace[incwsptr + 7]));

					tmp7 = z11 + z13;
					tmp11 = MULTIPLY((z11 - z13), FIX_1_414213562);
					z5 = MULTIPLY((z10 + z12), FIX_1_847759065);
					tmp10 = MULTIPLY(z12, FIX_1_082392200) - z5;
					tmp12 = MULTIPLY(z10, -FIX_2_613125930) + z5;

					tmp6 = tmp12 - tmp7;
					tmp5 = (tmp11 - tmp6);
					tmp4 = (tmp10 + tmp5);
				}

				{
					re = 0;
					/*
					 * Final output stage: descale, level shift and range limit
					 */
					re = (128 + ((tmp0 + tmp7) >> 3 & 0x3ff));
					recon[index1 + 0] = m_rlimit_table_short[(re + 256)];

					re = (128 + ((tmp0 - tmp7) >> 3 & 0x3ff));
					recon[index1 + 7] = m_rlimit_table_short[(re + 256)];

					re = (128 + ((tmp1 + tmp6) >> 3 & 0x3ff));
					recon[index1 + 1] = m_rlimit_table_short[(re + 256)];

					re = (128 + ((tmp1 - tmp6) >> 3 & 0x3ff));
					recon[index1 + 6] = m_rlimit_table_short[(re + 256)];

					re = (128 + ((tmp2 + tmp5) >> 3 & 0x3ff));
					recon[index1 + 2] = m_rlimit_table_short[(re + 256)];

					re = (128 + ((tmp2 - tmp5) >> 3 & 0x3ff));
					recon[index1 + 5] = m_rlimit_table_short[(re + 256)];

					re = (128 + ((tmp3 + tmp4) >> 3 & 0x3ff));
					recon[index1 + 4] = m_rlimit_table_short[(re + 256)];

					re = (128 + ((tmp3 - tmp4) >> 3 & 0x3ff));
					recon[index1 + 3] = m_rlimit_table_short[(re + 256)];
				}
			}
			incwsptr += 8; // advance pointer to next row
		}
	}

	// Update the readbuffer if x bits are already decoded
	final void updatereadbuf(int walks) {
		if (m_newbits - walks <= 0) {
			uprdbuf_readbuf = getLong(m_RecvBuffer[(AST2000KVMProtocol.VIRTADD + _index)]);
			_index++;
			// Just get the DWORD to UPDATE without validating the data for
			// bytes here
			m_RecvBuffer[0] = ((int) ((getLong(m_RecvBuffer[0])) << walks)
					| (int) (((getLong(m_RecvBuffer[1]) | uprdbuf_readbuf >> m_newbits) >> (32 - walks))));
			m_RecvBuffer[1] = ((int) ((uprdbuf_readbuf << (walks - m_newbits))));

			m_newbits = ((32 + m_newbits - walks));
		} else {
			m_RecvBuffer[0] = (int) ((getLong(m_RecvBuffer[0]) << walks) | (getLong(m_RecvBuffer[1]) >> (32 - walks)));
			m_RecvBuffer[1] = (int) ((getLong(m_RecvBuffer[1]) << walks));
			m_newbits -= walks;
		}
	}

	void YUVToRGB(int txb, int tyb) {

		int i, j;

		/* Setup variables for YUV to RGB conversion */
		int count = 0;
		for (i = 0; i < 4; i++) {
			for (j = 0; j < 64; j++) {
				py[i][j] = m_byTileYuv[(count++)];
			}
		}
		for (j = 0; j < 64; j++) {
			pcb[j] = m_byTileYuv[(count)];
			pcr[j] = m_byTileYuv[(count + 64)];

			count++;
		}
		// Fill the tables
		int pixel_x, pixel_y;
		pixel_x = 16 * txb;
		pixel_y = 16 * tyb;
		int Y, Cb, Cr;
		// place it in buffer
		int pos = pixel_y * WIDTH + pixel_x;

		int inds, inca = 0, incb = 0, incc = 0, incd = 0;
		int index1 = 0, index2 = 0, index3 = 0;
		int s = 0;
		int tmp = 0, tmp2 = 0;
		int jMax = 16;

		if ((HEIGHT == 608) && (tyb == 37)) {
			jMax = 8;
		}

		for (j = 0; j < jMax; j++) {
			tmp = (j >> 3) * 2;
			tmp2 = j >> 1 << 3;

			for (i = 0; i < 16; i++) {
								
				s = (tmp + (i >> 3));
				
				switch (s)
				{
				case 0:
					inds=inca++;
					break;
				case 1:
					inds=incb++;
					break;
				case 2:
					inds=incc++;
					break;
				default :
					inds=incd++;
				}

				Y = py[s][inds];
				Cb = pcb[tmp2 + (i >> 1)];
				Cr = pcr[tmp2 + (i >> 1)];

				index1 = m_Y[Y] + m_CbToB[Cb];
				index2 = m_Y[Y] + (m_CbToG[Cb] + m_CrToG[Cr] >> 16);
				index3 = m_Y[Y] + m_CrToR[Cr];

				int bufIndex = ((pos + i) * 3);
				if (index1 >= 0) {
					m_alovicaBuf[bufIndex] = m_rlimit_table[index1 + 256];
				} else {
					m_alovicaBuf[bufIndex] = (byte) 0;
				}
				if (index2 >= 0) {
					m_alovicaBuf[bufIndex + 1] = m_rlimit_table[index2 + 256];
				} else {
					m_alovicaBuf[bufIndex + 1] = (byte) 0;
				}
				if (index3 >= 0) {
					m_alovicaBuf[bufIndex + 2] = m_rlimit_table[index3 + 256];
				} else {
					m_alovicaBuf[bufIndex + 2] = (byte) 0;
				}
				  if (m_vidClnt.m_bIsValidMouseReader) 
					    m_vidClnt.SetPointInSavedScreen((pixel_x + i), (pixel_y + j), m_alovicaBuf[bufIndex], m_alovicaBuf[bufIndex + 1], m_alovicaBuf[bufIndex + 2]);

			}
			pos += WIDTH;
		}
	}

	final boolean Decompress(int txb, int tyb, byte QT_TableSelection) {
		process_Huffman_data_unit(m_YDC_nr, m_YAC_nr, m_DCY);
		IDCT_transform(0, QT_TableSelection);

		process_Huffman_data_unit(m_YDC_nr, m_YAC_nr, m_DCY);
		IDCT_transform(64, QT_TableSelection);

		process_Huffman_data_unit(m_YDC_nr, m_YAC_nr, m_DCY);
		IDCT_transform(128, QT_TableSelection);

		process_Huffman_data_unit(m_YDC_nr, m_YAC_nr, m_DCY);
		IDCT_transform(192, QT_TableSelection);

		process_Huffman_data_unit(m_CbDC_nr, m_CbAC_nr, DCCb);
		IDCT_transform(256, (byte) (QT_TableSelection + 1));

		process_Huffman_data_unit(m_CrDC_nr, m_CrAC_nr, DCCr);
		IDCT_transform(320, (byte) (QT_TableSelection + 1));

		YUVToRGB(txb, tyb); // yuv2rgb
		return true;
	}

	/*
	 * Move to the next position to decompress in either a JPEG or VQ.
	 */
	final void MoveBlockIndex() {
		txb++; // Advance to the next MCU in the row
		if (txb == tmp_WIDTHBy16) {
			updateChangeBox(new Rectangle((txb - 1) * 16, tyb * 16, 16, 16));
		}
		if (txb >= tmp_WIDTHBy16) {

			txb = 0;
			tyb++;
		
			if (tyb >= tmp_HEIGHTBy16) {
				tyb = 0;
			}
		}
		pixels += 256;
	}

	/*
	 * This constitutes the decoder of the JPEG image
	 */
	void decode(AST2000VideoEngineInfo VideoEngineInfoinst, int[] RecvBuffer) throws DecodingException {
		int NumberOfMB = 0;
		int CompressBufferSize = 0;
		try {
			WIDTH = VideoEngineInfoinst.SourceModeInfo.X;
			HEIGHT = VideoEngineInfoinst.SourceModeInfo.Y;

			if ((WIDTH % 16) != 0)
				WIDTH = WIDTH + (16 - (WIDTH % 16));
			if ((HEIGHT % 16) != 0)
				HEIGHT = HEIGHT + (16 - (HEIGHT % 16));

			tmp_WIDTHBy16 = VideoEngineInfoinst.DestinationModeInfo.X / 16;
			tmp_HEIGHTBy16 = VideoEngineInfoinst.DestinationModeInfo.Y / 16;

			if ((VideoEngineInfoinst.DestinationModeInfo.X % 16) != 0)
				tmp_WIDTHBy16++;
			if ((VideoEngineInfoinst.DestinationModeInfo.Y % 16) != 0)
				tmp_HEIGHTBy16++;

			CompressBufferSize = VideoEngineInfoinst.CompressData.CompressSize
					/ 4;

			m_RecvBuffer = RecvBuffer;
			if (VideoEngineInfoinst.FrameHeader.RC4Enable == 1) {
				if (DecodeRC4State == false) {
					Keys_Expansion(DecodeKeys);
					DecodeRC4_setup(m_DecodeKeys, VideoEngineInfoinst);
				}
				RC4_crypt(m_RecvBuffer, (int) (getLong(CompressBufferSize) * 4)); // Carefull about sign of value

			}
			yheader.qfactor = VideoEngineInfoinst.FrameHeader.JPEGScaleFactor;
			yheader.height = VideoEngineInfoinst.DestinationModeInfo.Y;
			yheader.width = VideoEngineInfoinst.DestinationModeInfo.X;
			NumberOfMB = VideoEngineInfoinst.FrameHeader.NumberOfMB;
			SCALEFACTOR = yheader.qfactor;
			SCALEFACTORUV = yheader.qfactor;
			ADVANCESCALEFACTOR = VideoEngineInfoinst.FrameHeader.AdvanceScaleFactor;
			ADVANCESCALEFACTORUV = VideoEngineInfoinst.FrameHeader.AdvanceScaleFactor;
			selector = VideoEngineInfoinst.FrameHeader.JPEGTableSelector;
			advance_selector = VideoEngineInfoinst.FrameHeader.AdvanceTableSelector;
			Mapping = VideoEngineInfoinst.FrameHeader.JPEGYUVTableMapping;
			SharpModeSelection = VideoEngineInfoinst.FrameHeader.SharpModeSelection;

			init_JPG_decoding();
			_index = 2;// Meaning m_RecvBuffer[2 + Index]
			tyb = 0;
			txb = 0;
			m_newbits = 32;
			m_DCY[0] = DCCb[0] = DCCr[0] = 0;
			this.pixels = 0;
			while ((this.pixels < getLong(NumberOfMB) * 256))
			{
				if (((getLong(m_RecvBuffer[0]) >> 30) & 3) == 1) {
					oldxb = txb;
					oldyb = tyb;
					updatereadbuf(2);
					Decompress(txb, tyb, (byte) 0);
					MoveBlockIndex();
				} else if (((getLong(m_RecvBuffer[0]) >> 30) & 3) == 3) {
					oldxb = txb = (int) (((getLong(m_RecvBuffer[0])) & (0x3F800000)) >> 23);
					oldyb = tyb = (int) (((getLong(m_RecvBuffer[0])) & (0x007f0000)) >> 16);
					updatereadbuf(16);
					Decompress(txb, tyb, (byte) 0);
					MoveBlockIndex();
				} else if (((getLong(m_RecvBuffer[0]) >> 30) & 3) == 0) {
					oldxb = txb;
					oldyb = tyb;
					updatereadbuf(2);
					Decompress(txb, tyb, (byte) 2);
					MoveBlockIndex();
				} else if (((getLong(m_RecvBuffer[0]) >> 30) & 3) == 2) {
					oldxb = txb = (int) (((getLong(m_RecvBuffer[0])) & (0x3F800000)) >> 23);
					oldyb = tyb = (int) (((getLong(m_RecvBuffer[0])) & (0x007f0000)) >> 16);
					updatereadbuf(16);
					Decompress(txb, tyb, (byte) 2);
					MoveBlockIndex(); // On return from decompress need to move
					// the index for next
				}

				updateChangeBox(new Rectangle(oldxb * 16, oldyb * 16, 16, 16));

			} // end of while(this.pixels ......)

		} catch (Exception e) {
			throw new DecodingException("AST2000 Decoding failed");
		}
	}// End of void decode()

	/***************************************************************************
	 * This procedure perform decryption only to uncompress data which compressed
	 * previously on the server.
	 * 
	 */
	void RC4_crypt(int[] data, int length) {
		int x, y, xy, i;
		x = s.x;
		y = s.y;
		rc4Tmp = s.m;
		for (i = 0; i < length; i++) {
			x = (x + 1) & 0xFF;
			xy = rc4Tmp[x];
			y = (y + xy) & 0xFF;
			rc4Tmp[x] = rc4Tmp[y];
			rc4Tmp[y] = xy;
			// byte i of the stream is bits 8 * (i % 4) of word i / 4: the words are little-endian
			data[AST2000KVMProtocol.VIRTADD + i / 4] = data[AST2000KVMProtocol.VIRTADD + i / 4] 
					^ rc4Tmp[(xy + rc4Tmp[x]) & 0xFF] << (i % 4 * 8);
		}
		s.x = x;
		s.y = y;
	}

	void DecodeRC4_setup(byte[] key, AST2000VideoEngineInfo VideoEngineInfoinst) {
		int i, j, k = 0;
		int[] m = new int[256];
		s.x = 0;
		s.y = 0;
		m = s.m;
		for (i = 0; i < 256; i++) {
			m[i] = i;
		}

		j = 0;
		for (i = 0; i < 256; i++) {
			int a = m[i];
			j = (j + a + key[k]) & 0xFF;
			m[i] = m[j];
			m[j] = a;
			k++;
		}
	}

	void Keys_Expansion(byte[] key) {
		short StringLength = (short) key.length;

		for (short i = 0; i < LENGTH_256; i++) {
			m_DecodeKeys[i] = key[(i % StringLength)];
		}
	}

	public Rectangle getChangeBox() {
		return changeBox;
	}

	public void updateChangeBox(Rectangle r) {
		changeBox = changeBox.union(r);
	}

	public byte[] imageMemoryByte() {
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
}// End of AST2000Decoder CLass
