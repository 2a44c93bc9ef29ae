/*
 * Generates RSA key pairs with the Bouncy Castle provider, wraps the public key in an X.509 v3
 * certificate and returns an in-memory PKCS#12 keystore holding the private key and its chain
 * under a given alias. One path makes a plain 2048-bit self-signed certificate with no extensions.
 * The other makes a 4096-bit code-signing certificate that is either self-signed as a CA or signed
 * by a key taken from a source keystore, whose chain is then appended. Both generators ask for the
 * provider by the name "BC", so initialize() must run first. Neither writes anything to disk; the
 * caller stores the returned keystore.
 */
package com.galvedor.security;

import com.galvedor.Utilities;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.bc.BcX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class GenerateKeystore {

    /**
     * Registers Bouncy Castle so the "BC" lookups below succeed; without it they throw
     * NoSuchProviderException. A repeated call leaves the provider list unchanged.
     */
    public static void initialize() {
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Issuer and subject are the same name, and the certificate is signed with its own private
     * key; the password protects only the key entry.
     */
    public static KeyStore generateSelfSignedX509Certificate(X500Principal x500Principal,String alias,char[] password)
            throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, IllegalStateException, SignatureException, KeyStoreException, CertificateException, IOException {


        // Going through the DER encoding carries the RDNs across in their exact order and values.
        X500Name x500Name=X500Name.getInstance(x500Principal.getEncoded());
        long now = System.currentTimeMillis();
        // The start is backdated by 86,400,000 ms, so a verifier whose clock lags by up to a day
        // still accepts the certificate.
        Date notBefore = new Date(now - 24 * 60 * 60 * 1000);
        // getYear() returns the year minus 1900, so adding 20 with month 0 and day 1 gives local
        // midnight on January 1, twenty calendar years ahead.
        Date notAfter = new Date(new Date(now).getYear()+20,0,1);


        SecureRandom secureRandom= Utilities.getSecureRandom();

        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", "BC");
        keyPairGenerator.initialize(2048,secureRandom);
        KeyPair keyPair = keyPairGenerator.generateKeyPair();


        PrivateKey privateKey = keyPair.getPrivate();

        // In the serial, * binds tighter than &, so the product may overflow freely before the
        // mask keeps its low 48 bits; the serial is therefore never negative and stays below
        // 281,474,976,710,656.
        JcaX509v3CertificateBuilder jcaX509v3CertificateBuilder = new JcaX509v3CertificateBuilder(
                x500Name,
                BigInteger.valueOf(now * 47 * secureRandom.nextLong()&0xFFFFFFFFFFFFL),
                notBefore,
                notAfter,
                x500Name,
                keyPair.getPublic()

        );

        // Sign self-signed certificate
        ContentSigner contentSigner;
        try {
            // This builder names no provider, unlike signCertificate, and an
            // OperatorCreationException is rewrapped so that callers see only the declared
            // exceptions.
            contentSigner = new JcaContentSignerBuilder("SHA256WithRSAEncryption").build(privateKey);
        } catch (OperatorCreationException e) {
            throw new SignatureException("Failed creation of JcaContentSignerBuilder for signing algorithm SHA256WithRSAEncryption", e);
        }
        // The converter turns the Bouncy Castle certificate holder into a standard JDK
        // X509Certificate.
        X509Certificate certificate = new JcaX509CertificateConverter().setProvider("BC").getCertificate(jcaX509v3CertificateBuilder.build(contentSigner));

        // Creation output Keystore
        KeyStore outPkcs12 = KeyStore.getInstance("PKCS12");
        // load(null, null) initializes an empty keystore; setKeyEntry on an unloaded one throws
        // KeyStoreException.
        outPkcs12.load(null, null);

        // Write the certificate chain
        outPkcs12.setKeyEntry(alias, privateKey, password,new X509Certificate[] {certificate});

        return outPkcs12;
    }

    /**
     * SHA256WithRSAEncryption requires an RSA signing key, so a source keystore key of another
     * type fails here.
     */
    private static X509Certificate signCertificate(X509v3CertificateBuilder x509v3CertificateBuilder, PrivateKey privateKey)
    throws  OperatorCreationException, CertificateException {
        ContentSigner signer = new JcaContentSignerBuilder("SHA256WithRSAEncryption").setProvider("BC").build(privateKey);
        return new JcaX509CertificateConverter().setProvider("BC").getCertificate(x509v3CertificateBuilder.build(signer));
    }


    /**
     * Parses the public key's encoded SubjectPublicKeyInfo as an ASN.1 sequence and derives a key
     * identifier from it, which the builder adds as an extension.
     */
    private static SubjectKeyIdentifier subjectKeyIdentifierOf(Key key) throws IOException {
        ByteArrayInputStream bIn = new ByteArrayInputStream(key.getEncoded());
        try (ASN1InputStream aIn = new ASN1InputStream(bIn))
        {
            final ASN1Sequence seq = (ASN1Sequence) aIn.readObject();
            return new BcX509ExtensionUtils().createSubjectKeyIdentifier(SubjectPublicKeyInfo.getInstance(seq));
        }
    }

    /**
     * Here location is the password for the new key entry, while password unlocks the source key.
     * sourceAlias must name a key entry that has a chain, because certChain[0] is read whenever
     * sourceKeyStore is not null.
     */
    public static KeyStore createCodeSigningCertificateKeystore(X500Principal x500Principal, String alias, char[] location, KeyStore sourceKeyStore, String sourceAlias, char[] password)
            throws NoSuchAlgorithmException, NoSuchProviderException, CertIOException, IOException, OperatorCreationException, CertificateException, KeyStoreException, UnrecoverableKeyException {
        X500Name X500dn = X500Name.getInstance(x500Principal.getEncoded());
        SecureRandom random = Utilities.getSecureRandom();

        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA", "BC");
        keyGen.initialize(4096, random);
        KeyPair issuedKeyPair = keyGen.generateKeyPair();
        X500Name issuer = X500dn;
        // A random 384-bit serial lies between 0 and 2^384 - 1 and is never negative.
        BigInteger serial = new BigInteger(384, random);
        PublicKey subjectPublicKey = issuedKeyPair.getPublic(); // Subject public key of new certificate
        PrivateKey signerPrivateKey = issuedKeyPair.getPrivate(); // Private signing key, replaced by the source key if a source keystore is given

        Certificate[] certChain = null;
        // With a source keystore, the issuer name becomes the subject of the first certificate in
        // the source chain, and the source key does the signing.
        if (sourceKeyStore!=null) {
            certChain = sourceKeyStore.getCertificateChain(sourceAlias);
            // Subject Issuer (CA)
            signerPrivateKey = (PrivateKey)sourceKeyStore.getKey(sourceAlias, password);
            X509Certificate issuerCert = (X509Certificate)certChain[0];
            X500Principal issuerDN = issuerCert.getSubjectX500Principal();
            issuer = X500Name.getInstance(issuerDN.getEncoded());
        }

        long now = System.currentTimeMillis();
        Date notBefore = new Date(now - 24 * 60 * 60 * 1000); // 24 hours ago
        Date notAfter = new Date(new Date(now).getYear() + 20, 0, 1); // January 1st, 20 years ahead

        // Build CodeSigning (X.509) v3 certificate
        JcaX509v3CertificateBuilder jcaX509v3CertificateBuilder = new JcaX509v3CertificateBuilder(issuer, serial, notBefore, notAfter, X500dn, subjectPublicKey);

        // Add subject key identifier extension
        jcaX509v3CertificateBuilder.addExtension(
                Extension.subjectKeyIdentifier,
                true, subjectKeyIdentifierOf(subjectPublicKey)
        );
        // Add basic constraints extension
        jcaX509v3CertificateBuilder.addExtension(
                Extension.basicConstraints,
                true,
                new BasicConstraints(certChain == null) // CA certificate if self-signed
        );
        // Add key usage extension
        jcaX509v3CertificateBuilder.addExtension(
                Extension.keyUsage,
                true,
                new KeyUsage(
                        KeyUsage.digitalSignature |
                        KeyUsage.nonRepudiation |
                        KeyUsage.keyEncipherment |
                        KeyUsage.dataEncipherment
                )
        );
        // Add extended key usage extension for code signing and time stamping
        ASN1EncodableVector vector = new ASN1EncodableVector();
        // Both key purposes go into one sequence, and the extension is marked critical, so a
        // verifier that cannot process it must reject the certificate.
        vector.add(KeyPurposeId.id_kp_codeSigning);
        vector.add(KeyPurposeId.id_kp_timeStamping);
        jcaX509v3CertificateBuilder.addExtension(Extension.extendedKeyUsage, true, new DERSequence(vector));

        // Sign certificate (self-signed if no source keystore)
        X509Certificate cert = signCertificate(jcaX509v3CertificateBuilder, signerPrivateKey);

        // Eventually we get the certificate chain
        ArrayList<Certificate> certList = new ArrayList<>();
        // The chain is ordered leaf first, then the source chain, which is the order setKeyEntry
        // expects; a self-signed certificate stands alone.
        certList.add(cert);
        if (certChain != null) {
            certList.addAll(List.of(certChain));
        }

        // Creation output Keystore
        KeyStore outPkcs12 = KeyStore.getInstance("PKCS12");
        // The new keystore must be initialized empty before any entry can be set.
        outPkcs12.load(null, null);

        // Write certificate chain
        outPkcs12.setKeyEntry(alias, issuedKeyPair.getPrivate(), location, certList.toArray(new Certificate[certList.size()]));

        // The key entry stores the newly generated private key, never the source key, even when
        // the source key did the signing.
        return outPkcs12;

    }


}
