package com.fennolio.redirection.protocol;

import com.fennolio.redirection.DebugOut;
import com.fennolio.redirection.RedirectionException;

import java.nio.ByteBuffer;

/**
 * An IUSB SCSI packet of the CD-ROM and floppy devices: the 32-byte
 * header, then transfer length (32), tag (36), data direction (40), the
 * command block (41, opcode first), status and sense (57-60), and data
 * from offset 61.
 */
public final class IUSBSCSI extends RedirPacket
{
	/** The SCSI opcode, at offset 41. */
	public int		opcode;

	/** Connection status of a DEVICE_REDIRECTION_ACK, at offset 42. */
	public int		connectionStatus;

	/** Everything after the header. */
	public byte[]	data;

	/** The length of a packet that was built in place in the buffer it is sent from. */
	private int		wrappedLen;

	/**
	 * A packet to be read, with its header already read.
	 */
	public IUSBSCSI(IUSBHeader header)
	{
		this.header = header;
	}

	/**
	 * A packet built in place in <code>buf</code>, from position 0 to its limit.
	 *
	 * @param buf the buffer holding the whole packet
	 * @param inPlace the packet is sent from this buffer as it stands
	 */
	public IUSBSCSI(ByteBuffer buf, boolean inPlace)
	{
		reset(buf);
	}

	/**
	 * Points this packet at a packet built in place in <code>buf</code>.
	 */
	public void reset(ByteBuffer buf)
	{
		wrappedLen = buf.limit();
	}

	@Override
	public void writePacket(ByteBuffer buf)
	{
		// The packet is already in buf, which the packet master cleared before this call
		buf.position(wrappedLen);
	}

	@Override
	public void readPacket(ByteBuffer buf) throws RedirectionException
	{
		header.read(buf);
		readData(buf);
	}

	@Override
	public void readData(ByteBuffer buf)
	{
		data = new byte[((IUSBHeader) header).dataPacketLen];
		buf.get(data);
		if (data.length > 10)
		{
			opcode = data[41 - IUSBHeader.HEADER_LEN] & 0xFF;
			connectionStatus = data[42 - IUSBHeader.HEADER_LEN] & 0xFF;
		}
		else
			DebugOut.logWarn("network", "Short IUSB SCSI packet: " + data.length + " bytes");
	}
}
