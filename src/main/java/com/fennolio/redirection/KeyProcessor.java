/*
 * Converts key codes, with their location and press state, into packets to send, with get/set
 * pairs for auto key-break mode and a send-again flag.
 */
package com.fennolio.redirection;

import com.fennolio.redirection.protocol.RedirPacket;

public interface KeyProcessor
{

	public RedirPacket forSpecialKeys( );
	public RedirPacket convertKeyCode(int keyCode,int keyLocation, boolean keyPress);
	public void setAutoKeybreakMode(boolean changedmode);
	public boolean getAutoKeybreakMode();
	public boolean getSendAgain();
	public void setSendAgain(boolean sendagain); 

}
