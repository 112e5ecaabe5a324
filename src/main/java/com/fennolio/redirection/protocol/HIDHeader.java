/*
 * 16-byte HID header: an 8-byte signature "HIDCMD  ", then an unsigned 16-bit command, an unsigned
 * 16-bit status and an unsigned 32-bit data length. read rejects any other signature with
 * RedirProtocolException and throws BufferUnderflowException on short input. The no-arg
 * constructor leaves the fields unset, for use before read.
 */
package com.fennolio.redirection.protocol;

import com.fennolio.redirection.RedirProtocolException;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

final class HIDHeader extends RedirHeader
{

	public static final int	HEADER_LEN	= 16;

	public String		signature;
	public long		dataLen;

	public HIDHeader(int command, long dataLen)
	{
		this.headerLen = HEADER_LEN;
		this.command = command;
		this.dataLen = dataLen;
		signature = "HIDCMD  ";
		status = 0;
	}

	public HIDHeader()
	{
	}

	@Override
	public void write(ByteBuffer rawBuffer)
	{
		rawBuffer.put(signature.getBytes());
		rawBuffer.putShort((short)(command & 0xFFFF));
		rawBuffer.putShort((short)(status & 0xFFFF));
		// The int cast keeps the low 32 bits of dataLen.
		rawBuffer.putInt((int) (dataLen & 0xFFFFFFFF));
	}


	@Override
	public void read(ByteBuffer rawBuffer) throws RedirProtocolException,
					BufferUnderflowException
	{
		byte[] sigTemp = new byte[8];
		rawBuffer.get(sigTemp);
		signature = new String(sigTemp);

		if (!signature.equals("HIDCMD  "))
			throw new RedirProtocolException("Invalid header signature");
		command = rawBuffer.getShort() & 0xFFFF;
		status = rawBuffer.getShort() & 0xFFFF;

		// The length is read back as an unsigned long, mirroring the 32-bit write.
		dataLen = rawBuffer.getInt() & 0xFFFFFFFFL;
	}
}
