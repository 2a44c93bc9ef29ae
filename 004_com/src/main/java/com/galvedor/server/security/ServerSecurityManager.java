package com.galvedor.server.security;

import com.galvedor.ILog;
import com.galvedor.XMLUtilities;
import com.galvedor.gyro.ISensitiveParameterHandler;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.PropMgr;
import com.galvedor.server.ServerShell;
import com.galvedor.virtual.VirtualThreadGroup;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.DigestException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.transform.TransformerException;

/**
 * Manages the server keys used for encoding and decoding sensitive parameters. The keys are persisted in a keys
 * file, and a new key is issued when there is none or the current one is older than the key timeout.
 * <P>
 * Encoded parameters have the format <B>encrypted-value,fingerPrint</B>, where the <I>fingerPrint</I> identifies
 * the server key used for encryption.
 * </P>
 */
public class ServerSecurityManager implements ISensitiveParameterHandler {

    // Keep single instance of this class:
    private static ServerSecurityManager instance;

    private static final String[] DIGEST_ALGORITHMS = {"SHA-512", "SHA-384", "SHA-256", "SHA1", "MD5"};

    // By default keys are kept maximum 3 months (in milliseconds: 24 * 3600 * 1000 * 30 * 3):
    private long keyMaxAgeMillis = 7776000000L;

    public static final String DEFAULT_SERVER_KEYS_FILENAME = "iiziServer.keys";

    private static String digestAlgorithm;

    // The file that contains this server's keys:
    private File keysFile = new File(DEFAULT_SERVER_KEYS_FILENAME);

    // Whether the keys file has been loaded:
    private boolean keysLoaded;

    // The map of server keys, retrieved by fingerPrint:
    private final LinkedHashMap<String, ServerKey> serverKeys = new LinkedHashMap<String, ServerKey>();

    // The actual time out for keys to be used, measured in milliseconds:
    private long keyTimeout = keyMaxAgeMillis;

    // The latest server key:
    private ServerKey currentKey;

    // Once "disposed" the keys are no longer saved:
    private boolean disposed;

    // A reference to the virtual thread group to be used:
    private final VirtualThreadGroup threadGroup;

    private final ServerShell serverShell = ServerShell.getInstance();

    private PropFactory propFactory;

    private PropMgr propMgr;

    public static ServerSecurityManager getInstance() {
        ServerSecurityManager serverSecurityManager = instance;
        if (serverSecurityManager == null) {
            synchronized (ServerSecurityManager.class) {
                serverSecurityManager = instance;
                if (serverSecurityManager == null) {
                    serverSecurityManager = instance = new ServerSecurityManager();
                }
            }
        }
        return serverSecurityManager;
    }

    /**
     * Tries to find the best-strength digest known in current platform.
     * @param bytes the array of bytes to digest
     * @return      the bytes after having been digested, as a copy
     */
    public static byte[] digest(byte[] bytes) {
        MessageDigest messageDigest;
        if (digestAlgorithm == null) {
            synchronized (ServerSecurityManager.class) {
                for (String algorithm : DIGEST_ALGORITHMS) {
                    try {
                        messageDigest = MessageDigest.getInstance(algorithm);
                        digestAlgorithm = algorithm;
                        return messageDigest.digest(bytes);
                    }
                    catch (NoSuchAlgorithmException nsae) {
                        // Ignore!
                    }
                }
                throw new InternalError("No digest algorithms found among " + Arrays.toString(DIGEST_ALGORITHMS));
            }
        }
        try {
            messageDigest = MessageDigest.getInstance(digestAlgorithm);
        }
        catch (NoSuchAlgorithmException nsae) {
            throw new InternalError("Shoudln't be", nsae);
        }
        return messageDigest.digest(bytes);
    }

    private ServerSecurityManager() {
        // Get the virtual thread group through the ServerShell:
        VirtualThreadGroup virtualThreadGroup = null;
        if (serverShell != null) {
            virtualThreadGroup = serverShell.getServerThreadGroup();
            int numDays = serverShell.getServerSettings().getMaximumServerKeyAge();
            keyTimeout = 24 * 3600 * 1000L * numDays;
            ILog.INFO(getClass(), "Maximum server key age initialized to " + numDays + " days");
        }
        threadGroup = virtualThreadGroup;
    }

    public void setKeyTimeout(long keyTimeout) {
        if (keyTimeout < 3600000) {
            throw new IllegalArgumentException("Timeout is too short (must be at least one hour): " + keyTimeout + " ms");
        }
        this.keyTimeout = keyTimeout;
    }

    public void loadKeys(File keysFile) throws IOException, PropException {
        // Find the latest among all keys:
        long latestTimeStamp = 0;
        ServerKey latestServerKey = null;
        if (keysFile.isFile()) {
            PropCnr propCnr;
            if (serverShell != null) {
                propCnr = serverShell.loadFile(keysFile);
            }
            else {
                propCnr = getPropFactory().loadPropTree(propMgr, keysFile, true);
            }
            if (propCnr instanceof ServerKeysProp) {
                ServerKeysProp serverKeysProp = (ServerKeysProp) propCnr;
                List<ServerKey> keys = serverKeysProp.getKeys();

                // Find the latest among all keys:
                for (ServerKey key : keys) {
                    long timeStamp = key.getTimeStamp();
                    if (timeStamp > latestTimeStamp) {
                        latestServerKey = key;
                        latestTimeStamp = timeStamp;
                    }
                }

                // And store them:
                synchronized (this.serverKeys) {
                    this.serverKeys.clear();
                    for (ServerKey key : keys) {
                        serverKeys.put(key.getFingerPrint(), key);
                    }
                }
                ILog.INFO(getClass(), "Loaded server keys file \"" + keysFile.getAbsolutePath() + "\"");
            }
            else {
                throw new IOException("File " + keysFile.getAbsolutePath() + " did not container a ServerKeysProp " +
                    "instance but: " + propCnr);
            }
        }
        keysLoaded = true;
        this.currentKey = latestServerKey;
        this.keysFile = keysFile;
    }

    /**
     * Gets the current server key, creating and persisting a new one when there is none or it is too old.
     * @return the current server key
     */
    public ServerKey getServerKey() {
        // Load server keys unless already loaded:
        loadKeysFileIfNeeded();
        synchronized (serverKeys) {
            // If there were no server key already or the old server key is too old, create a new one and persist
            // it:
            long timeStamp;
            ServerKey key = currentKey;
            if (key != null) {
                timeStamp = key.getTimeStamp();
            }
            else {
                timeStamp = 0;
            }
            if (key == null || timeStamp + keyTimeout < System.currentTimeMillis()) {
                key = new ServerKey();
                serverKeys.put(key.getFingerPrint(), key);
                currentKey = key;
                saveKeysFileAsync();
            }
            return key;
        }
    }

    /**
     * Loads the server keys file if not already loaded.
     */
    private void loadKeysFileIfNeeded() {
        synchronized (serverKeys) {
            if (!keysLoaded) {
                File file = keysFile;
                if (file != null) {
                    try {
                        loadKeys(file);
                        keysLoaded = true;
                        ILog.INFO(getClass(), "Loaded server keys from file \"" + file.getAbsolutePath() + "\"");
                    }
                    catch (IOException ioe) {
                        ILog.SEVERE(getClass(), "Failed loading the server keys file \"" +
                            file.getAbsolutePath() + "\"");
                    }
                    catch (PropException pe) {
                        ILog.SEVERE(getClass(), "Failed loading the server keys file \"" +
                            file.getAbsolutePath() + "\"");
                    }
                }
            }
        }
    }

    /**
     * Saves the server keys file, in a server thread when a thread group is available.
     */
    private void saveKeysFileAsync() {
        final File file = keysFile;
        if (disposed || file == null) {
            return;
        }

        if (threadGroup != null) {
            threadGroup.startThread(() -> {
                if (disposed) {
                    return;
                }
                try {
                    saveKeysFile(file);
                }
                catch (IOException ioe) {
                    ILog.SEVERE(ServerSecurityManager.class, "Failed saving server keys file \"" + keysFile + "\"", ioe);
                }
                catch (PropException pe) {
                    ILog.SEVERE(ServerSecurityManager.class, "Failed saving server keys file \"" + keysFile + "\"", pe);
                }
            }, "ServerKeysSaver");
        }
        else {
            // Run it in the current thread:
            try {
                saveKeysFile(file);
            }
            catch (IOException ioe) {
                ILog.SEVERE(ServerSecurityManager.class, "Failed saving server keys file \"" + keysFile + "\"", ioe);
            }
            catch (PropException pe) {
                ILog.SEVERE(ServerSecurityManager.class, "Failed saving server keys file \"" + keysFile + "\"", pe);
            }
        }
    }

    private void saveKeysFile(File file) throws IOException, PropException {
        ServerKeysProp serverKeysProp = new ServerKeysProp(Atom.SERVER);
        ServerKey[] keys;
        synchronized (serverKeys) {
            keys = serverKeys.values().toArray(new ServerKey[serverKeys.size()]);
        }
        for (ServerKey key : keys) {
            serverKeysProp.addKey(key);
        }
        ServerShell serverShell2 = ServerShell.getInstance();
        if (serverShell2 != null) {
            serverShell2.saveFile(file, serverKeysProp);
        }
        else {
            try {
                XMLUtilities.saveXMLDocument(getPropFactory().createDocument(serverKeysProp), file);
            }
            catch (TransformerException te) {
                throw new IOException("Failed transforming the XML document for file " + file.getAbsolutePath(), te);
            }
        }
    }

    /**
     * Gets the property factory and manager that read and write the keys file when there is no server shell,
     * creating them on first use.
     * @return the property factory
     * @throws IOException when the property definitions fail loading
     */
    private synchronized PropFactory getPropFactory() throws IOException {
        if (propFactory == null) {
            PropFactory factory = new PropFactory(PropFactory.SERVER, getClass().getClassLoader());
            factory.loadPropDefinitions();
            propMgr = factory.createPropertyManager(1, null);
            propFactory = factory;
        }
        return propFactory;
    }

    public void dispose() {
        synchronized (serverKeys) {
            if (disposed) {
                return;
            }
            disposed = true;
            serverKeys.clear();
        }
        if (this == instance) {
            instance = null;
        }
    }

    /**
     * Decodes a value provided in a servlet parameter.
     * @param encodedParameter  the parameter provided by the client, it might need to be decrypted and converted
     *                          back to it's original form.
     * @return the decoded value
     * @throws NoSuchPaddingException
     * @throws NoSuchAlgorithmException
     * @throws InvalidAlgorithmParameterException
     * @throws InvalidKeyException
     * @throws DigestException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     */
    @Override
    public String decodeParameter(String encodedParameter) throws
            NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException, DigestException {
        // Load server keys unless already loaded:
        loadKeysFileIfNeeded();

        int i = encodedParameter.lastIndexOf(',');
        if (i >= 0) {
            String fingerPrint = encodedParameter.substring(i + 1);
            ServerKey key;
            synchronized (serverKeys) {
                key = serverKeys.get(fingerPrint);
            }
            if (key != null) {
                return key.decrypt(encodedParameter.substring(0, i));
            }
            else {
                throw new NoSuchPaddingException("Server key fingerprint \"" + fingerPrint + "\" not found");
            }
        }
        else {
            throw new NoSuchPaddingException("Missing ',': " + encodedParameter);
        }
    }

    /**
     * Encrypts a value to be put in a servlet parameter.
     * @param sensitiveValue the sensitive value to encrypt before returning as a parameter to the user.
     * @return the encrypted value followed by ',' and the fingerprint of the server key used
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws InvalidAlgorithmParameterException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws UnsupportedEncodingException
     */
    @Override
    public String encodeParameter(String sensitiveValue) throws
            NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
        ServerKey serverKey = getServerKey();
        return serverKey.encrypt(sensitiveValue) + "," + serverKey.getFingerPrint();
    }

}
