package com.fennolio.redirection.protocol;

import com.fennolio.redirection.RedirectionException;

import java.nio.ByteBuffer;

/**
 * The initial packet sent to start the redirection session.
 */
public final class StartRedirection extends RedirPacket {

	/** The UDPport. */
	public int port;
	/** The number of bits-per-pixel. */
	public int bpp;
	/** The compression mode to use. */
	public int compression;
	/** The security level (set to 0). */
	public int security;
	/** The max bandwidth value. */
	public long bandwidth;
	/** The palette type */
	public int paletteType;
	/** The reserved field */
	public byte[] reserved = new byte[2];

	/** The length of data stored in this packet. */
	public static final int DATA_LEN = 12;
	/** The command number for this packet. */
	public static final int COMMAND_NUM = 3;

	/**
	 * Instantiates a new start redirection.
	 * 
	 * @param port
	 *            the port
	 * @param bpp
	 *            the bpp
	 * @param compression
	 *            the compression
	 * @param bandwidth
	 *            the bandwidth
	 */
	public StartRedirection(int port, int bpp, int compression, int bandwidth) {
		header = new VideoHeader(COMMAND_NUM, DATA_LEN);
		this.port = port;
		this.bpp = bpp;
		this.compression = compression;
		security = 0;
		this.bandwidth = bandwidth;
	}

	/**
	 * Instantiates a new start redirection, using the given header.
	 * 
	 * @param header
	 *            the header
	 */
	public StartRedirection(VideoHeader header) {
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
		header.write(buffer);

		buffer.putShort((short) (port & 0xFFFF));
		buffer.put((byte) (bpp & 0xFF));
		buffer.put((byte) (compression & 0xFF));
		buffer.put((byte) (security & 0xFF));
		buffer.putInt((int) (bandwidth & 0xFFFFFFFFL));
		buffer.put((byte) (paletteType & 0xFF));
		buffer.put(reserved);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.fennolio.redirection.protocol.RedirPacket#readData(java.nio.ByteBuffer)
	 */
	@Override
	public void readData(ByteBuffer buffer) {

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
