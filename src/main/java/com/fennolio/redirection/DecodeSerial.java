/*
 * Collects console text from ConsoleOutput packets for a reading thread. decode copies each byte
 * into a fixed 3840-char buffer and waits while the buffer is full. getConsoleOutput drains what
 * was written and clears the buffer, which makes room again. TakeScreen packets are rejected.
 */
package com.fennolio.redirection;

import com.fennolio.redirection.protocol.ConsoleOutput;
import com.fennolio.redirection.protocol.TakeScreen;

import java.awt.Rectangle;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;

/**
 * This class is a decoder for the Serial option
 * 
 */
public class DecodeSerial extends Decoder {
	private CharBuffer decodedBuffer;
	private char rawBuffer[] = new char[3840];
	
	
	public DecodeSerial() {
		decodedBuffer = CharBuffer.wrap(rawBuffer);
		changeBox = null;
	}
	
	public char[] getRawBuffer(){
		return rawBuffer;
	}

	public void decode(TakeScreen ts) throws DecodingException {
		throw new DecodingException("TakeScreen data Not supported");
	}
	public void decode(ConsoleOutput con) throws DecodingException {
		
		ByteBuffer buf = con.rleData;
		int rleLimit = buf.limit();
		// Rejects a negative size, or one past the buffer limit, before the byte array is
		// allocated.
		if (con.consDataSize < 0 || con.consDataSize > rleLimit) {
			DebugOut.logWarn("video", "Console data length mismatch");
			throw new DecodingException("Invalid console data in packet");
		}
		int count = (int) con.consDataSize;
		int i=0;


		byte[] bytes = new byte[count];

		DebugOut.logDebug("video", "Packet "+con.consDataSize+" bytes of Console data: (rleLimit:"+rleLimit+")");

		for (i=0;i<bytes.length;i++) {
			// each byte is a single-byte "character"
			// wait until the consumer has made room in the buffer
			while (decodedBuffer.remaining()<1) {
				// Spins until getConsoleOutput clears the buffer; with no reader this loop never
				// ends.
				Thread.currentThread().yield();
			}
			synchronized (this) {
				// Masking keeps bytes above 0x7F positive, so byte 0xE9 becomes char 233.
				decodedBuffer.append((char) (buf.get(i) & 0xFF));
			}
		}

		// any spot on the screen could change
		changeBox = new Rectangle(0,0,1024,768);
	}
	
	public synchronized char[] getConsoleOutput() {
		// Position counts the chars appended since the last clear.
		int len = decodedBuffer.position();
		char[] cons = new char[len];
		System.arraycopy(rawBuffer, 0 , cons , 0 , len);
		decodedBuffer.clear();
		return cons;
	}
}
