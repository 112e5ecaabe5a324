/*
 * Notified with a text description when a redirection error occurs.
 */
package com.fennolio.redirection;

public interface ErrorCallback {
	public void handleError(String errorDescription);
}
