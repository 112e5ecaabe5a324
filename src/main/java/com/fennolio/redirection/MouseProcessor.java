package com.fennolio.redirection;

import com.fennolio.redirection.protocol.RedirPacket;

/**
 * This interface is used to tell the keymouse redirection to create packets for
 * sending data, but device specifics can be omitted.
 * 
 */
public interface MouseProcessor {
	/*
	 * Provides mouse position and button data.
	 */
	public RedirPacket[] packageMouseData(int x, int y, int buttons, boolean isG3);

	/* 
	 * Provides mouse data, but no button data.
	 */
	public RedirPacket[] packageMouseData(int x, int y, boolean isG3);

	/*
	 * Sends button data only.
	 */
	public RedirPacket[] packageMouseData(int buttons, boolean isG3);
	
	/*
	 * Sets the base point for the mouse position.
	 */
	public void setBasePoint( int x, int y);
}
