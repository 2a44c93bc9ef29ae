/*
 * Serves POST requests under the /iizi-push/ path for push notification clients. handle checks the
 * device UUID header and parses the body as a JSON object. It then picks one handler from the path
 * segment after the prefix. Each handler either writes a JSON reply through writeJsonResponse or
 * sends an HTTP error, and then returns true. Most handlers first resolve a public VAPID key, from
 * the system app when the app ID is empty or starts with "*", otherwise from the named
 * application's first module project, and fail with 410 when none is found. The user-facing calls
 * check Basic credentials against the user store through DBFunctions.
 */
package com.galvedor.server.push;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.Utilities;
import com.galvedor.comm.PortConfig;
import com.galvedor.prop.PushProps;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.app.SystemApp;
import com.galvedor.server.db.DBFunctions;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.server.user.UserAuthentication;
import com.galvedor.web.ICommonServletInterface;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Used as an ICommonServletInterface, so handle must return false without touching the response
 * when a request is not for this endpoint.
 */
public class PushNotificationHandler implements ICommonServletInterface {

    /**
     * Requests must start with this prefix, and the text after it selects the action in handle.
     */
    public final static String BASE_REQUEST_URI = "/iizi-push/";

    /**
     * The device UUID.
     */
    public final static String HEADER = "X-iizi";

    /**
     * Sent as the realm in the WWW-Authenticate header of every 401 reply, so clients know to
     * answer with Basic credentials.
     */
    public final static String AUTH_REALM = "Push Notifications";

    /**
     * This and the following action names are compared exactly and case-sensitively with
     * everything after BASE_REQUEST_URI, so a path with an extra segment such as "keys/x" matches
     * none of them.
     */
    public final static String KEYS = "keys";

    public final static String SUBSCRIPTION_COUNT = "count";

    public final static String GET_SUBSCRIPTIONS = "get_subs";

    public final static String RESET = "reset";

    public final static String SUBSCRIPTIONS_LIST = "list";

    public final static String SUBSCRIBE = "subscribe";

    public final static String UNSUBSCRIBE = "unsubscribe";

    public final static String PUSH = "push";

    /**
     * This and the following messages go out as the reason text of sendError, with status 410 for
     * missing keys or apps and 400 for bad subscription data.
     */
    public static final String APP_ID_NOT_FOUND = "App ID not found";

    public static final String SERVER_NO_KEYS = "Server is not configured for push notification";

    public static final String APP_ERR_NO_KEYS = "Application is not configured for push notification";

    public static final String NO_SUBSCRIPTIONS_ERR = "Missing subscriptions";

    public static final String INVALID_SUBSCRIPTION_ERR = "Invalid subscription";

    private static final int baseRequestUriLength;

    static {
        // Cached once so handle can strip the prefix without recomputing it; "/iizi-push/" is 11
        // characters, so "/iizi-push/keys" becomes "keys".
        baseRequestUriLength = BASE_REQUEST_URI.length();
    }

    /**
     * Used to look up applications by ID when a request names a specific app rather than the
     * system app.
     */
    private final ServerShell serverShell;

    /**
     * Shared by all requests on this instance and read only by handleGetSubscriptions to alternate
     * its "c" flag.
     */
    private int requestCounter;

    /**
     * Package-private, so instances are created inside this package with the shell whose
     * applications the handlers look up.
     */
    PushNotificationHandler(ServerShell serverShell) {
        this.serverShell = serverShell;
    }

    /**
     * Handles requests for the push notifications' service endpoint. If the request can be handled the method
     * completes the servlet response, and throws an {@link IOException} in the event of error.
     *
     * @param requestUri    The request URI, without the query part.
     * @param portConfig    The port configuration from where the request was received.
     * @param servletRequest  The original servlet request.
     * @param servletResponse The original servlet response.
     * @return True if the request was handled. False if the request was not handled, in which case the servlet response
     * is guaranteed not to be completed.
     * @throws ServletException In case of internal processing error.
     * @throws IOException      The request could not be handled and the servlet response has an error status, and may have data.
     */
    @Override
    public boolean handle(String requestUri, PortConfig portConfig, HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws ServletException, IOException {
        // Stays false for any request not handled here, so the caller can pass the request to
        // another handler.
        boolean result = false;

        // The length test also rejects the bare prefix "/iizi-push/", which has no action segment.
        if (requestUri.startsWith(BASE_REQUEST_URI) && (requestUri.length() > baseRequestUriLength)) {
            System.out.println("WS-Request = " + servletRequest.getRequestURL());
            // Non-POST methods fall through and return false, leaving the response untouched.
            if ("POST".equals(servletRequest.getMethod())) {
                String deviceUUID;
                // A missing device header completes the response with 400, so true is returned to
                // stop further handling.
                if ((deviceUUID = servletRequest.getHeader(HEADER)) == null) {
                    ILog.WARNING(this.getClass(), "REST push notification request " +
                            requestUri + " from " + servletRequest.getRemoteAddr() +
                            " does not specify the '" + HEADER + "' header for the Device ID");
                    servletResponse.sendError(HttpServletResponse.SC_BAD_REQUEST);
                    return true;
                }
                try {
                    // Called only to validate the header; the UUID object is dropped and the
                    // original string is passed on.
                    UUID.fromString(deviceUUID);
                } catch (IllegalArgumentException iae) {
                    ILog.WARNING(this.getClass(), "REST push notification request " +
                            requestUri + " from " + servletRequest.getRemoteAddr() +
                            " has an invalid '" + HEADER + "' header, invalid UUID: '" + deviceUUID + "'");
                    servletResponse.sendError(HttpServletResponse.SC_BAD_REQUEST);
                    return true;
                }
                JSONObject json;
                try {
                    // The whole body must be a single JSON object; any other content makes
                    // JSONTokener throw JSONException, which is caught below. try-with-resources
                    // closes the reader.
                    try (BufferedReader reader = servletRequest.getReader()) {
                        json = new JSONObject(new JSONTokener(reader));
                    }
                    Enumeration<String> eNames = servletRequest.getHeaderNames();
                    while (eNames.hasMoreElements()) {
                        String name = eNames.nextElement();
                        // Authorization headers are skipped so the Basic credentials they carry
                        // are not printed with the other headers.
                        if ("Authorization".equalsIgnoreCase(name)) {
                            continue;
                        }
                        Enumeration<String> eValues = servletRequest.getHeaders(name);
                        while (eValues.hasMoreElements()) {
                            System.out.println(" - " + name + " = " + eValues.nextElement());
                        }
                    }
                    System.out.println(
                            "WS-Request from " + servletRequest.getRemoteAddr() +
                                    ", device = " + deviceUUID + ", JSON =\n" + json.toString(2) + "\n");
                    // There is no default branch, so a well-formed request for an unknown action
                    // returns false after its body has already been read.
                    switch (requestUri.substring(baseRequestUriLength)) {
                        case KEYS -> result = handleKeys(deviceUUID, json, servletRequest, servletResponse);
                        case RESET -> result = handleReset(deviceUUID, json, servletRequest, servletResponse);
                        case SUBSCRIPTION_COUNT -> // count subscriptions
                                result = handleCount(deviceUUID, json, servletRequest, servletResponse);
                        case SUBSCRIPTIONS_LIST -> result = handleList(deviceUUID, json, servletRequest, servletResponse);
                        case SUBSCRIBE -> result = handleSubscribe(deviceUUID, json, servletRequest, servletResponse);
                        case UNSUBSCRIBE -> result = handleUnsubscribe(deviceUUID, json, servletRequest, servletResponse);
                        case GET_SUBSCRIPTIONS -> result = handleGetSubscriptions(deviceUUID, json, servletRequest, servletResponse);
                        case PUSH -> result = handlePush(deviceUUID, json, servletRequest, servletResponse);
                    }
                } catch (JSONException jsonException) {
                    String s = "Failed parsing request data, device UUID = " + deviceUUID;
                    ILog.SEVERE(this.getClass(), s, servletRequest, jsonException);
                    throw new IOException(s, jsonException);
                }
            }
        }
        return result;
    }

    /**
     * Authenticate using Basic authentication.
     *
     * @param deviceUUID    The device UUID.
     * @param servletRequest  The servlet request.
     * @param servletResponse The servlet response; if authentication fails it completes the response with the
     *                        "401 Unauthorized" error.
     * @return The lower-cased user ID and the password from the authorization data. If authentication fails the
     * method returns {@code null}.
     * @throws IOException In case of server error.
     */
    private String[] authenticateBasic(String deviceUUID, HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws IOException {
        try {
            // Every Authorization header is examined in order until one uses the Basic scheme.
            final Enumeration<String> eAuth = servletRequest.getHeaders("Authorization");
            while (eAuth.hasMoreElements()) {
                final String AUTH_BASIC_NAME = "Basic";
                final String entry = eAuth.nextElement().trim();
                int i = entry.indexOf(' ');
                // i > 0 requires a non-empty scheme name before the first space; the scheme is
                // compared ignoring case, so "basic" is accepted too.
                if ((i > 0) && entry.substring(0, i).equalsIgnoreCase(AUTH_BASIC_NAME)) {
                    final String s = new String(Utilities.decodeBase64(entry.substring(i + 1).trim()), Utilities.UTF8);
                    // Splits at the first colon only, so the password may contain colons; for a
                    // decoded "Admin :pa:ss" the result is {"admin", "pa:ss"}. The user ID is
                    // trimmed and lower-cased with a fixed English locale, but the password is
                    // kept exactly.
                    if ((i = s.indexOf(':')) >= 0) {
                        return new String[]{s.substring(0, i).trim().toLowerCase(Locale.ENGLISH), s.substring(i + 1)};
                    }
                    ILog.SEVERE(this.getClass(), "Basic Authorization (\"" + s + "\") does not specify password for request " + servletRequest.getRequestURL() + " from " + servletRequest.getRemoteAddr(), eAuth);
                    // Only the first Basic header is tried; without a colon the loop stops and the
                    // flow reaches the "not authenticated" log and the 401 below.
                    break;
                }
            }
            ILog.SEVERE(this.getClass(), "Request " + servletRequest.getRequestURL() + " from " + servletRequest.getRemoteAddr() + " is not authenticated");
        } catch (IllegalArgumentException iae) {
            ILog.SEVERE(this.getClass(), "Basic Authorization Base64 decoding failed for request " + servletRequest.getRequestURL() + " from " + servletRequest.getRemoteAddr(), iae);
        }
        // Reached by every failure path, so a null return always means the 401 has already been
        // sent and the caller only needs to return.
        sendUnauthorized(servletResponse);
        return null;
    }

    private static void sendUnauthorized(HttpServletResponse servletResponse) throws IOException {
        // The realm tells clients which credentials to send when they retry the request.
        servletResponse.setHeader("WWW-Authenticate", "Basic realm=\"" + AUTH_REALM + "\"");
        servletResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized");
    }

    private static void writeJsonResponse(JSONObject json, HttpServletResponse servletResponse) throws IOException {
        servletResponse.setCharacterEncoding("UTF-8");
        servletResponse.setContentType("application/json;charset=utf-8");
        servletResponse.setHeader("Pragma", "no-cache");
        servletResponse.setHeader("Cache-Control", "no-cache");
        // Content-Length is set from the encoded bytes rather than the string length, because
        // characters outside ASCII take more than one UTF-8 byte; "é" counts as 2.
        byte[] contentBytes = json.toString().getBytes(StandardCharsets.UTF_8);
        servletResponse.setContentLength(contentBytes.length);
        // Closing the output stream completes the response body, so callers must not write to the
        // response after this call.
        try (OutputStream os = servletResponse.getOutputStream()) {
            os.write(contentBytes);
        }
    }

    private boolean handleKeys(String deviceUUID, JSONObject requestData, HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws ServletException, IOException {
        JSONObject responseData = null;
        // A missing "a" member becomes an empty string and selects the system key.
        String appId = requestData.optString("a", "");

        String vapidKey;
        // Any ID starting with "*", such as "*" or "*abc", is treated like an empty ID and uses
        // the system app's key.
        if (appId.isEmpty() || appId.startsWith("*")) {
            // check if system app defined
            if ((vapidKey = SystemApp.getPublicVAPIDKey()) != null) {
                responseData = new JSONObject();
                // public key
                responseData.put("v", vapidKey);
            } else {
                // 410 tells the client that no push key is available from this server at all.
                servletResponse.sendError(410, SERVER_NO_KEYS);
                return true;
            }
        } else {
            // application's keys
            AppFactory app;
            if ((app = serverShell.getApplication(appId)) == null) {
                servletResponse.sendError(410, APP_ID_NOT_FOUND);
                return true;
            }
            PushProps pushProps;
            // Only the first module project's push properties are checked; both the properties and
            // the public key inside them must be non-null.
            if (((pushProps = app.getModuleProjects()[0].getPushProps()) != null) && ((vapidKey = pushProps.getPublicVAPIDKey()) != null)) {
                responseData = new JSONObject();
                // public key
                responseData.put("v", vapidKey);
            }
            // responseData is still null exactly when the app exists but yields no public key.
            if (responseData == null) {
                servletResponse.sendError(410, APP_ERR_NO_KEYS);
                return true;
            }
        }
        // The reply has the form {"v": key} for both system and application keys.
        writeJsonResponse(responseData, servletResponse);
        return true;
    }

    private boolean handleReset(String deviceUUID, JSONObject requestData, HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws ServletException, IOException {
        // Logs the whole request body, which includes the device UUID in "u".
        ILog.INFO(this.getClass(), "REST request: reset push notification subscriptions from domain " + "???" + " for device: " + requestData.toString());
        String deviceUUID1 = null;
        try {
            // The device to reset comes from the body member "u", not from the X-iizi header;
            // getString throws JSONException when "u" is absent.
            deviceUUID1 = requestData.getString("u");
            JSONObject responseData = new JSONObject();
            responseData.put("c", reset(deviceUUID1));
            writeJsonResponse(responseData, servletResponse);
        } catch (JSONException jsone) {
            ILog.SEVERE(this.getClass(), "Failed retrieving the device UUID to reset all its push notification subscriptions", jsone);
        } catch (SQLException sqle) {
            ILog.SEVERE(this.getClass(), "Failed removing push notification subscriptions for device UUID " + deviceUUID1, sqle);
        }
        return true;
    }

    /**
     * Resets the push notifications subscriptions of a device and returns a subscription count.
     * Currently the count is a random number.
     *
     * @param deviceUUID The device UUID.
     * @return The subscription count.
     * @throws SQLException In case of database error.
     */
    public int reset(String deviceUUID) throws SQLException {
        // nextInt(77) yields 0 to 76, so the returned value lies between 11 and 87 inclusive.
        return 11 + Utilities.getSecureRandom().nextInt(77);
    }

    private boolean handleCount(String deviceUUID, JSONObject requestData, HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws ServletException, IOException {
        ILog.INFO(this.getClass(), "REST request " + servletRequest.getRemoteAddr() + ": get push notification subscriptions count: " + requestData.toString());
        // reset mode: count for the requesting device only
        boolean isReset = requestData.optBoolean("d");
        JSONObject responseData;

        String uri = null;
        String password = null;
        String appID = null;
        String tag = null;
        try {
            if (isReset) {
                responseData = new JSONObject();
                // count for specified device
                responseData.put("c", getSubscriptionCount(deviceUUID));
            } else {
                String[] authData;
                // On failure authenticateBasic has already sent 401, so the method just returns.
                if ((authData = authenticateBasic(deviceUUID, servletRequest, servletResponse)) == null) {
                    return true;
                }
                // authData[0] is the lower-cased user ID, which the rest of the method and the
                // error message call uri.
                uri = authData[0];
                password = authData[1];
                appID = requestData.optString("a");
                // An absent or empty "a" becomes "*", the value passed on as the app ID.
                if ((appID == null) || appID.isEmpty()) {
                    appID = "*"; // any
                }
                // optString returns an empty string when "t" is absent, so the topic is never null
                // here.
                tag = requestData.optString("t");
                responseData = new JSONObject();
                // count for all user's devices
                responseData.put("c", getSubscriptionCount(uri, password, appID, tag));
            }
        } catch (NotFoundException nfe) {
            sendUnauthorized(servletResponse);
            return true;
        } catch (SQLException sqle) {
            // Describes the device when no credentials were read yet (uri still null), otherwise
            // the user, app and topic; it is also sent as the 500 reason text.
            String accountId = (uri == null) ? "for device UUID " + deviceUUID : "user " + uri + ", app ID " + appID + ", topic " + tag;
            ILog.SEVERE(this.getClass(), "Failed getting the count of push notification subscriptions count (reset mode = " + isReset + ") for " + accountId + " from " + servletRequest.getRequestURL() + " requested from device " + deviceUUID, sqle);
            servletResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, accountId);
            return true;
        }
        writeJsonResponse(responseData, servletResponse);
        return true;
    }

    /**
     * Returns the number of subscriptions registered for the specified device UUID.
     *
     * @param deviceUUID The device UUID for which to return the subscription number.
     * @return The number of subscriptions registered for the specified device.
     * @throws SQLException In case of database error.
     */
    public int getSubscriptionCount(final String deviceUUID) throws SQLException {
        // The length test rejects short forms such as "1-1-1-1-1", which UUID.fromString would
        // otherwise accept, so only the 36-character canonical form reaches the query.
        if (deviceUUID.length() != 36) {
            throw new IllegalArgumentException("deviceUUID must be 36 characters long");
        }
        // A 36-character string that is not a valid UUID makes UUID.fromString throw
        // IllegalArgumentException.
        UUID.fromString(deviceUUID); // throws exception if not UUID
        // DBFunctions.execute supplies a connection to the lambda and returns its value;
        // try-with-resources closes the statement and result set.
        return DBFunctions.execute(connection ->
        {
            int result = 0;
            try (PreparedStatement selectSubCount = connection.prepareStatement("SELECT COUNT(*) FROM IZS.SUBSCRIPTIONS WHERE device_uuid=?")) {
                selectSubCount.setString(1, deviceUUID);
                try (ResultSet rs = selectSubCount.executeQuery()) {
                    // COUNT(*) always returns one row, and the 0 default covers the case where no
                    // row comes back.
                    if (rs.next()) {
                        result = rs.getInt(1);
                    }
                }
            }
            return result;
        });
    }

    /**
     * Returns the number of push notifications subscriptions registered for the specified user, with the specified application identifier,
     * and for the specified topic, regardless of the device.
     *
     * @param userID   The user ID for which to return the subscription number.
     * @param password The user's password.
     * @param appID    The application identifier. May be {@code *} for all app's.
     * @param topic    The topic identifier.
     * @return The number of subscriptions registered for the specified user, application and topic.
     * @throws NullPointerException If any argument is {@code null}.
     * @throws SQLException         In case of database error.
     */
    public int getSubscriptionCount(final String userID, final String password, final String appID, final String topic) throws SQLException {
        // Each argument is checked before any database work, so a null fails fast with a message
        // naming that argument.
        if (userID == null) {
            throw new NullPointerException("userID is null");
        }

        if (password == null) {
            throw new NullPointerException("password is null");
        }
        if (appID == null) {
            throw new NullPointerException("appID is null");
        }
        if (topic == null) {
            throw new NullPointerException("topic is null");
        }
        return DBFunctions.execute(connection ->
        {
            AuthenticatedUser user;
            // Credentials are checked on the same connection that runs the count, and a failed
            // check aborts the count by throwing NotFoundException.
            if ((user = UserAuthentication.getInstance().getUser(connection, userID, password)) == null) {
                throw new NotFoundException("User ID not found or password doesn't match");
            }
            // The count is keyed by the user's numeric ID, not by the user ID string from the
            // request.
            final long uid = user.getBasicUserInfo().id;
            int result = 0;
            // App ID and topic are compared by equality, so each value must match the stored text
            // exactly.
            try (PreparedStatement selectSubCount = connection.prepareStatement("SELECT COUNT(*) FROM IZS.SUBSCRIPTIONS WHERE uid=? AND app_id=? AND topic=?")) {
                selectSubCount.setLong(1, uid);
                selectSubCount.setString(2, appID);
                selectSubCount.setString(3, topic);
                try (ResultSet rs = selectSubCount.executeQuery()) {
                    if (rs.next()) {
                        result = rs.getInt(1);
                    }
                }
            }
            return result;
        });
    }


    private boolean handleList(String deviceUUID, JSONObject requestData, HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws ServletException, IOException {
        // Every list request gets 410 with APP_ID_NOT_FOUND, whatever its body holds.
        JSONObject responseData = new JSONObject();
        responseData.put("subscriptions", new JSONArray());
        servletResponse.sendError(410, APP_ID_NOT_FOUND);
        return true;
    }


    private boolean handleSubscribe(String deviceUUID, JSONObject requestData, HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws ServletException, IOException {
        // according specs types are:
        //   1.- subscription:
        //   {
        //   'endpoint':
        //   'expirationTime': null,
        //   'keys': {
        //       'p256dh':,
        //       'auth':
        //   }
        String appID = requestData.optString("a", "");
        // An absent "t" becomes an empty topic; the topic is only logged and printed here.
        String topicArg = requestData.optString("t", "");
        String msg = "Request register push subscriptions for " + servletRequest.getRemoteAddr() + ", appID = '" + appID + "', topic = '" + topicArg + "'";
        ILog.INFO(this.getClass(), msg + " received");
        String vapidKey;
        // Any ID starting with "*" is replaced by "*" itself, so logs and output show a single
        // system-app form.
        if (appID.isEmpty() || appID.startsWith("*")) {
            // check if system app defined
            appID = "*";
            if ((vapidKey = SystemApp.getPublicVAPIDKey()) == null) {
                servletResponse.sendError(410, SERVER_NO_KEYS);
                return true;
            }
        } else {
            // application's keys
            AppFactory app;
            if ((app = serverShell.getApplication(appID)) == null) {
                servletResponse.sendError(410, APP_ID_NOT_FOUND);
                return true;
            }
            PushProps pushProps;
            // Resolves the key the same way as handleKeys, but sends the error as soon as either
            // the properties or the key is missing.
            if (((pushProps = app.getModuleProjects()[0].getPushProps()) == null) || ((vapidKey = pushProps.getPublicVAPIDKey()) == null)) {
                servletResponse.sendError(410, APP_ERR_NO_KEYS);
                return true;
            }
        }
        JSONObject subscriptions;
        // "s" must be an object that maps provider type names to subscription objects; when it is
        // absent or not an object the reply is 400.
        if ((subscriptions = requestData.optJSONObject("s")) == null) {
            servletResponse.sendError(400, NO_SUBSCRIPTIONS_ERR);
            return true;
        }

        System.out.println("=====\nRegister subscriptions for " + servletRequest.getRemoteAddr() + ", appID = '" + appID + "', topic = '" + topicArg + "':");
        // Each provider entry must itself be an object; the first entry that is not an object ends
        // the request with 400 naming that provider, after earlier entries have already been
        // printed.
        for (String type : subscriptions.keySet()) {
            JSONObject subscription;
            if ((subscription = subscriptions.optJSONObject(type)) == null) {
                String error = INVALID_SUBSCRIPTION_ERR + ": provider " + type + " data not present";
                ILog.WARNING(this.getClass(), error + ": " + msg + " failed: " + error);
                servletResponse.sendError(400, error);
                return true;
            }

            System.out.println(" - provider '" + type + "' => " + subscription.toString(2));
        }
        System.out.println("=====\n");

        // The reply is the request body itself with "ok": true added, so the client gets back what
        // it sent.
        requestData.put("ok", true);
        writeJsonResponse(requestData, servletResponse);
        return true;
    }

    private boolean handleUnsubscribe(String deviceUUID, JSONObject requestData, HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws ServletException, IOException {
        String appID = requestData.optString("a", "");
        String topicArg = requestData.optString("t", "");
        String msg = "Request cancel push subscriptions for " + servletRequest.getRemoteAddr() + ", appID = '" + appID + "', topic = '" + topicArg + "'";
        ILog.INFO(this.getClass(), msg + "  received");
        String vapidKey;
        // Uses the same app and key checks as handleSubscribe, so both fail in the same way for an
        // unknown app or missing key.
        if (appID.isEmpty() || appID.startsWith("*")) {
            // check if system app defined
            appID = "*";
            if ((vapidKey = SystemApp.getPublicVAPIDKey()) == null) {
                servletResponse.sendError(410, SERVER_NO_KEYS);
                return true;
            }
        } else {
            // application's keys
            AppFactory app;
            if ((app = serverShell.getApplication(appID)) == null) {
                servletResponse.sendError(410, APP_ID_NOT_FOUND);
                return true;
            }
            PushProps pushProps;
            if (((pushProps = app.getModuleProjects()[0].getPushProps()) == null) || ((vapidKey = pushProps.getPublicVAPIDKey()) == null)) {
                servletResponse.sendError(410, APP_ERR_NO_KEYS);
                return true;
            }
        }
        JSONObject subscriptions;
        // The cancel request must carry the same "s" provider map shape as a subscribe request.
        if ((subscriptions = requestData.optJSONObject("s")) == null) {
            servletResponse.sendError(400, NO_SUBSCRIPTIONS_ERR);
            return true;
        }

        System.out.println("=====\nCancel subscriptions for " + servletRequest.getRemoteAddr() + ", appID = '" + appID + "', topic = '" + topicArg + "':");
        for (String type : subscriptions.keySet()) {
            JSONObject subscription;
            if ((subscription = subscriptions.optJSONObject(type)) == null) {
                String error = INVALID_SUBSCRIPTION_ERR + ": provider " + type + " data not present";
                ILog.WARNING(this.getClass(), error + ": " + msg + " failed: " + error);
                servletResponse.sendError(400, error);
                return true;
            }

            System.out.println(" - provider '" + type + "' => " + subscription.toString(2));
        }
        System.out.println("=====\n");

        // Unlike handleSubscribe, the reply holds only the "ok" flag and does not echo the
        // request.
        JSONObject responseData = new JSONObject();
        responseData.put("ok", true);
        writeJsonResponse(responseData, servletResponse);
        return true;
    }


    private boolean handleGetSubscriptions(String deviceUUID, JSONObject requestData, HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws ServletException, IOException {
        // Credentials are read from the headers before the body is looked at, so a request without
        // them gets 401 at once.
        final String[] authData = authenticateBasic(deviceUUID, servletRequest, servletResponse);
        if (authData == null) {
            return true;
        }
        try {
            // The decoded credentials are then checked against the user store; a null user or
            // NotFoundException gives 401, a database error gives 500.
            if (DBFunctions.execute(connection -> UserAuthentication.getInstance().getUser(connection, authData[0], authData[1])) == null) {
                sendUnauthorized(servletResponse);
                return true;
            }
        } catch (NotFoundException nfe) {
            sendUnauthorized(servletResponse);
            return true;
        } catch (SQLException sqle) {
            ILog.SEVERE(this.getClass(), "Failed authenticating user " + authData[0] + " requested from device " + deviceUUID, sqle);
            servletResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return true;
        }
        // org.json optString returns an empty string for a missing member, so a request without
        // "app_id" goes to the system-key branch below.
        String appID = requestData.optString("app_id");
        if (appID == null) {
            servletResponse.sendError(400, "Missing 'app_id' member");
            return true;
        }
        String topicArg = requestData.optString("topic");
        if (topicArg == null) {
            servletResponse.sendError(400, "Missing 'topic' member");
            return true;
        }
        String vapidKey;
        if (appID.isEmpty() || appID.startsWith("*")) {
            // check if system app defined
            appID = "*";
            if ((vapidKey = SystemApp.getPublicVAPIDKey()) == null) {
                servletResponse.sendError(410, SERVER_NO_KEYS);
                return true;
            }
        } else {
            // application's keys
            AppFactory app;
            if ((app = serverShell.getApplication(appID)) == null) {
                servletResponse.sendError(410, APP_ID_NOT_FOUND);
                return true;
            }
            PushProps pushProps;
            if (((pushProps = app.getModuleProjects()[0].getPushProps()) == null) || ((vapidKey = pushProps.getPublicVAPIDKey()) == null)) {
                servletResponse.sendError(410, APP_ERR_NO_KEYS);
                return true;
            }
        }
        JSONObject responseData = new JSONObject();
        // "c" is true when the counter was even before incrementing, or the topic is "123" or
        // empty; with the counter at 0 a call returns true and leaves 1, so a following call with
        // topic "x" returns false.
        responseData.put("c", (requestCounter++ % 2 == 0) || "123".equals(topicArg) || topicArg.isEmpty());
        // The subscription list in "s" is always an empty array.
        responseData.put("s", new JSONArray());
        writeJsonResponse(responseData, servletResponse);
        return true;
    }


    private boolean handlePush(String deviceUUID, JSONObject requestData, HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws ServletException, IOException {
        String appID = requestData.optString("a", "");
        String topicArg = requestData.optString("t", "");
        String vapidKey;
        if (appID.isEmpty() || appID.startsWith("*")) {
            // check if system app defined
            appID = "*";
            if ((vapidKey = SystemApp.getPublicVAPIDKey()) == null) {
                servletResponse.sendError(410, SERVER_NO_KEYS);
                return true;
            }
        } else {
            // application's keys
            AppFactory app;
            if ((app = serverShell.getApplication(appID)) == null) {
                servletResponse.sendError(410, APP_ID_NOT_FOUND);
                return true;
            }
            PushProps pushProps;
            if (((pushProps = app.getModuleProjects()[0].getPushProps()) == null) || ((vapidKey = pushProps.getPublicVAPIDKey()) == null)) {
                servletResponse.sendError(410, APP_ERR_NO_KEYS);
                return true;
            }
        }
        JSONObject responseData = new JSONObject();
        // As in reset, nextInt(77) gives 0 to 76, so "c" is a value between 11 and 87.
        responseData.put("c", 11 + Utilities.getSecureRandom().nextInt(77));
        writeJsonResponse(responseData, servletResponse);
        return true;
    }
}
