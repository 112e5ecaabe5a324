package com.fennolio.redirection;

import com.fennolio.redirection.protocol.IUSBAbsSendMouse;
import com.fennolio.redirection.protocol.RedirPacket;

/**
 * Builds absolute-position USB mouse packets and caches the last position and button state, so
 * motion-only and button-only events can be completed.
 */
public class USBAbsMouseProcessor implements MouseProcessor {
	/// int status of the mouse buttons
	private int buttonStatus = 0;
	/// int value   - absolute x position of mouse
	/// Cached here so that button-only events can reuse the last position.
	private int absX=0;
	/// int value   - absolute y position of mouse
	/// @see absX description
	private int absY=0;
	/// int constant value specifying the left mouse button bit
	public static final int LBUTTON_DOWN=0x01;
	/// int constant value specifying the right mouse button bit
	public static final int RBUTTON_DOWN=0x02;
	/// int constant value specifying the middle mouse button bit
	public static final int MBUTTON_DOWN=0x04;
	
	
	/// int constant indicating max value for absolute x position of mouse.
	private static final int DIRABS_MAX_SCALED_X = 32767;
	/// int constant indicating max value for absolute y position of mouse.
	private static final int DIRABS_MAX_SCALED_Y = 32767;
	
	
	
	/// int constant indicating the largest supported screen dim for previous servers
	private static final int DIRABS_MAX_BITMAP_WIDTH = 1024;
	/// int constant indicating the largest supported screen dim for previous servers
	private static final int DIRABS_MAX_BITMAP_HEIGHT = 768;	
	/* For AST2000 Multi resolutions */
	public static int AST2000_DIRABS_MAX_BITMAP_WIDTH = 1024;
	/**
	 * Public and static, so one change applies to every instance; both must be nonzero or the
	 * non-G3 scaling divides by zero.
	 */
	public static int AST2000_DIRABS_MAX_BITMAP_HEIGHT = 768;
	
	
/** 
 * This function is used to perform all the button and motion events.
 * <p>
 * This method only packages the mouse data as a RedirPacket object.  It does 
 * not send it and only returns it; it also notes the x,y,status as instance variables.
 * 
 * @param x int value  x location of mouse
 * @param y int value  y location of mouse
 * @param buttonStatus  int bit encoded value of current mouse state.
 * @param isG3 boolean indicating whether this is old or new appliance
 * @return RedirPacket array holding the absolute mouse packet for this mouse event. 
 */
public RedirPacket[] packageMouseData(int x,int y,int buttonStatus, boolean isG3) {
	int scaleX=0,scaleY=0;
	this.absX=x;
	this.absY=y;
	this.buttonStatus=buttonStatus;
	
	// Maps pixels onto 0..32767. Example: x=512 on a 1024-wide base gives 512*32767/1024 = 16383,
	// and x=1024 gives 32767. x or y above 65538 overflows the int product.
	if(isG3==true){
		//
		// Scale the mouse location information based on video resolution
		scaleX = (int) ( ((x*DIRABS_MAX_SCALED_X) 	/DIRABS_MAX_BITMAP_WIDTH) + 0.5 );
		scaleY = (int) ( ((y*DIRABS_MAX_SCALED_Y) 	/DIRABS_MAX_BITMAP_HEIGHT) + 0.5 );
	}
	else{
		scaleX = (int) ( ((x*DIRABS_MAX_SCALED_X) 	/AST2000_DIRABS_MAX_BITMAP_WIDTH) + 0.5 );
		scaleY = (int) ( ((y*DIRABS_MAX_SCALED_Y) 	/AST2000_DIRABS_MAX_BITMAP_HEIGHT) + 0.5 );
	}
		
	IUSBAbsSendMouse mousePkt;
	// The packet carries 1024x768 as its bitmap size in both branches.
	mousePkt = new IUSBAbsSendMouse(buttonStatus,0,0,scaleX,scaleY,
		DIRABS_MAX_BITMAP_WIDTH,DIRABS_MAX_BITMAP_HEIGHT);
	
	RedirPacket packetArray[] = new RedirPacket[1];
	packetArray[0]=mousePkt;
	return packetArray;
}

/** 
 * This method is used to craft a new mouse event to update mouse motion
 * keeping the current button status.
 * <p>
 * This method only packages the mouse data as a RedirPacket object.  It does 
 * not send it and only returns it; it also notes the x,y,status as instance variables.
 * 
 * @param x int value  x location of mouse
 * @param y int value  y location of mouse
 * @param isG3 boolean indicating whether this is old or new appliance
 * @return RedirPacket array holding the absolute mouse packet for this mouse event. 
 */
public RedirPacket[] packageMouseData(int x,int y,boolean isG3) {
	// Reuses the cached buttons, so a held button stays down during motion.
	return packageMouseData(x,y, buttonStatus,isG3);
}

	
/** 
 * This method is used to craft a new mouse event to update button status
 * without motion at the current mouse location.
 * <p>
 * This method only packages the mouse data as a RedirPacket object.  It does 
 * not send it and only returns it; it also notes the x,y,status as instance variables.
 * 
 * @param buttonStatus  int bit encoded value of current mouse state.
 * @param isG3 boolean indicating whether this is old or new appliance
 * @return RedirPacket array holding the absolute mouse packet for this mouse event. 
 */
public RedirPacket[] packageMouseData(int buttonStatus,boolean isG3)  {
	// Uses the cached position, which is 0,0 before any motion event.
	return packageMouseData(this.absX,this.absY, buttonStatus, isG3);
}
	
/** 
 * Sets base point; not used in absolute mode.
 * Just here to match other mouse processors (like relative) that need it.
 * 
 * @param x int value  x location of mouse
 * @param y int value  y location of mouse
 */
public void setBasePoint(int x, int y) { }


}
