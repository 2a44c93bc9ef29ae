package com.galvedor.server.user;

import com.galvedor.SessionInfo;
import com.galvedor.SystemConfig;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.app.prop.ModuleProjectPropCnr;
import com.galvedor.server.client.ClientParams;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.prop.ServerConfigEnvProps;
import com.galvedor.server.vsviewer.VSViewerParams;
import com.galvedor.user.SessionUserIdentifier;
import com.galvedor.user.UserException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

/**
 * Tracks the application sessions that are currently active for one server.
 *
 * <p>A login session is identified by a userID{@code
 * \t}appID pair. A user can have any number of application sessions below one
 * login session. The login session is removed from this collection when the
 * last application session below it is removed.
 *
 * <p>Internal access is synchronized on this collection or on the map of
 * application session counts.
 */
public class ActiveUserSessions
{
  //
  // Private constants, variables and data
  //

  /**
   * Used for debug tracing and information.
   */
  static final boolean developmentMode = SystemConfig.isDevelopmentMode;

  /**
   * All current user IDs
   */
  private final LinkedHashSet<String> currentUsers = new LinkedHashSet<String>();

  /**
   * Current active app session count
   */
  private int currentSessions;

  /**
   * Peak active app session count
   */
  private int peakSessions;

  /**
   * All active user sessions keyed by the userID\tappID string
   */
  private final LinkedHashMap<String, UserSessions> userSessionsByKey =
    new LinkedHashMap<String, UserSessions>();

  /**
   * For each active appID, the count of active user sessions for that appID
   * across all users.
   */
  private final HashMap<String, Integer> appSessionCounts =
    new HashMap<String, Integer>();

  /**
   * Peak user count
   */
  private int peakUsers;

  /**
   * Peak count of user sessions for a single appID
   */
  private int peakAppSessions;

  //
  // Public methods
  //

  /**
   * Returns the current number of currently logged in users.
   *
   * @return Current number of active users.
   */
  public int getCurrentUserCount()
  {
    return currentUsers.size();
  }

  /**
   * Returns the peak number of concurrent users for this server.
   *
   * @return Peak user count.
   */
  public int getPeakUserCount()
  {
    return peakUsers;
  }

  /**
   * Returns the current active size of this collection. This is the number of
   * app sessions across all users.
   *
   * @return Current app session count.
   */
  public int getCurrentSessionCount()
  {
    return currentSessions;
  }

  /**
   * Returns the peak number of concurrent app sessions for this server.
   *
   * @return Peak app session count.
   */
  public int getPeakSessionCount()
  {
    return peakSessions;
  }

  /**
   * Returns the number of application IDs that currently have active
   * sessions.
   *
   * @return Active appID count.
   */
  public int getCurrentAppSessionCount()
  {
    synchronized (appSessionCounts)
    {
      // This reads the number of appIDs with a count above zero, because zero counts are removed.
      return appSessionCounts.size();
    }
  }

  /**
   * Returns the peak number of user sessions for a single application ID.
   *
   * @return Peak app session count.
   */
  public int getPeakAppSessionCount()
  {
    return peakAppSessions;
  }

  /**
   * Returns an array of all active user sessions.
   *
   * @return The active user sessions.
   */
  public UserSessions[] getUserSessions()
  {
    synchronized (this)
    {
      // The array is a snapshot taken under the lock. Later changes to the collection do not
      // affect it.
      return userSessionsByKey.values().toArray(
        new UserSessions[userSessionsByKey.size()]);
    }
  }

  /**
   * Returns a list of all active user sessions, possibly filtered by an app ID
   * and/or user ID.
   * <p>
   * The implementation of this method is synchronized.
   *
   * @param appID
   *        Application ID, or null for none.
   * @param userID
   *        User ID, or null for none.
   * @return The list of user sessions.
   */
  public ArrayList<UserSessions> getUserSessions(String appID, String userID)
  {
    ArrayList<UserSessions> sessions = new ArrayList<UserSessions>();

    synchronized (this)
    {
      for (UserSessions entry : userSessionsByKey.values())
      {
        // A null filter matches every entry, so passing both as null returns all user sessions.
        if ((appID != null && !appID.equals(entry.getAppID()))
          || (userID != null && !userID.equals(entry.getUserIdentifier().getUserID())))
        {
          continue;
        }

        // App ID and user ID match, so return for this one
        sessions.add(entry);
      }
    }

    return sessions;
  }

  /**
   * If the user's client parameters match the information in the active user
   * sessions collection, the user has already been authenticated and the
   * return is the user's current authentication information. Otherwise,
   * the return value is null meaning that authentication is still needed.
   * <p>
   * The implementation of this method is synchronized.
   *
   * @param clientParams
   *        Data from client's remote connection.
   * @return User authentication information if the user has already logged in,
   * or null if the user needs to be authenticated.
   */
  public UserAuthenticationInfo getUserAuthentication(ClientParams clientParams)
  {
    String appID = clientParams.appID;
    // The key must be built as userID, tab, appID, the same as in addUser and removeSession. For
    // example, user "u1" and app "a1" give "u1\ta1".
    String key = clientParams.user.getUserID() + '\t' + appID;

    UserSessions userSessions;
    synchronized (this)
    {
      // Only the map lookup is done under the lock. The session ID check runs on the UserSessions
      // found, outside it.
      userSessions = userSessionsByKey.get(key);
    }

    if (userSessions == null)
    {
      return null;
    }

    // Return a value only if there is an active user session
    String sessionID = clientParams.user.getSessionID();
    // A null session ID never matches, so such a client must authenticate.
    if ((sessionID != null) && (userSessions.hasSessionID(sessionID)))
    {
      // Found a user login session, so return its authentication info
      return UserAuthentication.getInstance().validateUser(clientParams.user, appID, "", true);
    }
    return null;
  }

  /**
   * Returns the active application session for a VSViewer session.
   * <p>
   * The implementation of this method is synchronized.
   *
   * @param clientParams
   *        Parameters of the VSViewer request.
   * @return Returns null if no login session and application ID exist, or if
   *         no application session exists for the session ID.
   */
  public AppSessionGyro getUserAppSession(VSViewerParams clientParams)
  {
    // This key must match the one built in addUser.
    String key = clientParams.user.getUserID() + '\t' + clientParams.appID;
    UserSessions sessions;

    synchronized (this)
    {
      sessions = userSessionsByKey.get(key);
    }

    if (sessions == null)
    {
      return null;
    }

    // Return the application session for the session ID
    return sessions.getAppSessionGyro(clientParams.user.getSessionID());
  }

  /**
   * Adds a new user/application session to the active user sessions. This is
   * called in two situations.
   * <p>
   * First, when the user has logged in to the user application, it is called
   * when a new user session is needed.
   * <p>
   * Second, it is called to start a new application session in an existing
   * user session.
   * <p>
   * This method synchronizes on this instance.
   *
   * @param serverShell
   *        The server shell holding the applications.
   * @param sessionInfo
   *        Information about the session.
   * @param clientParams
   *        Data from client's remote connection.
   * @return The newly created and linked AppSessionGyro, or the existing one
   *         for the session ID.
   * @throws UserException
   *         If the application is not available, the user is not valid, or
   *         the requested session is not active.
   */
  public AppSessionGyro addUser(ServerShell serverShell, SessionInfo sessionInfo, ClientParams clientParams) throws UserException
  {
    //
    // Make sure the parameters are valid. The caller will handle the
    // exceptions.
    //
    SessionUserIdentifier sessionUserIdentifier = clientParams.user;
    String appID = clientParams.appID;
    String userID = sessionUserIdentifier.getUserID();
    String sessionID = sessionUserIdentifier.getSessionID();

    // Check that appID exists
    AppFactory appObj = serverShell.getApplication(appID);
    if (appObj == null)
    {
      throw new UserException(sessionUserIdentifier, "App ID " + appID
        + " not found");
    }

    // Check that application has finished loading its projects
    if (!appObj.areProjectsLoaded())
    {
      throw new UserException(sessionUserIdentifier, "App ID " + appID
        + " not loaded yet");
    }

    // Check that appID has a valid configuration environment
    ServerConfigEnvProps configEnv = appObj.getServerConfigEnvProps();
    if (configEnv == null)
    {
      throw new UserException(sessionUserIdentifier,
        "App environment failed");
    }

    boolean externalLogin = appObj.usesExternalLogin();
    boolean enableMultiSession = configEnv.isUserParallelSessionsAllowed();

    /*
     * The session ID is blanked if external login is used for the
     * application, or if parallel sessions for a user are not allowed by the
     * configuration environment.
     */
    boolean useUniqueSessionID = externalLogin || (!enableMultiSession);

    // With external login or no parallel sessions, the client's session ID is replaced by "". That
    // always selects the branch that creates a new application session, and a "-1" or any other ID
    // from the client is ignored.
    String useActiveSessionID = useUniqueSessionID ? "" : sessionID;

    // Key into the active user sessions collection
    String key = userID + '\t' + appID;

    UserSessions userSessions;
    UserAuthenticationInfo userAuth;

    // Validation, lookup, creation and insertion all happen under one lock. Two concurrent logins
    // for the same key therefore cannot both create a UserSessions.
    synchronized (this)
    {
      if (externalLogin)
      {
        userAuth = UserAuthenticationInfo.EXTERNAL_USER;
        if (developmentMode)
        {
          System.err.println(
            "ActiveUserSessions: external login for userID=" + userID + ", appID=" + appID);
        }
      }
      else
      {
        /*
         * Check the user's validity for the application. A returned
         * authentication that is marked unsuccessful is an error.
         */
        userAuth = UserAuthentication.getInstance().validateUser(sessionUserIdentifier, appID, null);
        if (!userAuth.result.isSuccessful())
        {
          // Nothing has been changed yet, so throwing here leaves the collection as it was.
          throw new UserException(sessionUserIdentifier, userAuth.result);
        }
      }

      boolean createdNewUser = false;

      /*
       * Get the existing user session, or create a new one. Exceptions thrown
       * by user session creation are handled by the method's caller.
       * A session ID of "-1" requests a new application session.
       */
      boolean forceNewAppSession = useActiveSessionID.equals("-1");
      // "-1" forces a new application session. An empty ID also creates one. Any other ID must
      // name an application session that already exists.
      userSessions = userSessionsByKey.get(key);
      if (userSessions == null)
      {
        // If required to match an existing app session, and didn't, then
        // an error.
        if (!forceNewAppSession && !useActiveSessionID.isEmpty())
        {
          throw new UserException(sessionUserIdentifier, "Application ID is not active");
        }

        // No active user session, so create a new user session.
        userSessions = new UserSessions(this, clientParams.user, appID);

        createdNewUser = true;
      }
      else
      {
        /*
         * With an empty session ID, a new application session is created in
         * the existing user session.
         */
        if (useActiveSessionID.isEmpty())
        {
          if (developmentMode)
          {
            System.err.println("ActiveUserSessions: found userID=" + userID
              + ", creating new AppSessionGyro for appID=" + appID);
          }
        }
        else
        {
          // Matching existing user session, so return its application session
          AppSessionGyro existingAppSession
            = userSessions.getAppSessionGyro(useActiveSessionID);
          if (existingAppSession != null)
          {
            if (developmentMode)
            {
              System.err.println("ActiveUserSessions: found existing AppSessionGyro for userID=" + userID
                + ", appID=" + appID);
            }
            // Returning an existing session creates nothing and changes no counts or peaks.
            return existingAppSession;
          }

          // A non-empty ID other than "-1" that matched no application session is an error. Only
          // "-1" falls through to create a new one.
          if (!forceNewAppSession)
          {
            // Found an existing user session, but the session ID is not active
            throw new UserException(sessionUserIdentifier, "Session ID for Application ID is not active");
          }

          if (developmentMode)
          {
            System.err.println("ActiveUserSessions: found userID=" + userID
              + ", creating new AppSessionGyro for appID=" + appID);
          }
        }
      }

      /*
       * New user session or not, create a new application session within the
       * user session.
       */
      if (developmentMode)
      {
        System.err.println("ActiveUserSessions: creating new userID=" + userID
          + ", creating new AppSessionGyro for appID=" + appID);
      }
      AppSessionGyro appSession = userSessions.createAppSession(serverShell,
        sessionInfo, clientParams, userAuth.getAuthenticatedUser());

      /*
       * If new user session, add it to the collection and update peaks.
       */
      if (createdNewUser)
      {
        // The collection, user set and per-appID count change only when a new user session was
        // created. A further application session in an existing user session leaves them as they
        // are.
        currentUsers.add(userID);

        userSessionsByKey.put(key, userSessions);

        peakUsers = Math.max(peakUsers, currentUsers.size());

        peakSessions = Math.max(peakSessions, userSessionsByKey.size());

        // Increase the count of active user sessions for the appID
        int newAppSessions;
        synchronized (appSessionCounts)
        {
          Integer currentSessions = appSessionCounts.get(appID);
          // This counts user sessions per appID, not application sessions. For example, two users
          // logged in to the same appID give a count of 2, however many application sessions each
          // has open.
          newAppSessions = currentSessions == null ? 1 : currentSessions + 1;
          appSessionCounts.put(appID, newAppSessions);
        }

        // Only the count update needs the appSessionCounts lock. The peak is guarded by the
        // enclosing lock on this instance.
        peakAppSessions = Math.max(peakAppSessions, newAppSessions);
      }

      return appSession;
    }
  }

  /**
   * Returns the {@link AppSessionGyro} for the session identified by the userID.
   * The return is null if the application is not found, has no module
   * projects, or any of its module projects uses external login.
   * @param serverShell
   *        The server shell holding the applications.
   * @param clientParams
   *        Data from client's remote connection.
   * @return The application session, or null.
   */
  public AppSessionGyro getAppSessionGyro(ServerShell serverShell, ClientParams clientParams)
  {
    SessionUserIdentifier sessionUserIdentifier = clientParams.user;
    String appID = clientParams.appID;

    // Check that appID exists
    final AppFactory appObj = serverShell.getApplication(appID);
    if (appObj == null)
    {
      return null;
    }

    final ModuleProjectPropCnr[] moduleProjects = appObj.getModuleProjects();
    // An application with no module projects yields no session.
    if (moduleProjects.length == 0)
    {
      return null;
    }

    // No session is returned if any module project uses external login
    for (ModuleProjectPropCnr module : moduleProjects)
    {
      // A single module project using external login is enough to return null.
      if (module.getSettings().isExternalLoginUsed())
      {
        return null;
      }
    }

    String userID = sessionUserIdentifier.getUserID();
    String sessionID = sessionUserIdentifier.getSessionID();
    String key = userID + '\t' + appID;

    // The lookup and the application session fetch are done under one lock.
    synchronized (this)
    {
      UserSessions userSessions = userSessionsByKey.get(key);
      return userSessions != null ? userSessions.getAppSessionGyro(sessionID) : null;
    }
  }

  /**
   * Called when the user of an application session has changed. Does nothing
   * in this implementation.
   *
   * @param currentSession
   *        The application session.
   */
  public void onAppSessionUserChanged(AppSessionGyro currentSession)
  {
  }

  /**
   * Increases the current active session count and updates the historical peak
   * session count.
   * <p>
   * The implementation of this method is synchronized.
   */
  synchronized void addSession()
  {
    // The pre-increment lets the peak include the session being added. For example, current 4 and
    // peak 4 become current 5 and peak 5.
    peakSessions = Math.max(peakSessions, ++currentSessions);
  }

  /**
   * Decreases the current active session count. If requested, the user
   * session is also removed from the active user sessions collection and the
   * active session count of its application ID is decreased.
   *
   * @param userSessions
   *        The user session.
   * @param isRemoveWholeUserSessions
   *        True to remove the user session from the collection.
   */
  void removeSession(UserSessions userSessions, boolean isRemoveWholeUserSessions)
  {
    String userID = userSessions.userIdentifier.getUserID();
    String appID = userSessions.appID;
    String key = userID + '\t' + appID;

    if (developmentMode)
    {
      System.err.println("ActiveUserSessions: all sessions disposed of, removing userID=" + userID
        + " with appID=" + appID);
    }

    if (isRemoveWholeUserSessions)
    {
      // Removing first, then testing hasUserSessions, keeps the removed entry out of the scan. The
      // same user ID can still have entries under other appIDs, so the user stays in currentUsers
      // until the last one goes.
      if (userSessionsByKey.remove(key) == null)
      {
        throw new InternalError("User session not found in the active sessions: AppID=" + appID
          + ", userID=" + userID);
      }

      if (!hasUserSessions(userID))
      {
        currentUsers.remove(userID);
      }

      // Decrease the count of active user sessions for the appID
      synchronized (appSessionCounts)
      {
        // The count is taken out and put back only when it stays above zero. An appID that reaches
        // zero leaves the map, so getCurrentAppSessionCount counts only appIDs in use. For
        // example, 3 becomes 2 and is put back, while 1 becomes 0 and stays removed.
        Integer currentSessions = appSessionCounts.remove(appID);
        if (currentSessions == null)
        {
          throw new InternalError("App ID for active app session not found: AppID=" + appID
            + ", userID=" + userID);
        }

        int newAppSessions = currentSessions - 1;
        if (newAppSessions < 0)
        {
          throw new InternalError("New decreased appID session count is negative, appID = " + appID);
        }
        else if (newAppSessions > 0)
        {
          appSessionCounts.put(appID, newAppSessions);
        }
      }
    }
    else
    {
      // The entry is not removed here, but it must still exist. A session for an unknown
      // userID/appID pair is an internal error.
      if (userSessionsByKey.get(key) == null)
      {
        throw new InternalError("User session not found in the active sessions: AppID=" + appID
          + ", userID=" + userID);
      }
    }

    synchronized (this)
    {
      // This check throws before decrementing, so currentSessions never drops below zero.
      if (currentSessions == 0)
      {
        throw new InternalError("User session count is already zero!");
      }

      --currentSessions;
    }
  }

  /**
   * Returns whether any active user session remains for the user ID. The
   * caller must synchronize on this instance.
   */
  private boolean hasUserSessions(String userID)
  {
    // This is a linear scan over all user sessions. The caller must hold the lock on this
    // instance.
    for (UserSessions entry : userSessionsByKey.values())
    {
      if (userID.equals(entry.getUserIdentifier().getUserID()))
      {
        return true;
      }
    }
    return false;
  }

}
