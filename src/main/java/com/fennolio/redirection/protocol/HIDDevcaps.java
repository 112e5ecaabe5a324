/*
 * HID device-capabilities packet with an 8-byte payload: a protocol byte, an unsigned 32-bit port
 * value and 3 reserved bytes (1+4+3 = 8). Sending uses the no-arg constructor with command 0x66
 * and length 8. Reading uses the header constructor and readPacket.
 */
package com.fennolio.redirection.protocol;

import com.fennolio.redirection.RedirectionException;

import java.nio.ByteBuffer;

public final class HIDDevcaps extends RedirPacket
{

	public byte[] reserved;

	public long ports;
	public int hidProtocol;

	private static final int DATA_LEN = 8;
	private static final int COMMAND_NUM = 0x66;


	public HIDDevcaps()
	{
		reserved = new byte[3];
		header = new HIDHeader(COMMAND_NUM, DATA_LEN);
		ports = 0L;
	}


	public HIDDevcaps(HIDHeader header)
	{
		reserved = new byte[3];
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

		// Only the low 8 bits are sent, so a hidProtocol of 0x101 goes out as 0x01.
		buffer.put((byte)(hidProtocol & 0xFF));

		buffer.putInt((int) (ports & 0xFFFFFFFFL));
		buffer.put(reserved);
	}


	@Override
	public void readData(ByteBuffer buffer)
	{
		hidProtocol = buffer.get() & 0xFF;
		// Masking to a long keeps the 32-bit value unsigned, so 0xFFFFFFFF reads as 4294967295.
		ports = buffer.getInt() & 0xFFFFFFFFL;
		buffer.get(reserved);
	}


	@Override
	public void readPacket(ByteBuffer buffer) throws RedirectionException
	{
		header.read(buffer);
		readData(buffer);
	}
}
