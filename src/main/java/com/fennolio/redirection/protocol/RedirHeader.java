package com.fennolio.redirection.protocol;

import com.fennolio.redirection.RedirProtocolException;

import java.nio.ByteBuffer;

/**
 * This class encapsulates a response header from
 * any Redirection Server type. 
 * 
 * <bs>headerLen</bs> is header length,
 * <bs>serverID</bs> is server ID,
 * <bs>serverVer</bs> is server version,
 * <bs>command</bs> is command,
 * <bs>dataLen</bs> is data length,
 * <bs>status</bs> is status.
 * 
 *
 */

public abstract class RedirHeader
{
	public int headerLen;
	public int serverID;
	public int serverVer;
	public int command;
	public long dataLen;
	public int status;
	
	/**
	 * Writes the header to a ByteBuffer so it can
	 * be sent over the network.
	 *
	 * @param buf ByteBuffer you want it to be written to. It's presumed to be empty and
	 *				ready to accept information.
	 */
	public abstract void write(ByteBuffer buf);
	
	/**
	 * Reads in the returned header into the pieces it is made up of.
	 *
	 * @param buf ByteBuffer with the stuff you want read in it.
	 *			  Presumably this will be hanging out at the header and
	 *			  ready to go when you give it to this method
	 * @throws RedirProtocolException If the header information is invalid
	 */
	public abstract void read(ByteBuffer buf)
		throws RedirProtocolException;
}
