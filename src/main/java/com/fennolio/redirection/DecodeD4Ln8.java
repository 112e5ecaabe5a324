package com.fennolio.redirection;

import com.fennolio.redirection.protocol.TakeScreen;

import java.awt.Rectangle;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

/**
 * This class is a decoder for a run-length encoded image with one byte per pixel.
 * 
 * This decoder will take one 1-D blob of data from the decoder, and re-arrange it into an image
 */
public class DecodeD4Ln8 extends Decoder {
	/**
	 * Shares rawBuffer, so every write through this buffer is visible through getRawBuffer.
	 */
	private ByteBuffer decodedBuffer;
	private byte rawBuffer[];
	
	/**
	 * The frame is w*h bytes, and RLE runs fill it backward from the last byte.
	 */
	public DecodeD4Ln8(int w, int h, int est) {
		// Create buffer that holds a complete video frame, one byte per pixel
		rawBuffer = new byte[w*h];
		decodedBuffer = ByteBuffer.wrap(rawBuffer);
		changeBox = null;
	}
	
	/**
	 * Returns the live frame array that decode writes into, not a snapshot.
	 */
	public byte[] getRawBuffer(){
		return rawBuffer;
	}
	
	/**
	 * This function decodes the screen data from the run length encoding of the
	 * differences from one image to another
	 * 
	 * @param ts The screen packet whose rleData is decoded
	 */
	public void decode(TakeScreen ts) throws DecodingException {
	
		ByteBuffer buf = ts.rleData;
	
		int rleLimit = buf.limit();
		int decodedLimit = decodedBuffer.capacity();
	
		// initialize change bounding box to the maximum, it is only updated
		// where the patch isn't all zeros
		X2 = 1023;
		// X1/Y1 start at the far corner so any nonzero byte lowers them, and X2/Y2 are replaced by
		// the first nonzero byte. If no change is found, the box is 1x1 at (1023,767).
		X1 = 1023;
		Y2 = 767;
		Y1 = 767;
		foundFirst = false;

		// Only odd values xor. Values 0 and 1 are handled below, so the RLE loop runs only for
		// other values.
		boolean isXored = (ts.isXored & 1) == 1;
		boolean isRepeat = false;
		long QTY = 0;;
	
		if (ts.isXored == 0) {
			// unencoded buffer	, just copy it
			decodedBuffer.clear();
			// Reading ints little-endian and writing them big-endian reverses the bytes of each
			// dword, the same order the RLE runs produce.
			IntBuffer dbuf = decodedBuffer.asIntBuffer();

			buf.order(ByteOrder.LITTLE_ENDIAN);
			dbuf.put(buf.asIntBuffer());
			// Restore the default so the order change does not leak to other readers of
			// ts.rleData.
			buf.order(ByteOrder.BIG_ENDIAN);

			// any spot on the screen could change
			changeBox = new Rectangle(0,0,1024,768);
			return;
		} else if (ts.isXored == 1) {
			// unencoded xor buffers are not supported
			DebugOut.logCrit("video", "Unencoded xor buffer - unhandled");
			throw new DecodingException("Unencoded xor buffer is not handled");
		}

		// Control words are read from the end of the packet, and runs fill the frame from its end
		// toward index 0.
		do {
			// get run-length control word from compressed packet 
			// ( which is last dword in buffer )
			rleLimit -= 4;
			long runInfo = ((long)buf.getInt(rleLimit)) &0xffffffff;
	
			// Bit 31 marks a repeat record; the low 31 bits count dwords.
			isRepeat = (runInfo & 0x80000000) == 0x80000000;
			QTY = runInfo & 0x7FFFFFFF;

			// a "repeat"-type record copies a single dword, to the dest buffer,
			// location "qty" times 
			if (isRepeat) {
				// local byte arrays to make it easy to move data around
				byte chunk[] = new byte[4];

				// get dword out of packet 
				rleLimit -= 4;

				for( int i = 0 ; i < 4; i++ )
					chunk[i] = buf.get( rleLimit + i );
	
				// verify that the repeat record fits in the destination array 
				if( ((9L+decodedLimit) - 4L * QTY ) < 9L ) {
					DebugOut.logWarn("video", "Data length mismatch in repeats");
					throw new DecodingException("Invalid RLE data in packet");
				}
	
				// if this is a 'xored' buffer, use the xor algorithm 
				if( isXored ) {
					for( int i = 0 ; i < (int)QTY ; i++ ) {	
						for( int j = 0 ; j < 4 ; j++ ) {
							// Decrement first so chunk byte j lands at end-1-j, matching the
							// overwrite branch.
							decodedLimit--;
							// A zero xor byte leaves the pixel unchanged and does not widen the
							// box.
							updateChangeBox( decodedLimit,
								chunk[j] );
							decodedBuffer.put( decodedLimit,
								(byte)(decodedBuffer.get(decodedLimit) ^ chunk[j]) );
						} 
					}
				}
				// otherwise just overwrite the dest array
				else {
					for( int i = 0 ; i < (int)QTY ; i++ ) {
						for( int j = 0 ; j < 4 ; j++ ) 
							decodedBuffer.put( decodedLimit - 1 - j , chunk[j] );
						decodedLimit -= 4;
					}
				}
			}
			// a "data" run control record indicates that "qty" dwords of raw
			// data follow (reading from the last to first) to be copied to the
			// decode buffer
			else {
				// verify that the data record fits in the source and 
				// destination arrays
				if( ((9L+decodedLimit) - 4L * QTY ) < 9L ||
					(9L+rleLimit - 4L * QTY ) < 9L ) {
					DebugOut.logWarn("video", "Data length mismatch in data run");
					throw new DecodingException("Invalid RLE data in packet");
				}

				// if this is an xored buffer, use the xor algorithm
				if( isXored ) {
					for( int i = 0 ; i < (int)QTY ; i++ ) {
						rleLimit -= 4;
						for( int j = 0 ; j < 4 ; j++ ) {
							decodedLimit--;
							byte test = buf.get( rleLimit + j );
							updateChangeBox( decodedLimit,
								test );
							decodedBuffer.put( decodedLimit,
								(byte)(decodedBuffer.get(decodedLimit) ^ 
								test) );
						} 
					}
				}
				// otherwise just overwrite the dest array
				else {
					for( int i = 0 ; i < (int)QTY ; i++ ) {
						rleLimit -= 4;
						for( int j = 0 ; j < 4 ; j++ ) 
							decodedBuffer.put( decodedLimit - 1 - j , buf.get( rleLimit + j ) );
						decodedLimit -= 4;
					}
				}
			}
		} while( rleLimit > 0 && decodedLimit > 0 );

		// Merge with any box not yet collected by getChangeBox so earlier changes are kept.
		if( isXored ) {
			// add our changes to the change box 
			if( changeBox != null )
				changeBox.add( new Rectangle(X1, Y1, X2-X1+1, Y2-Y1+1) );
			else
				changeBox = new Rectangle(X1, Y1, X2-X1+1, Y2-Y1+1);
		}
		// didnt xor, so we touched all bytes, entire screen changed 
		else 
			changeBox = new Rectangle(0,0,1024,768);
	}
}
