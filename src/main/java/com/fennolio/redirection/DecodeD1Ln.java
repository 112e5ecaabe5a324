package com.fennolio.redirection;

import com.fennolio.redirection.protocol.TakeScreen;

import java.nio.ByteBuffer;

public class DecodeD1Ln extends Decoder  {
	private ByteBuffer decodedBuffer;
	private byte[] rawBuffer;
	
	public DecodeD1Ln(int width, int height, int bpp, int compression)
	{
	    // One byte per pixel, for example 640 * 480 = 307200 bytes.
	    rawBuffer = new byte[width * height];
	    decodedBuffer = ByteBuffer.wrap(rawBuffer);
	}
	
	public byte[] getRawBuffer()
	{
	    return rawBuffer;
	}
	
	public void decode(TakeScreen fb) throws DecodingException
	{

	    ByteBuffer encodedBuffer = fb.rleData;
	    
	    int p = encodedBuffer.limit();
	    int q = decodedBuffer.capacity();
		
	    do
	    {
	        // Retrieve our control byte
	        p--;
	        // Control bytes are read from the end of the encoded data towards the start.
	        long control = encodedBuffer.get(p) & 0xFF;
	        p--;
	        // Gather our indices, counts, etc
	        // First number of subsequent data bytes
	        long numBytes = (control & 0x60) >> 5;
	        // Next is repeat bit
	        boolean repeat = (control & 0x80) == 0x80;
	        // Last 5 bits are our count
	        long count= control & ~0xE0;
	        // Bits 5-6 give 0 to 3 extra count bytes, each shifted in below the 5-bit count. Count
	        // 3 with one extra byte 0x10 becomes 0x310.
	        while (numBytes-- > 0)
	        {
	            count <<= 8;
	            count |= encodedBuffer.get(p) & 0xFF; p--;
	        }
	    } 
	    while (p > 0 && q > 0);
	}
}
