package com.galvedor.prop;

import com.galvedor.comm.IPortController;
import com.galvedor.comm.PortConfig;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Set;

/**
 * The configuration of one listening port of the web server, HTTP or HTTPS.
 * <p>
 * A port is HTTPS when it has a server identity: a key store password (of its PKCS12 identity) or Let's Encrypt
 * domains; otherwise it is a plain HTTP port, possibly secured by a front-end.
 */
public interface IWebServerPortConfig {

    /**
     * @return <code>"HTTP"</code> or <code>"HTTPS"</code>
     */
    String getType();

    /**
     * @return the description of the port, or <code>null</code> if none
     */
    String getDescription();

    /**
     * @return a one line description of the port and its configuration, for messages
     */
    String getPortDescription();

    /**
     * @return the local listening port
     */
    int getPort();

    /**
     * @return the UDP port for HTTP/3
     */
    int getUDPPort();

    /**
     * @return true if HTTP/2 is enabled
     */
    boolean useHTTP2();

    /**
     * @return true if HTTP/3 is enabled
     */
    boolean useHTTP3();

    /**
     * @return 0 to accept both TCP/IPv4 and TCP/IPv6, 1 for TCP/IPv4 only
     */
    int getProtocol();

    /**
     * @return the bind address, or <code>null</code> to listen on all addresses
     */
    String getBindAddress();

    /**
     * @return the host name that clients use, or <code>null</code> if not configured
     */
    String getExternalHostName();

    /**
     * @return the port that clients use (NAT, front-end), or 0 if it is the local port
     */
    int getExternalPort();

    /**
     * The plain HTTP port is reached by the clients through a front-end that secures it (HTTPS).
     *
     * @return true if the port is secured by a front-end
     */
    boolean isFrontEndSecured();

    /**
     * @return the password of the key store, or <code>null</code> if none is set
     */
    String getKeyStorePassword();

    /**
     * @return the comma separated Let's Encrypt domain names, or <code>null</code> if none
     */
    String getLetsEncryptDomainNames();

    /**
     * @return the Let's Encrypt domain names, never <code>null</code>
     */
    Set<String> getLetsEncryptDomainNamesSet();

    /**
     * @return the certificates and private keys of the port, or <code>null</code> if none
     * @throws IOException if the key store cannot be read
     * @throws KeyStoreException on a key store error
     * @throws NoSuchAlgorithmException if an algorithm of the key store is not supported
     * @throws UnrecoverableEntryException if a key cannot be recovered
     * @throws CertificateException if a certificate cannot be loaded
     */
    KeyStore getKeyStore() throws IOException, KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableEntryException, CertificateException;

    /**
     * Gets the certificates and private keys of the port, with the password of the key store.
     *
     * @param passwordHolder receives the password of the returned key store, may be <code>null</code>
     * @return the key store, or <code>null</code> if none
     * @throws IOException if the key store cannot be read
     * @throws KeyStoreException on a key store error
     * @throws NoSuchAlgorithmException if an algorithm of the key store is not supported
     * @throws UnrecoverableEntryException if a key cannot be recovered
     * @throws CertificateException if a certificate cannot be loaded
     */
    KeyStore getKeyStore(StringBuilder passwordHolder) throws IOException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException;

    /**
     * @return the SSL/TLS protocols to exclude, never <code>null</code>
     */
    String[] getExcludedSecureProtocols();

    /**
     * Sets a run time property of the port.
     *
     * @param <T> the type of the value
     * @param name the name of the property
     * @param value the value, or <code>null</code> to remove it
     * @param type the class of the value
     * @return the previous value, or <code>null</code> if none
     * @throws ClassCastException if the previous value is not of the given class
     */
    <T> T setProperty(String name, T value, Class<T> type) throws ClassCastException;

    /**
     * Gets a run time property of the port.
     *
     * @param <T> the type of the value
     * @param name the name of the property
     * @param type the class of the value
     * @return the value, or <code>null</code> if none
     * @throws ClassCastException if the value is not of the given class
     */
    <T> T getProperty(String name, Class<T> type) throws ClassCastException;

    /**
     * Keeps the run time configuration made for the port, to control its connector.
     *
     * @param portConfig the run time configuration
     */
    void setConfig(PortConfig portConfig);

    /**
     * @return true if the port is HTTPS locally, i.e. it has a server identity
     */
    default boolean isLocalHTTPS() {
        return getKeyStorePassword() != null || !getLetsEncryptDomainNamesSet().isEmpty();
    }

    /**
     * @return true if the port is plain HTTP locally
     */
    default boolean isLocalHTTP() {
        return !isLocalHTTPS();
    }

    /**
     * Makes the run time configuration of the port, used by its connector, and keeps it with
     * {@link #setConfig(PortConfig)}.
     *
     * @param controller the controller of the port's connector, may be <code>null</code>
     * @return the run time configuration
     */
    default PortConfig newPortConfig(IPortController controller) {
        PortConfig portConfig = new PortConfig(controller, getBindAddress(), getPort(), isLocalHTTPS(),
                isFrontEndSecured(), getExternalPort());
        setConfig(portConfig);
        return portConfig;
    }
}
