/*
 * Tracks one OAuth login attempt: the service and listener registered by startAuthentication, a
 * random state value, and the outcome reported by the server callback.
 * AbstractOAuthService.doAuthenticate calls startAuthentication, which hands the authorization URL
 * and a callback provider to the engine; the engine later routes the server's redirect to
 * handleCallback, which fills the code or error fields and sets the completion code. The dispose
 * methods end the session through completeAuthentication, which overwrites the completion code and
 * removes the session from the engine. Both paths take and clear the listener under the lock
 * before calling it, so the listener is notified at most once.
 */
package com.galvedor.server.oauth;

import com.galvedor.ILog;
import com.galvedor.RunMode;
import com.galvedor.comm.oauth.IOAuthCallbackProvider;
import com.galvedor.comm.oauth.IOAuthListener;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.server.client.ClientParams;
import com.galvedor.server.gyro.AppSessionGyro;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.Reader;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

/**
 * Instance of this class maintains OAuth authentication state for one App Server session. 
 */
public class OAuthSession {

    /**
     * Null until startAuthentication, which sets it once; isOAuth2, getOAuth1Token and
     * handleCallback depend on it.
     */
    private AbstractOAuthService service;

    private final AppSessionGyro appSessionGyro;

    private final OAuthEngine engine;    
    
    private IOAuthListener listener;
    
    private IOAuthCallbackProvider callbackProvider;
    
    /**
     * Set only by completeAuthentication, so the dispose path runs at most once.
     */
    private boolean disposed;
    
    /**
     * Created lazily by getState; the OAuth 2.0 authorization URL carries it and handleCallback
     * requires the server to echo it.
     */
    private String state;

    /**
     * The service's getAccessToken refuses to trade a code unless this is SUCCESS.
     */
    private IOAuthListener.Code completionCode = IOAuthListener.Code.INCOMPLETE;
    private String errorCode;
    private String errorDescription = "Not authenticated yet";
    private String errorUri;

    /**
     * Holds the OAuth 2.0 "code" or the OAuth 1.0a "oauth_verifier" from the callback.
     */
    private String authenticationCode;

    
    /**
     * The cast means only an AppSessionGyro implementation is accepted; any other IAppSessionGyro
     * fails with ClassCastException.
     */
    public OAuthSession(IAppSessionGyro appSessionGyro) {
        
        if (appSessionGyro == null)
            throw new NullPointerException("appGyro is null");
                
        this.engine = OAuthEngine.getCurrentInstance();        
        this.appSessionGyro = (AppSessionGyro)appSessionGyro;
    }
    
    
    /**
     * Variant with no application session: the callback provider is supplied directly and is
     * permitted only in Designer run mode.
     */
    public OAuthSession(IOAuthCallbackProvider callbackProvider) {
        
        if (callbackProvider == null)
            throw new NullPointerException("callbackProvider is null");
        
        if (!RunMode.isDesignerRunMode())
            throw new IllegalStateException("Not called from Designer");
        
        this.engine = OAuthEngine.getCurrentInstance();        
        this.appSessionGyro = null;
        this.callbackProvider = callbackProvider;
    }
    
    
    /**
     * Decided by which of the service's two ScribeJava services is non-null; before
     * startAuthentication there is no service, so it throws.
     */
    public boolean isOAuth2() {
        
        if (this.service != null) {
            if (this.service.service2 != null)
                return true;
            if (this.service.service1 != null)
                return false;
        }
        throw new IllegalStateException("Authentication service type is not yet set");
    }
    
    
    /**
     * The service fills oauth1Token only inside getAccessToken1, so this throws until that method
     * has run at least once.
     */
    public String getOAuth1Token() {
        
        if (this.service != null) {
            final String ret = this.service.oauth1Token;
            if (ret != null)
                return ret;
        }
        throw new IllegalStateException("Authentication service type is not yet set or is not of OAuth 1.0a type");
    }
    
    
    public AppSessionGyro getAppSessionGyro() {
        return this.appSessionGyro;
    }
    
    
    public String getCallbackURL() {
        return this.engine.getCallbackURL(this.appSessionGyro);
    }
    
    
    /**
     * The second read inside the lock keeps two racing threads from creating and handing out
     * different state values.
     */
    public String getState() {
        
        String ret = this.state;
        if (ret == null) {
            synchronized (this) {
                ret = this.state;
                if (ret == null)
                    ret = this.state = UUID.randomUUID().toString();
            }
        }
        return ret;
    }
    
    
    public IOAuthListener.Code getCompletionCode() {
        return this.completionCode;
    }
    
    
    public String getAuthenticationCode() {
        return this.authenticationCode;
    }

    
    public String getErrorURI() {
        return this.errorUri;
    }
    
    
    public String getErrorCode() {
        return this.errorCode;
    }
    
    
    public String getErrorDescription() {
        return this.errorDescription;
    }
    
    
    /**
     * Only the first call registers a service and listener; any later call throws before touching
     * the engine.
     */
    void startAuthentication(AbstractOAuthService service, IOAuthListener listener) throws IOException, InterruptedException, ExecutionException {
        
        synchronized (this) {
            if (this.service != null)
                throw new IllegalStateException("service.doAuthentication has already been issued");
            
            this.service = Objects.requireNonNull(service);
            this.listener = Objects.requireNonNull(listener);
        }
        
        // With an application session, its callback display replaces the provider; in Designer the
        // provider from the constructor is used.
        if (this.appSessionGyro != null)
            this.callbackProvider = this.appSessionGyro.requestOAuthCallbackDisplay(service);
        
        // buildAuthorizationUrl may perform a network call for OAuth 1.0a to fetch the request
        // token before the engine starts.
        this.engine.startAuthentication(this, service.buildAuthorizationUrl(), this.callbackProvider);
    }
    
    
    /**
     * @return the instance of the service which has been passed to doAuthentication()
     */
    public final AbstractOAuthService getService() {
        return this.service;
    }
    
    
    public void disposeBlocked() {
        
        this.completeAuthentication(IOAuthListener.Code.DISPOSED_BLOCKED);
    }
    
    
    public void disposeUserCancel() {
        
        this.completeAuthentication(IOAuthListener.Code.DISPOSED_USER_CANCEL);
    }
    
    
    public void dispose() {
        
        this.completeAuthentication(IOAuthListener.Code.DISPOSED);
    }


    /**
     * The listener and disposed flag are swapped under the lock, while engine removal and the
     * callback happen outside it; a listener exception is logged, not rethrown.
     */
    private void completeAuthentication(IOAuthListener.Code completionCode) {
        
        IOAuthListener l;
        synchronized (this) {
            if (this.disposed)
                return;
            
            l = this.listener;
            this.listener = null;
            // The disposal code replaces any earlier SUCCESS, so a later getAccessToken on the
            // service throws.
            this.completionCode = completionCode;
            this.disposed = true;
        }
        this.engine.removeSession(this);

        if (l != null) {
            try {
                l.onAuthenticationComplete(completionCode);
            }
            catch (Throwable t) {
                ILog.SEVERE(this.getClass(), "Failed onAuthenticationComplete", t);
            }
        }
    }
    
    
    /**
     * Handles authentication callback from OAuth server.
     * 
     * @param query the parsed query parameters
     * @param request the callback request
     * @throws IOException if some I/O error occurs
     */
    void handleCallback(ClientParams query, HttpServletRequest request) throws IOException {
        
        // Callbacks for a disposed application session are rejected before any field is changed.
        if (this.appSessionGyro != null && this.appSessionGyro.isDisposed()) {
            final String msg = "Application session has been disposed of: query = " + request.getQueryString();
            ILog.WARNING(this.getClass(), msg, "Application Session ID = " + this.appSessionGyro.getAppSessionInfo().getConnectionIDString());
            throw new IOException(msg);
        }
        
        // Requires startAuthentication to have run, since service is dereferenced here.
        final String serviceName = this.service.getServiceName();
        // Starts as SUCCESS and is downgraded by the checks below.
        IOAuthListener.Code cc = this.completionCode = IOAuthListener.Code.SUCCESS;
        if (this.service.service2 != null) {
            final String stat = query.getParameterValue("state");
            final String state = this.getState();
            // A mismatched or missing state marks the result INVALID_STATE even if a code is
            // present.
            if (!state.equals(stat)) {
                cc = this.completionCode = IOAuthListener.Code.INVALID_STATE;
                ILog.WARNING(this.getClass(), "Authentication service \"" + serviceName + "\" (OAuth 2.0) returned the state \"" + stat +
                                 "\" that does not match internal state \"" + state + '"',
                                 "Query = " + request.getQueryString(), 
                                 "Application Session ID = " + (this.appSessionGyro != null ? this.appSessionGyro.getAppSessionInfo().getConnectionIDString() : "n/a"));
            }
            this.errorDescription = query.getParameterValue("error_description");
            this.errorUri = query.getParameterValue("error_uri");

            this.authenticationCode = query.getParameterValue("code");
            if (this.authenticationCode == null) {
                this.errorCode = query.getParameterValue("error");
                
                
                // With a mismatched state, a server error that fromString maps to something other
                // than UNKNOWN_ERROR takes precedence; otherwise INVALID_STATE is kept.
                if (cc == IOAuthListener.Code.INVALID_STATE) {
                    final IOAuthListener.Code cc1 = IOAuthListener.Code.fromString(this.errorCode);
                    cc = this.completionCode = cc1 != IOAuthListener.Code.UNKNOWN_ERROR ? cc1 : IOAuthListener.Code.INVALID_STATE; 
                }
                else
                    cc = this.completionCode = IOAuthListener.Code.fromString(this.errorCode);
                
                if (cc == IOAuthListener.Code.UNKNOWN_ERROR) {
                    ILog.WARNING(this.getClass(), "Authentication service \"" + serviceName + "\" (OAuth 2.0) with state " + stat + " returned an unknown error: " + this.errorCode,
                                "Query = " + request.getQueryString(),
                                "Application Session ID = " + (this.appSessionGyro != null ? this.appSessionGyro.getAppSessionInfo().getConnectionIDString() : "n/a"));
                }
                else {
                    ILog.WARNING(this.getClass(), "Authentication service \"" + serviceName + "\" (OAuth 2.0) with state " + stat + " returned error code = " + cc,
                            "Query = " + request.getQueryString(),
                            "Application Session ID = " + (this.appSessionGyro != null ? this.appSessionGyro.getAppSessionInfo().getConnectionIDString() : "n/a"));
                    
                }
            }
        }
        else {
            // OAuth 1.0a has no state check; a missing verifier counts as ACCESS_DENIED and the
            // request body is read only to include it in the log.
            this.authenticationCode = query.getParameterValue("oauth_verifier");
            if (this.authenticationCode == null) {
                cc = this.completionCode = IOAuthListener.Code.ACCESS_DENIED;
                
                final StringBuilder reqSb = new StringBuilder();
                // Any read failure is swallowed so that the characters read up to that point are
                // still logged.
                try(final Reader isr = request.getReader()) {
                    
                    int ch;
                    while ((ch = isr.read()) >= 0)
                        reqSb.append((char)ch);
                    
                }
                catch (Exception e) {
                    // ignored, what was read so far is logged
                }
                if (reqSb.length() == 0)
                    reqSb.append("[body is emty]");
                else {
                    reqSb.insert(0, '\n');
                    reqSb.append('\n');
                }
                
                ILog.WARNING(this.getClass(), "Authentication service \"" + serviceName + "\" (OAuth 1.0a) with oauth_verifier " + this.authenticationCode + " did not return the \"oauth_verifier\" parameter",
                            "Query = " + request.getQueryString(),
                            "Content type = " + request.getContentType(),
                            "Character encoding = " + request.getCharacterEncoding(),
                            "Body: " + reqSb, 
                            "Application Session ID = " + (this.appSessionGyro != null ? this.appSessionGyro.getAppSessionInfo().getConnectionIDString() : "n/a"));
            }
        }

        // Taking and clearing the listener stops a later dispose from notifying it a second time,
        // although disposed is not set here.
        IOAuthListener l;
        synchronized (this) {
            l = this.listener;
            this.listener = null;
        }
        
        if (l != null) {
            try {
                l.onAuthenticationComplete(cc);
            }
            catch (Throwable t) {
                ILog.SEVERE(this.getClass(), "Failed onAuthenticationComplete: service = " + serviceName, t);
            }
        }
        
        // The authentication windows are closed only after the listener has been told the result.
        if (this.appSessionGyro != null)
            this.appSessionGyro.closeAuthenticationWindows();
    }
}
