/*
 * Decodes the fixed 57-byte cursor header using the buffer's current byte order. The layout is 41
 * reserved bytes, a cursor type and a checksum as ints, and four shorts for position and offset.
 */
package com.fennolio.redirection.protocol;

import java.nio.ByteBuffer;

public  class AST2000CursorHdr 
{
	public static final int 	HDR_SIZE = 57;
	public byte[] 	reserved = new byte[41];
	public int		cursorType;
	public int 		checksum;
	public short 	xpos;
	public short 	ypos;
	public short 	xoffset;
	public short 	yoffset;
	
	/**
	 * Advances the buffer by exactly HDR_SIZE bytes. It throws BufferUnderflowException if fewer
	 * remain.
	 */
	public void set(ByteBuffer buf)
	{
		buf.get(reserved);
		cursorType = buf.getInt();
		checksum = buf.getInt();
		xpos = buf.getShort();
		ypos = buf.getShort();
		xoffset = buf.getShort();
		yoffset = buf.getShort();
	}
}
