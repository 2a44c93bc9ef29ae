package com.galvedor.server.app;

import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.comm.oauth.AuthenticationProvider;
import com.galvedor.device.DeviceAutoSignIn;
import com.galvedor.device.DeviceParameter;
import com.galvedor.device.SignInPermissions;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IUserAuthenticationUI;
import com.galvedor.passwordpolicy.PasswordPolicy;
import com.galvedor.passwordpolicy.PasswordPolicyException;
import com.galvedor.passwordpolicy.PasswordPolicyResult;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.vs.VSField;
import com.galvedor.server.ServerShell;
import com.galvedor.server.user.UserAuthentication;
import com.galvedor.user.IAuthenticatedUser;
import com.galvedor.user.IUserAuthenticationInfo;
import com.galvedor.user.SigninResult;
import com.galvedor.user.UserException;
import com.galvedor.user.UserIdentifier;
import com.galvedor.user.UserInfoBase;
import com.galvedor.user.UserProfileInfo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.function.BiConsumer;

class AppAuthenticationUI implements IUserAuthenticationUI {
  
  private final AppFactory factory;
  
  AppAuthenticationUI(AppFactory factory) {
    this.factory = factory;
  }
  
  @Override
  public SignInPermissions initialize(IClientSessionGyro clientSession, SignInPermissions initialSignInPermissions, VSField signinUserName, VSField signinPassword, VSField signinUserNameRemember, VSField signinPasswordRemember, VSField autoSignInProvider) throws ValueConversionException {

    
    /*
     * Đọc thông tin "ghi nhớ đăng nhập" từ thiết bị máy tính
     */
    String autoSignInAuthenticationProviderName = "";
    String autoSignInAuthenticationProviderUserName = "";
    String autoSignInAuthenticationProviderPassword = "";
    boolean autoSignInAuthenticationProviderRememberPassword = false;
    boolean autoSignInAuthenticationProviderAutoSignin = false;
    SignInPermissions signInPermissions = SignInPermissions.NONE;
    DeviceAutoSignIn autoSignIn = new DeviceAutoSignIn();
    if (clientSession.getDeviceParameters(autoSignIn) && autoSignIn.getState().equals(DeviceParameter.State.SUCCESS)) {
      try {
        final byte[] value = Utilities.decodeBase64(autoSignIn.getValue());
        MessageDigest m = MessageDigest.getInstance("MD5");
        m.update(value, 16, value.length - 16);
        final byte[] checksum = m.digest();
        int i;
        for (i = 16; --i >= 0; ) {
          if (checksum[i] != value[i]) {
            ILog.SEVERE(getClass(), "Device auto-login information has been tampered with: ignoring it");
            i = 0;
            break;
          }
        }
        if (i < 0) {
          long mask = ((long) value[16] & 0xFF) << 24 | (value[19] & 0xFF) << 16 | (value[18] & 0xFF) << 8 | value[17] & 0xFF;
          for (i = 20; i < value.length; ++i) {
            value[i] ^= (byte) mask;
            mask = (mask >>> 31) | (mask << 1);
          }
          final String[] strings = new String(value, 20, value.length - 20, StandardCharsets.UTF_8).split("\u0000");
          signInPermissions = initialSignInPermissions.fromTokens(strings[11]);
          if (signInPermissions.isAutoSignInProviderAllowed()) {
            autoSignInAuthenticationProviderName = strings[1];
          }
          if (signInPermissions.isRememberUserAllowed()) {
            autoSignInAuthenticationProviderUserName = strings[3];
            autoSignInAuthenticationProviderRememberPassword = strings[7].equals("1");
          }
          if (signInPermissions.isRememberPasswordAllowed()) {
            autoSignInAuthenticationProviderPassword = strings[5];
          }
          if (signInPermissions.isAutoSignInProviderAllowed() || signInPermissions.isAutoSignInProviderAllowed()) {
            autoSignInAuthenticationProviderAutoSignin = strings[9].equals("1");
          }
        }
      } catch (Throwable t) {
        ILog.SEVERE(getClass(), "Failed retrieving device auto-login information", t);
      }
    }
    signinUserName.set_String(autoSignInAuthenticationProviderUserName);
    signinPassword.set_String(autoSignInAuthenticationProviderPassword);
    signinUserNameRemember.set_Boolean(autoSignInAuthenticationProviderRememberPassword);
    signinPasswordRemember.set_Boolean(autoSignInAuthenticationProviderAutoSignin);
    autoSignInProvider.set_String(autoSignInAuthenticationProviderName);
    return signInPermissions;
  }
  
  @Override
  public PasswordPolicy getPasswordPolicy() {
    return ServerShell.getInstance().getServerSettings().getUserPasswordPolicy();
  }
  
  @Override
  public boolean isUserNameFree(IClientSessionGyro clientSession, String userName) throws UserException {
    return UserAuthentication.getInstance().isUserNameFree(userName);
  }
  
  @Override
  public boolean saveUser(IClientSessionGyro clientSession, AuthenticationProvider authenticationProvider, String userName, String password, boolean rememberPassword, SignInPermissions signInPermissions) {
    if (!(rememberPassword && signInPermissions.isAutoSignInProviderAllowed())) {
      authenticationProvider = AuthenticationProvider.Internal;
    }
    if (!(rememberPassword && signInPermissions.isRememberUserAllowed())) {
      userName = "";
    }
    if (authenticationProvider != AuthenticationProvider.Internal 
        || !rememberPassword || !signInPermissions.isRememberPasswordAllowed()) {
      password = "";
    }
    final byte[] lines = new StringBuilder(randomSeparator())
      .append(authenticationProvider.name()).append('\0').append(randomSeparator())
      .append(userName).append('\0').append(randomSeparator())
      .append(password).append('\0').append(randomSeparator())
      .append(rememberPassword ? '1' : '0').append('\0').append(randomSeparator())
      .append(password.isEmpty() ? '0' : '1').append('\0').append(randomSeparator())
      .append(signInPermissions.getTokenizedString()).append('\0').append(randomSeparator())
      .toString().getBytes(StandardCharsets.UTF_8);
    long mask = Utilities.getSecureRandom().nextLong() & 0xFFFFFFFFL;
    final byte[] value = new byte[lines.length + 20];
    value[18] = (byte) (mask >>> 8);
    value[17] =  (byte) mask;
    value[19] = (byte) (mask >>> 16); 
    value[16] = (byte) (mask >>> 24);
    for (int i = 0; i < lines.length; ++i) {
      value[20 + i] = (byte) (lines[i] ^ mask);
      mask = (mask >>> 31) | (mask << 1);
    }
    try {
      MessageDigest m = MessageDigest.getInstance("MD5");
      m.update(value, 16, value.length - 16);
      m.digest(value, 0, 16);
      DeviceAutoSignIn autoSignIn = new DeviceAutoSignIn(Utilities.encodeBase64(value));
      return clientSession.saveDeviceParameters(autoSignIn);
    } catch (Throwable t) {
      ILog.SEVERE(getClass(), "Failed saving auto-login information", t);
      return false;
    }
  }
  
  private static String randomSeparator() {
    final SecureRandom secureRandom = Utilities.getSecureRandom();
    int l = secureRandom.nextInt(23, 90);
    final byte b[] =  new byte[l];
    secureRandom.nextBytes(b);
    b[--l] = 0;
    while (--l >= 0) {
      if ((b[l] & 0x7F) == 0) {
        b[l] = (byte) secureRandom.nextInt(1, 128);
      } else {
        b[l] &= 0x7F;
      }
    }
    return new String(b, StandardCharsets.US_ASCII);
  }
  
  private SigninResult getSigninBlocker() {
    final ServerShell server = ServerShell.getInstance();
    if (server == null) {
      return SigninResult.SERVER_NOT_STARTED;
    }
    switch (server.getState()) {
      case STARTING:
        return SigninResult.SERVER_STARTING;
      case STOPPING:
        return SigninResult.SERVER_STOPPING;
      case STOPPED:
        return SigninResult.SERVER_STOPPED;
      default:
        if (!server.isUserLoginEnabled() || !server.isUserLoginPermittedNow()) {
          return SigninResult.SERVER_LOGIN_DISABLED;
        }
        if (factory.isDisposed() || !factory.isUserLoginEnabled() || !factory.isUserLoginPermittedNow()) {
          return SigninResult.APP_DISABLED;
        }
        return null;
    }
  }
  
  @Override
  public SigninResult performExternalLogin(IClientSessionGyro clientSession, AuthenticationProvider authenticationProvider, boolean saveCredential, BiConsumer<SigninResult, IAuthenticatedUser> callback) {
    if (authenticationProvider.equals(AuthenticationProvider.Internal)) {
      throw new IllegalArgumentException("Internal authentication provider cannot be used for external login");
    }
    final SigninResult signinBlocker = getSigninBlocker();
    if (signinBlocker != null) {
      return signinBlocker;
    }
    throw new IllegalStateException("NOTYET!");
  }

  @Override
  public IUserAuthenticationInfo performInternalLogin(IClientSessionGyro clientSession, String userName, String password) throws UserException {
    final UserIdentifier userIdentifier = new UserIdentifier(userName, "?");
    try {
      return UserAuthentication.getInstance().validateUser(userIdentifier, factory, password);
    } catch (Throwable t) {
      ILog.SEVERE(getClass(), "Failed performInternalLogin", t);
      throw new UserException(userIdentifier, SigninResult.SYSTEM_FAILURE);
    }
  }

  @Override
  public UserInfoBase performExternalSignup(IClientSessionGyro clientSession, UserProfileInfo userProfileInfo, AuthenticationProvider authenticationProvider, boolean autoSignIn) throws UserException {
    return null;
  }

  @Override
  public UserInfoBase performInternalSignup(IClientSessionGyro clientSession, UserProfileInfo userProfileInfo, String password, int flags) throws UserException, PasswordPolicyException {
    return null;
  }

  @Override
  public PasswordPolicyResult validatePassword(IClientSessionGyro clientSession, final String userName, final String password) {
    return null;
  }
  
  @Override
  public SigninResult changePassword(IClientSessionGyro clientSession, String userName, final String oldPassword, final String newPassword) throws PasswordPolicyException {
    return null;
  }

  @Override
  public IAppSessionGyro[] getActiveUserSessions(IClientSessionGyro clientSession) {
    throw new IllegalStateException("NOTYET!");
  }

  @Override
  public boolean switchTo(IClientSessionGyro clientSessionGyro, IAppSessionGyro appSessionGyro) {
    throw new IllegalStateException("NOTYET!");
  }
  
}
