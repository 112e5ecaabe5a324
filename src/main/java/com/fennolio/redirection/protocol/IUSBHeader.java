package com.fennolio.redirection.protocol;

import com.fennolio.redirection.RedirProtocolException;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * The 32-byte header of every IUSB packet (CD-ROM, floppy and HID devices).
 * Multi-byte fields are little-endian.
 */
public final class IUSBHeader extends RedirHeader
{
	/** Length of the header in bytes. */
	public static final int	HEADER_LEN	= 32;

	/** The signature that starts every IUSB packet. */
	public static final String	SIGNATURE	= "IUSB    ";

	public static final int	DEVICE_FLOPPY	= 0x04;
	public static final int	DEVICE_CDROM	= 0x05;
	public static final int	DEVICE_KEYBOARD	= 0x30;
	public static final int	DEVICE_MOUSE	= 0x31;

	public int		majorVersion = 1;
	public int		minorVersion = 0;
	public int		checksum;
	/** The count of bytes that follow the header. */
	public int		dataPacketLen;
	public int		serverCaps;
	public int		deviceType;
	public int		protocol;
	public int		direction;
	public int		deviceNo;
	public int		interfaceNo;
	public int		clientData;
	public int		instance;
	public int		sequenceNo;
	/** reserved[0] is the encryption flag. */
	public byte[]	reserved = new byte[4];

	/**
	 * Used before read(), which fills every field.
	 */
	public IUSBHeader()
	{
		headerLen = HEADER_LEN;
	}

	/**
	 * A request header for a device.
	 *
	 * @param deviceType the device type
	 * @param dataPacketLen the count of bytes that follow the header
	 */
	public IUSBHeader(int deviceType, int dataPacketLen)
	{
		this();
		this.deviceType = deviceType;
		this.dataPacketLen = dataPacketLen;
	}

	public static IUSBHeader createCDROMHeader(int dataPacketLen)
	{
		return new IUSBHeader(DEVICE_CDROM, dataPacketLen);
	}

	public static IUSBHeader createKeyboardHeader(int dataPacketLen)
	{
		return new IUSBHeader(DEVICE_KEYBOARD, dataPacketLen);
	}

	public static IUSBHeader createMouseHeader(int dataPacketLen)
	{
		return new IUSBHeader(DEVICE_MOUSE, dataPacketLen);
	}

	@Override
	public void write(ByteBuffer buf)
	{
		buf.put(SIGNATURE.getBytes());
		buf.put((byte) majorVersion);
		buf.put((byte) minorVersion);
		buf.put((byte) HEADER_LEN);
		buf.put((byte) checksum);
		buf.putInt(dataPacketLen);
		buf.put((byte) serverCaps);
		buf.put((byte) deviceType);
		buf.put((byte) protocol);
		buf.put((byte) direction);
		buf.put((byte) deviceNo);
		buf.put((byte) interfaceNo);
		buf.put((byte) clientData);
		buf.put((byte) instance);
		buf.putInt(sequenceNo);
		buf.put(reserved);
	}

	@Override
	public void read(ByteBuffer buf) throws RedirProtocolException, BufferUnderflowException
	{
		if (buf.remaining() < HEADER_LEN)
			throw new BufferUnderflowException();

		byte[] sigTemp = new byte[8];
		buf.get(sigTemp);
		if (!SIGNATURE.equals(new String(sigTemp)))
			throw new RedirProtocolException("Invalid header signature");
		majorVersion = buf.get() & 0xFF;
		minorVersion = buf.get() & 0xFF;
		headerLen = buf.get() & 0xFF;
		checksum = buf.get() & 0xFF;
		dataPacketLen = buf.getInt();
		serverCaps = buf.get() & 0xFF;
		deviceType = buf.get() & 0xFF;
		protocol = buf.get() & 0xFF;
		direction = buf.get() & 0xFF;
		deviceNo = buf.get() & 0xFF;
		interfaceNo = buf.get() & 0xFF;
		clientData = buf.get() & 0xFF;
		instance = buf.get() & 0xFF;
		sequenceNo = buf.getInt();
		buf.get(reserved);
	}
}
