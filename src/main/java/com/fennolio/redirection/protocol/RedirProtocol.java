package com.fennolio.redirection.protocol;

import com.fennolio.redirection.RedirProtocolException;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * This class/interface provides functionality to implement
 * the specifics of packet reception and packet construction
 * for a specific Redirection Server protocol.
 * 
 * @see PacketMaster
 * 
 *
 */

public abstract class RedirProtocol
{
    /**
     * Constructor
     */
    protected RedirProtocol()
    {
    
    }

	public abstract RedirPacket getPacket(ByteBuffer buf)
		throws RedirProtocolException, BufferUnderflowException;
}
