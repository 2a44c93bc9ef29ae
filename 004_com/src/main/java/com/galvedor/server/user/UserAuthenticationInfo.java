package com.galvedor.server.user;

import com.galvedor.user.IUserAuthenticationInfo;
import com.galvedor.user.SigninResult;

/** Contains the result of user authentication.
 */
public final class UserAuthenticationInfo implements IUserAuthenticationInfo {

    /** A successful result for an external user, bound to the undefined user.
     */
    public static final UserAuthenticationInfo EXTERNAL_USER = new UserAuthenticationInfo(SigninResult.SUCCESS, AuthenticatedUser.getUndefinedUser());

    /** The result of the authentication.
     */
    public final SigninResult result;
    /** The authenticated user, or {@code null} if none was resolved.
     */
    private final AuthenticatedUser authenticatedUser;

    /**
     * Used for results reached before any user is resolved, such as server state or an unknown
     * app, so getAuthenticatedUser returns null.
     */
    UserAuthenticationInfo(SigninResult result) {
        this.result = result;
        this.authenticatedUser = null;
    }

    /**
     * The user is attached even to failed or locked-out results once the account row was found.
     */
    UserAuthenticationInfo(SigninResult result, AuthenticatedUser authenticatedUser) {
        this.result = result;
        this.authenticatedUser = authenticatedUser;
    }

    @Override
    public SigninResult getSigninResult() {
        return this.result;
    }

    @Override
    public AuthenticatedUser getAuthenticatedUser() {
        return this.authenticatedUser;
    }

}
