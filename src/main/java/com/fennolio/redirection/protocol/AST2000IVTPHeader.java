/*
 * Reads and writes the seven-byte header that starts every packet: a 1-byte type, a 4-byte size
 * and a 2-byte status, in the buffer's byte order. read copies the type into the inherited command
 * field.
 */
package com.fennolio.redirection.protocol;

import com.fennolio.redirection.RedirProtocolException;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class AST2000IVTPHeader extends RedirHeader
{
	public byte 	type;
	public int 	pktSize;
	/**
	 * 1 type byte plus 4 size bytes plus 2 status bytes.
	 */
	public static final int HEADER_LEN = 7;
	public static final int STATUS_SUCCESS = 0,
				STATUS_HOST_POWERED_OFF = 1,
				STATUS_FAILURE = 2;

	public AST2000IVTPHeader ()
	{
		this ((byte) 0, 0, (short) 0);
		// Only the default constructor sets the inherited serverID.
		this.serverID	= 0x3;
	}
	
	public AST2000IVTPHeader (byte t, int pS, short s) 
	{
			type      = t;
			pktSize    = pS;
			status    = s;
	}

	public void write (ByteBuffer rawBuffer) 
	{
		rawBuffer.put (type);
		rawBuffer.putInt (pktSize);
		// The status is narrowed to 16 bits on the wire.
		rawBuffer.putShort ((short)status);
	}
	
	public void read (ByteBuffer rawBuffer) throws RedirProtocolException, BufferUnderflowException 
	{
			type      = rawBuffer.get(); 
			pktSize   = rawBuffer.getInt ();  
			status    = rawBuffer.getShort (); 

		// Just fill the command field of RedirHeader with type
		this.command = type;
	}

}
