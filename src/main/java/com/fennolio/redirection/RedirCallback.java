/*
 * Declares a single no-argument, no-result callback hook, doCallback.
 */
package com.fennolio.redirection;

public interface RedirCallback {
	public void doCallback();
}
