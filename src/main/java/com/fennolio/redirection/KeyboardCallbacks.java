package com.fennolio.redirection;

/**
 * This interface allows classes to register for callback notifications from the KeymouseRedir class
 */
public interface KeyboardCallbacks {
	/** This function is called when the KeymouseRedir class receives a status packet from the server */
	public void gotStatusPacket(int state);
	
	/** This funcion is called when the KeymouseRedir class encounters an error */
	public void keyboardErrorCallback(String errorDescription);
}
