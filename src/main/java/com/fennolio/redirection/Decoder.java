package com.fennolio.redirection;

import com.fennolio.redirection.protocol.ConsoleOutput;
import com.fennolio.redirection.protocol.TakeScreen;

import java.awt.Rectangle;

public abstract class Decoder {
	protected int X1;
	protected int Y1;
	protected int X2;
	protected int Y2;
	protected boolean foundFirst;
	protected Rectangle changeBox;
	
	/**
	 * Gets the change box that this decoder operated on, and clears it
	 * 
	 * @return The Rectangle that changed 
	 */
	public Rectangle getChangeBox(){
		// Clearing means each change is reported once. Returns null if no decode set a box since
		// the last call.
		Rectangle tmp = changeBox;
		changeBox = null;
		return tmp;
	}
	
	/**
	 * This function adds the location of 'index' to the Rectangle, if its pixel value is non-zero
	 * 
	 * @param index The index of the decoded pixel to check and possibly add to the Rectangle
	 * @param rgb The value of the pixel (used for testing for zero value)
	 */
	protected void updateChangeBox( int index, int rgb ) {
		if( rgb != 0 ) {
			// Assumes 1024 pixels per row; for example, index 2050 is x=2, y=2.
			int x0 = index % 1024;
			int y0 = index / 1024;
			// Y2 is set only here because callers walk indices downward, so the first nonzero byte
			// has the largest y.
			if( !foundFirst ) {
				X2 = x0;
				Y2 = y0;
				foundFirst = true;
			} else
				if( x0 > X2 )
					X2 = x0;
	
			if( x0 < X1 )
				X1 = x0;           
			if( y0 < Y1 )
				Y1 = y0;
		}
	}
	
	/**
	 * This function decodes the original data of a screen packet
	 * 
	 * @param ts The screen packet containing the data to decode and format information necessary to decode it 
	 */
	
	public abstract void decode(TakeScreen ts) throws DecodingException;
	
	/**
	 * Only decoders that handle console data override this.
	 */
	public void decode(ConsoleOutput con) throws DecodingException {
		throw new DecodingException("ConsoleOutput data Not supported ");
	}	
}
