package com.galvedor.gyro;

import com.galvedor.comm.oauth.AuthenticationProvider;
import com.galvedor.device.SignInPermissions;
import com.galvedor.passwordpolicy.PasswordPolicy;
import com.galvedor.passwordpolicy.PasswordPolicyException;
import com.galvedor.passwordpolicy.PasswordPolicyResult;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.vs.VSField;
import com.galvedor.user.IAuthenticatedUser;
import com.galvedor.user.IUserAuthenticationInfo;
import com.galvedor.user.SigninResult;
import com.galvedor.user.UserException;
import com.galvedor.user.UserInfoBase;
import com.galvedor.user.UserProfileInfo;

import java.util.function.BiConsumer;

/**
 * User authentication operations of an application, for the sign-in and sign-up user interfaces.
 */
public interface IUserAuthenticationUI {

  /**
   * Initializes the sign-in fields from the sign-in information remembered on the client device.
   *
   * @param clientSession The client session.
   * @param initialSignInPermissions The permissions used when nothing is remembered.
   * @param signinUserName Field receiving the user name.
   * @param signinPassword Field receiving the password.
   * @param signinUserNameRemember Field receiving the "remember user" flag.
   * @param signinPasswordRemember Field receiving the "remember password" flag.
   * @param autoSignInProvider Field receiving the authentication provider name for automatic sign-in.
   * @return The sign-in permissions.
   * @throws ValueConversionException If a field cannot receive its value.
   */
  SignInPermissions initialize(IClientSessionGyro clientSession, SignInPermissions initialSignInPermissions, VSField signinUserName,
      VSField signinPassword, VSField signinUserNameRemember, VSField signinPasswordRemember, VSField autoSignInProvider)
      throws ValueConversionException;

  /**
   * Returns the password policy of the users.
   */
  PasswordPolicy getPasswordPolicy();

  /**
   * Returns true if no user has the given user name.
   *
   * @throws UserException If the check failed.
   */
  boolean isUserNameFree(IClientSessionGyro clientSession, String userName) throws UserException;

  /**
   * Saves the sign-in information on the client device, as permitted.
   *
   * @return True if saved.
   */
  boolean saveUser(IClientSessionGyro clientSession, AuthenticationProvider authenticationProvider, String userName, String password,
      boolean rememberPassword, SignInPermissions signInPermissions);

  /**
   * Signs in with an external authentication provider.
   *
   * @param callback Notified with the result and the signed-in user.
   * @return The immediate result.
   */
  SigninResult performExternalLogin(IClientSessionGyro clientSession, AuthenticationProvider authenticationProvider, boolean saveCredential,
      BiConsumer<SigninResult, IAuthenticatedUser> callback);

  /**
   * Signs in with a user name and password of the server.
   *
   * @return The authentication information.
   * @throws UserException If the sign-in failed.
   */
  IUserAuthenticationInfo performInternalLogin(IClientSessionGyro clientSession, String userName, String password) throws UserException;

  /**
   * Signs up with an external authentication provider.
   *
   * @return The new user.
   * @throws UserException If the sign-up failed.
   */
  UserInfoBase performExternalSignup(IClientSessionGyro clientSession, UserProfileInfo userProfileInfo, AuthenticationProvider authenticationProvider,
      boolean autoSignIn) throws UserException;

  /**
   * Signs up with a password.
   *
   * @return The new user.
   * @throws UserException If the sign-up failed.
   * @throws PasswordPolicyException If the password does not follow the policy.
   */
  UserInfoBase performInternalSignup(IClientSessionGyro clientSession, UserProfileInfo userProfileInfo, String password, int flags)
      throws UserException, PasswordPolicyException;

  /**
   * Validates a password against the password policy.
   *
   * @return The validation result.
   */
  PasswordPolicyResult validatePassword(IClientSessionGyro clientSession, String userName, String password);

  /**
   * Changes the password of a user.
   *
   * @return The result.
   * @throws PasswordPolicyException If the new password does not follow the policy.
   */
  SigninResult changePassword(IClientSessionGyro clientSession, String userName, String oldPassword, String newPassword)
      throws PasswordPolicyException;

  /**
   * Returns the active application sessions of the user of the client session.
   */
  IAppSessionGyro[] getActiveUserSessions(IClientSessionGyro clientSession);

  /**
   * Switches the client session to another application session of the user.
   *
   * @return True if switched.
   */
  boolean switchTo(IClientSessionGyro clientSession, IAppSessionGyro appSession);
}
