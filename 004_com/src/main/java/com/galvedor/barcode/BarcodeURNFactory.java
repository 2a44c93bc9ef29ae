package com.galvedor.barcode;

import com.galvedor.urn.IURNProvider;
import com.galvedor.urn.NID;
import com.galvedor.urn.NIDException;
import com.galvedor.urn.NSSException;
import com.galvedor.urn.URN;
import com.galvedor.urn.URNException;
import com.galvedor.urn.URNFactory;
import com.galvedor.urn.URNResourceType;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/**
 * The barcode URN factory class.
 */
public class BarcodeURNFactory implements IURNProvider {

    /**
     * The unique instance of this factory class.
     */
    private static final BarcodeURNFactory instance = new BarcodeURNFactory();


    /**
     * Initializes the factory by registering the unique instance of this factory class.
     * @param factory the {@link URNFactory} instance to initialize.
     */
    public static void initialize(URNFactory factory) {
        // Registers the single shared instance; every call registers that same object again.
        factory.register(instance);
    }


    /**
     * Returns the unique instance of this factory class.
     * @return the unique instance of this factory class.
     */
    public static BarcodeURNFactory getInstance() {
        return instance;
    }


    // The constructor is private to avoid instance construction not using the getInstance() method.
    private BarcodeURNFactory() {};



    @Override
    public NID getNID() {
        return NID.BARCODE;
    }


    @Override
    public List<URNResourceType> getResourceTypes() {
        // The barcode namespace declares no resource types.
        return Collections.emptyList();
    }


    @Override
    public URN parse(String urnString, String nss, String r, String q, String f) throws URNException {
        // Handling r (r-component).
        if (r != null) {
            // Any r-component, even an empty one, is rejected, and so are the q and f components
            // below.
            throw
                new NIDException(
                    "Barcode URN should not contain a request part '?+': " + r,
                    urnString,
                    NID.BARCODE);
        }

        // Handling q (q-component).
        if (q != null) {
            throw
                new NIDException(
                    "Barcode URN should not contain a query part '?=': " + q,
                    urnString,
                    NID.BARCODE);
        }

        // Handling f (f-component).
        if (f != null) {
            throw
                new NIDException(
                    "Barcode URN should not contain a fragment part '#': " + f,
                    urnString,
                    NID.BARCODE);
        }

        // Handling nss: "<type>:<text>[:<params>]".
        int pos = nss.indexOf(':');

        if (pos < 0) {
            throw new NSSException("Missing barcode type and data separator ':'", urnString, nss);
        }

        String typeName = nss.substring(0, pos);
        // Only lowercase enum names are accepted here.
        BarcodeType type = BarcodeType.from(typeName);

        if (type == null) {
            throw new NSSException("Unknown barcode format or type: " + typeName, urnString, nss);
        }

        String paramString = "";
        // The text ends at the second colon, so a colon inside the text has to be percent-encoded.
        // Everything after it, including further colons, becomes the parameter string.
        int nextPos = nss.indexOf(':', pos + 1);
        String text;

        if (nextPos < 0) {
            text = nss.substring(pos + 1);
        } else {
            text = nss.substring(pos + 1, nextPos);
            paramString = nss.substring(nextPos + 1);
        }

        // Emptiness is checked before decoding, so "qr_code:" and "qr_code::p" fail here.
        if (text.isEmpty()) {
            throw new NSSException("Barcode text string is empty", urnString, nss);
        }

        // The barcode text is URL encoded in the URN.
        try {
            // URLDecoder also turns '+' into a space, so a literal plus must be sent as "%2B".
            String decodedText = URLDecoder.decode(text, StandardCharsets.UTF_8);
            BarcodeBuilder builder = new BarcodeBuilder(type, decodedText, paramString);
            return new BarcodeURN(urnString, builder);
        } catch (Throwable e) {
            throw new NSSException("Barcode URN is invalid", urnString, nss, e);
        }
    }

}
