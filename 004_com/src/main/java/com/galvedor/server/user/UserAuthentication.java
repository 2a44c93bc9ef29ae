package com.galvedor.server.user;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.comm.oauth.AuthenticationProvider;
import com.galvedor.geo.DeviceLocation;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.geo.UserLocationHistory;
import com.galvedor.user.AuthenticatedUserProvider;
import com.galvedor.user.IAuthenticatedUserProvider;
import com.galvedor.user.SigninResult;
import com.galvedor.user.UserException;
import com.galvedor.user.UserIdentifier;
import com.galvedor.user.UserLocaleString;
import com.galvedor.user.geo.UserLocation;
import com.galvedor.virtual.VirtualThreads;

import java.lang.ref.WeakReference;
import java.security.spec.InvalidKeySpecException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** User authentication services within the server.
 * This is the implementation of the {@link IAuthenticatedUserProvider}.
 * <p>
 * Users who fail to sign in repeatedly must wait before retrying,
 * and are disabled after too many invalid logins.
 * <p>
 * Users and their associated {@link com.galvedor.server.user.AuthenticatedUser}
 * instances are cached via the {@link java.lang.ref.WeakReference} class.
 * <p>
 * Users are authenticated via the {@link #validateUser} methods.
 * @see AuthenticatedUser
 */
public final class UserAuthentication implements IAuthenticatedUserProvider {

    /** Consecutive pairs of a failed login count and the time to wait
     * in milliseconds once that count is reached. The first matching
     * pair applies; a negative time disables the user.
     */
    private static int[] lockoutRules = {
        /* failed logins reached:   time to wait: */
        15,   -15*60*1000,   /* 15 or more: the user is disabled */
        12,    10*60*1000,   /* 12 or more: 10 mins */
        10,     5*60*1000,   /* 10 or more: 5 mins */
         6,     1*60*1000,   /* 6 or more: 1 min */
         4,         30*1000, /* 4 or more: 30 secs */
         3,         10*1000  /* 3 or more: 10 secs */
    };

    /** The instance within the server which allows user authentication support.
     */
    private static final UserAuthentication instance = new UserAuthentication();

    static {
        // This must stay below the instance field: static initialisers run in text order, so
        // moving it above would register null as the provider.
        AuthenticatedUserProvider.setInstance(instance);
    }

    /** Returns the one instance of a {@link UserAuthentication} object as the
     * {@link IAuthenticatedUserProvider}.
     */
    public static UserAuthentication getInstance() {
        return instance;
    }

    /** Verifies the specified hashed password string is valid.
     * A hash of an external sign-in must name a supported provider.
     */
    public static void validateHashPW(String hashPW) {
        if (hashPW == null)
            throw new NullPointerException("hashPW is null");
        else if (hashPW.isEmpty())
            throw new IllegalArgumentException("hashPW is empty");
        else if (hashPW.startsWith("EXT:")) {
            int len = hashPW.length();
            // External hashes must be at least 10 characters long, counting the "EXT:" prefix.
            if (len < 10)
                throw new IllegalArgumentException("hashPW length too short");
            // The provider name runs from after "EXT:" to the next colon. For example,
            // "EXT:abc:xyz" gives pos 7 and the provider "abc".
            int pos = hashPW.indexOf(':', 4);
            // A hash that ends right after the provider's colon has no provider ID.
            if (pos+1 == len)
                throw new IllegalArgumentException("hashPW external Sign In Provider ID not specified");
            String providerName = hashPW.substring(4, pos);
            boolean supported = false;
            for (AuthenticationProvider provider : AuthenticationProvider.values()) {
                // Provider names match regardless of case.
                if (provider.providerName.equalsIgnoreCase(providerName)) {
                    supported = true;
                    break;
                }
            }
            if (!supported)
                throw new IllegalArgumentException("Provider \"" + providerName + "\" is not supported");
        }
        // Every hash, external or not, must also pass the hasher's format check.
        PasswordHasher.checkHashFormat(hashPW);
    }

    /** The performer of all hashing of user ID's and passwords. */
    private final PasswordHasher passwordHasher;
    /** Indexes all users by name. */
    private final HashMap<String,WeakReference<AuthenticatedUser>> usersByName = new HashMap<>();
    /** Indexes all users by the lower case form of their name. */
    private final HashMap<String,WeakReference<AuthenticatedUser>> usersByLowerName = new HashMap<>();
    /** Indexes all users by their identifier from the host database. */
    private final HashMap<Long,WeakReference<AuthenticatedUser>> usersById = new HashMap<>();
    /** Used to help synchronize user caches. */
    private final Object cacheLock = usersByName;
    /** Users who went through sign-in validation recently; kept until
     * they have not been accessed for a week. */
    private final Set<AuthenticatedUser> activeUsers = ConcurrentHashMap.newKeySet();

    private UserAuthentication() {
        passwordHasher = new PasswordHasher();
        // The cleanup thread starts with the singleton, so it exists as soon as the class is
        // loaded.
        VirtualThreads.getVirtualThreads().startThread(cleanupTask, "CleanupInactiveUsers", 1);
    }

    @Override
    public List<UserLocation> getUserLocations() {
        List<UserLocation> locations = new ArrayList<>();
        // The lock guards all three HashMaps, which are not thread-safe themselves. Collected
        // entries are skipped but not removed.
        synchronized (cacheLock) {
            for (WeakReference<AuthenticatedUser> ref : usersById.values()) {
                AuthenticatedUser auser = ref.get();
                if (auser != null) {
                    UserLocationHistory locationHistory = auser.getLocationHistory();
                    if (locationHistory != null) {
                        DeviceLocation location = locationHistory.getLatestLocation();
                        if (location != null) {
                            UserLocation loc = new UserLocation(auser, location);
                            locations.add(loc);
                        }
                    }
                }
            }
        }
        return locations;
    }

    /** Determines if a user name is free to be registered.
     * @throws UserException if the database could not determine.
     */
    public boolean isUserNameFree(String userName) throws UserException {
        try {
            this.getUser(userName);
            return false;
        } catch (NotFoundException exc1) {
            // A NotFoundException with a cause is treated as a database failure. Without a cause
            // the name is taken as absent and therefore free.
            if (exc1.getCause() != null) {
                // The user could not be looked up due to a system error:
                String msg = "Retrieval of user name \"" +userName+ "\" in database failed";
                ILog.SEVERE(this.getClass(), msg, exc1.getCause());
                UserIdentifier userID = new UserIdentifier(userName, "-");
                throw new UserException(userID, msg, exc1.getCause());
            }
            return true;
        }
    }

    @Override
    public AuthenticatedUser getUser(String userName) throws NotFoundException {
        String trimmedName = userName.trim();
        // The ENGLISH locale keeps lower-casing independent of the server's default locale, so
        // cache keys match info.userNameLower across hosts.
        String lowerName = trimmedName.toLowerCase(Locale.ENGLISH);
        WeakReference<AuthenticatedUser> rauserName = null;
        synchronized (cacheLock) {
            // The lower-case index is tried first so that any casing of the name finds the same
            // cached user.
            rauserName = this.usersByLowerName.get(lowerName);
            if (rauserName == null) {
                rauserName = this.usersByName.get(trimmedName);
            }
        }
        // The weak reference may already have been cleared by the collector, which counts as a
        // cache miss.
        AuthenticatedUser auser = (rauserName != null) ? rauserName.get() : null;
        if (auser == null) {
            // User is not cached or has been collected, load from the database:
            Connection conn = null;
            BasicUserInfo info = null;
            try {
                conn = DBUtilities.getPooledConnection();
                info = BasicUserInfo.newBasicUserInfo(conn, trimmedName, true);
                try {
                    // Failure to commit this read-only lookup does not affect the loaded data, so
                    // it is ignored.
                    conn.commit();
                } catch (SQLException exc1) {
                    // Ignored
                    }
            } catch (SQLException exc1) {
                if (conn != null) {
                    try {
                        conn.rollback();
                    } catch (SQLException exc2) {
                        ILog.SEVERE(this.getClass(), "Failed rollback", exc2);
                    }
                }
                String msg = "Retrieval of user name \"" +trimmedName+ "\" in database failed";
                ILog.SEVERE(this.getClass(), msg, exc1);
                throw new NotFoundException(msg, exc1);
            } finally {
                if (conn != null) {
                    try {
                        conn.close();
                    } catch (SQLException exc2) {
                        ILog.SEVERE(this.getClass(), "Failed closing connection", exc2);
                    }
                }
            }
            auser = new AuthenticatedUser(info);
            WeakReference<AuthenticatedUser> rauser = new WeakReference<>(auser);
            // Add the user to the cache:
            synchronized (cacheLock) {
                this.usersByName.put(trimmedName, rauser);
                this.usersByLowerName.put(info.userNameLower, rauser);
                // A user loaded concurrently elsewhere is overwritten here, and the last put wins
                // for each key.
                this.usersById.put(info.id, rauser);
            }
        }
        return auser;
    }

    /** Gets an authenticated user given their email address and caches it
     * by user name and user ID.
     * @throws NotFoundException if the retrieval of the user by email address
     * from the database failed or the email does not exist.
     */
    public AuthenticatedUser getUserFromEmail(String email) throws NotFoundException {
        try {
        try (Connection conn = DBUtilities.getPooledConnection()) {
            BasicUserInfo info = BasicUserInfo.newBasicUserInfoFromEmail(conn, email);
            try {
                conn.commit();
            } catch (SQLException exc1) {
                // Ignored
                }
            AuthenticatedUser auser = new AuthenticatedUser(info);
            WeakReference<AuthenticatedUser> rauser = new WeakReference<>(auser);
            // Add the user to the cache:
            synchronized (this.cacheLock) {
                // An email lookup always goes to the database. The result is cached under the
                // stored name, so later name lookups can hit it.
                this.usersByName.put(info.userName, rauser);
                this.usersByLowerName.put(info.userNameLower, rauser);
                this.usersById.put(info.id, rauser);
            }
            return auser;
        }
        } catch (SQLException exc1) {
            String msg = "Retrieval of user from email address \"" +email+ "\" in database failed";
            ILog.SEVERE(this.getClass(), msg, exc1);
            throw new NotFoundException(msg, exc1);
        }
    }

    /** Loads the user by name using the specified connection and caches it. */
    public AuthenticatedUser getUser(Connection conn, String userName) throws NotFoundException, SQLException {
        String trimmedName = userName.trim();
        BasicUserInfo info = BasicUserInfo.newBasicUserInfo(conn, trimmedName, true);
        try {
            conn.commit();
        } catch (SQLException exc1) {
            // Ignored
            }
        AuthenticatedUser auser = new AuthenticatedUser(info);
        WeakReference<AuthenticatedUser> rauser = new WeakReference<>(auser);
            // Add the user to the cache:
        synchronized (cacheLock) {
            this.usersByName.put(trimmedName, rauser);
            this.usersByLowerName.put(info.userNameLower, rauser);
            this.usersById.put(info.id, rauser);
        }
        return auser;
    }

    /** Loads the user by name using the specified connection and checks the password.
     * @param password The password, either equal to the user's password hash
     * or verified against it together with the user name. May not be {@code null}.
     * @return The authenticated user if the password matches,
     * else {@code null}.
     */
    public AuthenticatedUser getUser(Connection conn, String userName, String password)
            throws NotFoundException, SQLException {
        Objects.requireNonNull(password);
        AuthenticatedUser auser = this.getUser(conn, userName);
        if (auser != null) {
            BasicUserInfo info = auser.getBasicUserInfo();
            String hashpw = info.getPasswordHash();
            // A password equal to the stored hash is accepted directly. Otherwise it is verified
            // with the name as given, trimmed only inside the nested load.
            if (password.equals(hashpw) || getInstance().passwordHasher.verifyPassword(userName, password, hashpw)) {
                return auser;
            }
        }
        return null;
    }

    @Override
    public AuthenticatedUser getUser(long userID) throws NotFoundException {
        WeakReference<AuthenticatedUser> rauserID = null;
        synchronized (cacheLock) {
            rauserID = this.usersById.get(userID);
        }
        AuthenticatedUser auser = (rauserID != null) ? rauserID.get() : null;
        if (auser == null) {
            // User is not cached or has been collected, load from the database:
            try {
            try (Connection conn = DBUtilities.getPooledConnection()) {
            // A cache miss loads through the connection variant, which also re-caches the user
            // under name, lower name and ID.
            return getUser(conn, userID);
            }
            } catch (SQLException exc1) {
                String msg = "Retrieval of user ID \"" +userID+ "\" in database failed";
                ILog.SEVERE(this.getClass(), msg, exc1);
                throw new NotFoundException(msg, exc1);
            }
        }
        return auser;
    }

    /** Loads the user by ID using the specified connection and caches it.
     */
    public AuthenticatedUser getUser(Connection conn, long userID)
            throws NotFoundException, SQLException {
        BasicUserInfo info = BasicUserInfo.newBasicUserInfo(conn, userID);
        try {
            conn.commit();
        } catch (SQLException exc1) {
            // Ignored
            }
        AuthenticatedUser auser = new AuthenticatedUser(info);
        WeakReference<AuthenticatedUser> rauser = new WeakReference<>(auser);
            // Add the user to the cache:
        synchronized (cacheLock) {
            this.usersByName.put(info.userName, rauser);
            this.usersByLowerName.put(info.userNameLower, rauser);
            // The ID passed in is the key, rather than info.id.
            this.usersById.put(userID, rauser);
        }
        return auser;
    }

    /** Validates the user for the application with the specified ID.
     * No application is used when the ID is {@code null} or the developer
     * registration ID.
     */
    public final UserAuthenticationInfo validateUser(UserIdentifier userID, String appID, String password) {
        return validateUser(userID, appID, password, false);
    }

    /** Validates the user for the application with the specified ID, as {@link #validateUser(UserIdentifier, String, String)}.
     * @param activeSession {@code true} for the user of an active login
     * session of the application: the password is not checked.
     */
    final UserAuthenticationInfo validateUser(UserIdentifier userID, String appID, String password, boolean activeSession) {
        AppFactory afactory = null;
        // The developer registration ID is treated like a null ID: no application is used, so
        // failed logins are neither counted nor locked out.
        if (appID != null && !appID.equals("*DeveloperRegistration*")) {
            ServerShell server = ServerShell.getInstance();
            if (server == null)
                return new UserAuthenticationInfo(SigninResult.SERVER_NOT_STARTED);
            else
                afactory = server.getApplication(appID);
            // An unknown application ID is rejected before any user lookup.
            if (afactory == null)
                return new UserAuthenticationInfo(SigninResult.APP_ID_NOT_FOUND);
        }
        return this.validateUser(userID, afactory, password, activeSession);
    }


    /** Validates the user's credentials against the database.
     * @param appFactory The application signed in to. If {@code null},
     * failed logins are neither counted nor locked out.
     * @param password The password the end user has entered, or {@code null}
     * to use the password of the user identifier. An empty string is
     * rejected as an invalid password.
     */
    public final UserAuthenticationInfo validateUser(UserIdentifier userID, AppFactory appFactory, String password) {
        return validateUser(userID, appFactory, password, false);
    }

    private UserAuthenticationInfo validateUser(UserIdentifier userID, AppFactory appFactory, String password, boolean activeSession) {
        ServerShell server = ServerShell.getInstance();
        if (server == null)
            return new UserAuthenticationInfo(SigninResult.SERVER_NOT_STARTED);
        switch (server.getState()) {
            case STARTED:
                // Both switches must allow login. Otherwise SERVER_LOGIN_DISABLED is returned, and
                // that return keeps the STARTED case from falling through.
                if (server.isUserLoginEnabled() && server.isUserLoginPermittedNow()) {
                    String userName = userID.getUserID().trim();
                    // An explicit password overrides the one carried by the identifier. If both
                    // are null the result is SUCCESS_NOT_SIGNED_IN and the database is never
                    // touched.
                    String newPassword = (password != null) ? password : userID.getPassword();
                    if (newPassword == null)
                        return new UserAuthenticationInfo(SigninResult.SUCCESS_NOT_SIGNED_IN);
                    else
                        newPassword = newPassword.trim();
                    Connection conn = null;
                    BasicUserInfo info = null;
                    try {
                        conn = DBUtilities.getPooledConnection();
                        info = BasicUserInfo.newBasicUserInfo(conn, userName, true);
                        // The stored name replaces the typed one so that the hash is verified and
                        // recomputed with the exact case it was created with.
                        userName = info.userName;  // Make sure assign the correct case sensitive name
                        boolean exempt = false;
                        boolean exempt2 = false;
                        AuthenticatedUser auser = null;
                        // The lookup and insert share one lock so that concurrent sign-ins of the
                        // same user end up sharing one cached instance.
                        synchronized (cacheLock) {
                            WeakReference<AuthenticatedUser> rauser = this.usersByLowerName.get(info.userNameLower);
                            if (rauser == null) {
                                rauser = this.usersByName.get(userName);
                            }
                            auser = (rauser != null) ? rauser.get() : null;
                            if (auser == null) {
                                auser = new AuthenticatedUser(info);
                                rauser = new WeakReference<>(auser);
                                this.usersByName.put(userName, rauser);
                                this.usersByLowerName.put(info.userNameLower, rauser);
                                this.usersById.put(info.id, rauser);
                            }
                        }
                        // The fresh database row replaces the cached info so that fail counts and
                        // hashes are current even when the user came from the cache.
                        auser.setBasicUserInfo(info);
                        // Keep track of the user as recently active:
                        activeUsers.add(auser);
                        UserLocaleString disablerReason = info.getDisabledReason();
                        if (disablerReason != null) {
                            String msg = "Rejected disabled user access, reason: " + disablerReason.english;
                            ILog.WARNING(this.getClass(), msg, "User = " + userID);
                            // An attempt by a disabled user is still recorded as a failed login
                            // and is committed before returning.
                            info.updateFailedLogin(conn, null);
                            conn.commit();
                            conn.close();
                            conn = null;
                            return new UserAuthenticationInfo(SigninResult.USER_DISABLED, auser);
                        }
                        long failCount = info.getFailCount();
                        long lastError = info.getLastFail();
                        // A lastError of 0 means no recorded failure. Without an application no
                        // lockout applies, which keeps developer registration and other app-less
                        // checks out of the counting.
                        if (lastError != 0 && null != appFactory) {
                            // User has failed to login before now. Disable the user
                            // or reject immediately if the user is locked-out
                            // and has not waited long enough:
                            int earliestRetry = 0;
                            // The rules must stay in descending count order because the first
                            // match wins. For example, failCount 11 skips 15 and 12, matches 10,
                            // and waits 5 minutes.
                            for (int i = 0, count = lockoutRules.length; i < count; i+=2) {
                                if (failCount >= lockoutRules[i]) {
                                    earliestRetry = lockoutRules[i+1];
                                    // A negative time marks the disabling rule. The user is
                                    // disabled and the reason is stored, not merely delayed.
                                    if (earliestRetry < 0) {
                                        if (failCount+1 > lockoutRules[i]) {
                                            info.updateFailedLogin(conn, "Too many invalid logins");
                                            conn.commit();
                                            conn.close();
                                            conn = null;
                                            return new UserAuthenticationInfo(SigninResult.USER_DISABLED, auser);
                                        }
                                        exempt = true;
                                        exempt2 = failCount > lockoutRules[i];
                                    }
                                    break;
                                }
                            }
                            if (earliestRetry != 0) {
                                // The wait counts from the last failure. With failCount 7 the rule
                                // for 6 applies, so nextTry is lastError + 60000 and the user may
                                // retry once 60 seconds have passed.
                                long nextTry = lastError + Math.abs(earliestRetry);
                                long timeToWait = nextTry - System.currentTimeMillis();
                                // A wait of exactly zero still rejects. The attempt is refused
                                // before any password check, so it neither counts as a failure nor
                                // resets the count.
                                if (timeToWait >= 0) {
                                    conn.commit();
                                    conn.close();
                                    conn = null;
                                    String msg = "Rejected user due to too many failed logins. User must wait an additional " +timeToWait+ " milliseconds";
                                    if (exempt) {
                                        ILog.WARNING(this.getClass(), msg +". Upon next failed login, the user will be disabled", "User = " +userID);
                                        return new UserAuthenticationInfo(SigninResult.TOO_MANY_INVALID_LOGINS_RETRY_LATER_NEXT_TIME_DISABLE, auser);
                                    } else {
                                        ILog.WARNING(this.getClass(), msg, "User = " +userID);
                                        return new UserAuthenticationInfo(SigninResult.TOO_MANY_INVALID_LOGINS_RETRY_LATER, auser);
                                    }
                                }
                            }
                        }
                        // The password check is skipped here, but the disabled and lockout checks
                        // above have already run.
                        if (activeSession) {
                            // The user of an active login session signs in without a password check:
                            conn.commit();
                            conn.close();
                            conn = null;
                            return new UserAuthenticationInfo(info.mustChangePassword() ? SigninResult.SUCCESS_CHANGE_PASSWORD : SigninResult.SUCCESS, auser);
                        } else if (newPassword.isEmpty()) {
                            conn.commit();
                            conn.close();
                            conn = null;
                            SigninResult ret = exempt2 ? SigninResult.INVALID_PASSWORD_NEXT_ATTEMPT_WILL_DISABLE : SigninResult.INVALID_PASSWORD;
                            ILog.WARNING(this.getClass(), ret.englishMessage, "User = " + userID);
                            return new UserAuthenticationInfo(ret, auser);
                        }
                        String hashPW = info.getPasswordHash();
                        // Hashes of external sign-ins are not verified against the entered
                        // password here.
                        boolean passwordValid = hashPW.startsWith("EXT:");
                        if (passwordValid || passwordHasher.verifyPassword(userName, newPassword, hashPW)) {
                            String newMorePowerfulHashPW = null;
                            // On success the stored hash is upgraded when needed. If hashing
                            // fails, null is passed and the login still succeeds with the old
                            // hash.
                            if (info.needsNewHashedPassword()) {
                                try {
                                    newMorePowerfulHashPW = passwordHasher.hashPassword(userName, newPassword);
                                } catch (InvalidKeySpecException exc) {
                                    // Highly improbable
                                    ILog.SEVERE(this.getClass(), "Failed new hashed password: user = " + userID, exc);
                                    }
                            }
                            info.updateSuccessfulLogin(conn, newMorePowerfulHashPW);
                            conn.commit();
                            conn.close();
                            conn = null;
                            if (null != appFactory) {
                                ILog.INFO(this.getClass(), "Accepted user credentials for application ID \"" +appFactory.getAppID()+"\": user = " +userID);
                            }
                            return new UserAuthenticationInfo(info.mustChangePassword() ? SigninResult.SUCCESS_CHANGE_PASSWORD : SigninResult.SUCCESS, auser);
                        }
                        // A failure is counted only when an application is involved, matching the
                        // lockout rule above.
                        if (null != appFactory)
                            info.updateFailedLogin(conn, null);
                        conn.commit();
                        conn.close();
                        conn = null;
                        SigninResult ret = exempt2 ? SigninResult.INVALID_PASSWORD_NEXT_ATTEMPT_WILL_DISABLE : SigninResult.INVALID_PASSWORD;
                        if (null != appFactory) {
                            ILog.WARNING(this.getClass(), ret.englishMessage, "User = " +userID, "Total number of failed attempts = " +(info.getFailCount()+1));
                        }
                        return new UserAuthenticationInfo(ret, auser);
                    } catch (NotFoundException exc1) {
                        // Drop any cache entries left for the user:
                        synchronized (cacheLock) {
                            // The user does not exist, so entries under the typed name are
                            // dropped. Entries under the stored name and ID are dropped only if
                            // the row was read before the failure.
                            this.usersByName.remove(userName);
                            this.usersByLowerName.remove(userName.toLowerCase(Locale.ENGLISH));
                            if (info != null) {
                                this.usersByLowerName.remove(info.userNameLower);
                                this.usersById.remove(info.id);
                            }
                        }
                        return new UserAuthenticationInfo(SigninResult.INVALID_USER);
                    } catch (SQLException exc1) {
                        String msg = "Retrieval of user name \"" +userName+ "\" in database failed";
                        ILog.SEVERE(this.getClass(), msg, exc1);
                        return new UserAuthenticationInfo(SigninResult.SYSTEM_FAILURE);
                    } finally {
                        // A connection is still open here only if an exception escaped before a
                        // commit. The rollback discards any pending failed-login or success
                        // updates.
                        if (conn != null) {
                            try {
                                conn.rollback();
                            } catch (SQLException exc1) {
                                ILog.SEVERE(this.getClass(), "Failed database rollback", exc1);
                            }
                            try {
                                conn.close();
                            } catch (SQLException exc1) {
                                ILog.SEVERE(this.getClass(), "Failed cloosing connection", exc1);
                            }
                        }
                    }
                } else {
                    return new UserAuthenticationInfo(SigninResult.SERVER_LOGIN_DISABLED);
                }
            case STARTING:
                return new UserAuthenticationInfo(SigninResult.SERVER_STARTING);
            case STOPPING:
                return new UserAuthenticationInfo(SigninResult.SERVER_STOPPING);
            case STOPPED:
                return new UserAuthenticationInfo(SigninResult.SERVER_STOPPED);
        }
        // Server states other than the four handled cases end here.
        return new UserAuthenticationInfo(SigninResult.SERVER_NOT_STARTED);
    }

    /** Creates a new password hash for the user name and password.
     */
    public final String createNewPasswordHash(String userName, String newPassword) {
        try {
            return this.passwordHasher.hashPassword(userName, newPassword);
        } catch (InvalidKeySpecException exc) {
            // Should never happen
            throw new InternalError("Invalid key to create new user '" +userName+ "' password", exc);
        }
    }

    /** Checks the old password against the user's password hash.
     * Only {@link BasicUserInfo} and {@link AuthenticatedUser} may call this.
     */
    public final boolean isOldPasswordMatching(BasicUserInfo basicUserInfo, String oldPassword) {
        // Throws an exception if the caller is not permitted:
        Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
        // getCallerClass is the class that called this method directly, so calls routed through
        // any other class are refused.
        if (!caller.equals(BasicUserInfo.class) && !caller.equals(AuthenticatedUser.class))
            throw new RuntimeException("iiziServer is not the caller");
        return this.passwordHasher.verifyPassword(basicUserInfo.userName, oldPassword, basicUserInfo.getPasswordHash());
    }

    /**
     * All three index entries are dropped together so that no lookup path keeps reaching the
     * removed user.
     */
    void removeFromCache(Connection conn, BasicUserInfo basicUserInfo) throws SQLException {
        synchronized (cacheLock) {
            this.usersByName.remove(basicUserInfo.userName);
            this.usersByLowerName.remove(basicUserInfo.userNameLower);
            this.usersById.remove(basicUserInfo.id);
        }
    }

    /** Task run at a periodic interval to drop users from the active set
     * who have not been accessed for a week.
     */
    private final Runnable cleanupTask = () -> {
        while (true) {
            try {
                // An interrupt only shortens one sleep. The loop never ends, so this thread runs
                // for the life of the server.
                Thread.sleep(6*60*1000); // Run every 6 minutes
            } catch (InterruptedException exc1) {
                // Ignored
            }
            boolean safelyRemovedAll = false;
            while (!safelyRemovedAll) {
                try {
                    safelyRemovedAll = true;
                    // Seven days is 7*24*60*60*1000 = 604,800,000 ms, which still fits in an int
                    // before the cast.
                    long maxInactivatedAccountInactivityRetentionPeriod = System.currentTimeMillis() - (long)(7*24*60*60*1000);
                    for (Iterator<AuthenticatedUser> iter = activeUsers.iterator(); iter.hasNext();) {
                        AuthenticatedUser auser = iter.next();
                        long lastAccessed = auser.getLastAccessedTime();
                        // Only users last accessed strictly more than a week ago are removed.
                        // Those removed from this set are no longer kept here, but their weak
                        // cache entries stay until collected.
                        if (maxInactivatedAccountInactivityRetentionPeriod > lastAccessed) {
                            iter.remove();
                        }
                    }
                } catch (ConcurrentModificationException exc1) {
                    safelyRemovedAll = false;
                }
            }
        }
    };

}
