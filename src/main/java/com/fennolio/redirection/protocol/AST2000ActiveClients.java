/*
 * Holds the number of active clients reported by the server. The body is one byte. readPacket
 * reads the seven-byte IVTP header first, while the dispatcher reads the header itself and then
 * calls readData.
 */
package com.fennolio.redirection.protocol;

import com.fennolio.redirection.RedirectionException;

import java.nio.ByteBuffer;

public final class AST2000ActiveClients extends RedirPacket 
{
	public int 		activeClients;

	public AST2000ActiveClients () 
	{
	}
	
	public AST2000ActiveClients (AST2000IVTPHeader header) 
	{
		if (header == null)
			throw new NullPointerException ("Null header not permitted in constructor");
		else 
			this.header = header;
	}

	public void writePacket (ByteBuffer bb) 
	{
		header.write (bb);
	}
	
	public void readData (ByteBuffer bb) 
	{
		// The byte is sign-extended into the int, so wire values from 128 to 255 come out
		// negative.
		activeClients = bb.get ();
	}
	
	public void readPacket (ByteBuffer bb) throws RedirectionException 
	{
		header.read (bb);
		readData (bb);
	}
}
