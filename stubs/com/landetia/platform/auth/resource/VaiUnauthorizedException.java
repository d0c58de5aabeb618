// Stand-in for the exception of the sign-in server's client, which can't be had here.
package com.landetia.platform.auth.resource;

/**
 * Thrown when no user is signed in.
 */
public class VaiUnauthorizedException extends Exception {

    private static final long serialVersionUID = 1L;

    public VaiUnauthorizedException(String message) {
        super(message);
    }
}
