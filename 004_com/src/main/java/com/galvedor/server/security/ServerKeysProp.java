package com.galvedor.server.security;

import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ByteArrayProp;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import java.util.ArrayList;
import java.util.List;

/**
 * A property container holding server keys: each key is stored as a byte array property, together with its
 * time stamp ("-ts") and fingerprint ("-fp").
 */
public class ServerKeysProp extends PropCnr {

    /**
     * Constructs an instance of class ServerKeysProp.
     */
    public ServerKeysProp() {
        // Empty!
    }

    /**
     * Constructs an instance of class ServerKeysProp.
     * @param atom
     *            the name of this property.
     */
    public ServerKeysProp(Atom atom) {
        super(atom);
    }

    /**
     * Each byte-array property is a key, with its time stamp under "<name>-ts" and its fingerprint
     * under "<name>-fp". A key whose recomputed fingerprint differs is logged and skipped rather
     * than failing the whole list.
     */
    public List<ServerKey> getKeys() {
        List<ServerKey> list = new ArrayList<>();
        for (GProp prop : getProps()) {
            if (prop instanceof ByteArrayProp) {
                ByteArrayProp byteArrayProp = (ByteArrayProp) prop;
                long timeStamp = getLong(byteArrayProp.getPropName() + "-ts");
                String fingerPrint = getString(byteArrayProp.getPropName() + "-fp");
                ServerKey serverKey = new ServerKey(byteArrayProp.getByteArray(), timeStamp);
                String actualFingerPrint = serverKey.getFingerPrint();
                if (fingerPrint.equals(actualFingerPrint)) {
                    list.add(serverKey);
                }
                else {
                    ILog.SEVERE(getClass(), "Fingerprint (" + fingerPrint + ") for server key not matching " +
                            "(should have been " + actualFingerPrint + "), ignoring it");
                }
            }
        }
        return list;
    }

    void addKey(ServerKey key) {
        // A unique atom per key keeps the "-ts" and "-fp" names of different keys apart, as
        // getKeys expects.
        Atom atom = createUniqueAtom("key");
        String name = atom.getAtomName();
        addProp2(new ByteArrayProp(atom, key.getKeyBytes()));
        setLong(name + "-ts", key.getTimeStamp());
        setString(name + "-fp", key.getFingerPrint());
    }

}
