package com.fennolio.redirection;

/**
 * This class represents an encryption exception
 */
public class EncryptionException extends RedirectionException {

	/**
	 * Create a new encryption exception
	 * @param mesg The message that describes this exception
	 */
	public EncryptionException(String mesg) {
		// Carries a message only; no cause is chained.
		super(mesg);
	}

}
