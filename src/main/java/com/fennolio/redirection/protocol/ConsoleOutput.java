/*
 * Receive-only packet with a 6-byte fixed part: an unsigned 32-bit data size and 2 reserved bytes.
 * readData then skips that many following bytes without copying them, so rleData stays whatever
 * buffer the constructor was given. writePacket only logs a warning.
 */
package com.fennolio.redirection.protocol;

import com.fennolio.redirection.DebugOut;
import com.fennolio.redirection.RedirectionException;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public final class ConsoleOutput extends RedirPacket
{

	public byte[] reserved;

	public long consDataSize;
	public ByteBuffer rleData;

	public static final int	DATA_LEN	= 6;
	public static final int	COMMAND_NUM	= 19;


	public ConsoleOutput(VideoHeader header, ByteBuffer rleData)
	{
		reserved = new byte[2];
		this.header = header;
		this.rleData = rleData;
	}

	@Override
	public void writePacket(ByteBuffer buffer)
	{
		// This packet is only received, never sent, do nothing
		DebugOut.logWarn("video", "This command should not be read, only written");
	}


	private void readStaticData(ByteBuffer buffer)
	{
		// The mask keeps the size unsigned, so 0xFFFFFFFF becomes 4294967295 rather than -1.
		consDataSize = buffer.getInt() & 0xFFFFFFFFL;
		buffer.get(reserved);
	}


	@Override
	public void readData(ByteBuffer buffer)
	{
		readStaticData(buffer);
		// When too few bytes remain, BufferUnderflowException is thrown; for example, a size of
		// 100 with 60 bytes remaining fails. The int cast is reached only when the size fits
		// within remaining(), which is an int.
		if (buffer.remaining() >= consDataSize )
			buffer.position(buffer.position() + (int)consDataSize);
		else
			throw new BufferUnderflowException();
	}


	@Override
	public void readPacket(ByteBuffer buffer) throws RedirectionException
	{
		header.read(buffer);
		readData(buffer);
	}
}
