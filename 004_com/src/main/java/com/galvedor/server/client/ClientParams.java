package com.galvedor.server.client;

import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.Utilities;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.AppFactory;
import com.galvedor.user.SessionUserIdentifier;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Parsed form of a client connection query. Use the object only when error is null; other fields
 * may be partly filled even then.
 */
public class ClientParams {
    
    public static final String          SERVER_CONFIGURATION_ENVIRONMENT = "env";

    //== Members

    /** Raw query string */
    public final String                 query;

    /** Application ID or null if not given */
    public final String                 appID;

    /** Application factory or null if not found */
    public final AppFactory             app;

    /** User identifier */
    public SessionUserIdentifier        user;

    /** Value of the hash parameter or null */
    public final String                 hash;

    /** Description of error or null if none */
    public final String                 error;
    
    /** Miscellaneous parameters or null */
    private final HashMap<String, String>  otherParameters;
    
    /** Client's ephemeral public key or null if not given */
    private DHKey                       clientKey;

    /**
     * Constructs this object by parsing the given Web Socket query. This object is
     * valid if the {@link #error} is null.
     *
     * @param query web socket query to parse
     */
    public ClientParams(ServerShell server, String query) {
        this(server, query, true);
    }

    /**
     * Constructs this object by parsing the given Web Socket query. This object is
     * valid if the {@link #error} is null.
     *
     * @param query authorization query to parse
     * @param isWebSocket true if this query came from a web socket
     */
    public ClientParams(ServerShell server, String query, boolean isWebSocket) {
        String appErrorDescription = null;
        String pAppID = null;
        AppFactory pApp = null;
        String user = null;
        String k = null;
        // Defaults to an empty string rather than null, so the user identifier always gets a
        // session ID even without a sid parameter.
        String sid = "";
        String hash = null;
        SessionUserIdentifier pUser = null;
        HashMap<String, String> otherParameters = null;
        this.query = query;
        // Each known name overwrites its variable, so a repeated parameter keeps its last value.
        StringTokenizer params = new StringTokenizer(query, "&");
        while (params.hasMoreTokens()) {
            String param = params.nextToken();
            if (param.isEmpty()) {
                continue;
            }
            // Only the first '=' splits name from value: "a=b=c" gives name "a" and value "b=c".
            int eq = param.indexOf('=');
            if (eq < 0) {
                if (appErrorDescription == null) {
                    // Only the first malformed parameter is reported; later ones are skipped
                    // without a message.
                    appErrorDescription = "Invalid URI Query parameter format: '" + param + "', ignoring it";
                }
                continue;
            }
            // Only the value is URL-decoded. The name is compared as sent, so an encoded name
            // never matches the known keys.
            String value = URLDecoder.decode(param.substring(eq + 1), StandardCharsets.UTF_8);
            String name = param.substring(0, eq);
            switch (name) {
            case "app":
                pAppID = value;
                break;
            case "user":
                user = value;
                break;
            case "sid":
                sid = value;
                break;
            case "k":
                k = value;
                break;
            case "hash":
                hash = value;
                break;
            default:
                if (otherParameters == null) {
                    // Created only when an unknown parameter appears, so readers must handle a
                    // null map.
                    otherParameters = new HashMap<>();
                }
                otherParameters.put(name, value);
                break;
            }
        }

        //. Validate the query (only valid if error is null)
        if (isWebSocket && pAppID == null && appErrorDescription == null) {
            //. App ID is a MUST for web socket
            appErrorDescription = "Missing Application ID in URI Query: " + query;
        } else if (pAppID != null|| isWebSocket) {
            //. Look up the application
            pApp = server != null ? server.getApplication(pAppID) : null;
            if (pApp == null) {
                appErrorDescription = "Server application '" + pAppID + "' is not registered";
            } else if (k == null && isWebSocket) {
                appErrorDescription = "Client Public Key is missing";
            } else {
                
                //. Optional public key
                if (k != null) {
                    // DHKey throws IllegalArgumentException for an empty key or one over 64
                    // characters. That exception leaves this constructor instead of setting error.
                    clientKey = new DHKey(k);
                }
                
                //. Create the user identifier
                try {
                    // Failures here become the error text instead of propagating.
                    pUser = new SessionUserIdentifier(user, sid);
                } catch (Exception ex) {
                    ILog.SEVERE(getClass(), "Failed user identifier creation", ex);
                    appErrorDescription = "User Identifier failed: " + ex;
                }
            }
        }

        //. Assign fields
        this.appID = pAppID;
        // A query that is not from a web socket and has no app ID skips the lookup, so app, user
        // and error all stay null.
        this.app = pApp;
        this.error = appErrorDescription;
        this.user = pUser;
        this.hash = hash;
        this.otherParameters = otherParameters;
    }

    /** Debug flag used only during development */
    private static boolean          debugEnabled = false;

    /**
     * Assign the session ID. Final step before client application is created
     */
    public SessionUserIdentifier assignSessionID(String sessionID) {
        // Requires user to be set, which only happens when construction reached the identifier
        // step.
        SessionUserIdentifier newUserIdentifier = user.createSessionUserIdentifier(sessionID);

        //.. Final assignment
        user = newUserIdentifier;
        
        return newUserIdentifier;
    }

    public void appendPublicKey(SendTransaction trans) {
        // Requires a client key, which exists only when the query had a k parameter.
        clientKey.appendServerPublicKey(trans, debugEnabled);
    }

    /**
     * Decrypts the given password or throws an exception if it failed
     * 
     * @throws IllegalArgumentException if the decrypted password encoding is invalid
     */
    public final String updatePassword(ReadTransaction trans) throws InvalidKeyException, NoSuchAlgorithmException,
                    NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException,
                    InvalidAlgorithmParameterException {
        byte[] encrypted = trans.readBytes(trans.readUnsigned());
        // Decryption uses no padding, so the encrypted length must be a multiple of the 16 byte
        // AES block.
        byte[] output = clientKey.decryptBytes(encrypted);
        String input = new String(output, "UTF-8");
        if (debugEnabled) {
            System.err.println(
                            "---\nDecrypt:\nInput:\n" + Utilities.toHex(encrypted) + "\n\nOutput:\n" + Utilities.toHex(output) + "\nString:\n" + input);
        }
 
        //.. Parse it: the password is between the first two tabs
        int tab = input.indexOf('\t');
        // At least two tabs are needed. With no tab, tab is -1 and the search starts at 0, so one
        // tab or none throws below. Example: "x\tsecret\trest" yields "secret".
        int tab2 = input.indexOf('\t', tab+1);
        if (tab2 < 0) {
            throw new IllegalArgumentException("Password encoding is invalid");
        }
        String password = input.substring(tab + 1, tab2);
        // The decrypted password is also stored on the current user identifier.
        user.updatePassword(password);
        if (debugEnabled) {
            System.err.println("\n\n***** PASSWORD = " + password);
        }

        return password;
    }
    

    /**
     * Gets the value of the given parameter or null if never assigned
     */
    public String getParameterValue(String name) {
        return otherParameters != null ? otherParameters.get(name) : null;
    }
    
    @Override
    public String toString() {
        // When error is set, appID is left out of the text.
        String result = "ClientParams[";
        String delim = "";
        if (error != null) {
            result += "error=" + error;
            delim = ",";
        } else if (appID != null) {
            result += "appID=" + appID;
            delim = ",";
        }
        if (user != null) {
            result += delim + "user=" + user;
            delim = ",";
        }
        if (otherParameters != null) {
            result += delim + "other=" + otherParameters;
        }
        result += "]";
        return result;
    }
}
