/*
 * Receive-only packet carrying a client count. readPacket consumes the header and then a 4-byte
 * payload: an unsigned 16-bit count followed by 2 reserved bytes. writePacket only logs a warning
 * and writes nothing.
 */
package com.fennolio.redirection.protocol;

import com.fennolio.redirection.DebugOut;
import com.fennolio.redirection.RedirectionException;

import java.nio.ByteBuffer;

public final class ActiveClients extends RedirPacket
{

	public int	activeClients;
	public byte	reserved[];

	public static final int	DATA_LEN	= 4;
	public static final int	COMMAND_NUM	= 8;

	public ActiveClients(VideoHeader header)
	{
		reserved = new byte[2];
		if (header == null)
		{
			throw new NullPointerException(
							"Null header not permitted in constructor");
		}
		this.header = header;
	}

	@Override
	public void writePacket(ByteBuffer buffer)
	{
		DebugOut.logWarn("video",
						"This packet should never be sent, only received!");
	}


	@Override
	public void readData(ByteBuffer buffer)
	{
		// The 0xFFFF mask reads the short as unsigned, so the bytes 0xFFFF give 65535 rather than
		// -1.
		activeClients = buffer.getShort() & 0xFFFF;
		buffer.get(reserved);
	}


	@Override
	public void readPacket(ByteBuffer buffer) throws RedirectionException
	{
		header.read(buffer);
		readData(buffer);
	}
}
