package com.galvedor.server.user;

import com.galvedor.SessionInfo;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.server.ServerShell;
import com.galvedor.server.client.ClientParams;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.user.SessionUserIdentifier;
import com.galvedor.user.UserIdentifier;

import java.util.LinkedHashMap;

/**
 * The application sessions of one user in one application (a login session). Each application session
 * has a session ID, unique within the login session, that a client gives to connect to it again. The
 * login session is removed from the active user sessions when its last application session is disposed of.
 */
public class UserSessions
{
  /**
   * The session ID requesting the newest application session.
   */
  private static final String NEWEST_SESSION_ID = "-1";

  /**
   * The active user sessions this login session belongs to.
   */
  private final ActiveUserSessions activeUserSessions;

  /**
   * The user.
   */
  public final SessionUserIdentifier userIdentifier;

  /**
   * The application ID.
   */
  public final String appID;

  /**
   * The application sessions keyed by session ID, the oldest first; guarded by the active user sessions.
   */
  private final LinkedHashMap<String, AppSessionGyro> appSessions = new LinkedHashMap<String, AppSessionGyro>();

  /**
   * Counter giving the session IDs.
   */
  private int sessionCounter;

  /**
   * Creates an empty login session.
   *
   * @param activeUserSessions
   *        The active user sessions of the server.
   * @param userIdentifier
   *        The user.
   * @param appID
   *        The application ID.
   */
  public UserSessions(ActiveUserSessions activeUserSessions, SessionUserIdentifier userIdentifier, String appID)
  {
    this.activeUserSessions = activeUserSessions;
    this.userIdentifier = userIdentifier;
    this.appID = appID;
  }

  /**
   * Returns the application ID.
   *
   * @return The application ID.
   */
  public String getAppID()
  {
    return appID;
  }

  /**
   * Returns the user.
   *
   * @return The user identifier.
   */
  public UserIdentifier getUserIdentifier()
  {
    return userIdentifier;
  }

  /**
   * Creates a new application session in this login session. Called with the active user sessions
   * locked.
   *
   * @param serverShell
   *        The server shell holding the applications.
   * @param sessionInfo
   *        The session information of the new application session.
   * @param clientParams
   *        Data from the client's remote connection.
   * @param authenticatedUser
   *        The authenticated user, or null.
   * @return The new application session.
   */
  public AppSessionGyro createAppSession(ServerShell serverShell, SessionInfo sessionInfo, ClientParams clientParams,
    AuthenticatedUser authenticatedUser)
  {
    String sessionID;
    synchronized (activeUserSessions)
    {
      sessionID = Integer.toString(++sessionCounter);
    }

    // The client now refers to the new application session by its session ID
    SessionUserIdentifier sessionUserIdentifier = clientParams.assignSessionID(sessionID);
    sessionInfo.user = sessionUserIdentifier;

    AppSessionGyro appSession = new AppSessionGyro(serverShell, clientParams.app, sessionInfo, sessionUserIdentifier,
      authenticatedUser);

    synchronized (activeUserSessions)
    {
      appSessions.put(sessionID, appSession);
    }
    activeUserSessions.addSession();

    appSession.addDisposeListener(this::onAppSessionDisposed);
    return appSession;
  }

  /**
   * Removes a disposed application session; the login session is removed from the active user sessions
   * with its last application session.
   *
   * @param appSession
   *        The disposed application session.
   */
  private void onAppSessionDisposed(IAppSessionGyro appSession)
  {
    synchronized (activeUserSessions)
    {
      if (!appSessions.values().remove(appSession))
      {
        return;
      }
      activeUserSessions.removeSession(this, appSessions.isEmpty());
    }
  }

  /**
   * Returns the application session with a session ID.
   *
   * @param sessionID
   *        The session ID, "-1" for the newest application session.
   * @return The application session, or null if none has the session ID.
   */
  public AppSessionGyro getAppSessionGyro(String sessionID)
  {
    if (sessionID == null || sessionID.isEmpty())
    {
      return null;
    }

    synchronized (activeUserSessions)
    {
      if (NEWEST_SESSION_ID.equals(sessionID))
      {
        AppSessionGyro newest = null;
        for (AppSessionGyro appSession : appSessions.values())
        {
          if (!appSession.isDisposed())
          {
            newest = appSession;
          }
        }
        return newest;
      }

      AppSessionGyro appSession = appSessions.get(sessionID);
      return appSession != null && !appSession.isDisposed() ? appSession : null;
    }
  }

  /**
   * Returns the session IDs of the application sessions, the oldest first.
   *
   * @return The session IDs.
   */
  public String[] getSessionIDs()
  {
    synchronized (activeUserSessions)
    {
      return appSessions.keySet().toArray(new String[appSessions.size()]);
    }
  }

  /**
   * Returns true if an application session has the session ID.
   *
   * @param sessionID
   *        The session ID.
   * @return True if the session ID is active.
   */
  public boolean hasSessionID(String sessionID)
  {
    synchronized (activeUserSessions)
    {
      return appSessions.containsKey(sessionID);
    }
  }

  @Override
  public String toString()
  {
    return "UserSessions[user=" + userIdentifier.getUserID() + ", app=" + appID + ", sessions=" + appSessions.keySet() + "]";
  }
}
