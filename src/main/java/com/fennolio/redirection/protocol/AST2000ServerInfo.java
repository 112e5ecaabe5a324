/*
 * Holds a two-byte body: a server id and then a server version. readPacket reads the header first,
 * and the dispatcher calls readData after reading the header itself.
 */
package com.fennolio.redirection.protocol;

import com.fennolio.redirection.RedirectionException;

import java.nio.ByteBuffer;

public final class AST2000ServerInfo extends RedirPacket 
{
	public byte 	serverID;
	public byte 	serverVersion;
	
	public AST2000ServerInfo () 
	{
		this.header  = new AST2000IVTPHeader ();
	}
	
	
	public AST2000ServerInfo (AST2000IVTPHeader header) 
	{
		if (header == null)
			throw new NullPointerException ("Null header not permitted in constructor");
		else 
			this.header = header;
	}
	
	/**
	 * Only the header is written; the two body fields are not sent.
	 */
	public void writePacket (ByteBuffer bb) 
	{
		header.write (bb);
	}
	public void readData (ByteBuffer bb) 
	{
		serverID = bb.get();
		serverVersion = bb.get();
	}
	public void readPacket (ByteBuffer bb) throws RedirectionException 
	{
		header.read (bb);
		readData (bb);
	}
}
