/*
 * Wraps one ScribeJava access token, either OAuth 2.0 or OAuth 1.0a, together with the local time
 * it was created, so the caller can tell whether it is still usable before its expiry minus a
 * safety margin. Each constructor sets exactly one of the two token fields and leaves the other
 * null.
 */
package com.galvedor.server.oauth;

import com.github.scribejava.core.model.OAuth1AccessToken;
import com.github.scribejava.core.model.OAuth1RequestToken;
import com.github.scribejava.core.model.OAuth2AccessToken;
import com.galvedor.Utilities;

import java.util.Objects;

/**
 * This class is needed to implement caching policy of OAuth access token.
 */
public class AccessToken {

    private final long createdTime;

    /**
     * Lifetime in seconds as reported by the server; it stays 0 when no usable value was given and
     * is never set by the OAuth 1.0a constructor.
     */
    private int expiresIn;
    
    final OAuth2AccessToken oauth2Token;
    final OAuth1AccessToken oauth1Token;
    
    
    public AccessToken(OAuth2AccessToken accessToken) {
        
        this.createdTime = System.currentTimeMillis();
        this.oauth2Token = Objects.requireNonNull(accessToken);
        this.oauth1Token = null;
        
        // The typed value is preferred; otherwise the raw "expires_in" parameter is parsed, and a
        // non-numeric string leaves the lifetime at 0.
        final Integer ei = accessToken.getExpiresIn();
        if (ei != null)
            this.expiresIn = ei;
        else {
            final String eis = accessToken.getParameter("expires_in");
            if (eis != null) {
                try {
                    this.expiresIn = Integer.parseInt(eis);
                }
                catch (NumberFormatException e) {
                    // ignored
                }
            }
        }
    }

    
    /*
     * OAuth 1.0a
     */
    public AccessToken(OAuth1AccessToken accessToken, OAuth1RequestToken requestToken) {
        
        this.createdTime = System.currentTimeMillis();
        this.oauth1Token = Objects.requireNonNull(accessToken);
        this.oauth2Token = null;
    }
    
    
    /**
     * 
     * @param additionalTime the additional time in millis that is added to the current time
     */
    public boolean isValid(long additionalTime) {
        
        if (expiresIn < 0)
            return false;
        
        // Example: created at T with expiresIn 3600 and additionalTime 20000, this holds while now
        // < T + 3,600,000 − 20,000, that is until T + 3,580,000 ms; with expiresIn 0 it is false
        // for any non-negative margin.
        return (System.currentTimeMillis() + additionalTime) < (createdTime + expiresIn * 1000L); 
    }
    
    
    /**
     * 
     * @return time of access token expiration, or 0 in case of a negative expiration value
     */
    public long getExpiresTime() {
    
        // Same end time that isValid compares against, without the margin.
        return expiresIn < 0 ? 0 : (createdTime + expiresIn * 1000L); 
    }
    
    
    public String getAccessToken() {
        // Falls back to the OAuth 1.0a token string when no OAuth 2.0 token is held.
        return this.oauth2Token != null ? this.oauth2Token.getAccessToken() : this.oauth1Token.getToken();
    }
    
    
    @Override
    public int hashCode() {
        return Long.hashCode(createdTime) + expiresIn * 31 + (this.oauth2Token != null ? (this.oauth2Token.hashCode() * 47) : (this.oauth1Token.hashCode() * 71));
    }

    
    @Override
    public boolean equals(Object obj) {
        
        if (obj == this)
            return true;
        
        if (obj instanceof AccessToken) {
            final AccessToken t = (AccessToken)obj;
            
            // Creation time is part of equality, so two wrappers around the same token built in
            // different milliseconds are not equal.
            return this.createdTime == t.createdTime && this.expiresIn == t.expiresIn &&
                   Objects.equals(this.oauth1Token, t.oauth1Token) && Objects.equals(this.oauth2Token, t.oauth2Token);
        }
        return false;
    }
    
    
    @Override
    public String toString() {
        
        String ret = this.getClass().getName() + "[created=" + Utilities.formatDate(createdTime);
        ret += (this.oauth2Token != null ? (",OAuth2=" + this.oauth2Token) : (",OAuth1=" + this.oauth1Token));

        if (expiresIn >= 0)
            ret += ",expiresIn=" + expiresIn + ",expires=created=" + Utilities.formatDate(createdTime + expiresIn * 1000L); 

        return ret + "]";
    }
}
