/*
 * Device-capabilities packet with a 4-byte payload: an unsigned 16-bit port value, then 2 reserved
 * bytes. The no-arg constructor prepares a packet for sending, with command 6, length 4 and ports
 * 0. The header constructor is for reading, where readPacket reads the header and then the
 * payload.
 */
package com.fennolio.redirection.protocol;

import com.fennolio.redirection.RedirectionException;

import java.nio.ByteBuffer;

public final class DeviceCapabilities extends RedirPacket
{

	public byte[] reserved;

	public int ports;

	public static final int	DATA_LEN	= 4;
	public static final int	COMMAND_NUM	= 6;


	public DeviceCapabilities()
	{
		reserved = new byte[2];
		header = new VideoHeader(COMMAND_NUM, DATA_LEN);
		ports = 0;
	}

	public DeviceCapabilities(VideoHeader header)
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
		header.write(buffer);
		// Only the low 16 bits of ports are sent, so 0x12345 goes out as 0x2345.
		buffer.putShort((short) (ports & 0xFFFF));
		buffer.put(reserved);
	}


	@Override
	public void readData(ByteBuffer buffer)
	{
		ports = buffer.getShort() & 0xFFFF;
		buffer.get(reserved);
	}


	@Override
	public void readPacket(ByteBuffer buffer) throws RedirectionException
	{
		header.read(buffer);
		readData(buffer);
	}
}
