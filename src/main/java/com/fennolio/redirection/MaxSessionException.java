/*
 * Defines a RedirectionException subtype that carries only a message string.
 */
package com.fennolio.redirection;

public class MaxSessionException extends RedirectionException {
	public MaxSessionException(String s) {
		super(s);
	}
}
