package com.fennolio.redirection.protocol;

import com.fennolio.redirection.DebugOut;

import java.nio.ByteBuffer;

/**
 * This class encapsulates the Pause Redirection command.
 * With this command, the client can signal 
 * to the Redirection Server to pause the redirection.
 * 
 * @see RedirPacket
 * 
 */
public final class PauseRedirection extends RedirPacket
{
	/** Reserved data. */
    public byte reserved[] = new byte[4];
    
    public static final int DATA_LEN = 4;
	public static final int COMMAND_NUM = 17;

	/**
	 * Empty constructor, just fills in the header.
	 */
	public PauseRedirection ()
	{
		super();
		header = new VideoHeader(COMMAND_NUM, DATA_LEN);
	}
	
	/** This class will write the packet to the buffer
	 * to send it over the network. 
	 */
	public void writePacket(ByteBuffer buf)
	{
		header.write(buf);
		buf.put(reserved);
	}
	
	/** This is essentially a do-nothing. The Pause Redirection packet does not have any kind of 
	 * response to a read of this kind at all.
	 */
	public void readPacket(ByteBuffer buf)
	{
		DebugOut.logWarn("video", "This command should not be read - it has no response");
	}
	
	/** This is a no-op as well
	 */
	public void readData(ByteBuffer buf)
	{
		DebugOut.logWarn("video", "This command should not be read - it has no response");
	}
}
