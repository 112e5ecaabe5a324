package com.fennolio.redirection.protocol;

import com.fennolio.redirection.RedirectionException;

import java.nio.ByteBuffer;

/**
 * This class encapsulates the Port Capabilities
 * returned by the Redirection Server. 
 * 
 * <bs>port</bs> is the communication port,
 * <bs>clients</bs> is the number of clients,
 * <bs>bpp</bs> is the bit per pixel,
 * <bs>compression</bs> is the compression mode.
 * 
 * @see RedirPacket
 * 
 */
public final class PortCapabilities extends RedirPacket
{
	public int port = -1;
	public int clients;
	public int bpp;
	public int compression;
	public byte reserved[] = new byte[2];
	public static final int DATA_LEN = 8;
	public static final int COMMAND_NUM = 7;

	public PortCapabilities()
	{
		super();

		header = new VideoHeader(COMMAND_NUM, DATA_LEN);

	}
		
	public PortCapabilities (VideoHeader header)
	{
		super();
		
		// check precondition
		if(header == null)
			throw new NullPointerException("Null header not permitted in constructor");

		this.header = header;
	}
	
	/**
	 * Writes this packet to a buffer.
	 *
	 * @param buf Should be in pretty much empty condition when called -
	 *            it's almost the same as packing it to be sent over the wire.
	 */
	public void writePacket(ByteBuffer buf)
	{
		// header is first in packets.
		header.write(buf);

		buf.putShort((short)(port & 0xffff));
		buf.putShort((short)(clients & 0xffff));
		buf.put((byte)(bpp & 0xFF));
		buf.put((byte)(compression & 0xFF));
		buf.put(reserved);
	}
	
	/**
	 * Reads information from packet into fields.
	 *
	 * @param buf ByteBuffer full of packet data. It's presumed to be at the position
	 *			  where you want to pull data from when you hand it in here.
	 */
	public void readData(ByteBuffer buf)
	{
                port = buf.getShort() & 0xffff ;
                clients = buf.getShort() & 0xffff ;
                bpp = buf.get();
                compression = buf.get();
                buf.get(reserved);
	}
	
	/**
	 * Reads this packet from the buffer it was given when
	 * it was created.
	 *
	 * @param buf this should be passed in in readable mode (limit = position, position = 0)
	 * @throws RedirectionException Generic exception.
	 */
	public void readPacket(ByteBuffer buf) throws RedirectionException
	{
		// header first, then data
		header.read(buf);
		readData(buf);
	}
}
