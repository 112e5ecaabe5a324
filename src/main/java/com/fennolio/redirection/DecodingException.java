package com.fennolio.redirection;

/**
 * An exception to throw when something goes wrong decoding packets
 */
public class DecodingException extends RedirectionException {

	/**
	 * Carries a message only; no cause is chained.
	 */
	public DecodingException(String errorMesg) {
		super(errorMesg);
	}
}
