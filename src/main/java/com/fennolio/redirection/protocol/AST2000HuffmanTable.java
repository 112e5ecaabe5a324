package com.fennolio.redirection.protocol;

import java.util.Arrays;

/**
 * Huffman tables used by AST2000 video controller chip.
 * 
 */
public class AST2000HuffmanTable
{
	public byte[] Length = new byte[17];
	public short[] minor_code = new short[17];
	public short[] major_code = new short[17];
	public short[] V = new short[65536];
	public byte[] Len = new byte[65536];

	/**
	 * Constructs a huffman table filled with zeros.
	 */
	public AST2000HuffmanTable ()
	{
		Arrays.fill (Length, (byte)0);
		Arrays.fill (minor_code, (short)0);
		Arrays.fill (major_code, (short)0);
		Arrays.fill (V, (short)0);
	}
}
