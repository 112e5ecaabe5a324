package com.fennolio.redirection.protocol;

import com.fennolio.redirection.DebugOut;
import com.fennolio.redirection.RedirectionException;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * The main packet containing redirection data from the server.
 */
public final class TakeScreen extends RedirPacket {

	/** The width of the RLE data in pixels. */
	public int width;
	/** The height of the RLE data in pixels. */
	public int height;
	/** The number of bits-per-pixel in the RLE data. */
	public int bpp;
	public long globalSerialNumber;
	public int flowControlSequenceNumber;
	public int isXored;
	public int compressionType;
	public int rleType;
	public long rleDataSize;
	public int paletteType;
	public byte[] reserved = new byte[2];
	/** The compressed RLE data. */
	public ByteBuffer rleData;

	/** The length of data stored in this packet. */
	public static final int DATA_LEN = 20;
	/** The command number for this packet. */
	public static final int COMMAND_NUM = 4;

	private boolean copyBuffer = false;

	/**
	 * Instantiates a new take screen packet.
	 * 
	 * @param header
	 *            the header
	 * @param rleData
	 *            the RLE data buffer
	 * @param copyBuffer  indicate it should make a copy of the buffer
	 */
	public TakeScreen(VideoHeader header, ByteBuffer rleData, boolean copyBuffer) {
		this.header = header;
		this.rleData = rleData;
		this.copyBuffer = copyBuffer;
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
		DebugOut
				.logWarn("video",
						"This command should not be read, only written");
	}

	private void readStaticData(ByteBuffer buffer) {
		width = buffer.getShort() & 0xFFFF;
        height = buffer.getShort() & 0xFFFF;
        bpp = buffer.get();
        globalSerialNumber = buffer.getInt() & 0xFFFFFFFFL;
        flowControlSequenceNumber = buffer.get();
        isXored = buffer.get();
        compressionType = buffer.get();
        rleType = buffer.get();
        rleDataSize = buffer.getInt() & 0xFFFFFFFFL;
        paletteType = buffer.get();
        buffer.get(reserved);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.fennolio.redirection.protocol.RedirPacket#readData(java.nio.ByteBuffer)
	 */
	@Override
	public void readData(ByteBuffer buffer) {
		readStaticData(buffer);
		
		/*
		 * When copyBuffer is set, the RLE data is copied into the given
		 * RLE data buffer; otherwise it is skipped over in the input.
		 */
        
		if (buffer.remaining() >= rleDataSize) { // Have a full packet
			if (copyBuffer)  {
				rleData.clear();
				int oldLimit = buffer.limit();
                buffer.limit(buffer.position() + (int)rleDataSize);
				rleData.put(buffer);
	            buffer.limit(oldLimit);
				rleData.flip();
			}
			else {
				buffer.position(buffer.position() + (int)rleDataSize);
			}			
		} else {
			throw new BufferUnderflowException();
		}						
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
