/*
 * Parses a fixed 39-byte little-endian video header from the start of a buffer into static fields,
 * so all instances share one set of values and each set call overwrites the last. The layout is 19
 * reserved bytes, an 8-byte signature, a short header length, an int data length, a short command,
 * a short status and 2 reserved bytes: 19+8+2+4+2+2+2 = 39.
 */
package com.fennolio.redirection.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AST2100VideoHdr
{

	public static final short	VIDEOD_HDR_SIZE	= 39;

	public static byte	b1Reserved[]	= new byte[19];
	public static byte	m_bSignature[]			= new byte[] {'A', 'S', 'P', '-', '2', '0', '0', '0'};

	public static short	m_sHeader_Len			= VIDEOD_HDR_SIZE;
	public static int	m_iData_Len				= 0;
	public static short	m_sCommand				= 0;
	public static short	m_sStatus				= 0;
	public static byte	m_bReserved[]			= new byte[2];

	public void set(ByteBuffer buf)
	{
		// Rewinding means the header is read from position zero whatever the current position. The
		// order change also stays on the caller's buffer.
		buf.rewind();

		buf.order(ByteOrder.LITTLE_ENDIAN);

		buf.get(b1Reserved);
		buf.get(m_bSignature);
		m_sHeader_Len = buf.getShort();
		m_iData_Len = buf.getInt();
		m_sCommand = buf.getShort();
		m_sStatus = buf.getShort();
		buf.get(m_bReserved);
	}
}
