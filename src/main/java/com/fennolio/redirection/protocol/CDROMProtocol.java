package com.fennolio.redirection.protocol;

import com.fennolio.redirection.RedirProtocolException;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Provides the functionality of reading from a {@link ByteBuffer} that
 * represents a CDROM packet.
 */
public class CDROMProtocol extends RedirProtocol
{

	// CDROM packets are read as IUSB SCSI packets
	@Override
	public RedirPacket getPacket(ByteBuffer inputBuffer)
					throws RedirProtocolException
	{
		// Returns null when too few bytes remain for header or body, so the caller can retry with
		// more data. The buffer position is not reset here.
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
