/*
 * Interface an implementer provides to receive video session notifications. Six methods take no
 * arguments and only signal that something changed. The others pass data such as the new size,
 * colour depth, frame rate and encryption flag, a status or error string, or a write result with
 * its session type.
 */
package com.fennolio.redirection;

public interface VideoCallbacks 
{
	  abstract public void videoUpdateCallback();
	  
	 
	  abstract public void videoResolutionChangeCallback(int width, int height, int color_depth, int current_fps,boolean ENCRYPTED);
	  
	  abstract public void videoProtocolCallback(boolean ENCRYPTED);
	  
	  abstract public void videoEngineConfigsCallback();

	  abstract public void videoStatusCallback(String status);
	 
	  abstract public void maxSessionStatusCallback();
	 
	  abstract public void activeClientsCallback();
	  
	  abstract public void compressionModeCallback();
	  
	  abstract public void videoErrorCallback(String  errmsg);
	 
	  abstract public void videoStatusChangeCallback();

	  abstract public void serialdWriteStatusCallback(int result, String sessionType);
	  
	 
}
