package com.galvedor.device;

import java.util.StringTokenizer;

/**
 * Builder for the permissions to uses when signed in to a device.
 */
public final class SignInPermissions implements Cloneable {

  /**
   * Instance where nothing is permitted.
   */
  public static final SignInPermissions NONE;

  /**
   * Only allowed is reported as is. Every other getter returns its flag only when allowed is true,
   * but the raw flags are kept and still count in equals and hashCode.
   */
  private boolean allowed;
  private boolean rememberUserAllowed;
  private boolean rememberPasswordAllowed;

  private boolean biometricsRequired;
  private boolean externalAuthenticatorRequired;
  private boolean adminPasswordEntropyStrengthRequired;

  private boolean autoSignInUserPasswordAllowed;
  private boolean autoSignInProviderAllowed;

  // Create the (final) NONE instance at initialisation
  static {
    // NONE has every flag false. The with methods never change the instance they are called on, so
    // NONE stays all-false even when used as a starting point.
    NONE = new SignInPermissions();
  }


  private SignInPermissions() {
    // Nothing allowed
  }

  /**
   * Parses the format written by getTokenizedString, where "-" means no flag set. Tokens may come
   * in any order and repeats are harmless. StringTokenizer skips empty tokens, so "" and "ON,,USR"
   * parse without error. An unknown token throws, and so does a space: "ON, USR" fails on " USR".
   * A null argument throws NullPointerException.
   */
  private SignInPermissions(String tokens) {
    // Parse the tokens
    if (!tokens.equals("-")) {
      for (StringTokenizer st = new StringTokenizer(tokens, ","); st.hasMoreTokens(); ) {
        String t = st.nextToken();
        switch (t) {
          case "ON":
            this.allowed = true;
            break;
          case "USR":
            this.rememberUserAllowed = true;
            break;
          case "PSW":
            this.rememberPasswordAllowed = true;
            break;
          case "BIO":
            this.biometricsRequired = true;
            break;
          case "EXT":
            this.externalAuthenticatorRequired = true;
            break;
          case "ADM":
            this.adminPasswordEntropyStrengthRequired = true;
            break;
          case "UP":
            this.autoSignInUserPasswordAllowed = true;
            break;
          case "SP":
            this.autoSignInProviderAllowed = true;
            break;
          default:
            throw new IllegalArgumentException("Invalid token: '" + t + "'");
        }
      }
    }
  }

  /**
   * Gets the unique string representation of this object in the form:
   *
   * <pre>
   * PERMISSIONS = SIMPLE / TOKENLIST
   *
   * SIMPLE = "-"
   * TOKENLIST = TOKEN *("," TOKEN)
   * TOKEN = "ON" /"USR" /"PSW" /"BIO" /"EXT" /"ADM" /"UP" /"SP"
   * </pre>
   *
   * The following tokens are used:
   *
   * <pre>
   * ON Sign-on allowed
   * USR Remember user allowed
   * PSW Remember password allowed
   * BIO Biometrics required
   * EXT External authenticator required
   * ADM Require admin password to be strong
   * UP Allow auto sign in using user and password
   * SP Allow auto sign in using provider
   * </pre>
   *
   * @return The tokenized string with no space.
   */
  public String getTokenizedString() {
    // Tokens are written in a fixed order, so equal permissions give the same string. For example
    // allowed, USR and BIO give "ON,USR,BIO". When allowed is false the result is "-" whatever the
    // other flags hold, so parsing it back loses them.
    String ret = "-";
    if (this.allowed) {
      ret = "ON";
      if (this.rememberUserAllowed) {
        ret += ",USR";
      }
      if (this.rememberPasswordAllowed) {
        ret += ",PSW";
      }
      if (this.biometricsRequired) {
        ret += ",BIO";
      }
      if (this.externalAuthenticatorRequired) {
        ret += ",EXT";
      }
      if (this.adminPasswordEntropyStrengthRequired) {
        ret += ",ADM";
      }
      if (this.autoSignInUserPasswordAllowed) {
        ret += ",UP";
      }
      if (this.autoSignInProviderAllowed) {
        ret += ",SP";
      }
    }
    return ret;
  }


  /**
   * Indicates if the builder indeed allows sign in to a device.
   *
   * @return <code>true</code> if signing in to a device is allowed by any means.
   */
  public boolean isAllowed() {
    return this.allowed;
  }

  /**
   * Indicates if the username can be remembered by the device.
   *
   * @return <code>true</code> if the username can be remembered and thus auto-completed.
   */
  public boolean isRememberUserAllowed() {
    // The flag is masked by allowed, so it reads false whenever sign-in is not allowed, even if it
    // was set.
    return this.allowed && this.rememberUserAllowed;
  }

  /**
   * Indicates if the password can be remembered by the device.
   *
   * @return <code>true</code> if the password can be remembered and thus auto-completed.
   */
  public boolean isRememberPasswordAllowed() {
    return this.allowed && this.rememberPasswordAllowed;
  }

  /**
   * Indicates if biometrics are required to authenticate the user.
   *
   * @return <code>true</code> if sign-in is allowed and biometrics are required.
   */
  public boolean isBiometricsRequired() {
    return this.allowed && this.biometricsRequired;
  }

  /**
   * Indicates if an external authenticator is required to authenticate the user.
   *
   * @return <code>true</code> if sign-in is allowed and an external authenticator is required.
   */
  public boolean isExternalAuthenticatorRequired() {
    return this.allowed && this.externalAuthenticatorRequired;
  }

  /**
   * Indicates if the application should <em>require</em> the administration password
   * or code to be strong.
   *
   * @return <code>true</code> if sign-in is allowed and a strong administration password is required.
   */
  public boolean isAdminPasswordEntropyStrengthRequired() {
    return this.allowed && this.adminPasswordEntropyStrengthRequired;
  }

  /**
   * Indicates if auto sign-in using user and password is allowed.
   *
   * @return <code>true</code> if the feature can be made available.
   */
  public boolean isAutoSignInUserPasswordAllowed() {
    return this.allowed && this.autoSignInUserPasswordAllowed;
  }

  /**
   * Indicates if auto sign-in using a provider is allowed.
   *
   * @return <code>true</code> if the feature can be made available.
   */
  public boolean isAutoSignInProviderAllowed() {
    return this.allowed && this.autoSignInProviderAllowed;
  }

  // ========================================================
  // PRIVATE HELPERS
  // ========================================================

  // Returns a clone of this object - used for all the with()
  private SignInPermissions copy() {
    // Object.clone copies field by field. All fields are primitive booleans, so the copy shares
    // nothing with the original. CloneNotSupportedException cannot occur because the class
    // implements Cloneable.
    try {
      return (SignInPermissions) this.clone();
    } catch (CloneNotSupportedException cne) {
      // Shouldn't happen
      throw new InternalError("Shouldn't be", cne);
    }
  }


  // ========================================================
  // STANDARD METHODS
  // ========================================================

  /**
   * Compares two instances of the object to see if they are identical.
   *
   * @return <code>true</code> if same class and same state (any attribute has same value).
   */
  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    } else if (!(other instanceof SignInPermissions)) {
      return false;
    }
    // Else: same class

    SignInPermissions sip = (SignInPermissions) other;

    // Compares raw fields, not the masked getters. Two instances with allowed false but different
    // other flags are therefore unequal, although both print "NothingAllowed" and both tokenize to
    // "-".
    return (
        sip.allowed == this.allowed
            && sip.rememberUserAllowed == this.rememberUserAllowed
            && sip.rememberPasswordAllowed == this.rememberPasswordAllowed
            && sip.biometricsRequired == this.biometricsRequired
            && sip.externalAuthenticatorRequired == this.externalAuthenticatorRequired
            && sip.adminPasswordEntropyStrengthRequired == this.adminPasswordEntropyStrengthRequired
            && sip.autoSignInUserPasswordAllowed == this.autoSignInUserPasswordAllowed
            && sip.autoSignInProviderAllowed == this.autoSignInProviderAllowed);
  }

  /**
   * Returns the hashCode of this object.
   *
   * @return Hashcode including computation of hashcode of each of its fields.
   */
  @Override
  public int hashCode() {
    // Folds the same eight fields as equals, in reverse order, with multiplier 31.
    // Boolean.hashCode gives 1231 for true and 1237 for false. For example two false flags give
    // 1237, then 1237 + 31 * 1237 = 39584. Later steps overflow int and wrap, which is harmless
    // for a hash.
    int ret = Boolean.hashCode(this.autoSignInProviderAllowed);
    ret = Boolean.hashCode(this.autoSignInUserPasswordAllowed) + 31 * ret;
    ret = Boolean.hashCode(this.adminPasswordEntropyStrengthRequired) + 31 * ret;
    ret = Boolean.hashCode(this.externalAuthenticatorRequired) + 31 * ret;
    ret = Boolean.hashCode(this.biometricsRequired) + 31 * ret;
    ret = Boolean.hashCode(this.rememberPasswordAllowed) + 31 * ret;
    ret = Boolean.hashCode(this.rememberUserAllowed) + 31 * ret;
    ret = Boolean.hashCode(this.allowed) + 31 * ret;

    return 17 + 31 * ret;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    // Flags are printed only when sign-in is allowed. Otherwise one fixed text is returned, hiding
    // any flags kept underneath.
    if (this.allowed) {
      StringBuilder buf = new StringBuilder("isAllowed=true");

      buf.append(",isRememberUserAllowed=").append(this.rememberUserAllowed)
          .append(",isRememberPasswordAllowed=").append(this.rememberPasswordAllowed)
          .append(",isBiometricsRequired=").append(this.biometricsRequired)
          .append(",isExternalAuthenticatorRequired=").append(this.externalAuthenticatorRequired)
          .append(",isAdminPasswordEntropyStrengthRequired=").append(this.adminPasswordEntropyStrengthRequired)
          .append(",isAutoSignInUserPasswordAllowed=").append(this.autoSignInUserPasswordAllowed)
          .append(",isAutoSignInProviderAllowed=").append(this.autoSignInProviderAllowed);

      return buf.toString();
    }
    // Else: nothing allowed cannot use anything
    return "NothingAllowed";
  }


  // ========================================================
  // BUILDER
  // ========================================================


  /**
   * To build an instance of this object.
   */
  public static SignInPermissions builder() {
    // Returns a fresh all-false instance, not NONE. It equals NONE but is a different object.
    return new SignInPermissions();
  }


  /**
   * From the specified tokenized string representing the sign in permissions.
   *
   * @param tokens List of tokens describing the sign in permission.
   * @return The permission corresponding to the tokens.
   */
  public SignInPermissions fromTokens(String tokens) {
    return (this.allowed ?
        new SignInPermissions(tokens)
            .withRememberUserAllowed(this.rememberUserAllowed)
            .withRememberPasswordAllowed(this.rememberPasswordAllowed)
            .withBiometricsRequired(this.biometricsRequired)
            .withExternalAuthenticatorRequired(this.externalAuthenticatorRequired)
            .withAdminPasswordEntropyStrengthRequired(this.adminPasswordEntropyStrengthRequired)
            .withAutoSignInUserPasswordAllowed(this.autoSignInUserPasswordAllowed)
            .withAutoSignInProviderAllowed(this.autoSignInProviderAllowed)
        :
        SignInPermissions.NONE);
  }


  /**
   * Builds a new instance with the same attributes but adding permission to sign-in to the device.
   * If the option is already permitted, there is no need to clone and the same instace is returned.
   *
   * @return A new instance with the additional sign on permission this option corresponds to.
   */
  public SignInPermissions withAllowed() {
    return withAllowed(true);
  }


  /**
   * Builds a new instance with the same attributes but allowing to sign-in to the device.
   * If the option is already permitted, there is no need to clone and the same instace is returned.
   *
   * @param allowed <code>true</code> to indeed allow sign-in anyway to the device,
   *                and <code>false</code> to deny at it.
   * @return A new instance with the sign on permission this option corresponds to.
   */
  public SignInPermissions withAllowed(boolean allowed) {
    // Returns the receiver when the value already matches. Otherwise only the new copy is changed,
    // never the receiver, so shared instances such as NONE are never modified. The other with
    // methods follow the same pattern.
    if (this.allowed == allowed) {
      return this;
    }
    // Else: clone to set
    SignInPermissions sip = this.copy();
    sip.allowed = allowed;
    return sip;
  }

  /**
   * Builds a new instance with the same attributes but adding permission to remember
   * the user on the device.
   * If the option is already permitted, there is no need to clone and the same instace is returned.
   *
   * @return A new instance with the additional remember user permission this option corresponds to.
   */
  public SignInPermissions withRememberUserAllowed() {
    return withRememberUserAllowed(true);
  }

  /**
   * Builds a new instance with the same attributes but allowing to remember
   * the user on the device. If the option is already permitted, there is no need
   * to clone and the same instance is returned.
   *
   * @param allowed <code>true</code> to allow remembering the user on the device,
   *                and <code>false</code> to deny it.
   * @return A new instance with the remember user permission this option corresponds to.
   */
  public SignInPermissions withRememberUserAllowed(boolean allowed) {
    if (this.rememberUserAllowed == allowed) {
      return this;
    }
    // Else: clone to set
    SignInPermissions sip = this.copy();
    sip.rememberUserAllowed = allowed;
    return sip;
  }


  /**
   * Builds a new instance with the same attributes but adding permission to remember
   * the password on the device.
   * If the option is already permitted, there is no need to clone and the same instace is returned.
   *
   * @return A new instance with the additional remember password permission this option corresponds to.
   */
  public SignInPermissions withRememberPasswordAllowed() {
    return withRememberPasswordAllowed(true);
  }

  /**
   * Builds a new instance with the same attributes but allowing to remember
   * the password on the device. If the option is already permitted, there is no need
   * to clone and the same instance is returned.
   *
   * @param allowed <code>true</code> to allow remembering the password on the device,
   *                and <code>false</code> to deny it.
   * @return A new instance with the remember password permission this option corresponds to.
   */
  public SignInPermissions withRememberPasswordAllowed(boolean allowed) {
    if (this.rememberPasswordAllowed == allowed) {
      return this;
    }
    // Else: clone to set
    SignInPermissions sip = this.copy();
    sip.rememberPasswordAllowed = allowed;
    return sip;
  }

  /**
   * Builds a new instance with the same attributes but adding the requirement to use
   * biometrics for the device.
   * If the option is already set, there is no need to clone and the same instace is returned.
   *
   * @return A new instance with the additional biometric requirement this option corresponds to.
   */
  public SignInPermissions withBiometricsRequired() {
    return withBiometricsRequired(true);
  }

  /**
   * Builds a new instance with the same attributes but setting whether biometrics
   * are required for the device.
   * If the option is already set, there is no need to clone and the same instance is returned.
   *
   * @param allowed <code>true</code> to require biometrics, <code>false</code> otherwise.
   * @return A new instance with the biometric requirement this option corresponds to.
   */
  public SignInPermissions withBiometricsRequired(boolean allowed) {
    if (this.biometricsRequired == allowed) {
      return this;
    }
    // Else: clone to set
    SignInPermissions sip = this.copy();
    sip.biometricsRequired = allowed;
    return sip;
  }


  /**
   * Builds a new instance with the same attributes with the requirement to use
   * an external authenticator for the device.
   * If the option is already required, there is no need to clone and the same instace is returned.
   *
   * @return A new instance with the additional external authenticator requirement this option corresponds to.
   */
  public SignInPermissions withExternalAuthenticatorRequired() {
    return withExternalAuthenticatorRequired(true);
  }

  /**
   * Builds a new instance with the same attributes setting the requirement to use
   * an external authenticator for the device.
   * If the option is already required, there is no need to clone and the same instance is returned.
   *
   * @param required <code>true</code> to require using an external authenticator, <code>false</code> otherwise.
   * @return A new instance with the external authenticator requirement this option corresponds to.
   */
  public SignInPermissions withExternalAuthenticatorRequired(boolean required) {
    if (this.externalAuthenticatorRequired == required) {
      return this;
    }
    // Else: clone to set
    SignInPermissions sip = this.copy();
    sip.externalAuthenticatorRequired = required;
    return sip;
  }


  /**
   * Builds a new instance with the same attributes and requiring the administration password
   * or code to be strong.
   *
   * If the option is already required, there is no need to clone and the same instace is returned.
   *
   * @return A new instance with the additional administration password entropy strength this option corresponds to.
   */
  public SignInPermissions withAdminPasswordEntropyStrengthRequired() {
    return withAdminPasswordEntropyStrengthRequired(true);
  }

  /**
   * Builds a new instance with the same attributes but setting whether the administration
   * password must be strong. If the option is already set, there is no need
   * to clone and the same instance is returned.
   *
   * @param required <code>true</code> to require administration password entropy,
   *                 and <code>false</code> otherwise.
   * @return A new instance with the administration password entropy strength this option corresponds to.
   */
  public SignInPermissions withAdminPasswordEntropyStrengthRequired(boolean required) {
    if (this.adminPasswordEntropyStrengthRequired == required) {
      return this;
    }
    // Else: clone to set
    SignInPermissions sip = this.copy();
    sip.adminPasswordEntropyStrengthRequired = required;
    return sip;
  }


  /**
   * Allows using the auto sign-in feature using user and password.
   *
   * @return A new instance with this option for auto sign-in.
   */
  public SignInPermissions withAutoSignInUserPasswordAllowed() {
    return withAutoSignInUserPasswordAllowed(true);
  }

  /**
   * Allow or not using the auto sign-in feature. Same semantics as above.
   *
   * If the option does not change with respect to what is in this instance,
   * there is no need to clone and the same instace is returned.
   *
   * @return A new instance with the auto sign-in user/password option this option corresponds to.
   */
  public SignInPermissions withAutoSignInUserPasswordAllowed(boolean allowed) {
    if (this.autoSignInUserPasswordAllowed == allowed) {
      return this;
    }
    // Else: clone to set
    SignInPermissions sip = this.copy();
    sip.autoSignInUserPasswordAllowed = allowed;
    return sip;
  }


  /**
   * Allows using the auto sign-in feature using a provider.
   *
   * @return A new instance with this option for auto sign-in.
   */
  public SignInPermissions withAutoSignInProviderAllowed() {
    return withAutoSignInProviderAllowed(true);
  }

  /**
   * Allow or not using a provider for auto sign in.
   *
   * If the option does not change with respect to what is in this instance,
   * there is no need to clone and the same instace is returned.
   *
   * @return A new instance with the auto sign-in provider option this option corresponds to.
   */
  public SignInPermissions withAutoSignInProviderAllowed(boolean allowed) {
    if (this.autoSignInProviderAllowed == allowed) {
      return this;
    }
    // Else: clone to set
    SignInPermissions sip = this.copy();
    sip.autoSignInProviderAllowed = allowed;
    return sip;
  }

}
