package com.fennolio.redirection;

/**
 * Exception raised by the redirection services.
 */
public class RedirectionException extends Exception {
	/**
	 * Carries only a message; no underlying cause is chained to it.
	 */
	public RedirectionException(String string) {
		super(string);
	}	
}
