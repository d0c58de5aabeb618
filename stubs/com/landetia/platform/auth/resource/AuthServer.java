// Stand-in for the sign-in server's client, which can't be had here: it signs nobody in itself and
// only hands on the user that it is created for.
package com.landetia.platform.auth.resource;

/**
 * Gives the user id of the session.
 */
public class AuthServer {

    private final String userId;

    /**
     * @param userId the user signed in for this session, null when no user is signed in
     */
    public AuthServer(String userId) {
        this.userId = userId;
    }

    public String getUserId() throws VaiUnauthorizedException {
        if (userId == null) {
            throw new VaiUnauthorizedException("No user is signed in");
        }
        return userId;
    }
}
