/*
 * Turns pointer positions into relative USB mouse packets. The difference from a stored base point
 * is scaled down and then split into packets that move at most 126 units per axis. The button
 * state given on each call is stored and reused by the coordinates-only overload.
 */
package com.fennolio.redirection;

import com.fennolio.redirection.protocol.IUSBRelSendMouse;
import com.fennolio.redirection.protocol.RedirPacket;

import java.util.ArrayList;

public class USBRelMouseProcessor implements MouseProcessor
{
    /**
     * Divisor applied to each delta, so a 30-pixel move becomes 20 units.
     */
    private static final double MOVEMENT_SCALING = 1.5;
  
    /**
     * Set only by setBasePoint and never advanced by packageMouseData, so each call measures from
     * the last base point.
     */
    private int absoluteX, absoluteY;
    private int buttonStatus;
    public static final int LBUTTON_DOWN = 0x01;
    public static final int MBUTTON_DOWN = 0x04;
    public static final int RBUTTON_DOWN = 0x02;
    
    public USBRelMouseProcessor() {
        buttonStatus = 0;
    
    }

    public RedirPacket[] packageMouseData(int x, int y, int buttonStatus, boolean isG3)
    {

      
      byte dx=0x00;
      byte dy=0x00;
      	byte xsign=1;
      	byte ysign=1;
 		int dxTotal=0;
 		int dyTotal=0;
 		
 		ArrayList<RedirPacket> packets = new ArrayList<RedirPacket>();
 		this.buttonStatus = buttonStatus;

      // The cast truncates toward zero: a delta of -2 gives -1.33, which becomes -1, and a delta
      // of 400 gives 266.
      dxTotal = (int)((x-absoluteX)/MOVEMENT_SCALING);
      dyTotal = (int)((y-absoluteY)/MOVEMENT_SCALING);

    if(dxTotal < 0) xsign=-1;
    if(dyTotal < 0) ysign=-1;
		// split the movement into packets of at most 126 units per axis
		do{
			// A total of 266 becomes packets of 126, 126 and 14, while an axis that is already
			// used up sends 0. When both totals start at zero, one packet with zero movement is
			// still sent.
			if(Math.abs(dxTotal) >126){
				dx = (byte)(xsign*126);
				dxTotal=dxTotal - xsign*126;
			}	
			else {
				dx = (byte)dxTotal;
				dxTotal = 0;
				}
			
			if(Math.abs(dyTotal) >126){
				dy = (byte)(ysign*126);
				dyTotal=dyTotal - ysign*126;
			}	
			else {
				dy = (byte)dyTotal;
				dyTotal = 0;
				}

			packets.add(new IUSBRelSendMouse(buttonStatus, dx, dy));

		}while(!(dxTotal == 0 && dyTotal == 0));

        return packets.toArray(new RedirPacket[packets.size()]);

    }
 
   public RedirPacket[] packageMouseData(int x, int y, boolean isG3) {
    	
    	return packageMouseData(x, y, this.buttonStatus, isG3);
    }

    /**
     * Targets the base point itself, so the delta is zero and one packet carrying only the new
     * buttons is produced.
     */
    public RedirPacket[] packageMouseData(int buttonStatus, boolean isG3) {
    	
    	return packageMouseData(absoluteX,absoluteY,buttonStatus, isG3);
    }
    
    public void setBasePoint (int x, int y) {
      absoluteX = x;
      absoluteY = y;
    }
}
