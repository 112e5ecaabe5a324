package com.fennolio.redirection.protocol;

import com.fennolio.redirection.RedirProtocolException;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Represents the header that generally starts each redirection packet.
 * 
 * Specifies what the packet consists of.
 */
public final class VideoHeader extends RedirHeader {

	/** The header signature. */
	public String signature;

	/**
	 * The value originator indicates what kind of RedirHeader this header is.
	 */
	public int originator;

	public int videoServerID;

	public int videoServerVer;

	/** The reserved field. */
	public byte[] reserved = new byte[3];

	/** The length of the header */
	public static final int HEADER_LEN = 24;

	/**
	 * Instantiates a new video header.
	 * 
	 * @param commandNum
	 *            used to initialize the command field
	 * @param dataLen
	 *            used to initialize the datalen field
	 */
	public VideoHeader(int commandNum, long dataLen) {
		signature = "REDIRECT";
		headerLen = HEADER_LEN;
		command = commandNum;
		status = 0;
		originator = 0x1; // Client to server
		this.dataLen = dataLen;
	}

	/**
	 * Instantiates a new video header with uninitialized fields.
	 */
	public VideoHeader() {
	}

	/**
	 * Writes the header to a ByteBuffer - used by RedirPacket.writePacket().
	 * 
	 * @param rawBuffer
	 *            the raw buffer that the header gets written to
	 */
	@Override
	public void write(ByteBuffer rawBuffer) {
		rawBuffer.put(signature.getBytes());
		rawBuffer.putShort((short) (headerLen & 0xFFFF));
		rawBuffer.putInt((int) (dataLen & 0xFFFFFFFFL));
		rawBuffer.putShort((short) (command & 0xFFFF));
		rawBuffer.putShort((short) (status & 0xFFFF));
		rawBuffer.put((byte) (originator & 0xFF));
		rawBuffer.put((byte) (videoServerID & 0xFF));
		rawBuffer.put((byte) (videoServerVer & 0xFF));
		rawBuffer.put(reserved);
	}

	/**
	 * Reads the header from an input buffer. Checks to make sure things look okay before returning
	 * data, and throws an exception if something's wrong (i.e. a bad or incomplete header).
	 * 
	 * @param rawBuffer
	 *            the input buffer containing the header
	 * @throws RedirProtocolException
	 *             if there's something wrong with the header
	 * @throws BufferUnderflowException
	 *             if the buffer is too short
	 */
	@Override
	public void read(ByteBuffer rawBuffer) throws RedirProtocolException,
			BufferUnderflowException {

		// Read signature
		byte[] sigTemp = new byte[8];
		rawBuffer.get(sigTemp);
		signature = new String(sigTemp);
		if (!signature.equals("REDIRECT")) {
			throw new RedirProtocolException("Invalid header signature");
		}

		headerLen = rawBuffer.getShort() & 0xFFFF;
		dataLen = rawBuffer.getInt() & 0xFFFFFFFFL;
		command = rawBuffer.getShort() & 0xFFFF;
		status = rawBuffer.getShort() & 0xFFFF;
		originator = rawBuffer.get() & 0xFF;
		videoServerID = rawBuffer.get() & 0xFF;
		videoServerVer = rawBuffer.get() & 0xFF;
		rawBuffer.get(reserved);

		serverID = videoServerID;
		serverVer = videoServerVer;
	}
}
