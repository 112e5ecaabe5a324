/*
 * Represents a header-only resume command. writePacket emits just the IVTP header, and reading
 * consumes no bytes because no body follows the header.
 */
package com.fennolio.redirection.protocol;

import com.fennolio.redirection.RedirectionException;

import java.nio.ByteBuffer;

public final class AST2000ResumeRedirection extends RedirPacket 
{
	public AST2000ResumeRedirection (AST2000IVTPHeader header) 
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
	}
	
	public void readPacket (ByteBuffer bb) throws RedirectionException 
	{
		readData (bb);
	}
}
