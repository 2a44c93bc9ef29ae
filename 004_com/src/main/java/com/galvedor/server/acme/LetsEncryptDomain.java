package com.galvedor.server.acme;

import com.galvedor.comm.PortConfig;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PKCS12IdentityProp;
import com.galvedor.prop.PasswordProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.server.ServerShell;
import com.galvedor.server.prop.WebServerPortConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;

/**
 * Property whose property name is its domain name,
 * containing property/values for Let's Encrypt Web Server
 * (where its name is the domain of the server requesting certificate).
 */
public class LetsEncryptDomain extends PropCnr {

    /** {@link PKCS12IdentityProp} key store and certificate chain */
    public static final String ID_PKCS12 = "idPKCS12";
    /** ACME certificate request chain key store password {@link PasswordProp} */
    public static final String ID_PASSWORD = "idPassword";
    /** Number of days before certificate expiry when to request a new certificate */
    public static final String EXPIRE_DAYS = "expireDays";
    /** Accepted Terms Of Service URI */
    public static final String TOS_URI = "tosURI";
    /** Terms Of Service URI that the user needs to accept */
    public static final String TOS_ACCEPT_URI = "acceptTosURI";
    /** Set {@code true} for auto-accept ToS for this domain */
    public static final String AUTO_ACCEPT = "autoAccept";
    /** {@value} Default certificate key identifier within certificate store. */
    public static final String ALIAS = "iizi";
    /** Use this as default password when accessing identity key store */
    public static final String DEFAULT_PASSWORD = "changeit";
    /** Certificate challenge 0 = HTTP, 1 = DNS */
    public static final String CHALLENGE_TYPE = "challenge";

    /**
     * Cached identity store. It is cleared when the identity or password property changes, and
     * when updateIdentity runs.
     */
    private KeyStore keyStore;

    /** Auto-Renewal process */
    private LetsEncryptRenewal renewal;
    /** References to certificate Connector configured for this domain */
    private ArrayList<PortConfig> connectorReferences;

    public LetsEncryptDomain() {
    }

    public LetsEncryptDomain(Atom name) {
        super(name);
    }

    @Override
    public LetsEncryptDomain clone() {
        try {
            // The renewal task and connector references are not carried over, so a copy never
            // starts or restarts anything that belongs to the original.
            LetsEncryptDomain clone = (LetsEncryptDomain)super.clone();
            clone.renewal = null;
            clone.connectorReferences = null;
            return clone;
        } catch (CloneNotSupportedException e) { // Won't be
            throw new InternalError("Shouldn't be", e);
        }
    }

    @Override
    public void onEventSelf(GEvent e) {
        super.onEventSelf(e);
        switch (e.getEventID()) {
            // Event IDs 1, 2 and 3 are handled alike; only the identity and password properties
            // invalidate the cached store.
            case 1, 2, 3 -> {
                // Identity or password changed: drop the cached key store
                switch (e.getEventTarget().getPropName()) {
                    case ID_PKCS12, ID_PASSWORD -> keyStore = null;
                }
            }
        }
    }

    /**
     * Retrieves the key store password.
     * @return Password. Or {@link #DEFAULT_PASSWORD} if {@link #ID_PASSWORD}
     *         property does not exist.
     */
    public String getKeyStorePassword() {
        PasswordProp p;
        p = getProp(ID_PASSWORD, PasswordProp.class);
        // A missing password property means the default password, which is why updateIdentity
        // stores only a password that differs from it.
        return p != null ? p.getPropValue() : DEFAULT_PASSWORD;
    }

    /**
     * Retrieves the identity key store, cached once loaded.
     * @return Key store. Or {@code null} if the property with Id
     *         {@link #ID_PKCS12} does not exist.
     * @throws IOException File operation error
     * @throws CertificateException Certificate error
     * @throws NoSuchAlgorithmException Cryptographic error
     * @throws KeyStoreException Key store error
     */
    public KeyStore getKeyStore() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        KeyStore k = keyStore;
        // The field is read once into a local, so a reset to null between the check and the return
        // cannot produce null.
        return k != null ? k: getKeyStore(null);
    }

    /**
     * Retrieves the identity key store.
     * @param password If not {@code null}, receives the key store password.
     * @throws IOException File operation error
     * @throws CertificateException Certificate error
     * @throws NoSuchAlgorithmException Cryptographic error
     * @throws KeyStoreException Key store error
     * @return Key store. Or {@code null} if the property with Id
     *         {@link #ID_PKCS12} does not exist.
     */
    public KeyStore getKeyStore(StringBuilder password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        PKCS12IdentityProp p = getProp(ID_PKCS12, PKCS12IdentityProp.class);
        String pw = getKeyStorePassword();
        if (p != null && pw != null) {
            KeyStore k = keyStore;
            // A load happens only when nothing is cached. The password builder is filled even when
            // the cached store is returned.
            if (k == null) keyStore = k = p.getKeyStore(pw.toCharArray());
            if (password != null) {
                password.setLength(0);
                password.append(pw);
            }
            return k;
        }
        return null;
    }

    /**
     * Rotates server identity with the new {@link #ID_PKCS12} file.
     * Also removes the Let's Encrypt {@link #TOS_ACCEPT_URI}.
     * @param iidFile New identity file
     * @param password Password protecting key store. The default password, {@link #DEFAULT_PASSWORD},
     *                 may be mentioned as {@code null}, and this method won't save it as a property,
     *                 since it is the default.
     * @throws FileNotFoundException Identity file not found
     * @throws UnrecoverableKeyException Identity file with given password is corrupt
     * @throws CertificateException Unable to process PKCS #12 file
     * @throws NoSuchAlgorithmException Cryptographic error
     * @throws KeyStoreException Cryptographic error
     * @throws IOException File I/O error
     * @throws PropException Property error
     * @return {@code true} if any of the properties changed, in which case the
     *         connectors using this domain are restarted.
     */
    public boolean updateIdentity(File iidFile, String password) throws UnrecoverableKeyException, FileNotFoundException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, PropException {
        PasswordProp pw = null;
        // Null and the default password are treated the same: no password property is kept, and
        // removeProp drops any earlier one.
        if (password == null) password = DEFAULT_PASSWORD;
        else if (!password.equals(DEFAULT_PASSWORD)) pw = new PasswordProp(Atom.get(ID_PASSWORD), password);
        // The cache is dropped before the properties change, so the next getKeyStore reloads from
        // the new file.
        keyStore = null;
        // |= makes every call run. A short-circuit || would skip setting the identity once an
        // earlier step reported a change.
        boolean b = removeProp(TOS_ACCEPT_URI);
        b |= pw != null ? setProp(pw): removeProp(ID_PASSWORD);
        PKCS12IdentityProp prop = new PKCS12IdentityProp(Atom.get(ID_PKCS12));
        prop.setIdentity(iidFile.getAbsolutePath(), password.toCharArray());
        b |= setProp(prop);
        // Connectors restart only when some property actually changed.
        if (b) restartConnectors();
        return b; // If anything failed, exception thrown
    }


    /**
     * Number of days before certificate expire when to request a new certificate.
     * @return Days, between {@code 1} and {@code 60}, default {@code 7}.
     */
    public int getExpirationDayCount() {
        // Clamped to the range 1 to 60; e.g. 0 gives 1, and 90 gives 60.
        return Math.min(Math.max(getInt(EXPIRE_DAYS, 7), 1), 60);
    }

    /**
     * Retrieves the notAfter parameter from the certificate chain within the
     * {@link #ID_PKCS12} key store.
     * @return Date assigned. Or {@code null} if an error occur while determining it.
     */
    public Date getExpirationDate() {
        KeyStore keyStore;
        Enumeration<String> aliases;
        X509Certificate c;
        try {
            // Any failure is reported as null, including a missing identity property: getKeyStore
            // then returns null and aliases() throws NullPointerException.
            keyStore = getKeyStore();
            aliases = keyStore.aliases();
            if (aliases.hasMoreElements()) {
                // Only the first alias is read. Stores written by LetsEncrypt hold a single key
                // entry under the configured alias.
                c = (X509Certificate)keyStore.getCertificate(aliases.nextElement());
                return c.getNotAfter();
            }
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /** @return Domain. Same as {@link #getPropName()}. */
    public String getDomain() {
        return getPropName();
    }

    /** @return Domain description. May be {@code null}. */
    public String getDescription() {
        return getString(Atom.DESCR);
    }

    /** @return Certificate challenge. Default is {@link LetsEncrypt.Type#HTTP}. */
    public LetsEncrypt.Type getChallengeType() {
        int i = getInt(CHALLENGE_TYPE);
        LetsEncrypt.Type[] all = LetsEncrypt.Type.values();
        // The index follows the Type declaration order, 0 for HTTP and 1 for DNS. Out-of-range
        // values fall back to HTTP.
        return i >= 0 && i < all.length ? all[i]: LetsEncrypt.Type.HTTP;
    }

    /** @return Terms Of Service URI, {@code null} if not found */
    public String getTermsOfServiceURI() {
        return getString(LetsEncryptDomain.TOS_URI);
    }

    /** @return {@code true} for auto-accept terms of service */
    public boolean isAutoAcceptTermsOfServiceEnabled() {
        return getBool(AUTO_ACCEPT);
    }

    /**
     * Informs the user has accepted the Terms Of Service at the given URI.
     * @param uri Terms of service URI accepted by the user.
     * @return {@code true} if the Terms Of Service URI was changed.
     * @throws NullPointerException URI is {@code null}
     */
    public boolean acceptTermsOfService(String uri) {
        if (uri == null) throw new NullPointerException("uri is null");
        return setString(TOS_URI, uri);
    }

    /**
     * Reminder of which specific Terms Of Service URI that should be accepted.
     * Once a new identity is assigned ({@link #updateIdentity(File, String)})
     * this value is cleared.
     * @return Terms Of Service URI to accept.
     *         {@code null} if not assigned.
     */
    public String getNeedToAcceptTermsOfServiceURI() {
        return getString(TOS_ACCEPT_URI);
    }

    /**
     * Informs which specific Terms Of Service URI that should be accepted.
     * Once a new identity is assigned ({@link #updateIdentity(File, String)})
     * this value is cleared.
     * @param uri ToS for this domain name requested for a certificate
     * @return {@code true} if ToS was changed
     * @throws NullPointerException ToS is {@code null}
     */
    public boolean setNeedToAcceptTermsOfServiceURI(String uri) {
        if (uri == null) throw new NullPointerException("uri is null");
        return setString(TOS_ACCEPT_URI, uri);
    }

    /**
     * Starts automatic supervision of the certificate
     * expiration of this host.
     * @param server Current Server Shell assigned
     */
    public void startRenewal(ServerShell server) {
        // Only the first call creates the renewal task; later calls, even with another server, are
        // ignored.
        if (renewal == null) {
            renewal = new LetsEncryptRenewal(server, this);
        }
    }

    /**
     * Returns certificate renewal supervision instance of this domain.
     *
     * @return Renewal supervision object. May be {@code null} if renewal has not been started.
     */
    public LetsEncryptRenewal getRenewalInstance() {
        return renewal;
    }

    /**
     * Adds a port configuration that uses this domain.
     *
     * @param pc Port configuration for this domain
     */
    public synchronized void addConnectorReference(PortConfig pc) {
      // Synchronized because the list is created lazily on first use.
      if (connectorReferences == null) connectorReferences = new ArrayList<>();
      connectorReferences.add(pc);
    }

    /**
     * Restarts all Connectors configured to use this domain.
     */
    private void restartConnectors() {
      // restartConnectors scans the parent's port configurations rather than connectorReferences.
      // Without a parent, nothing is restarted.
      PropCnr cnr = getParent();
      if (cnr != null) {
          String domain = getDomain();
          for (WebServerPortConfig pc: cnr.getProps(WebServerPortConfig.class)) {
            for (String domainName: pc.getLetsEncryptDomainNamesSet()) {
                if (domain.equals(domainName)) {
                    pc.restartConnector();
                }
            }
          }
      }
    }

}
