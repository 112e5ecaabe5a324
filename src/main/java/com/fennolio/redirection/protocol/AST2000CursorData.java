/*
 * Parses a hardware-cursor packet: a 57-byte cursor header followed by an 8192-byte pattern of
 * little-endian 16-bit values. The class keeps the latest effective header in m_cursorHdrprev. A
 * zero checksum moves only the position, and any other checksum replaces the whole header. A
 * successful pattern read sets changePattern.
 */
package com.fennolio.redirection.protocol;

import com.fennolio.redirection.RedirectionException;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public final class AST2000CursorData extends RedirPacket 
{
	private static int 			SIZE = AST2000CursorHdr.HDR_SIZE;
	private AST2000CursorHdr	m_cursorHdrcur = null;
	private AST2000CursorHdr	m_cursorHdrprev = null;
	private int 				curdataread;
	/**
	 * Expected pattern byte count. It is static, so every construction overwrites it for all
	 * instances.
	 */
	private static int 			CURDATASIZE;
	private ByteBuffer		    curData;
	private static int			PATSIZE=8192;
	/**
	 * 8192 bytes hold 4096 shorts.
	 */
	private short[] 			m_pattern = new short[PATSIZE/2];
	private boolean             changePattern = false; 

    public AST2000CursorData (AST2000IVTPHeader header) 
    {
    	curdataread = 0;
    	// Pattern length is the packet size minus the cursor header. For example, a pktSize of
    	// 8249 minus 57 gives 8192.
    	CURDATASIZE = header.pktSize - SIZE;
    	curData = ByteBuffer.allocateDirect (PATSIZE);
    	curData.clear();
		if (header == null)
			throw new NullPointerException ("Null header not permitted in constructor");
		else 
			this.header = header;
    }
    
    public void writePacket (ByteBuffer bb) 
    {
    }
    
    public void readData (ByteBuffer bb) 
    {
	byte[] 	  	bCurData =null;
	ShortBuffer sb;

		m_cursorHdrcur = new AST2000CursorHdr();
		m_cursorHdrcur.set(bb);

		// On the first packet, the previous header ends up referring to the same object as the
		// current one.
		if(m_cursorHdrprev == null)
		{
	    	m_cursorHdrprev = new AST2000CursorHdr();
	    	m_cursorHdrprev = m_cursorHdrcur;
		}

		// A zero checksum means the cursor shape is unchanged; only the position moves
   		if( m_cursorHdrcur.checksum == 0 )
		{
		    m_cursorHdrprev.xpos = m_cursorHdrcur.xpos;
		    m_cursorHdrprev.ypos = m_cursorHdrcur.ypos;
		}
		else
		{
		    m_cursorHdrprev = m_cursorHdrcur;
		}

		// Counts every byte left in the buffer after the cursor header. If fewer than CURDATASIZE
		// are left, the packet is treated as incomplete.
		curdataread += bb.remaining();
		if (curdataread >= CURDATASIZE) 
		{
		    // When CURDATASIZE is zero or negative, no pattern is read and changePattern keeps its
		    // earlier value.
		    if (CURDATASIZE > 0) 
		    {
		    	bCurData = new byte[PATSIZE];
		    	curData.limit (bCurData.length); 
				// Reads exactly PATSIZE bytes, whatever CURDATASIZE is.
				bb.get (bCurData);
				curData.order(ByteOrder.LITTLE_ENDIAN);
				curData.put(bCurData);
				curdataread = 0;
				// Rewinding lets the short view start at byte 0. The little-endian order pairs low
				// byte first, so the bytes 0x34 0x12 give 0x1234.
				curData.rewind();
				curData.order(ByteOrder.LITTLE_ENDIAN);
				sb = curData.asShortBuffer();
				sb.get(m_pattern);
				// Nothing in this class sets changePattern back to false.
				changePattern = true;
	        }
		} 
		else 
		{
	    // incomplete packet
	    	throw new BufferUnderflowException ();
		} 
    }
    
    public void readPacket (ByteBuffer bb) throws RedirectionException 
    {
    	readData (bb);
    }
    
    /**
     * Returns the internal array, which the next pattern read overwrites.
     */
    public short[] getPattern()
    {
    	return m_pattern;
    }
    
    public AST2000CursorHdr getM_cursorHdrprev() 
    {
		return m_cursorHdrprev;
    }
    
    public boolean isChangePattern()
    {
    	return changePattern;
    }
}
