package com.fennolio.redirection.protocol;

import com.fennolio.redirection.DebugOut;
import com.fennolio.redirection.RedirectionException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This class encapsulates the Palette Information
 * returned by the Redirection Server.
 * 
 * <bs>paletteData</bs> defines the palette table and <bs>paletteSize</bs> defines
 * its size
 *
 * @see RedirPacket
 * 
 */
public final class PaletteInfo extends RedirPacket
{
	/** size of the palette data */
	public long paletteSize;
	public int paletteType;
	public byte reserved[] = new byte[4];

	public ByteBuffer paletteData;

	public static final int DATA_LEN = 9;
	public static final int COMMAND_NUM = 10;
	
	/**
	 * Creates a class with a header so you can read this packet.
	 */
	public PaletteInfo (VideoHeader header)
	{
		super();
		
		// check precondition
		if(header == null)
			throw new NullPointerException("Null header not permitted in constructor");
			
		this.header = header;
	}
	
	/**
	 * This method doesn't make sense to do for this packet so it just logs that
	 * as a warning and doesn't actually write anything.
	 */
	public void writePacket(ByteBuffer buf)
	{
		DebugOut.logWarn("video", "This packet should never be sent, only received!");
	}
	
	/**
	 * Reads data portion and updates fields.
	 * 
	 * @param buf ByteBuffer with data ready to read.
	 */
	public void readData(ByteBuffer buf)
	{
		// read ordinary data first
		readStaticData(buf);
		
		// build paletteData
		paletteData = ByteBuffer.allocate((int) paletteSize);
		paletteData.order(ByteOrder.LITTLE_ENDIAN);
		for(int i=0; i < paletteSize; i++)
			paletteData.put(buf.get());
		
		// flip paletteData just to be nice
		paletteData.flip();
	}
	
	/**
	 * Reads the static (non-paletteData) portion of the data
	 * in the data portion of this packet.
	 */
	private void readStaticData(ByteBuffer buf)
	{
		paletteSize = buf.getInt() & ~0L;
 		paletteType = buf.get();
 		buf.get(reserved);
	}
	
	/**
	 * Reads the header and then the data of this packet from the buffer.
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
