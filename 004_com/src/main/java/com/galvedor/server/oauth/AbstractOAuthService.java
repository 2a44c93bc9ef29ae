package com.galvedor.server.oauth;

import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.model.OAuth1AccessToken;
import com.github.scribejava.core.model.OAuth1RequestToken;
import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.oauth.OAuth10aService;
import com.github.scribejava.core.oauth.OAuth20Service;
import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.comm.oauth.IOAuthListener;
import com.galvedor.comm.oauth.IOAuthService;
import com.galvedor.user.UserProfileInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

/**
 * Base class of OAuth 1.0a and OAuth 2.0 authentication services.
 */
public abstract class AbstractOAuthService implements IOAuthService{

    protected static final String ACCEPT_LANGUAGE = "en-US";

    
    /**
     * Created lazily by buildAuthorizationUrl and later used for the OAuth 1.0a access token
     * exchange. It stays null for OAuth 2.0.
     */
    private OAuth1RequestToken requestToken;
    
    /**
     * Null until the first successful exchange, and again after a failed refresh or
     * invalidateAccessToken.
     */
    protected AccessToken accessToken;
    
    protected final OAuthSession session;
    
    /**
     * Exactly one of service1 and service2 is non-null, as the constructors ensure. Every protocol
     * branch tests which one is set.
     */
    protected final OAuth10aService service1;
    protected final OAuth20Service service2;

    /**
     * Set only by getAccessToken1. OAuthSession.getOAuth1Token throws while it is null.
     */
    String oauth1Token;
    
    
    /**
     * A null clientId or clientSecret fails with NullPointerException. A null scopes array is
     * accepted, but a null element in it is not.
     */
    protected static void validate(String clientId, String clientSecret, String... scopes) {
        
        if (clientId.isEmpty())
            throw new IllegalArgumentException("clientID is empty");
            
        if (clientSecret.isEmpty())
            throw new IllegalArgumentException("clientSecret is empty");
        
        if (scopes != null) {
            for (final String scope: scopes)
                if (scope.isEmpty())
                    throw new IllegalArgumentException("scope parameter is empty");
        }
    }
    
    
    protected static ServiceBuilder createServiceBuilder(String clientId, String clientSecret) {
        
        final ServiceBuilder ret = new ServiceBuilder(clientId).apiSecret(clientSecret);
        
        final OutputStream debugOutputStream = getDebugOutputStream();
        if (debugOutputStream != null)
            ret.debugStream(debugOutputStream);
        
        return ret;
    }
    
    
    /**
     * If output stream is not null, ScribeJava library prints to this stream debug information. 
     * If null, debug information is not printed.
     * 
     * @return <code>null</code>, as the debug information contains tokens and secrets
     */
    protected static OutputStream getDebugOutputStream() {
        
        return null;
    }
    
    
    protected AbstractOAuthService(OAuthSession session, OAuth20Service service) {
        this.session = Objects.requireNonNull(session);
        this.service1 = null;
        this.service2 = Objects.requireNonNull(service);
    }

    protected AbstractOAuthService(OAuthSession session, OAuth10aService service) {
        this.session = Objects.requireNonNull(session);
        this.service1 = Objects.requireNonNull(service);
        this.service2 = null;
    }

    
    /**
     * @return default additional time to expiration time when access token should be renewed: time with which "current time" is increased
     * to compare with access token expiration time
     */
    protected long getRequestAdditionalTime() {
        // 20 000 ms: a token with expires_in 3600 is treated as expired 3580 s after it was
        // received, so it is not sent while about to lapse.
        return 20000L;
    }
    
    /**
     * Closes the OAuth service and disposes of the session as blocked.
     */
    @Override
    public void disposeBlocked() {
        
        // The service is closed before the session is disposed. A close failure is only logged, so
        // the session is still disposed and the listener notified.
        try {
            if (service2 != null)
                service2.close();
            else if (service1 != null)
                service1.close();
        }
        catch (IOException e) {
            ILog.WARNING(getClass(), "Failed closeAsyncClient: " + e);
        }
        this.session.disposeBlocked();
    }

    /**
     * Closes the OAuth service and disposes of the session as cancelled by the user.
     */
    @Override
    public void disposeUserCancel() {
        
        try {
            if (service2 != null)
                service2.close();
            else if (service1 != null)
                service1.close();
        }
        catch (IOException e) {
            ILog.WARNING(getClass(), "Failed closeAsyncClient: " + e);
        }
        this.session.disposeUserCancel();
    }
    
    /**
     * Closes the OAuth service and disposes of the session.
     */
    @Override
    public final void dispose() {
        
        try {
            if (service2 != null)
                service2.close();
            else if (service1 != null)
                service1.close();
        }
        catch (IOException e) {
            ILog.WARNING(getClass(), "Failed closeAsyncClient: " + e);
        }
        this.session.dispose();
    }
    
    
    /**
     * Builds OAuth authorization URL on which user should click.
     * 
     * @return OAuth authorization URL on which user should click
     * @throws IOException in case of I/O error
     * @throws InterruptedException if the current thread was interrupted
     * @throws ExecutionException in case of other error
     */
    final String buildAuthorizationUrl() throws IOException, InterruptedException, ExecutionException {
        
        // The session state is sent with the URL, and handleCallback marks a callback whose state
        // differs as INVALID_STATE.
        if (service2 != null)
            return service2.getAuthorizationUrl(this.session.getState());
        else {
            // In the OAuth 1.0a flow a new authorization URL is refused once an access token
            // exists.
            if (this.accessToken != null)
                throw new IllegalStateException("getClientAuthorizationUrl() illegal: access token already present");
        
            OAuth1RequestToken rqToken;
            rqToken = this.requestToken;
            // The request token is fetched once and kept, because the OAuth 1.0a exchange in
            // getAccessToken must use the same request token the user authorized.
            if (rqToken == null)
                rqToken = this.requestToken = this.service1.getRequestToken();
            
            return this.service1.getAuthorizationUrl(rqToken);
        }   
    }
    
    
    /**
     * Starts OAuth authentication. It is valid to call this method only once for a session.
     * 
     * @param listener OAuth authentication listener that will be notified when the authentication
     *        completes
     * @throws IOException if some I/O error occurs 
     * @throws InterruptedException in case of this thread was interrupted. 
     * @throws ExecutionException in case of other error
     * @throws IllegalStateException in case of this method is called more than one time for this
     *         session
     */
    public void doAuthenticate(IOAuthListener listener) throws IOException, InterruptedException, ExecutionException {
        
        this.session.startAuthentication(this, listener);
    }
    
    
    /**
     * Returns the cached token while it stays valid for getRequestAdditionalTime() more
     * milliseconds. Otherwise an OAuth 2.0 token with a refresh token is refreshed, and failing
     * that a new token is requested with the authentication code from the callback. Requires
     * completion code SUCCESS.
     */
    protected final AccessToken getAccessToken() throws IOException, InterruptedException, ExecutionException {
        
        final IOAuthListener.Code completionCode = this.session.getCompletionCode();
        
        if (completionCode != IOAuthListener.Code.SUCCESS)
            throw new IllegalStateException("Authentication not successful: completion code is " + completionCode);
        
        if (this.accessToken != null) {
            if (this.accessToken.isValid(this.getRequestAdditionalTime())) {
                ILog.FINE(getClass(), "Access Token was still valid: "  + this.accessToken);
                return this.accessToken;
            }
            else {
                final OAuth2AccessToken token1 = this.accessToken.oauth2Token;
                if (this.service2 != null && token1 != null) {
                    final String reftok = token1.getRefreshToken();
                    if (reftok != null) {
                        ILog. FINE(getClass(), "Refreshing Access Token: " + this.accessToken);

                        try {
                            this.accessToken = new AccessToken(this.service2.refreshAccessToken(reftok));
                            return this.accessToken;
                        }
                        catch (UnsupportedOperationException | InterruptedException | ExecutionException e) {
                            ILog.WARNING(getClass(), "Refreshing Access Token failed for " + this.getServiceName() + ": " + e);
                            this.accessToken = null;
                        }
                    }
                }
            }
        }
        
        
        AccessToken ret;
        try {
            if (this.service2 != null) {
                ILog.FINE(getClass(), "Trading the Request Token for an Access Token for OAuth 2.0 service \"" + getServiceName() + "\"");                
                final OAuth2AccessToken accessToken2 = this.service2.getAccessToken(this.session.getAuthenticationCode());
                ret = new AccessToken(accessToken2); 
            }
            else {
                ILog.FINE(getClass(), "Trading the Request Token for an Access Token for OAuth 1.0a service \"" + getServiceName() + "\"");                
                final OAuth1AccessToken accessToken1 = this.service1.getAccessToken(this.requestToken, this.session.getAuthenticationCode());
                ret = new AccessToken(accessToken1, this.requestToken);
            }
        }
        catch (InterruptedException | ExecutionException e) {
            ILog.WARNING(getClass(), "Requesting Access Token failed for \"" + getServiceName() + "\": " + e);
            throw new IOException("Failed requesting new Access Token for service " + getServiceName(), e);
        }
        ILog.FINE(getClass(), "Access token will expire " + Utilities.formatDate(ret.getExpiresTime()) + " for service \"" + getServiceName() + "\"");                
        this.accessToken = ret;
        return ret;
    }
    
    
    public boolean invalidateAccessToken() throws ExecutionException, InterruptedException, IOException {

        // The cache is cleared before revoking, so the token is not reused even if the revoke call
        // throws. Returns false without contacting the server when nothing is cached or the
        // service is OAuth 1.0a.
        final AccessToken atk = this.accessToken;
        this.accessToken = null;
        if (atk == null || this.service2 == null)
            return false;
        
        ILog.FINE(getClass(), "Revoking AccessToken for service \"" + getServiceName() + ", token: " + atk);
        this.service2.revokeToken(atk.getAccessToken());
        return true;
    }

    
    /**
     * Gets cached or renewed access token. If access token has expired the new one is requested
     * from OAuth server.
     * 
     * @return the fresh access token or cached access token if it is not yet expired
     * @throws IllegalStateException if OAuth authentication has not yet been performed, or its
     *         completion code is not SUCCESS
     * @throws IOException if some I/O error occurs requesting the new Access Token
     * @throws InterruptedException in case of this thread was interrupted. 
     * @throws ExecutionException in case of other error 
     */
    public final OAuth2AccessToken getAccessToken2() throws IOException, InterruptedException, ExecutionException {
        
        // Checked before getAccessToken so the wrong protocol variant fails even when a token is
        // cached.
        if (this.service2 == null)
            throw new IllegalStateException("OAuth 2.0 Service is not initialized");

        final AccessToken ret = this.getAccessToken();
        return ret.oauth2Token;
    }

    
    /**
     * Gets cached or renewed access token. If access token has expired the new one is requested
     * from OAuth server.
     * 
     * @return the fresh access token
     * @throws IllegalStateException if OAuth authentication has not yet been performed, or its
     *         completion code is not SUCCESS
     * @throws IOException if some I/O error occurs requesting the new Access Token
     * @throws InterruptedException in case of this thread was interrupted. 
     * @throws ExecutionException in case of other error 
     */
    public final OAuth1AccessToken getAccessToken1() throws IOException, InterruptedException, ExecutionException {
        
        if (this.service1 == null)
            throw new IllegalStateException("OAuth 1.0a Service is not initialized");

        final AccessToken ret = this.getAccessToken();
        final OAuth1AccessToken ret1 = ret.oauth1Token;
        // Stores the token string so the session can report it through getOAuth1Token.
        this.oauth1Token = ret1.getToken();
        return ret1;
    }
    
    
    /**
     * @return the profile information of the authenticated user
     */
    public abstract UserProfileInfo getUserProfileInfo() throws IOException, InterruptedException, ExecutionException; 
    
    
    /**
     * @return the URL to logout (end user session) from the OAuth server
     */
    public abstract String getLogoutURL();
}
