package com.galvedor.server.acme;

import com.galvedor.ILog;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;
import com.galvedor.server.ServerShell;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Optional;

import org.shredzone.acme4j.Account;
import org.shredzone.acme4j.AccountBuilder;
import org.shredzone.acme4j.Authorization;
import org.shredzone.acme4j.Metadata;
import org.shredzone.acme4j.Order;
import org.shredzone.acme4j.Session;
import org.shredzone.acme4j.Status;
import org.shredzone.acme4j.challenge.Challenge;
import org.shredzone.acme4j.challenge.Dns01Challenge;
import org.shredzone.acme4j.challenge.Http01Challenge;
import org.shredzone.acme4j.exception.AcmeException;
import org.shredzone.acme4j.util.CSRBuilder;
import org.shredzone.acme4j.util.KeyPairUtils;

/**
 * Lets Encrypt ACME certificate request, producing a PKCS#12 identity key store.
 */
public class LetsEncrypt {

    /**
     * Certificate challenge type, currently supporting
     * HTTP-01 and DNS-01 ACME challenges.
     */
    public enum Type {

        /**
         * HTTP-01 challenge, the challenge file is written to the
         * {@code .well-known/acme-challenge} directory of the web root.
         */
        HTTP,

        /** DNS-01 challenge expects a DNS TXT record in the domain */
        DNS;

    }

    /**
     * Let's Encrypt challenge return code.
     */
    public enum Code {
        OK,
        NO_CHANGE,
        TOS_NEEDS_ACCEPTANCE,
        CREATE_DNS_RECORD;
    }

    /**
     * Key of the {@link SystemConfig} setting (system property <code>iizi.letsencrypt.url</code>) giving the URL of the
     * ACME server, e.g. the directory URL of a local stand-in. When it is not set, the server is Let's Encrypt's.
     */
    public static final String LETSENCRYPT_URL_SETTING = "letsencrypt.url";

    private final String domain;
    private final Type challengeType;
    private final File webRootDir;
    private final File supportDir;
    private final File challengeDir;
    private final File userKeyFile;
    private final File domainKeyFile;
    private final File domainCertificateFile;
    private final File csrFile;
    private final File identityFile;
    /**
     * challengeFile is the only mutable field. It is set when an HTTP-01 token file is written and
     * reset to null once deleted, so the delete paths can run more than once.
     */
    private File challengeFile;
    private final String keyAlias;
    private final String keyPassword;

    /**
     * Validates the web root and creates the support and challenge directories before any network
     * traffic. A null alias or password falls back to the LetsEncryptDomain defaults.
     */
    private LetsEncrypt(String webRootPath, String domain, Type challengeType, String keyAlias, String keyPassword) throws IOException {
        if (keyAlias == null) keyAlias = LetsEncryptDomain.ALIAS;
        if (keyPassword == null) keyPassword = LetsEncryptDomain.DEFAULT_PASSWORD;
        this.webRootDir = (new File(webRootPath)).getCanonicalFile();
        if (!webRootDir.isDirectory()) throw new FileNotFoundException("WebRoot " + webRootDir.getPath() + " directory is not found");
        this.domain = domain;
        this.challengeType = challengeType;
        this.keyAlias = keyAlias;
        this.keyPassword = keyPassword;
        ILog.INFO(getClass(), "Let's Encrypt: requesting certificate for domain " + domain + " using web server directory root " + webRootDir.getPath());
        // The support directory is relative to the process working directory, so all key, CSR and
        // identity files go wherever the process was started.
        this.supportDir = (new File(".acmeCertificates")).getCanonicalFile();
        if (!supportDir.exists()) {
            if (!supportDir.mkdir()) throw new IOException("Failed creating Let's Encrypt certificate support directory " + supportDir.getPath());
        } else if (!supportDir.isDirectory()) throw new IOException("Let's Encrypt certificate support directory " + supportDir.getPath() + " is not a directory");
        this.challengeDir = new File(webRootDir, ".well-known/acme-challenge");
        // The challenge directory is created with its parents, so a web root without .well-known
        // still works. It is created even for DNS-01, which writes no token file.
        if (!challengeDir.isDirectory()) {
            if (!challengeDir.mkdirs() || !challengeDir.isDirectory()) throw new IOException("Failed creating the Let's Encrypt challenge support directory " +  challengeDir.getPath());
        }
        // A wildcard domain gets '@' in place of '*' in file names, e.g. "*.example.com" gives
        // "@.example.com-user.key"; '*' is not a legal file name character on Windows.
        String name = domain.startsWith("*.")?"@" + domain.substring(1):domain;
        userKeyFile = new File(supportDir, name + "-user.key");
        domainKeyFile = new File(supportDir, name + "-domain.key");
        domainCertificateFile = new File(supportDir, name + "-domainCertificate.pem");
        csrFile = new File(supportDir, name + "-domain.csr");
        identityFile = new File(supportDir, name + "-identity.p12");
    }

    /**
     * Deletes the Let's Encrypt key, certificate and CSR support files,
     * and the challenge file.
     */
    private void cleanup() {
        // The account key file is deleted too, so the next run creates and registers a new account
        // key pair. identityFile is kept because it is the result handed to the caller.
        if (userKeyFile.exists() && !userKeyFile.delete()) ILog.WARNING(getClass(), "Failed deleting file " + userKeyFile.getPath());
        if (domainKeyFile.exists() && !domainKeyFile.delete()) ILog.WARNING(getClass(), "Failed deleting file " + domainKeyFile.getPath());
        if (domainCertificateFile.exists() && !domainCertificateFile.delete()) ILog.WARNING(getClass(), "Failed deleting file " + domainCertificateFile.getPath());
        if (csrFile.exists() && !csrFile.delete()) ILog.WARNING(getClass(), "Failed deleting file " + csrFile.getPath());
        try {
            deleteChallengeFile();
        } catch (IOException e) {
            // deleteChallengeFile throws only when delete() fails, and that happens before the
            // field is cleared, so challengeFile is still non-null here.
            ILog.WARNING(getClass(), "Failed deleting Let's Encrypt domain " + domain + " challenge file " + challengeFile.getPath());
        }
    }

    /**
     * Deletes the challenge file from the webroot, if one
     * is set.
     *
     * @throws IOException Deleting challenge file failed
     */
    private void deleteChallengeFile() throws IOException {
        // Null means no token file was written or it is already gone. The field is cleared only
        // after a successful delete, so a failed delete can be retried.
        if (challengeFile != null) {
            if (!challengeFile.delete()) {
                throw new IOException("Failed deleting challenge file " + challengeFile.getPath());
            }
            challengeFile = null;
        }
    }

    /**
     * Obtains a certificate, and checks whether the ToS have been accepted.
     *
     * @param domainName
     *        Domain name get certificate for.
     * @param tosAcceptedUri
     *        Accepted Terms of Serice. Must be the same as obtained from the CA.
     *        May be {@code null}.
     * @return {@link Reply} object as returned from Let's Encrypt CA.
     * @throws IOException
     *         Error reading challenge or configuration data.
     * @throws AcmeException
     *         Error during challenge.
     */
    private Reply requestCertificate(String domainName, URI tosAcceptedUri) throws IOException, AcmeException {
        // The setting replaces the default acme: URI, which acme4j's provider resolves to the
        // Let's Encrypt directory.
        Session session = new Session(SystemConfig.getSetting(LETSENCRYPT_URL_SETTING, "acme://letsencrypt.org"));
        // The acme: URI is resolved to a real URL only so that the server shell's proxy
        // configuration can be looked up for it.
        URL serverUrl = session.provider().resolve(session.getServerUri()); // just to get proxy information
        Proxy proxy = null;
        try {
            // Any failure here, including a server shell that is not running, ends the request
            // with NO_CHANGE instead of an exception.
            proxy = ServerShell.getInstance().getProxy(serverUrl);
        } catch (Throwable t) {
            ILog.WARNING(getClass(), "Server is not started, ignoring Let's Encrypt certificate request", serverUrl, t);
            return new Reply(domainName, Code.NO_CHANGE);
        }
        // The selector is installed only when the directory URL needs a proxy. Each later request
        // URI is then looked up again on its own.
        if (!Proxy.NO_PROXY.equals(proxy)) {
            session.networkSettings().setProxySelector(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    URL url;
                    try {
                        // A MalformedURLException falls back to a direct connection instead of
                        // failing the ACME call.
                        url = uri.toURL();
                        return List.of(ServerShell.getInstance().getProxy(url));
                    } catch (MalformedURLException e) {
                        ILog.WARNING(LetsEncrypt.class, "The URI failed conversion to URL: " + uri + ", using Direct Connection (no proxy)", e);
                        return List.of(Proxy.NO_PROXY);
                    }
                }
                @Override
                public void connectFailed(URI uri, SocketAddress socketAddress, IOException e) {
                    ILog.WARNING(LetsEncrypt.class, "Failed connection to " + uri + " using socket address " + socketAddress, e);
                }
            });
        }
        // Load or create a key pair for the user's account
        KeyPair userKeyPair = loadOrCreateUserKeyPair();

        {
            // The terms check runs before the account is created. Nothing is registered until the
            // caller passes back the exact URI the CA reports now.
            Metadata metaData = session.getMetadata();
            Optional<URI> tosUri = metaData.getTermsOfService();
            if (tosUri.isPresent()) {
                URI tosUriValue = tosUri.get();
                // URI.equals(null) is false, so a first run always stops here when the CA
                // publishes terms. A changed terms URI stops it as well.
                if (!tosUriValue.equals(tosAcceptedUri)) {
                    ILog.WARNING(getClass(), "ACTION REQUIRED:\n\n" +
                        "Let's Encrypt domain " + domainName +
                        ": Accept " + (tosAcceptedUri != null ? "newly updated " : "") + "Terms of Service to be accepted at " + tosUriValue +
                        "\n");
                    // The reply carries the URI so the caller can store it and pass it back once
                    // it has been accepted.
                    return new Reply(domainName, tosUriValue);
                } else {
                    ILog.INFO(getClass(), "Let's Encrypt domain " + domainName + " Terms of Service at " + tosUriValue);
                }
            }
        }
        // Agreement is always sent; the check above is what ties it to an accepted URI. Under
        // ACME, a key that is already registered yields its existing account.
        Account account = new AccountBuilder()
                .agreeToTermsOfService()
                .useKeyPair(userKeyPair)
                .create(session);
        ILog.INFO(getClass(), "User registered account for Let's Encrypt domain " + domainName + " at URL " + account.getLocation());

        // Load or create a key pair for the domain
        KeyPair domainKeyPair = loadOrCreateDomainKeyPair();

        // Order the certificate
        Order order = account.newOrder().domain(domainName).create();

        // Perform all required authorizations
        try {
            // Every authorization must pass before the CSR is sent. The first failure throws out
            // of the loop, and the finally block still removes the token file.
            for (Authorization auth : order.getAuthorizations()) {
                authorize(auth);
            }

            // Generate a CSR for the domain, and write it to the CSR file
            CSRBuilder csrb = new CSRBuilder();
            // The CSR names only this one domain and is signed with the domain key, never the
            // account key.
            csrb.addDomain(domainName);
            csrb.sign(domainKeyPair);
            // The CSR is also kept on disk next to the keys, and cleanup deletes it after a
            // finished run.
            try (FileWriter fw = new FileWriter(csrFile)) {
                csrb.write(fw);
            }
            order.execute(csrb.getEncoded());

            // Wall-clock milliseconds here, while authorize uses nanoTime. The value only feeds
            // the duration shown in error messages.
            long freshAuthTime = System.currentTimeMillis();
            try {
                // Wait for the order to complete
                int attempts = 10;
                // Because of the pre-decrement, attempts goes 9 down to 0, giving at most 10 polls
                // 3 seconds apart, about 30 seconds, before giving up.
                while (order.getStatus() != Status.VALID && --attempts >= 0) {
                    // Did the order fail?
                    if (order.getStatus() == Status.INVALID) {
                        // INVALID is final, so the order fails at once instead of waiting out the
                        // remaining attempts.
                        Optional<?> error = order.getError();
                        String err = error.isPresent() ? (": " + error.get()) : "";
                        throw new AcmeException("Let's Encrypt order for domain " + domainName + " failed after " + Utilities.formatEnglishDuration(System.currentTimeMillis() - freshAuthTime) +
                                ")" + err);
                    }
                    // Wait for a few seconds
                    Thread.sleep(3000);
                    // Then update the status
                    order.fetch();
                }
            } catch (InterruptedException ex) {
                ILog.SEVERE(getClass(), "Let's Encrypt order for domain " + domainName + " got interrupted", ex);
                // The interrupt flag is restored and polling stops early. The status check below
                // then turns an unfinished order into an AcmeException.
                Thread.currentThread().interrupt();
            }

            // Reached after the attempts run out or after an interrupt, for any status other than
            // VALID.
            if (order.getStatus() != Status.VALID) {
                Optional<?> error = order.getError();
                String err = error.isPresent() ? (": " +  error.get()) : "";
                throw new AcmeException("Let's Encrypt order for domain " + domainName + " failed, giving up after " + Utilities.formatEnglishDuration(System.currentTimeMillis() - freshAuthTime) +
                        ")" + err);
            }
        } finally {
            // The token file is removed whether the order succeeded or not. A failed delete throws
            // IOException, which replaces any exception already propagating.
            deleteChallengeFile();
        }

        ILog.INFO("Let's Encrypt certificate for domain " + domainName + " has been generated successfully, certificate is found at URL = " + order.getCertificate().getLocation());
        // Create PKCS#12 identity KeyStore from Let's Encrypt certificate and private key
        String message = "Create PKCS#12 identity KeyStore failed for Let's Encrypt domain " + domainName;
        // The same password protects both the key entry and the whole store.
        char[] password = keyPassword.toCharArray();
        try {
            KeyStore pkcs12KeyStore = KeyStore.getInstance("PKCS12");
            // load(null, null) initializes an empty in-memory store; a KeyStore cannot be used
            // before it is loaded.
            pkcs12KeyStore.load(null, null);
            List<X509Certificate> certChain = order.getCertificate().getCertificateChain();
            // The chain must start with the certificate matching the private key, as setKeyEntry
            // requires; acme4j returns the end-entity certificate first.
            pkcs12KeyStore.setKeyEntry(keyAlias, domainKeyPair.getPrivate(), password, certChain.toArray(new X509Certificate[0]));
            // create the identity file
            message = "Create PKCS#12 identity KeyStore failed";
            try (FileOutputStream idfile = new FileOutputStream(identityFile)) {
                pkcs12KeyStore.store(idfile, password);
                idfile.close();
            }
            // Only the default password appears in the log; a configured password is never logged.
            String pwMsg = keyPassword.equals(LetsEncryptDomain.DEFAULT_PASSWORD) ? "and password \"" + LetsEncryptDomain.DEFAULT_PASSWORD + '"' : "with configured password";
            ILog.INFO(getClass(), "Created Let's Encrypt domain {} PKCS#12 identity file \"{}\", certificate chain alias \"{}\" {}", domainName, identityFile, keyAlias, pwMsg);
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
            ILog.SEVERE(getClass(), message, e);
            // Keystore errors are rethrown as IOException so callers handle one failure type for
            // file and keystore problems.
            throw new IOException(message, e);
        }

        Reply reply = new Reply(domainName, Code.OK);
        // Only the end-entity certificate goes into the reply; the full chain exists only in the
        // identity file.
        reply.certificate = order.getCertificate().getCertificate();
        return reply;
    }

    /**
     * Loads a user key pair from {@link #userKeyFile}. If the file does not
     * exist, a new key pair is generated and saved.
     * <p>
     * Keep this key pair secure! Anyone with access to your account key pair
     * can manage your account in your place.
     *
     * @return {@link KeyPair} to be used with ACME4J
     * @throws IOException
     *             If a file error occurred.
     */
    private KeyPair loadOrCreateUserKeyPair() throws IOException {
        KeyPair keyPair;
        // The account key is reused only while its file exists, and cleanup deletes the file after
        // each finished run.
        if (userKeyFile.exists()) {
            // If there is a key file, read it
            try (FileReader fr = new FileReader(userKeyFile)) {
                keyPair = KeyPairUtils.readKeyPair(fr);
            }
            ILog.INFO(getClass(), "Loaded existing Let's Encrypt domain " + domain + " key pair from file: " + Utilities.getCanonicalFile(userKeyFile));
        } else {
            // If there is none, create a new key pair and save it
            keyPair = KeyPairUtils.createKeyPair(2048);
            // The key is saved right after it is created, so a run that fails later reuses the
            // same account key.
            try (FileWriter fw = new FileWriter(userKeyFile)) {
                KeyPairUtils.writeKeyPair(keyPair, fw);
            }
            ILog.INFO(getClass(), "Created a new Let's Encrypt domain " + domain + " key pair from file: " + Utilities.getCanonicalFile(userKeyFile));
        }
        return keyPair;
    }

    /**
     * Loads a domain key pair from {@link #domainKeyFile}. If the file does not
     * exist, a new key pair is generated and saved.
     * <p>
     * Keep this key pair secure! Anyone with access to your domain's key pair
     * can take over your domain. Be aware that you <em>must not</em> use the
     * same key pair as the user key pair above!
     *
     * @return {@link KeyPair} to be used with ACME4J
     * @throws IOException
     *             If a file error occurred.
     */
    private KeyPair loadOrCreateDomainKeyPair() throws IOException {
        KeyPair keyPair;
        // Same load-or-create rule as the account key, but in a separate file. ACME rejects a CSR
        // signed with the account key.
        if (domainKeyFile.exists()) {
            try (FileReader fr = new FileReader(domainKeyFile)) {
                keyPair = KeyPairUtils.readKeyPair(fr);
            }
        } else {
            keyPair = KeyPairUtils.createKeyPair(2048);
            try (FileWriter fw = new FileWriter(domainKeyFile)) {
                KeyPairUtils.writeKeyPair(keyPair, fw);
            }
        }
        return keyPair;
    }

    /**
     * Initiates the authorization process for a domain.
     *
     * @param auth
     *            {@link Authorization} to perform
     * @throws AcmeException
     *             if an error happens during a communication with the CA
     * @throws IOException
     *             if a file error occurred.
     */
    private void authorize(Authorization auth) throws AcmeException, IOException {
        // An authorization that is already VALID needs no challenge, and no token file is written
        // for it.
        if (auth.getStatus() == Status.VALID) {
            ILog.INFO(getClass(), "The Let's Encrypt domain " + domain + " is already authorized");
            return;
        }
        ILog.INFO(getClass(), "Authorizing Let's Encrypt domain " + domain);
        Challenge challenge = null;
        switch (challengeType) {
            case HTTP:
                challenge = prepareHttpChallenge(auth);
                break;
            case DNS:
                challenge = prepareDnsChallenge(auth);
                break;
            default:
                // Unreachable while Type has only HTTP and DNS; any new constant needs its own
                // case here.
                throw new InternalError("Unknown challenge type " + challengeType);
        }

        if (challenge == null) {
            throw new AcmeException("No challenge specified");
        }
        if (challenge.getStatus() == Status.VALID) {
            ILog.INFO(getClass(), "The Let's Encrypt domain " + domain + " challenge is already verified");
            return;
        }

        // Now trigger the challenge.
        challenge.trigger();

        // nanoTime is used for elapsed time only, and formatEnglishNanoDuration expects
        // nanoseconds.
        long freshAuthTime = System.nanoTime();
        // Poll for the challenge to complete.
        try {
            int attempts = 10;
            // Same 10 polls at 3-second intervals as the order. For DNS-01 the TXT record must be
            // visible within about 30 seconds of the warning being logged, or the challenge fails.
            while (challenge.getStatus() != Status.VALID && --attempts >= 0) {
                // Did the authorization fail?
                if (challenge.getStatus() == Status.INVALID) {
                    Optional<?> error = challenge.getError();
                    String err = error.isPresent() ? (": " + error.get()) : "";
                    // (10 - attempts) counts the polls started so far; on the first pass attempts
                    // is 9, giving 1.
                    throw new AcmeException("Let's Encrypt challenge failed for domain " + domain + " after " + Utilities.formatEnglishNanoDuration(System.nanoTime() - freshAuthTime) +
                            " and " + (10 - attempts) + " attempts each 3 seconds)" + err);
                }

                // Wait for a few seconds
                Thread.sleep(3000L);

                // Then update the status
                challenge.fetch();
            }
        } catch (InterruptedException ex) {
            ILog.SEVERE(getClass(), "Let's Encrypt challenge for domain " + domain + " got interrupted", ex);
            // The flag is restored. The status check below then reports the challenge as failed.
            Thread.currentThread().interrupt();
        }

        // All reattempts are used up and there is still no valid authorization?
        if (challenge.getStatus() != Status.VALID) {
            Optional<?> error = challenge.getError();
            String err = error.isPresent() ? (": " + error.get()) : "";
            throw new AcmeException("Challenge failed to pass for Let's Encrypt domain " + domain + ", giving up after " +
                    Utilities.formatEnglishNanoDuration(System.nanoTime() - freshAuthTime) + ")" + err);
        }
        ILog.INFO(getClass(), "Let's Encrypt challenge completed successfully for domain " + domain);
    }

    /**
     * Prepares a HTTP challenge.
     * <p>
     * Challenge file is written to {@link #challengeDir}.
     *
     * @param auth
     *            {@link Authorization} to find the challenge in
     * @return {@link Challenge} to verify
     * @throws AcmeException
     *             if the ACME4j mapping process gave an error
     * @throws IOException
     *             if a file error occurred.
     */
    private Challenge prepareHttpChallenge(Authorization auth) throws AcmeException, IOException {
        // Only one token file is tracked at a time, so any earlier one is removed before a new one
        // is written.
        deleteChallengeFile();
        // Find a single http-01 challenge
        Optional<Http01Challenge> challenge = auth.findChallenge(Http01Challenge.class);

        if (challenge.isEmpty()) {
            throw new AcmeException("Challenge type http-01 not found");
        }

        // Write the challenge to file, remembering it for later deletion
        File file = new File(challengeDir, challenge.get().getToken());
        // The file is recorded before writing, so a partly written file is still removed by
        // deleteChallengeFile.
        challengeFile = file;
        try (FileWriter fw = new FileWriter(file)) {
            // The file holds only the key authorization text, which the CA fetches under
            // /.well-known/acme-challenge/ by token name.
            fw.write(challenge.get().getAuthorization());
        }
        return challenge.get();
    }

    /**
     * Prepares a DNS challenge.
     *
     * @param auth
     *            {@link Authorization} to find the challenge in
     * @return {@link Challenge} to verify
     * @throws AcmeException
     *             if the ACME4j mapping process gave an error
     */
    private Challenge prepareDnsChallenge(Authorization auth) throws AcmeException {
        // Find a single dns-01 challenge
        Optional<Dns01Challenge> challenge = auth.findChallenge(Dns01Challenge.TYPE);

        if (challenge.isEmpty()) {
            throw new AcmeException("Challenge type \"" + Dns01Challenge.TYPE + "\" not found");
        }
        // No DNS record is created here; the operator has to add it. authorize triggers the
        // challenge and starts polling right after this warning.
        ILog.WARNING("ACTION REQUIRED IN DNS DOMAIN \"" + domain + "\":\n\n" +
                "For the Let's Encrypt \"dns-01\" challenge for domain " + domain + ", please create a DNS TXT record as: \"" +
                Dns01Challenge.toRRName(auth.getIdentifier()) +
                " IN TXT " + challenge.get().getDigest() + "\"" +
                "\n");
        return (challenge.get());
    }

    /**
     * Creates a challenge using ACME RFC. Returns the PKCS#12 identity file if the challenge succeeds.
     *
     * @param webRootPath
     *        Web server directory root path. Must be a valid directory.
     * @param domainName
     *        Domain name get certificate for.
     * @param challengeType
     *        Type of certificate challenge.
     * @param tosAccepted
     *        Input parameter, and output if the challenge ToS URI needs to be accepted external to the process.
     * @param keyAlias
     *        Alias to use for the certificate within the key store, may be the same as the domain name,
     *        or shorter. Configuring {@code null} for using the default value "iizi".
     * @param keyPassword
     *        Password to protect the key within the identity key store. Configuring {@code null}
     *        for using the default "changeit".
     * @param reference
     *        If not {@code null}, index 0 gets set to the certificate of the reply.
     * @return {@link File} containing the PKCS#12 identity key store. Or {@code null} if the
     *         domain ToS needs to be accepted, in which case the ToS URI is returned in
     *         {@code tosAccepted}.
     * @throws Exception
     *         Error creating Let's Encrypt certificate
     */
    public static File createCertificateChallenge(String webRootPath, String domainName, Type challengeType, StringBuilder tosAccepted, String keyAlias, String keyPassword, X509Certificate[] reference) throws IOException, Exception {
        // ACME servers require DNS-01 for wildcard names, so HTTP-01 wildcards are refused before
        // any file or network work.
        if (challengeType.equals(Type.HTTP) && domainName.startsWith("*")) {
            throw new IOException("Wildcard domains are not allowed for Let's Encrypt HTTP-01 challenges");
        }
        URI tosURI;
        try {
            // An empty builder means no terms have been accepted yet. Anything else must parse as
            // a URI, or the call fails with InternalError.
            tosURI = tosAccepted.length() > 0 ? new URI(tosAccepted.toString()) : null;
        } catch (Throwable t) { // Shouldn't be
            throw new InternalError("Shouldn't be", t);
        }
        LetsEncrypt certificate = new LetsEncrypt(webRootPath, domainName, challengeType, keyAlias, keyPassword);
        Reply reply = certificate.requestCertificate(domainName, tosURI);
        switch (reply.getReturnCode()) {
            // NO_CHANGE and OK share one path: cleanup runs and the identity file path is returned
            // in both cases.
            case NO_CHANGE, OK:
                certificate.cleanup();
                // For NO_CHANGE the reply certificate is null, because only an OK reply sets it.
                if (reference != null) reference[0] = reply.certificate;
                if (reply.getToS() != null) {
                    tosAccepted.setLength(0);
                    tosAccepted.append(reply.getToS().toString());
                }
                return certificate.identityFile;
            default:
                // The account key created before the terms check is kept, so a retry after
                // accepting the terms uses the same key.
                certificate.deleteChallengeFile();
                // Writes the CA's current terms URI into the caller's builder. The next call
                // proceeds only when that exact value is passed back.
                if (reply.getToS() != null) {
                    tosAccepted.setLength(0);
                    tosAccepted.append(reply.getToS().toString());
                }
                return null;
        }
    }

    /**
     * Return value assists in Terms Of Service/endpoint handling.
     */
    public static class Reply {

        private final String domain;
        private final Code code;
        private URI tosUri;
        private String dnsRecord;
        /**
         * Set by requestCertificate only for OK replies.
         */
        private  X509Certificate certificate;

        private Reply(String domainName, Code code) {
            this.domain = domainName;
            this.code = code;
        }

        /**
         * This constructor always produces TOS_NEEDS_ACCEPTANCE.
         */
        private Reply(String domainName, URI tosUri) {
            this.domain = domainName;
            this.tosUri = tosUri;
            this.code = Code.TOS_NEEDS_ACCEPTANCE;
        }

        /**
         * Terms Of Service that need to be accepted as per returned URI.
         *
         * @return URI to accept. {@code null} if {@link #getReturnCode()} is not
         *         {@link Code#TOS_NEEDS_ACCEPTANCE}.
         */
        public URI getToS() {
            return tosUri;
        }

        /**
         * DNS record the user needs to create in a DNS domain.
         *
         * @return DNS record. May be {@code null}.
         */
        public String getDNSRecord() {
            return dnsRecord;
        }

        public Code getReturnCode() {
            return code;
        }

        public String getDomain() {
            return domain;
        }

    }

}
