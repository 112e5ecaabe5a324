/*
 * Parses a 39-byte little-endian video header: 19 reserved bytes, an 8-byte signature, header
 * length, data length, command, status and 2 reserved bytes. Every field is static, so all
 * instances share the last parsed values. set rewinds the buffer to 0 and leaves its order set to
 * little-endian for later reads.
 */
package com.fennolio.redirection.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AST2000VideoHdr 
{
	public static final short VIDEOD_HDR_SIZE = 39;
	public static byte[] 	b1Reserved   = new byte[19]; 
	/**
	 * These initial contents are replaced by the bytes read in set.
	 */
	public static byte[] 	m_bSignature = { 'A', 'S', 'P', '-', '2', '0', '0', '0' }; 
	public static short 	m_sHeader_Len= VIDEOD_HDR_SIZE;
	public static int 		m_iData_Len	 = 0;
	public static short 	m_sCommand 	 = 0;
	public static short 	m_sStatus 	 = 0;
	public static byte[] 	m_bReserved	 = new byte[2];
	
	public void set(ByteBuffer buf)
	{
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
