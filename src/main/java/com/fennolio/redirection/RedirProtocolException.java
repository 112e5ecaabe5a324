/*
 * Defines a RedirectionException subtype that carries only a message string.
 */
package com.fennolio.redirection;

public class RedirProtocolException extends RedirectionException {
	public RedirProtocolException(String s) {
		super(s);
	}
}
