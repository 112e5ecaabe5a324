package com.fennolio.redirection.protocol;

import com.fennolio.redirection.RedirProtocolException;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Provides the functionality of reading from a {@link ByteBuffer} that
 * represents a floppy packet.
 */
public class FloppyProtocol extends RedirProtocol
{

	// Floppy packets are read as IUSB SCSI packets
	@Override
	public RedirPacket getPacket(ByteBuffer inputBuffer)
					throws RedirProtocolException
	{
		IUSBHeader header = new IUSBHeader();
		try
		{
			header.read(inputBuffer);

			RedirPacket packet = new IUSBSCSI(header);
			packet.readData(inputBuffer);
			return packet;
		}
		catch (BufferUnderflowException e)
		{
			return null;
		}
	}
}
