package com.fennolio.redirection.protocol;

import com.fennolio.redirection.DebugOut;

import java.nio.ByteBuffer;

/**
 * Requests the writelock for the current serial session.
 */
public class SerialTakeWritelock extends RedirPacket {

	/** The reserved bytes field. */
	public byte[] reserved = new byte[4];
	/** The length of data stored in this packet. */
	public static final int DATA_LEN = 5;
	/** The command number for this packet. */
	public static final int COMMAND_NUM = 0x15;

	/** The command specifying we want to relinquish a writelock. */
	public static final int CMD_RELEASE = 0x0;
	/** The command specifying us to take the writelock if we don't own it. */
	public static final int CMD_TAKE = 0x1;
	/**
	 * The command specifying us to forcibly take the writelock, revoking it from another client.
	 */
	public static final int CMD_FORCE = 0x2;

	/** The command field in the packet. */
	public int command = 0;

	/**
	 * Instantiates a new serial take writelock command.
	 * 
	 * @param command
	 *            the command
	 */
	public SerialTakeWritelock(int command) {
		header = new VideoHeader(COMMAND_NUM, DATA_LEN);
		this.command = command;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.fennolio.redirection.protocol.RedirPacket#readData(java.nio.ByteBuffer)
	 */
	@Override
	public void readData(ByteBuffer buffer) {
		DebugOut
				.logWarn("hid",
						"This should not be read, only written");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.fennolio.redirection.protocol.RedirPacket#readPacket(java.nio.ByteBuffer)
	 */
	@Override
	public void readPacket(ByteBuffer buffer) {
		DebugOut
				.logWarn("hid",
						"This should not be read, only written");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.fennolio.redirection.protocol.RedirPacket#writePacket(java.nio.ByteBuffer
	 * )
	 */
	@Override
	public void writePacket(ByteBuffer buffer) {
		header.write(buffer);
		buffer.put((byte) (command & 0xFF));
		buffer.put(reserved);
	}
}
