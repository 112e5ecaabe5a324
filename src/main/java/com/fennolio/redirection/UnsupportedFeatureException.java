/*
 * RedirectionException that carries only a message, passed to the superclass.
 */
package com.fennolio.redirection;

public class UnsupportedFeatureException extends RedirectionException
{
    public UnsupportedFeatureException (String msg) {
	super (msg);
    }
}
