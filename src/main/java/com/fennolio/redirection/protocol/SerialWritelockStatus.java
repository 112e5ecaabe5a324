package com.fennolio.redirection.protocol;

import com.fennolio.redirection.DebugOut;
import com.fennolio.redirection.RedirectionException;

import java.nio.ByteBuffer;

/**
 * The response to the SerialTakeWritelock packet. Indicates the new owner of the writelock.
 */
public final class SerialWritelockStatus extends RedirPacket {

	/** The flag specifying whether the packet was successful. */
	public int status;
	/** The reserved field in the packet. */
	public byte[] reserved = new byte[4];
	/** The name of the new writelock owner. */
	public String userName;

	/** The maximum length of the serial port owner's username. */
	public static final int maxUsernameLen = 16;

	/** The length of data stored in this packet. */
	public static final int DATA_LEN = 21;
	/** The command number for this packet. */
	public static final int COMMAND_NUM = 0x16;

	/**
	 * Instantiates a new serial writelock status response.
	 * 
	 * @param header
	 *            the corresponding header for this packet
	 */
	public SerialWritelockStatus(VideoHeader header) {
		if (header == null) {
			throw new NullPointerException(
					"Null header not permitted in constructor");
		}

		this.header = header;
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
		DebugOut.logWarn("video",
						"This packet should never be sent, only received!");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.fennolio.redirection.protocol.RedirPacket#readData(java.nio.ByteBuffer)
	 */
	@Override
	public void readData(ByteBuffer buffer) {
		status = (buffer.get() & 0xFF);
		byte[] userTemp = new byte[maxUsernameLen];
		buffer.get(userTemp);
		userName = new String(userTemp).trim();
		buffer.get(reserved);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.fennolio.redirection.protocol.RedirPacket#readPacket(java.nio.ByteBuffer)
	 */
	@Override
	public void readPacket(ByteBuffer buffer) throws RedirectionException {
		header.read(buffer);
		readData(buffer);
	}
}
