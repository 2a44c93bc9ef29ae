/*
 * Lists the app's user-facing messages as an enum, each holding English fallback text. Each
 * constant gets a lookup ID of "icu." plus its constant name, so Yes becomes "icu.Yes". getText
 * asks the app session for a localized KString under that ID and falls back to the English text
 * when none is found. formatText does the same lookup and then fills in parameters for texts with
 * {} markers, using the session's locale.
 */
package cloud.normelin.icu;

import com.galvedor.Utilities;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.text.IEnumLocaleString;
import com.galvedor.text.KString;

/**
 * Adding a constant needs only its fallback text; the ID comes from the constant's name, so
 * renaming a constant changes the key that getText looks up.
 */
public enum Messages implements IEnumLocaleString
{
  Yes("Yes"),
  No("No"),
  Cancel("Cancel"),

  // Sign In/Out
  SignInTitle("Sign in"),
  SignOutTitle("Sign out"),
  SpecifyUserName("Please specify your user name"),
  SpecifyPassword("Please specify your password"),
  NewPasswordsNotMatching("The two new passwords are not equal"),
  PasswordChangedSuccessfully("Password changed successfully"),
  SigninFailed("Sign in failed"),
  SignedInSuccessfully("You are now signed in successfully"),
  SignedInOK_ChangePassword("You have successfully signed in, but you are required to change you password the first time you sign in.\n \nPress OK to continue."),
  /**
   * Has two {} markers, so formatText must get two parameters in the order user ID, then user
   * name.
   */
  AlreadySignIn("You are already signed in with user ID {}, user name {}.\n \nPlease sign out before signing in."),
  NotSignedInOnSignOut("You are not signed in and can therefore not sign out."),
  AccessDeniedTitle("Access Denied"),
  AccessDeniedNotSignIn("Please sign in first to access this operation."),
  AccessDeniedNotTeamMember("Access denied: you are not a member of the Expedition Team."),
  AccessDeniedNotAdminMember("Access denied: you are not a member of the Expedition Team Administrators."),
  InvalidEmailAddress("Invalid email address, please re-enter"),
  SameEmailAddress("Your account already has this email address, no change is required"),
  EnteredPasswordNotMatching("Entered password is not matching your current password"),
  PleaseCheckYourEmailAccountForVerification("Please check your email account, including a potential spam folder, and click on the link in that email to verify the password it."),
  IgnoreEmailVerification("Ignore email verification for now"),
  ResendEmailVerification("Resend email verification"),
  NoUserNameForgotPassword("Please specify your user name or email to reset your password"),
  NoEmailForTeamMemberForgotPassword("Please specify your user name or email to reset your password"),
  EmailPasswordResetHead("Password Reset -- The Impossible Cleanup"),
  EmailPasswordResetBody("Your password has been reset.\n \nNew password: {}\n \nPlease note that you will have to change it next time you sign in.\n \nBest regards,The Impossible Cleanup team"),
  PasswordResetDenied("Password reset is denied for your account."),
  PasswordResetDeniedRegisterEmail("Password reset is denied for your account. Please sign in first, then navigate to your account to change the password."),
  PasswordResetTitle("Password reset"),
  PasswordResetMessage("Your password has been reset. An email has been sent to your registered email account. Please make sure to check your inbox and potentially the spam inbox."),
  InvalidEmail("The email specified is invalid."),
  EmailSuccessfullyChanged("Your email was successfully changed"),
  FailedSendingEmail("The email failed to be sent: {}."),
  SignOut("You are now signed out"),

  TranslationFailed("Translation failed, sorry..."),

  // External link
  ExternalLinkNotFound("External link not found"),
  ExternalLinkWasBlocked("External link was blocked by the browser"),
  ExternalLinkFailedToOpen("External link failed to open"),

  // Overview
  OverviewExpeditionNotStarted("Expedition has not yet started, remaining time: {}"),
  /**
   * Its single {} is filled by formatText.
   */
  OverviewIslandExpeditionCompleted("Henderson Island Expedition 2024 was completed on {}"),
  
  // Messages
  SendMailFailure("Send mail failure."),
  DatabaseError("A database error occurred, please contact your app administrator"),
  SystemError("A system error occurred, please contact your app administrator"),

  // Distress Calls
  Distress_LocationUpdated("Your location has been updated just now"),
  Distress_MessageTitle("Distress Message"),
  Distress_LocationServiceTitle("Your Location"),
  Distress_DistressMessage("The distress message has been send successfully."),
  Distress_SendMessageSuccess("Send message success"),
  Distress_Translatinge2ndMessage("Translating: sending a second message"),
  Distress_LocationServiceUnavailable("Location functionality is unavailable on your device."),
  Distress_LocationServiceTimeout("Location response timed out."),
  Distress_LocationServiceDenied("Access was denied to your location."),
  /**
   * One long text, read by FunFact in the denied flow when the device can open native settings.
   */
  Distress_LocationServiceDeniedOpenSettings("Access was denied to your location. Would you like to open the Device Settings for verification or changes to this \"Location Permission\" (Android) or \"Allow Location Access\" (iOS) setting? You must change the current setting to \"Always Allow\" the Impossible Cleanup app access to your location."),

  // Delete Log Entry
  DeleteEntryTitle("Delete Log Entry"),
  DeleteEntryQuestion("Are you sure you wish to delete the log entry?"),

  // Log Entry Panel
  LogEntryTitle("Log Entry"),
  LogEntryChoosePerson("Choose reporting Person for Log Entry"),
  LogEntryChooseType("Choose Log Entry Type"),
  LogEntryTypeNotSupported("Chosen Type \"{}\" is not supported in this panel"),
  /**
   * Several Log Entry texts hold fixed rules in their wording; changing the matching checks
   * elsewhere means changing these texts by hand.
   */
  LogEntryDateTimeBeforeExpeditionStart("Invalid date/time: before start of expedition (more than a month)"),
  LogEntryDateTimeInvalidYear("Invalid date/time: year must be 2024 (Collection also allows 2019)"),
  LogEntryChooseLocation("Choose Location"),
  /**
   * Two texts for two weight ranges, one starting at 0 kg and one at 1 kg; each takes the entered
   * weight as its parameter.
   */
  LogEntryInvalidWeight0("Invalid weight: {} kg. Range is 0-10000 kg"),
  LogEntryInvalidWeight1("Invalid weight: {} kg. Range is 1-10000 kg"),
  LogEntryChooseMethodForType("Choose Method for Type \"{}\""),
  LogEntryAddedSuccessfully("Log Event entry added successfully"),
  LogEntryModifiedSuccessfully("Log Event entry modified successfully"),
  /**
   * The semicolon ends the constant list; new constants go before it.
   */
  LogEntryUnexpectedError("Unexpected error when creating Log Entry: {}");

  //@formatter:on

  private final String id;
  /**
   * English text used when the session has no localized string for the ID.
   */
  private final String fallback;

  private Messages (final String text)
  {
    // name() gives the constant's name, so keys always match constant names exactly.
    this.id = "icu." + this.name();
    this.fallback = text;
  }

  /**
   * Returns the key built in the constructor, the same one getText and formatText look up.
   */
  public String getID ()
  {
    return this.id;
  }

  /**
   * Implements IEnumLocaleString; callers that use this interface receive the English text.
   */
  @Override
  public String getFallback ()
  {
    return this.fallback;
  }

  /**
   * Callers use this for toasts and message box texts; it needs a non-null app session because it
   * calls methods on it.
   */
  public String getText (final IAppSessionGyro appGyro)
  {
    // A null result means the app has no string under this ID, and the fallback is used instead.
    final KString ks = appGyro.getLocaleKString(this.id);
    // Found strings are turned into plain text with the app's KString info provider.
    return (ks != null) ? ks.getPLAINString(appGyro.getAppKStringInfoProvider()) : this.fallback;
  }

  /**
   * Package-private, so only classes in this package can build messages with parameters.
   */
  String formatText (final IAppSessionGyro appGyro, final Object... params)
  {
    final KString ks = appGyro.getLocaleKString(this.id);
    String text = (ks != null) ? ks.getPLAINString(appGyro.getAppKStringInfoProvider()) : this.fallback;
    // Texts without {} markers are passed through the same way; the session locale is given to
    // Utilities.format together with the params.
    return Utilities.format(appGyro.getLocale(), text, params);
  }
}
