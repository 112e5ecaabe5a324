package com.fennolio.redirection.protocol;

import com.fennolio.redirection.DebugOut;

import java.nio.ByteBuffer;

/**
 * A packet used to stop a redirection session.
 */
public final class StopRedirection extends RedirPacket
{

	/** The reserved bytes in the packet. */
	public byte[] reserved = new byte[4];

	/** The length of data stored in this packet. */
	public static final int DATA_LEN = 4;
	/** The command number for this packet. */
	public static final int COMMAND_NUM = 0x5;

	/** Instantiates a new stop redirection. */
	public StopRedirection()
	{
		header = new VideoHeader(COMMAND_NUM, DATA_LEN);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.fennolio.redirection.protocol.RedirPacket#writePacket(java.nio.ByteBuffer)
	 */
	@Override
	public void writePacket(ByteBuffer buffer)
	{
		header.write(buffer);
		buffer.put(reserved);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.fennolio.redirection.protocol.RedirPacket#readPacket(java.nio.ByteBuffer)
	 */
	@Override
	public void readPacket(ByteBuffer buffer)
	{
		DebugOut.logWarn("video", "This command should not be read - it has no response");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.fennolio.redirection.protocol.RedirPacket#readData(java.nio.ByteBuffer)
	 */
	@Override
	public void readData(ByteBuffer buffer)
	{
		DebugOut.logWarn("video", "This command should not be read - it has no response");
	}
}
