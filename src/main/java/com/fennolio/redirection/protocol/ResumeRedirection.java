package com.fennolio.redirection.protocol;

import com.fennolio.redirection.DebugOut;

import java.nio.ByteBuffer;

/**
 * This class is used to send a signal to the
 * Redirection Server to resume sending its
 * redirection data.
 * 
 * @see RedirPacket
 * 
 *
 */

public class ResumeRedirection extends RedirPacket
{
	/** Reserved data. */
	public byte reserved[] = new byte[4];

	public static final int DATA_LEN = 4;
	public static final int COMMAND_NUM = 18;
	
	/**
	 * This class contains a header and data in which it sends
	 * a signal to the Server.
	 */
	public ResumeRedirection()
	{
		super();
		// add in that header
		header = new VideoHeader(COMMAND_NUM, DATA_LEN);
	}
	
	/**
	 * Writes this packet to the buffer that is output
	 * 
	 * @param buf   Should be buf as a brand new one
	 * 			      that's in write mode.
	 */
	public void writePacket(ByteBuffer buf)
	{
		header.write(buf);
		buf.put(reserved);
	}
	
	/**
	 * This command cannot be read, as no response packet exists.
	 */
	public void readPacket(ByteBuffer buf)
	{
		// Cannot read
		DebugOut.logWarn("video", "This command should not be read - it has no response");
	}
	
	/**
	 * This command cannot be read, as no response packet exists.
	 */
	public void readData(ByteBuffer buf)
	{
		// Cannot read
		DebugOut.logWarn("video", "This command should not be read - it has no response");
	}
}
