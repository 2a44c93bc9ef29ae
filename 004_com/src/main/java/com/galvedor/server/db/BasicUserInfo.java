package com.galvedor.server.db;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.Utilities;
import com.galvedor.mail.Mail;
import com.galvedor.mail.MailSender;
import com.galvedor.passwordpolicy.PasswordPolicy;
import com.galvedor.server.ServerShell;
import com.galvedor.server.user.UserAuthentication;
import com.galvedor.user.IBasicUserInfoDetailNames;
import com.galvedor.user.UserInfoBase;
import com.galvedor.user.UserLocaleString;

import jakarta.mail.MessagingException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Basic user information from the database and immutable user name and email
 */
public class BasicUserInfo extends UserInfoBase implements IBasicUserInfoDetailNames {

   public static long[] getUserIDs(Connection conn) throws SQLException {
      ArrayList<Long> list = new ArrayList<>();
      try (PreparedStatement stmt = conn.prepareStatement("SELECT uid FROM IZS.USERS");
            ResultSet rs = stmt.executeQuery()) {
         while (rs.next())
            list.add(rs.getLong(1));
      }
      int i = list.size();
      long[] s = new long[i];
      // Copies back to front into a primitive array. Order matches the query result, and an empty
      // table gives an empty array.
      while (--i >= 0)
         s[i] = list.get(i);
      return s;
   }

   /**
    * Looks up the groups by name and creates a new user
    * @param username   The user name
    * @param password   The password hash
    * @param passwordMustBeChanged Specifies if the password must be changed on
    *              first user login
    * @param email      User email
    * @param langCodes  Comma separated language codes
    * @param newUserVerificationMail If true, the last login time is set to
    *              the creation time
    * @param extraDetails Optional set of extra user details or null
    * @param groupNames Group names for the new user
    * @return New BasicUserInfo instance
    * @throws NotFoundException Requested group was not found
    * @throws SQLException Failed creating the user
    */
   public static BasicUserInfo createNewUser(String username, String password,
         boolean passwordMustBeChanged, String email, String langCodes,
         boolean newUserVerificationMail, Map<String, String> extraDetails, String... groupNames)
         throws SQLException, NotFoundException {
      // Keyed by gid so that names resolving to the same group yield one row in IZS.USER_GROUPS,
      // in order of first occurrence. Every name is resolved before a connection is taken, so an
      // unknown group writes nothing.
      LinkedHashMap<Long, GroupInfo> hm = new LinkedHashMap<>();
      for (String gn : groupNames) {
         GroupInfo gi = GroupInfo.getGroup(gn, true);
         if (gi == null)
            throw new NotFoundException("Group \"" + gn + "\" is not found");
         hm.put(gi.gid, gi);
      }
      // Any SQLException rolls back all inserts of the new user. A failing rollback is logged, and
      // the original exception is rethrown.
      try (Connection conn = DBUtilities.getPooledConnection()) {
         try {
            BasicUserInfo bui = createNewUser(conn, username, password,
                  passwordMustBeChanged, email, langCodes, newUserVerificationMail, extraDetails,
                  hm.values().toArray(new GroupInfo[hm.size()]));
            conn.commit();
            return bui;
         } catch (SQLException e) {
            try {
               conn.rollback();
            } catch (SQLException e1) {
               ILog.SEVERE(BasicUserInfo.class,
                     "Failed rolling back createNewUser", e1);
            }
            throw e;
         }
      }
   }

   /**
    * Creates a new user
    * @param conn  Connection to database
    * @param username   The user name
    * @param password   The password hash
    * @param passwordMustBeChanged Specifies if the password must be changed on
    *              first user login
    * @param email      User email
    * @param langCodes  Comma separated language codes
    * @param newUserVerificationMail If true, the last login time is set to
    *              the creation time
    * @param extraDetails Optional set of extra user details or null
    * @param groups     Groups to add user to
    * @return BasicUserInfo instance
    * @throws SQLException Database error
    * @throws NotFoundException Specified user / groups are not found
    */
   public static BasicUserInfo createNewUser(Connection conn, String username,
         String password, boolean passwordMustBeChanged, String email,
         String langCodes, boolean newUserVerificationMail,
         Map<String, String> extraDetails, GroupInfo... groups) throws SQLException, NotFoundException {
      // Runs before any insert, so if it throws nothing has been written.
      UserAuthentication.validateHashPW(password);
      String un = username.trim();
      // Locale.ENGLISH keeps the lowercase form independent of the default locale. Lookups by name
      // compare against this column, so every writer must lower it the same way.
      String unl = un.toLowerCase(Locale.ENGLISH);
      final long now = System.currentTimeMillis();
      // 0 means never logged in. Setting it to now keeps the 7-day rule in needsNewHashedPassword
      // from applying until 7 days have passed.
      final long lastLogin = newUserVerificationMail ? now : 0L;

      long uid;
      try (PreparedStatement ins = conn.prepareStatement(
            "INSERT INTO IZS.USERS (user_name,user_name_lower,hash_pw,change_pw,email,lang_codes,created,last_login) VALUES (?,?,?,?,?,?,?,?)",
            Statement.RETURN_GENERATED_KEYS)) {
         ins.setString(1, un);
         ins.setString(2, unl);
         ins.setString(3, password);
         ins.setBoolean(4, passwordMustBeChanged);
         ins.setString(5, email);
         ins.setString(6, langCodes);
         ins.setLong(7, now);
         ins.setLong(8, lastLogin);
         // A missing row or a missing generated key aborts. The caller of this overload owns the
         // transaction and must roll back.
         if (ins.executeUpdate() == 0) {
            throw new SQLException("Failed adding user: no row affected for " + un);
         }
         try (ResultSet rs = ins.getGeneratedKeys()) {
            if (!rs.next())
               throw new SQLException("Failed adding user: no row affected for " + un);
            uid = rs.getLong(1);
         }

         if (extraDetails != null && !extraDetails.isEmpty()) {
            for (Entry<String, String> entry : extraDetails.entrySet()) {
               try (PreparedStatement pstmt1 = conn
                     .prepareStatement("INSERT INTO IZS.USER_DETAILS (uid,detail,value) VALUES (?,?,?)")) {
                  String val = entry.getValue();
                  // Null values are skipped, as the constructor also drops them from the cache.
                  if (val == null)
                     continue;
                  // Values are capped at 3000 characters, the same limit setUserDetail applies.
                  if (val.length() > 3000)
                     val = val.substring(0, 3000);

                  pstmt1.setLong(1, uid);
                  pstmt1.setString(2, entry.getKey());
                  pstmt1.setString(3, val);
                  pstmt1.executeUpdate();
               }
            }
         }
      }

      // add the groups
      int il = groups.length;
      ArrayList<Long> list = new ArrayList<>(il);
      // With no groups no statement runs, and the user gets an empty group list.
      if (il > 0) {
         // One multi-row INSERT adds all groups. uid and gid are longs, so the concatenated text
         // holds only numbers. Example: uid 7 with groups 2 and 5 gives VALUES (7,2),(7,5).
         String s1 = "INSERT INTO IZS.USER_GROUPS (uid,gid) VALUES ";
         for (GroupInfo gi : groups) {
            Long gid = Long.valueOf(gi.gid);
            if (!list.isEmpty())
               s1 += ",";
            s1 += "(" + uid + "," + gid.longValue() + ")";
            list.add(gid);
         }
         try (PreparedStatement pstmt = conn.prepareStatement(s1)) {
            pstmt.executeUpdate();
         }
      }

      // list becomes the instance's groupIds, in the order of the groups array.
      return new BasicUserInfo(uid, un, unl, password, passwordMustBeChanged,
            email, langCodes, now, lastLogin, extraDetails, list);
   }

   private String passwordHash;     // the password hash string
   private boolean changePasswordRequired; // true if the user must change password
   private long lastLogin;    // Last login time in ms since 1970 or 0 for never
   private long lastFail;     // Last failure time in ms since 1970 or 0 for none
   private int failCount;     // bad password fail count
   private String disabledReason;  // Non-null if user is disabled for some reason

   /**
    * Time this instance was built, either loaded from the database or newly created. It is shown
    * by toString.
    */
   public final long refreshTime = System.currentTimeMillis();
   private Map<String, String> details;  // user details. Null for no details

   /**
    * The UUID string. Created from the database user info and the
    * immutable values for Unique ID, user name and email
    */
   private String uuid;

   private final ArrayList<Long> groupIds;

   private BasicUserInfo(long uid, String username, String usernameLower,
         String passwordHash, boolean changePassword, String email,
         String langCodes, long creationTime, long lastLogin,
         Map<String, String> extraDetails, ArrayList<Long> groups) {
      super(uid, username, usernameLower, email, langCodes, creationTime);
      this.passwordHash = passwordHash;
      changePasswordRequired = changePassword;
      this.lastLogin = lastLogin;
      lastFail = 0L;
      failCount = 0;
      disabledReason = null;
      // details stays null when none were given. It is filled later by getDetails with a live
      // connection.
      details = extraDetails != null ? new ConcurrentHashMap<>() : null;
      if (details != null) {
         // ConcurrentHashMap accepts no null keys or values
         for (Entry<String, String> e : extraDetails.entrySet()) {
            if (e.getKey() != null && e.getValue() != null)
               details.put(e.getKey(), e.getValue());
         }
      }
      // The list is kept, not copied. It also serves as the lock for group changes.
      groupIds = groups;
   }

   /**
    * Creates a new BasicUserInfo instance using the specified user name
    * @param conn     Connection to the database
    * @param name     User name
    * @param lock     Specifies if the database record must be locked for update
    * @return BasicUserInfo instance
    * @throws NotFoundException The user name is not found
    * @throws SQLException On database errors
    */
   public static BasicUserInfo newBasicUserInfo(Connection conn, String name, boolean lock)
         throws SQLException, NotFoundException {
      String un = name.trim();
      String unl = un.toLowerCase(Locale.ENGLISH);

      // Matches either the lowercase column or the exact stored name. The first row returned is
      // used.
      String query = "SELECT uid,user_name,user_name_lower,hash_pw,change_pw,email,lang_codes,created,last_login,last_fail,fail_count,disabled FROM IZS.USERS where user_name_lower=? OR user_name=?";
      // FOR UPDATE holds the row lock until the caller commits or rolls back conn.
      if (lock)
         query += " FOR UPDATE";

      try (PreparedStatement pstmt = conn.prepareStatement(query)) {
         pstmt.setString(1, unl);
         pstmt.setString(2, un);
         try (ResultSet rs = pstmt.executeQuery()) {
            if (rs.next()) {
               long id = rs.getLong(1);
               String username = rs.getString(2);
               String usernameLower = rs.getString(3);
               String hash = rs.getString(4);
               boolean changePassword = rs.getBoolean(5);
               String email = rs.getString(6);
               String langCodes = rs.getString(7);
               long creationTime = rs.getLong(8);
               long lastLogin = rs.getLong(9);
               long lastFail = rs.getLong(10);
               int failCount = rs.getInt(11);
               String disabledReason = rs.getString(12);
               ArrayList<Long> groupIds = loadGroupIds(conn, id);
               Map<String, String> details = loadDetails(conn, id, null, true);
               BasicUserInfo bui = new BasicUserInfo(id, username, usernameLower, hash, changePassword, email, langCodes, creationTime, lastLogin, details, groupIds);
               // Set after construction because the constructor resets these to 0 and null.
               bui.lastFail = lastFail;
               bui.failCount = failCount;
               bui.disabledReason = disabledReason;
               return bui;
            }
         }
      }
      throw new NotFoundException("User name \"" + un + "\" not found");
   }

   /**
    * Creates a new BasicUserInfo instance using the specified Unique ID
    * @param conn     Connection to the database
    * @param id       Unique ID
    * @return BasicUserInfo instance
    * @throws NotFoundException The unique ID is not found
    * @throws SQLException On database errors
    */
   public static BasicUserInfo newBasicUserInfo(Connection conn, long id) throws SQLException, NotFoundException {
      try (PreparedStatement pstmt = conn.prepareStatement(
            "SELECT user_name,user_name_lower,hash_pw,change_pw,email,lang_codes,created,last_login,last_fail,fail_count,disabled FROM IZS.USERS where uid=?")) {
         pstmt.setLong(1, id);
         try (ResultSet rs = pstmt.executeQuery()) {
            if (rs.next()) {
               String username = rs.getString(1);
               String usernameLower = rs.getString(2);
               String hash = rs.getString(3);
               boolean changePassword = rs.getBoolean(4);
               String email = rs.getString(5);
               String langCodes = rs.getString(6);
               long creationTime = rs.getLong(7);
               long lastLogin = rs.getLong(8);
               long lastFail = rs.getLong(9);
               int failCount = rs.getInt(10);
               String disabledReason = rs.getString(11);
               ArrayList<Long> groupIds = loadGroupIds(conn, id);
               Map<String, String> details = loadDetails(conn, id, null, true);
               BasicUserInfo bui = new BasicUserInfo(id, username, usernameLower, hash, changePassword, email, langCodes, creationTime, lastLogin, details, groupIds);
               bui.lastFail = lastFail;
               bui.failCount = failCount;
               bui.disabledReason = disabledReason;
               return bui;
            }
         }
      }
      throw new NotFoundException("User with Unique ID \"" + id + "\" not found");
   }

   /**
    * Creates a new BasicUserInfo instance using the specified email
    * @param conn     Connection to the database
    * @param email    User email
    * @return BasicUserInfo instance
    * @throws NotFoundException The user email is not found
    * @throws SQLException On database errors
    */
   public static BasicUserInfo newBasicUserInfoFromEmail(Connection conn, String email)
         throws SQLException, NotFoundException {

      try (PreparedStatement pstmt = conn.prepareStatement(
            "SELECT uid,user_name,user_name_lower,hash_pw,change_pw,email,lang_codes,created,last_login,last_fail,fail_count,disabled FROM IZS.USERS where email=?")) {
         pstmt.setString(1, email);
         try (ResultSet rs = pstmt.executeQuery()) {
            if (rs.next()) {
               long id = rs.getLong(1);
               String username = rs.getString(2);
               String usernameLower = rs.getString(3);
               String hash = rs.getString(4);
               boolean changePassword = rs.getBoolean(5);
               String userEmail = rs.getString(6);
               String langCodes = rs.getString(7);
               long creationTime = rs.getLong(8);
               long lastLogin = rs.getLong(9);
               long lastFail = rs.getLong(10);
               int failCount = rs.getInt(11);
               String disabledReason = rs.getString(12);
               ArrayList<Long> groupIds = loadGroupIds(conn, id);
               Map<String, String> details = loadDetails(conn, id, null, true);
               BasicUserInfo bui = new BasicUserInfo(id, username, usernameLower, hash, changePassword, userEmail, langCodes, creationTime, lastLogin, details, groupIds);
               bui.lastFail = lastFail;
               bui.failCount = failCount;
               bui.disabledReason = disabledReason;
               return bui;
            }
         }
      }
      throw new NotFoundException("User with email address \"" + email + "\" not found");
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder(getClass().getName()).append("[id=").append(id)
            .append(",userLower=").append(userNameLower).append(",user=").append(userName);
      if (email != null)
         sb.append(",email=").append(email);

      if (langCodes != null && !langCodes.isEmpty())
         sb.append(",langCodes=").append(String.join(",", langCodes));
      sb.append(",refreshTime=").append(Utilities.formatDate(refreshTime))
            .append(",created=").append(Utilities.formatDate(created));
      if (lastLogin != 0)
         sb.append(",lastLogin=").append(Utilities.formatDate(lastLogin));
      if (lastFail != 0)
         sb.append(",lastFail=").append(Utilities.formatDate(lastFail));
      if (changePasswordRequired)
         sb.append(",changePW");
      if (disabledReason != null)
         sb.append(",disabledReason=").append(disabledReason);
      sb.append(']');
      return sb.toString();
   }

   /**
    * Returns the password hash string
    * 
    * @return The password hash string
    */
   public String getPasswordHash() {
      return passwordHash;
   }

   @Override
   public boolean mustChangePassword() {
      return changePasswordRequired;
   }

   /**
    * Returns the error string if the password cannot be changed by this
    * instance or null if the password can be changed
    * 
    * @return The error string if the password cannot be changed by this
    *    instance or null if the password can be changed
    */
   @Override
   public UserLocaleString canChangePassword() {
      // Check the password change restriction
      if (changePasswordRequired)
         return null;

      // Check user detail
      Map<String, String> cur = details;
      // A pending forced change has already allowed the change above, ignoring IZS-FixedPassword.
      // Without cached details the change is allowed.
      if (cur == null)
         return null;
      // Absent, blank or "false" allows the change. "true" gives the standard message. Any other
      // text is returned as the message itself.
      String d = cur.get("IZS-FixedPassword");
      if (d == null)
         return null;
      d = d.trim();
      if (d.isEmpty() || d.equalsIgnoreCase("false"))
         return null;
      if (d.equalsIgnoreCase("true"))
         return UserLocaleString.FixedPassword;
      return UserLocaleString.fromNonNull(d);
   }

   @Override
   public long getLastLogin() {
      return lastLogin;
   }

   @Override
   public long getLastFail() {
      return lastFail;
   }

   @Override
   public int getFailCount() {
      return failCount;
   }

   @Override
   public UserLocaleString getDisabledReason() {
      String r = disabledReason;
      return r != null ? UserLocaleString.fromNonNull(r) : null;
   }

   /**
    * User Unique ID, namespaced user name and email. Any change of these
    * values means a problem and the UUID string changes. The clients
    * using this UUID must be treated as corrupted
    *
    * @return UserUUID value
    */
   public synchronized String getUUID() {
      // This is a name-based UUID of the tab-joined id, user name and email, so the same values
      // always give the same UUID and a change to any of them changes it. A null email enters as
      // the text "null". The value is cached for the life of this instance.
      if (uuid == null) {
         // "iizi" + '\t' + uid + '\t' + username + '\t' + email
         byte[] bytes = Utilities.getBytes("iizi\t" + id + '\t' + userName + '\t' + email);
         uuid = UUID.nameUUIDFromBytes(bytes).toString();
      }
      return uuid;
   }

   /**
    * Returns true if the password hash must be regenerated
    * @return true if the password hash must be regenerated
    */
   public boolean needsNewHashedPassword() {
      /*
       * Re-hash after more than 7 days since last login, more than 3 password
       * failures or for disabled users, unless a password change is required
       */
      return !changePasswordRequired
            && (failCount > 3 || disabledReason != null || System.currentTimeMillis() - lastLogin > 7L * 24 * 60 * 60 * 1000);
   }

   /**
    * Updates only the last login, last fail, fail count and disabled reason
    * 
    * @param conn     Connection to the database
    * @param newHashedPassword New hashed password, usually if a password upgrade
    *                was requested
    * @throws SQLException On database errors
    */
   public void updateSuccessfulLogin(Connection conn, String newHashedPassword) throws SQLException {
      updateSuccessfulLogin(conn, newHashedPassword, false);
   }

   /**
    * Updates only the last login, last fail, fail count, disabled reason and
    * optional hashed password.
    * 
    * @param conn     Connection to the database
    * @param newHashedPassword New hashed password, usually if a password upgrade
    *                was requested
    * @param newPassword Set to true if the password was changed
    * @throws SQLException On database errors
    */
   public void updateSuccessfulLogin(Connection conn, String newHashedPassword, boolean newPassword) throws SQLException {
      PreparedStatement pstmt;
      final long now = System.currentTimeMillis();
      if (newHashedPassword != null) {
         // now and id are longs, so concatenating them adds only numbers to the SQL. newPassword
         // clears change_pw only when a new hash is given.
         pstmt = conn.prepareStatement("UPDATE IZS.USERS SET hash_pw=?,last_login=" + now + (newPassword ? ",change_pw=false" : "") + ",last_fail=0,fail_count=0,disabled=NULL WHERE uid=" + id);
         pstmt.setString(1, newHashedPassword);
      } else
         pstmt = conn.prepareStatement("UPDATE IZS.USERS SET last_login=" + now + ",last_fail=0,fail_count=0,disabled=NULL WHERE uid=" + id);
      try {
         // The in-memory hash and flag change only after the update succeeds. This method does not
         // commit; the caller does.
         pstmt.executeUpdate();
         if (newHashedPassword != null) {
            passwordHash = newHashedPassword;
            if (newPassword)
               changePasswordRequired = false;
         }
      } finally {
         pstmt.close();
      }
      // Load user details if not cached
      getDetails(conn, false);
      // getDetails above loads details only when none are cached. The counters are reset after the
      // update, mirroring the columns set to 0.
      lastFail = 0L;
      failCount = 0;
      lastLogin = now;
   }

   /**
    * Updates the last fail time, fail count and optionally disabled reason text
    * 
    * @param conn     Connection to the database
    * @param disabledReason Set to non-null to disable the user for some reason
    * @throws SQLException On database errors
    * @throws NotFoundException The user is not found
    */
   public void updateFailedLogin(Connection conn, String disabledReason) throws SQLException, NotFoundException {
      PreparedStatement pstmt;
      final long now = System.currentTimeMillis();
      // fail_count+1 in SQL counts from the stored value, so failures recorded through other
      // instances are kept. The in-memory count only adds one to what this instance holds.
      lastFail = now;
      failCount += 1;
      if (disabledReason != null) {
         pstmt = conn.prepareStatement("UPDATE IZS.USERS SET last_fail=?,fail_count=fail_count+1,disabled=? WHERE uid=" + id);
         pstmt.setLong(1, now);
         pstmt.setString(2, disabledReason);
         this.disabledReason = disabledReason;
      } else {
         pstmt = conn.prepareStatement("UPDATE IZS.USERS SET last_fail=?,fail_count=fail_count+1 WHERE uid=" + id);
         pstmt.setLong(1, now);
      }
      try {
         // Exactly one row must change, otherwise the user row is gone. The caller commits.
         if (pstmt.executeUpdate() != 1)
            throw new NotFoundException("User not found");
      } finally {
         pstmt.close();
      }
   }

   /**
    * Changes the user password if the old password matches.
    * Clears the disabled and fail count status if the password is changed
    * successfully
    * 
    * @param oldPassword Old password
    * @param password New plain text password
    * @return Error message or null if the password was changed successfully
    * @throws SQLException On database errors
    * @throws NotFoundException The user is not found
    */
   public UserLocaleString changePassword(String oldPassword, String password) throws SQLException, NotFoundException {
      if (oldPassword == null)
         throw new NullPointerException("oldPassword is null");
      if (password == null)
         throw new NullPointerException("password is null");
      // Checks run in order: disabled, fixed password, old password. No hash is computed or
      // written unless all pass.
      UserLocaleString e = getDisabledReason();
      if (e != null)
         return e;
      e = canChangePassword();
      if (e != null)
         return e;
      // Check the old password
      if (!UserAuthentication.getInstance().isOldPasswordMatching(this, oldPassword))
         return UserLocaleString.HashedPasswordMismatch;

      String newPasswordHash = UserAuthentication.getInstance().createNewPasswordHash(userName, password);

      try (Connection conn = DBUtilities.getPooledConnection()) {
         // newPassword true also clears change_pw. Last fail, fail count and the disabled column
         // are reset as well.
         updateSuccessfulLogin(conn, newPasswordHash, true);
         conn.commit();
      }

      return null;
   }

   /**
    * Resets the password for this user to a generated strong password and
    * requires the user to change it
    * 
    * @param generatedPassword The StringBuilder that receives the generated
    * password
    * @return Error message or null if the password was reset successfully
    * @throws SQLException Database errors
    * @throws NotFoundException The user was not found
    */
   public UserLocaleString resetPassword(StringBuilder generatedPassword) throws SQLException, NotFoundException {
      // Disabled users get their reason back and no new password.
      UserLocaleString disabledReason = getDisabledReason();
      if (disabledReason != null)
         return disabledReason;

      // Generate password
      try (Connection conn = DBUtilities.getPooledConnection()) {
         String randomPassword = PasswordPolicy.generateStrongPassword();
         String newPasswordHash = UserAuthentication.getInstance().createNewPasswordHash(userName, randomPassword);

         // Store the new hash and require a password change
         try (PreparedStatement pstmt1 = conn.prepareStatement(
               "UPDATE IZS.USERS SET change_pw=TRUE, hash_pw=? WHERE uid=" + id)) {
            pstmt1.setString(1, newPasswordHash);
            if (pstmt1.executeUpdate() != 1)
               throw new NotFoundException("User " + userName + " not found");
            conn.commit();
         }
         changePasswordRequired = true;
         passwordHash = newPasswordHash;
         // The builder is filled only after the commit succeeded. On any exception it is left as
         // given.
         generatedPassword.setLength(0);
         generatedPassword.append(randomPassword);
         return null;
      } catch (SQLException ex) {
         throw ex;
      }
   }

   private static ArrayList<Long> loadGroupIds(Connection conn, long uid) throws SQLException {
      ArrayList<Long> groups = new ArrayList<>();

      // uid is a long, so the concatenation adds only a number.
      try (PreparedStatement stmt = conn.prepareStatement("SELECT gid FROM IZS.USER_GROUPS WHERE uid=" + uid);
            ResultSet res = stmt.executeQuery()) {
         while (res.next()) {
            groups.add(res.getLong(1));
         }
      }
      return groups;
   }

   /**
    * Returns the groups of the current user or an empty array if the
    * user does not belong in any group
    * 
    * @param lock     Specifies if the GroupInfo instances must be locked for
    *                update
    * @return GroupInfo array or an empty array
    * @throws NotFoundException Some of the groups of this user were deleted
    * @throws SQLException On database errors
    */
   public GroupInfo[] getGroups(boolean lock) throws NotFoundException, SQLException {
      synchronized (groupIds) {
         // Read under the groupIds lock so concurrent addGroups or removeGroups cannot change the
         // list meanwhile. No groups returns the shared empty array.
         final int i = groupIds.size();
         if (i == 0)
            return GroupInfo.EMPTY_GROUPS;
         long[] ids = new long[i];
         int j = i;
         while (--j >= 0)
            ids[j] = groupIds.get(j);
         return GroupInfo.getGroups(ids, lock);
      }
   }

   /**
    * Adds the current user in the specified groups
    * 
    * @param conn     Connection to the database
    * @param groups   Array with the groups to add the user in
    * @return The number of groups this user was added
    * @throws SQLException Database errors
    */
   public int addGroups(Connection conn, GroupInfo... groups) throws SQLException {
      int added = 0;
      synchronized (groupIds) {
         for (GroupInfo gi : groups) {
            long gid = gi.gid;
            // Checking groupIds and adding the gid after each addUser also skips a group repeated
            // within the array. The count covers only groups not already held.
            if (!groupIds.contains(gid)) {
               gi.addUser(conn, this);
               groupIds.add(gid);
               ++added;
            }
         }
      }
      return added;
   }

   /**
    * Removes the current user in the specified groups
    * 
    * @param conn     Connection to the database
    * @param groups   Array with the groups to remove the user from
    * @return The number of groups this user was removed from
    * @throws SQLException Database errors
    */
   public int removeGroups(Connection conn, GroupInfo... groups) throws SQLException {
      int added = 0;
      synchronized (groupIds) {
         for (GroupInfo gi : groups) {
            long gid = gi.gid;
            // Boxing makes remove match the gid by value rather than treat it as a list index.
            if (groupIds.remove(Long.valueOf(gid))) {
               gi.removeUser(conn, this);
               ++added;
            }
         }
      }
      return added;
   }

   /**
    * Returns the cached user details. The returned Map is unmodifiable
    * 
    * @return The cached user details. The returned Map is unmodifiable
    */
   @Override
   public Map<String, String> getDetails() {
      // Returns a copy, so later cache changes do not show through. No details gives the shared
      // empty map.
      Map<String, String> d = details;
      if (d == null || d.isEmpty())
         return Collections.emptyMap();
      return Collections.unmodifiableMap(new HashMap<>(d));
   }

   /**
    * Loads a new copy of the user details from the database and returns the
    * loaded Map
    * 
    * @param lock     Specifies to refresh from the database or just
    *                use the cached values
    * @return The user details or an empty Map if there are no details. The
    *       returned Map is unmodifiable
    * @throws SQLException On database error
    */
   @Override
   public Map<String, String> getDetails(boolean lock) throws SQLException {
      // Only true reaches the database, on its own pooled connection, which is committed.
      if (!lock)
         return getDetails();
      try (Connection conn = DBUtilities.getPooledConnection()) {
         try {
            Map<String, String> l = getDetails(conn, true);
            conn.commit();
            return l;
         } catch (SQLException e) {
            try {
               conn.rollback();
            } catch (SQLException e1) {
               ILog.SEVERE(BasicUserInfo.class, "Failed rolling back getDetails", e1);
            }
            throw e;
         }
      }
   }

   /**
    * Loads a new copy of the user details from the database and returns the
    * loaded Map
    * 
    * @param conn     Connection to the database or null if cached values are
    *                to be used
    * @param dbLoad   Specifies to refresh from the database or just
    *                use the cached values if available
    * @return The user details or an empty Map if there are no details. The
    *       returned Map is unmodifiable
    * @throws SQLException On database error
    */
   @Override
   public synchronized Map<String, String> getDetails(Connection conn, boolean dbLoad) throws SQLException {
      Map<String, String> cur = details;
      // The cache is replaced only when a new map was loaded. A null conn keeps the cache as it
      // is.
      final Map<String, String> l = loadDetails(conn, id, cur, dbLoad);
      if (l != cur)
         details = l;
      if (l == null || l.isEmpty())
         return Collections.emptyMap();
      return Collections.unmodifiableMap(new HashMap<>(l));
   }

   /**
    * Loads the user details of the specified user
    * @param conn     Connection to the database
    * @param uid      Unique ID of a user
    * @param cur      Current details, returned when nothing is loaded
    * @param dbLoad   Specifies to load from the database even if current
    *                details exist
    * @return The loaded details, or the current details if conn is null or
    *       no load is needed
    * @throws SQLException On database errors
    */
   private static Map<String, String> loadDetails(Connection conn, long uid, Map<String, String> cur, boolean dbLoad) throws SQLException {
      // Loads when conn is given and either a reload is asked or nothing is cached. With cur null
      // and a connection, a non-null map always comes back.
      if (conn == null || (!dbLoad && cur != null))
         return cur;
      Map<String, String> details = new ConcurrentHashMap<>();
      PreparedStatement stmt = conn.prepareStatement("SELECT detail,value FROM IZS.USER_DETAILS where uid=?");
      stmt.setLong(1, uid);
      try (ResultSet rs = stmt.executeQuery()) {
         while (rs.next()) {
            // ConcurrentHashMap rejects null, so every stored row needs a non-null detail and
            // value.
            details.put(rs.getString(1), rs.getString(2));
         }
      } finally {
         stmt.close();
      }
      return details;
   }

   /**
    * Updates one or more user details of this user and the database
    * @param detailValues Map which contains the details to add or update in the
    *       database. If a value is null the detail is removed
    * @throws SQLException On database errors
    */
   public void updateUserDetails(Map<String, String> detailValues) throws SQLException {
      try (Connection conn = DBUtilities.getPooledConnection()) {
         try {
            // All entries share one transaction, so a failure rolls back every change made on this
            // connection.
            for (Entry<String, String> e : detailValues.entrySet()) {
               setUserDetail(conn, e.getKey(), e.getValue());
            }
            conn.commit();
         } catch (SQLException ex) {
            conn.rollback();
            throw ex;
         }
      }
   }

   /**
    * Updates a user detail of this user and the database
    * @param conn     Connection to the database
    * @param detail   Detail key
    * @param value   Detail value or null to just remove the detail
    * @return The old user detail value or null
    * @throws SQLException On database errors
    */
   public String setUserDetail(Connection conn, String detail, String value) throws SQLException {
      if (detail == null)
         throw new NullPointerException("detail is null");
      String oldDetail = null;
      Map<String, String> d = this.details;
      // A null value deletes the row. Deleting a missing detail is not an error.
      if (value == null) {
         // when this method fails an exception is thrown and the
         // caller must rollback the connection
         try (PreparedStatement ins = conn.prepareStatement("DELETE FROM IZS.USER_DETAILS WHERE uid=? AND detail=?")) {
            ins.setLong(1, id);
            ins.setString(2, detail);
            ins.executeUpdate();
         }
         if (d != null)
            oldDetail = d.remove(detail);
      } else {
         // value is reassigned, so the truncated text is also what the cache stores.
         if (value.length() > 3000)
            value = value.substring(0, 3000);

         // on failure the connection is rolled back and the exception rethrown
         try {
            int r;
            // Update first and insert only when no row matched, so this method keeps one row per
            // uid and detail.
            try (PreparedStatement ins = conn.prepareStatement("UPDATE IZS.USER_DETAILS SET value=? where uid=? AND detail=?")) {
               ins.setString(1, value);
               ins.setLong(2, id);
               ins.setString(3, detail);
               r = ins.executeUpdate();
            }
            if (r == 0) {
               try (PreparedStatement ins = conn.prepareStatement("INSERT INTO IZS.USER_DETAILS (uid,detail,value) VALUES (?,?,?)")) {
                  ins.setLong(1, id);
                  ins.setString(2, detail);
                  ins.setString(3, value);
                  ins.executeUpdate();
               }
            }
         } catch (SQLException e) {
            try {
               conn.rollback();
            } catch (SQLException e1) {
               // A failed rollback is attached to the original exception instead of replacing it.
               e.addSuppressed(e1);
            }
            throw e;
         }
         // The cache changes only after the database write succeeded. The returned old value comes
         // from the cache, so it is null when nothing is cached.
         if (d != null)
            oldDetail = d.put(detail, value);
      }
      return oldDetail;
   }

   /**
    * Sets the email address verified
    * @param email   Email address to set verified
    * @return 1 if the address belongs to the user and a pending verification
    *    was marked verified, 0 if the address belongs to the user but nothing
    *    was pending, -1 on errors or if the email could not be matched
    */
   public int setEmailVerified(String email) {
      Connection conn = null;
      try {
         // Any database error is logged and reported as -1 after rollback. The connection is
         // closed in every case.
         conn = DBUtilities.getPooledConnection();
         int r = setEmailVerified(conn, email);
         conn.commit();
         return r;
      } catch (SQLException e) {
         if (conn != null) {
            try {
               conn.rollback();
            } catch (SQLException e1) {
               ILog.SEVERE(BasicUserInfo.class, "Failed rolling back setEmailVerified", e1);
            }
         }
         ILog.SEVERE(BasicUserInfo.class, "Failed setEmailVerified(" + email + ")", e);
      } finally {
         if (conn != null) {
            try {
               conn.close();
            } catch (SQLException e) {
               ILog.SEVERE(BasicUserInfo.class, "Failed closing connection at setEmailVerified", e);
            }
         }
      }
      return -1;
   }

   /**
    * Sets the email address verified
    * @param conn    Connection to the database
    * @param email   Email address to set verified
    * @return 1 if the address belongs to the user and a pending verification
    *    was marked verified, 0 if the address belongs to the user but nothing
    *    was pending, -1 if the email could not be matched
    * @throws SQLException On database errors
    */
   public int setEmailVerified(Connection conn, String email) throws SQLException {
      // d is an unmodifiable copy, so setUserDetail below can change the cached details while both
      // loops iterate over d undisturbed. Loading with dbLoad true makes the match use the stored
      // details rather than the cache.
      Map<String, String> d = getDetails(conn, true);
      boolean additionalFound = false;
      int foundOrLowered = 0;

      // email must not be null. Case is ignored through the English lowercase form.
      email = email.toLowerCase(Locale.ENGLISH);

      // see if it is the primary email
      String e;
      // Additional addresses are searched only when the primary does not match.
      boolean primary = (e = d.get("IZS-Email")) != null && e.toLowerCase(Locale.ENGLISH).equals(email);
      if (!primary) {
         // Check for other additional emails
         for (Entry<String, String> entry : d.entrySet()) {
            String key = entry.getKey();
            if (key.startsWith("IZS-AdditionalEmail")) {
               if (entry.getValue().toLowerCase(Locale.ENGLISH).equals(email)) {
                  additionalFound = true;
                  break;
               }
            }
         }
      }

      // Mark pending verifications of this address (fewer than 3 attempts)
      // as verified by setting the attempts to 3
      for (Entry<String, String> entry : d.entrySet()) {
         String key = entry.getKey();
         if (key.startsWith("IZS-EmailVerify")) {
            String email3 = entry.getValue();
            int i1 = email3.indexOf(',');
            int i2 = email3.indexOf(',', i1 + 1);
            // A verification value reads "address,attempts,time". i1 > 0 requires a non-empty
            // address before the first comma, and i2 > 0 requires a second comma. Values without
            // both are skipped.
            if (i1 > 0 && i2 > 0
                  && email3.substring(0, i1).toLowerCase(Locale.ENGLISH).equals(email)) {
               int attempts = -1;
               try {
                  attempts = Integer.parseInt(email3.substring(i1 + 1, i2));
               } catch (Exception e1) {
                  // DoNothing
               }
               // An unparsable attempt count stays -1 and so counts as pending. Writing 3 as the
               // count makes later calls and getMailsToVerify treat the entry as done. The stored
               // address is the lowercased argument.
               if (attempts < 3) {
                  ++foundOrLowered;
                  setUserDetail(conn, key, email + ",3," + System.currentTimeMillis());
               }
            }
         }
      }
      boolean matched = primary || additionalFound;
      // Example: the address equals IZS-Email and two entries were pending gives 1. It equals
      // IZS-Email with nothing pending gives 0. If it matches neither email detail, the result is
      // -1.
      return matched && foundOrLowered != 0 ? 1 : matched ? 0 : -1;
   }

   /**
    * Returns the primary and additional email addresses of the current user
    * that have a pending verification with fewer than 3 attempts. Only
    * addresses that match the user's primary or additional email are
    * returned.
    * 
    * @return Sorted list of the email addresses to verify or an empty list
    */
   public List<String> getMailsToVerify() {
      Set<String> primaryAndAdditionalMails = new HashSet<>();
      Set<String> lowVerificationMails = new HashSet<>();
      // Uses only the cached details; nothing is read from the database.
      Map<String, String> d = getDetails();
      String email = d.get("IZS-Email");
      // Addresses are trimmed and lowercased so they compare with verification entries regardless
      // of case.
      if (email != null && !(email = email.trim()).isEmpty())
         primaryAndAdditionalMails.add(email.toLowerCase(Locale.ENGLISH));
      for (Map.Entry<String, String> l : d.entrySet()) {
         String key = l.getKey();
         if (key.startsWith("IZS-AdditionalEmail")) {
            email = l.getValue().trim();
            if (!email.isEmpty())
               primaryAndAdditionalMails.add(email.toLowerCase(Locale.ENGLISH));
            continue;
         }
         // Check for verification attempts of 3 or more
         if (key.startsWith("IZS-EmailVerify")) {
            String emailV3 = l.getValue();
            int i1 = emailV3.indexOf(',');
            int i2 = emailV3.indexOf(',', i1 + 1);
            if (!(i1 > 0 && i2 > 0))
               continue;
            int attempts = -1;
            try {
               attempts = Integer.parseInt(emailV3.substring(i1 + 1, i2));
            } catch (Exception e1) {
               // DoNothing
            }
            // Entries at 3 or more attempts are done. An unparsable count stays -1 and counts as
            // pending.
            if (attempts >= 3)
               continue;
            lowVerificationMails.add(emailV3.substring(0, i1).trim().toLowerCase(Locale.ENGLISH));
         }
      }
      // Only pending addresses that are still the primary or an additional email remain. Example:
      // a pending entry for an address no longer in the details is dropped.
      lowVerificationMails.retainAll(primaryAndAdditionalMails);
      if (lowVerificationMails.isEmpty())
         return Collections.emptyList();
      // Sorted with an English Collator, so order follows language rules rather than character
      // codes.
      List<String> mails = new ArrayList<>(lowVerificationMails);

      // Sort the addresses
      Collections.sort(mails, Collator.getInstance(Locale.ENGLISH));
      return mails;
   }

   /**
    * Send mails containing links to verify the specified unverified mail
    * addresses to the verification URL.
    * 
    * Call setEmailVerified() to set the email address verified
    * 
    * @param mailArray Unverified mails array to send a mail. If null then
    *       the unverified mail addresses (where verification tries for an
    *       email address is less than 3) will be used
    * @param sender	MailSender or null if the default MailSender instance
    *          is to be used if the server is configured with one
    * @param mailSubject The mails Subject. The ${email} variable within
    *          the text will be substituted with the recipient email
    * @param fromMailAddress The FROM email address
    * @param bcc        Optional BCC email address to send the mail to or null
    * @param mailText   The Mail text. ${email} will be substituted with the
    *       recipient email address and ${url} will be replaced with
    *       the verification URL
    * @param extUrl If not null, use this URL for verification, otherwise
    *    the external web server base URL is used
    * @return The number of mails sent to unverified mail addresses
    */
   public int sendMailsToUnverifiedMailAddresses(List<String> mailArray,
         MailSender sender, String mailSubject, String fromMailAddress,
         String bcc, String mailText, String extUrl) throws NotFoundException, IOException, IllegalStateException, MessagingException {

      if (mailArray == null)
         mailArray = getMailsToVerify();
      // An empty list returns 0 before the server is needed.
      if (mailArray.isEmpty())
         return 0;
      // Send emails and exit
      ServerShell s = ServerShell.getInstance();
      // Server, base URL and sender are all checked before the first mail, so a missing one queues
      // nothing.
      if (s == null)
         throw new IllegalStateException("Server is not started");
      if (extUrl == null && (extUrl = s.getExternalWebServerBaseURL()) == null)
         throw new NotFoundException("Failed getting external web server base URL");
      if (sender == null)
         if ((sender = s.getDefaultMailSender()) == null)
            throw new NotFoundException("Failed getting default mail sender, server is not configured for one");

      for (String email : mailArray) {
         // Send verification mail to email
         String uri = s.getEmailVerificationURL(this, email, extUrl);
         // replace substitutes every ${email} and ${url} literally. mailSubject and mailText must
         // not be null.
         String subject = mailSubject.replace("${email}", email);
         String text = mailText.replace("${email}", email).replace("${url}", uri);
         Mail mail = sender.createMail();
         mail.setSubject(subject);
         mail.setFrom(fromMailAddress);
         mail.addDestination(email);
         if (bcc != null)
            mail.addBCC(bcc);
         mail.setText(text);
         mail.queue();
      }
      // Counts the list entries, so a duplicate in a caller's list is mailed and counted twice.
      return mailArray.size();
   }

   /**
    * Copies the IZS-Email detail and all user details that start with
    * IZS-AdditionalEmail or IZS-EmailVerify to the specified details map
    * 
    * @param details  User details Map
    * @return The number of differences
    */
   public int transferEmailDetails(Map<String, Object> details) {
      int differences = 0;
      // First transfer the email details here and update the results
      Map<String, String> emailDetails = new LinkedHashMap<>();
      Map<String, String> mine = this.details;
      if (mine != null) {
         // Email entries are collected under the lock on the cache map, then written to the target
         // outside it.
         synchronized (mine) {
            String s = mine.get("IZS-Email");
            // IZS-Email goes first, and the LinkedHashMap keeps that order when the entries are
            // written out.
            if (s != null)
               emailDetails.put("IZS-Email", s);

            for (Entry<String, String> e : mine.entrySet()) {
               String key = e.getKey();
               if (key.startsWith("IZS-AdditionalEmail") || key.startsWith("IZS-EmailVerify"))
                  emailDetails.put(key, e.getValue());
            }
         }
         for (Entry<String, String> e : emailDetails.entrySet()) {
            // Increase differences for changed or new email details
            Object old = details.put(e.getKey(), e.getValue());
            // Counts new keys and changed values; an equal value adds nothing.
            if (!e.getValue().equals(old))
               ++differences;
         }
      }

      // Remove all old email details that do not exist for the current user
      if (!emailDetails.containsKey("IZS-Email")) {
         // Increase differences for removal of email detail value
         if (details.remove("IZS-Email") != null)
            ++differences;
      }
      // With no cached details, every email detail in the target is removed and counted. The
      // target's iterator must support remove. Example: the target holds IZS-Email and
      // IZS-AdditionalEmail1; this user holds the same IZS-Email plus IZS-EmailVerify1. That is 1
      // new plus 1 removed, giving 2.
      for (Iterator<Entry<String, Object>> it = details.entrySet().iterator(); it.hasNext();) {
         Map.Entry<String, Object> e = it.next();
         String key = e.getKey();
         if (key.startsWith("IZS-AdditionalEmail") || key.startsWith("IZS-EmailVerify")) {
            if (!emailDetails.containsKey(key)) {
               it.remove();
               // Increase differences for removal of IZS-AdditionalEmail*
               // or IZS-EmailVerify* detail
               ++differences;
            }
         }
      }
      return differences;
   }
}
