package com.fennolio.redirection;

/**
 * Raised when the Redirection Server refuses a login.
 */
public class LoginFailureException extends RedirectionException {
	/** The user name whose login was refused. */
	public String username;

	public LoginFailureException(String message, String username) {
		super(message);
		this.username = username;
	}
}
