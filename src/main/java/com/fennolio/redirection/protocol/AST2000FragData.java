/*
 * Assembles video frames in a buffer supplied by the protocol object. Each packet carries a 2-byte
 * fragment number followed by fragSize bytes. The bytes are copied at the static offset frameIx,
 * which persists across packet objects. A fragment whose low 15 bits are zero restarts at offset
 * 0. The high bit resets the offset after its bytes are copied.
 */
package com.fennolio.redirection.protocol;

import com.fennolio.redirection.DebugOut;
import com.fennolio.redirection.RedirectionException;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class AST2000FragData extends RedirPacket {
	
    public short 		fragNum;
    public ByteBuffer 	fragData;
    private int  		fragSize;
    private static int	frameIx=0; // where the next fragment goes in the frame (static: each packet is a new object)
    
    public AST2000FragData (AST2000IVTPHeader header, ByteBuffer fragData) {
		// Subtracts the 2-byte fragment number. For example, a pktSize of 1026 gives a fragSize of
		// 1024.
		this.fragSize	= header.pktSize-2;
		this.fragData 	= fragData;
		fragData.limit(this.fragSize);
   	 	fragData.clear();
		if (header == null)
		throw new NullPointerException ("Null header not permitted in constructor");
		else 
			this.header = header;
    }
    
    public void writePacket (ByteBuffer bb) {
    }
    public void readData (ByteBuffer bb) {
	byte[] 	 bfragData = null;
		
	fragNum = bb.getShort();
	// Sets the position to frameIx. The limit chosen there is replaced below before the copy.
	initialize (0);
	DebugOut.logDebug ("video", "frameIx == "+frameIx+"fragNum"+fragNum+"fragSize == "+fragSize);

	// The fragment number is already consumed when the buffer runs short. The resulting underflow
	// makes the dispatcher return null.
	if (bb.remaining() >= fragSize) 
	{
	    bfragData = new byte[fragSize]; 
	    // Widens the limit to the end of this fragment so the put fits. With frameIx at 2048 and
	    // fragSize at 1024, the copy covers 2048 to 3072, and frameIx becomes 3072.
	    fragData.limit (frameIx + bfragData.length);
	    bb.get (bfragData);
	    fragData.order(ByteOrder.LITTLE_ENDIAN);
	    fragData.put (bfragData);
	    frameIx += fragSize;
	    // high bit of the fragment number marks the last fragment of a frame
	    if (0 != (fragNum & 0x8000)) 
			frameIx=0;
        } 
	else 
	{
	    // incomplete packet
	    throw new BufferUnderflowException ();
	} 
    }
    
    public void readPacket (ByteBuffer bb) throws RedirectionException {
    	readData (bb);
    }
    
    public ByteBuffer getFragData ()
    {
		return fragData;
    }
    
    public void initialize (int pktsize)
    {
        // Low 15 bits equal to zero mark the first fragment of a frame.
        if((fragNum & 0x7fff)==0)
	{
    	    frameIx = 0;
    	}
    	fragData.position (frameIx);
    	fragData.limit (frameIx+fragSize-2);
    }
}
