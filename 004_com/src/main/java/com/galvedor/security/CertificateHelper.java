package com.galvedor.security;

import com.galvedor.ILog;
import com.galvedor.SystemConfig;
import com.galvedor.selector.LanguageMatch;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSource;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/**
 * Helper methods for loading and saving certificates, creating X.500 principals
 * and checking signed Jar files.
 */
public class CertificateHelper
{
   /**
    * Zero-length, so one shared instance can be handed out freely; nothing can ever be stored in
    * it.
    */
   public static final X509Certificate[] EMPTY_ARRAY = new X509Certificate[0];
   
   // Single instance
   private static CertificateFactory           certificateFactory;
   /**
    * Set at most once through assignCertificateFromEclipseBundle; getCodeSigningCertificates
    * consults it only when the class code source yields no usable chain.
    */
   private static IX509CertificateFromEclipseBundle eclipseCertsResolver;
   
   /** Return Certificate Factory (single instance) */
   public static synchronized CertificateFactory getCertificateFactory()
      throws CertificateException
   {
      // The synchronized modifier makes the lazy creation happen once even with concurrent first
      // callers.
      if (certificateFactory == null)
         certificateFactory = CertificateFactory.getInstance("X.509");
      return certificateFactory;
   }
   
   /**
    * Load an X.509 certificate from file.
    * @param fileName name of X.509 certificate file.
    * @throws CertificateException
    * @throws FileNotFoundException
    * @throws IOException
    */
   public static X509Certificate loadCertificate(String fileName) 
      throws CertificateException, FileNotFoundException, IOException
   {
      return loadCertificate(new File(fileName));
   }

   /**
    * Load certificates and certificate paths from file.
    * @param fileName name of certificate file.
    * @throws CertificateException
    * @throws FileNotFoundException
    * @throws IOException
    */
   public static X509Certificate[] loadCertificates(String fileName) 
      throws CertificateException, FileNotFoundException, IOException
   {
      return loadCertificates(new File(fileName));
   }

   /**
    * Load an X.509 certificate from file.
    * @param file X.509 certificate file.
    * @throws CertificateException
    * @throws FileNotFoundException
    * @throws IOException
    */
   public static final X509Certificate loadCertificate(File file) 
      throws CertificateException, FileNotFoundException, IOException
   {
      // try-with-resources closes the file even when parsing throws.
      try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file)))
      {
         return loadCertificate(in);
      }
   }

   /**
    * Load certificates and certificate paths from file.
    * @param file certificate file.
    * @throws CertificateException
    * @throws FileNotFoundException
    * @throws IOException
    */
   public static final X509Certificate[] loadCertificates(File file) 
      throws CertificateException, FileNotFoundException, IOException
   {
      try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file)))
      {
         return loadCertificates(in);
      }
   }

   /**
    * Load an X.509 certificate from input-stream.
    * @param input certificate input.
    * @throws CertificateException
    */
   public static final X509Certificate loadCertificate(InputStream input) 
      throws CertificateException
   {
      return (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(input);
   }

   /**
    * Load certificates and certificate paths from byte array.
    */
   public static X509Certificate[] loadCertificates(byte[] bytes) 
      throws CertificateException
   {
      try (ByteArrayInputStream in = new ByteArrayInputStream(bytes))
      {
         return loadCertificates(in);
      }
      catch (IOException e) 
      {
         // Only the implicit close() declares IOException; it is rewrapped so callers see
         // CertificateException alone.
         throw new CertificateException("I/O error", e);
      }
   }

   /**
    * Load certificates and certificate paths from input-stream.
    */
   public static final X509Certificate[] loadCertificates(InputStream input) 
      throws CertificateException
   {
      // Reads the whole stream as one path in the factory's default CertPath encoding, the same
      // encoding toBytes writes, so the two round-trip. The order of the encoding is kept.
      List<? extends Certificate> certs = getCertificateFactory().generateCertPath(input).getCertificates();
      X509Certificate[] result = new X509Certificate[certs.size()];
      int n = 0;
      for (Certificate cert: certs)
      {
         // One non-X.509 entry rejects the whole path, so the result never holds null slots.
         if (cert instanceof X509Certificate)
           result[n++] = (X509Certificate)cert;
         else
            throw new CertificateException("Non-X.509 certificate encountered"); 
      }
      return result;
   }

   /**
    * Convert certificate chain to bytes.
    * @param certs certificate chain.
    */
   public static byte[] toBytes(X509Certificate[] certs) 
      throws CertificateException 
   {
      // List.of throws NullPointerException if the array or any element is null.
      return getCertificateFactory().generateCertPath(List.of(certs)).getEncoded();
   }

   /**
    * Create and write certificate chain to file.
    * @param file file to write to.
    * @param certs certificate chain.
    */
   public static void writeCertificates(File file, X509Certificate[] certs) 
      throws CertificateException, FileNotFoundException, IOException
   {
      // Encoding happens before the file is opened, so an encoding failure leaves an existing file
      // untouched.
      byte[] data = toBytes(certs);
      // Succeeded, store certificate chain at file
      try (FileOutputStream out = new FileOutputStream(file))
      {
         out.write(data);
      }
   }

   /**
    * Create a X509 distinguished name created from values entered by the certificate user.
    * @param commonName (CN) value.
    * @param organizationUnit (OU) value.
    * @param organization (O) value.
    * @param locality (L) value.
    * @param stateProvince (ST) value.
    * @param countryCode Two-character alpha code (C) value.
    * @return X509 certificate distinguished name.
    * @throws Exception certificate distinguished name value error.
    */
   public static X500Principal createX500Principal(String commonName, String organizationUnit, String organization, String locality, String stateProvince, String countryCode)
      throws Exception
   {
      // LdapName treats index 0 as the rightmost RDN, so the DN string reads C, ST, L, OU, O, CN
      // from left to right, e.g. "C=SE,ST=x,L=y,OU=z,O=w,CN=v".
      ArrayList<Rdn> rdn = new ArrayList<>();
      rdn.add(createRdn("CN", "Common name", commonName));
      rdn.add(createRdn("O", "Organization/Company", organization));
      rdn.add(createRdn("OU", "Organizational unit", organizationUnit));
      rdn.add(createRdn("L", "Locality or City", locality));
      rdn.add(createRdn("ST", "State or Province", stateProvince));
      // The five other values are validated first. A null country code throws NullPointerException
      // here instead of a descriptive Exception.
      if (countryCode.length() != 2) // Validate two-character alpha Country code
         throw new Exception("The certificate (C) value for Country code is not a valid, it must be two characters");
      // Uppercased before the lookup, so "se" and "SE" are treated alike and the stored C value
      // matches the lookup key.
      countryCode = countryCode.toUpperCase();
      if (LanguageMatch.countryNames.get(countryCode) == null) // Is valid country-code?
         throw new Exception("The certificate (C) value for Country code is not a valid country code");
      rdn.add(createRdn("C", "Country code", countryCode));
      LdapName ldapDN = new LdapName(rdn);
      // X500Principal re-parses the LdapName string, which carries any escaping Rdn applied to
      // special characters.
      return new X500Principal(ldapDN.toString());
   }
   
   /**
    * Help method for {@link #createX500Principal(String,String,String,String,String,String)}.
    * @param acronym certificate name acronym.
    * @param name certificate name description.
    * @param value certificate name value.
    * @return certificate relative distinguished name for use with {@link #createX500Principal(String,String,String,String,String,String)}
    * @throws Exception
    */
   private static Rdn createRdn(String acronym, String name, String value)
      throws Exception
   {
      // Null and empty values get distinct messages; a value of only blanks passes on to the Rdn
      // constructor.
      if (value == null) // Name value must neither be null nor empty
         throw new Exception("The certificate (" + acronym + ") value for " + name + " is null");
      if (value.isEmpty())
         throw new Exception("The certificate (" + acronym + ") value for " + name + " is empty");
      try
      {
         return new Rdn(acronym, value);
      }
      catch (Exception e)
      {
         // Any Rdn failure is reported by field name only.
         throw new Exception("The certificate (" + acronym + ") value for " + name + " is invalid");
      }
   }

   /**
    * Assign certificate resolver from an Eclipse Bundle (see {@link IX509CertificateFromEclipseBundle}).
    * @param eclipseCertsResolver X509 certificate resolver implementation.
    */
   public static void assignCertificateFromEclipseBundle(IX509CertificateFromEclipseBundle eclipseCertsResolver)
   {
      if (eclipseCertsResolver == null)
         throw new NullPointerException("eclipseCertsResolver is null");
      // Passing the same instance again is accepted; only a different instance throws.
      if ((CertificateHelper.eclipseCertsResolver != null) &&
          (CertificateHelper.eclipseCertsResolver != eclipseCertsResolver))
         throw new IllegalStateException("Already assigned!");
      CertificateHelper.eclipseCertsResolver = eclipseCertsResolver;
   }

   /**
    * Return code signing certificate chain of a class.
    * @return Code certificate chain (or null if not found).
    */
   public static X509Certificate[] getCodeSigningCertificates(Class<?> cls)
   {
      try
      {
         // Certificates of the class code source
         CodeSource codeSource = cls.getProtectionDomain().getCodeSource();
         if (codeSource != null)
         {
            Certificate[] certsAry = codeSource.getCertificates();
            // A single certificate, e.g. a lone self-signed one, falls through to the Eclipse
            // resolver.
            if ((certsAry != null) && (certsAry.length >= 2)) // A chain of at least two certificates is required
            {
               // Verify type X509
               for (Certificate cert: certsAry)
               {
                  // A non-X.509 entry returns null at once; the resolver is not tried in that
                  // case.
                  if (!(cert instanceof X509Certificate))
                     return null;
               }
               // Code signing certificate chain
               int n = certsAry.length;
               X509Certificate[] cert = new X509Certificate[n];
               // Copies from index n-1 down to 0, keeping the chain order.
               while (--n >= 0)
                  cert[n] = (X509Certificate)certsAry[n];
               return cert;
            }
         }
         // The resolver result must meet the same minimum of two certificates.
         if (eclipseCertsResolver != null)
         {
            X509Certificate[] certs = eclipseCertsResolver.getCertificates(cls);
            if ((certs != null) && (certs.length >= 2))
               return certs;
         }
      }
      catch (Throwable e)
      {
         // Any Throwable, including a SecurityException from getProtectionDomain, ends in a logged
         // null.
         ILog.SEVERE(CertificateHelper.class, "Failed retrieving code signing certificates for class " + cls.getName(), e);
         return null;
      }   
      // In development mode classes are expected to be unsigned, so the null return is not logged.
      if (!SystemConfig.isDevelopmentMode)
         ILog.SEVERE(CertificateHelper.class, "Failed calling getProtectionDomain().getCodeSource() for class " + cls.getName());
      return null;
   }   

   /**
    * Return the signing certificate chain of a Jar file.
    * <p>
    * All files of the Jar file must be signed with the same certificate chain.
    * @param jar the Jar file.
    * @return Jar file certificate chain, an empty array if signed without file entries, or null if not signed.
    */
   public static X509Certificate[] getJarCertificates(JarFile jar)
      throws IOException
   {
      Manifest manifest;
      // Without a manifest getEntry returns null and getInputStream throws. The catch below turns
      // that into IOException, so a Jar with no manifest throws instead of returning null.
      try (InputStream in = jar.getInputStream(jar.getEntry(JarFile.MANIFEST_NAME)))
      {
         manifest = new Manifest(in);
      }
      catch (Throwable e)
      {
         throw new IOException("Failed loading manifest", e);
      }
      Map<String,Attributes> entries = manifest.getEntries();
      
      // Get list of signed files from manifest
      HashSet<String> signed = new HashSet<String>();
      for (Map.Entry<String,Attributes> entry: entries.entrySet())
      {
      	// If we find a "-Digest" entry (eg. "SHA-256-Digest"), then the entry is signed.
         boolean isSigned = false;
         // A digest attribute of any algorithm marks the entry; the name only has to contain
         // "-Digest".
         for (Object x: entry.getValue().keySet())
         {
            if (x instanceof Attributes.Name)
            {
               if (((Attributes.Name)x).toString().indexOf("-Digest") >= 0)
               {
                  isSigned = true;
                  break;
               }
                
            }
         }
         if (isSigned)
            signed.add(entry.getKey());
      }
   
      // Collect list of all files in Jar file
      HashSet<String>  files  = new HashSet<String>(); 
      boolean hasSF = false;
      for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();)
      {
         JarEntry je = e.nextElement();
         if (!je.isDirectory())
         {
            String name = je.getName();
            // META-INF entries are not counted as content; only the presence of a .SF file is
            // recorded.
            if (name.startsWith("META-INF/"))
               hasSF |= name.endsWith(".SF");
            else
               files.add(name);
         }
      }
      // Without a .SF file the Jar counts as unsigned even if the manifest lists digests.
      if (!hasSF)
         return null; // No signature file
      
      // Every non-META-INF file must have a digest entry in the manifest.
      HashSet<String> remaining = new HashSet<String>(files);
      remaining.removeAll(signed);
      if (!remaining.isEmpty())
         throw new IOException("Found " + remaining.size() + " unsigned files in the Jar file: " + java.util.Arrays.toString(remaining.toArray()));

      // Manifest digests for absent files are an error, except for META-INF names.
      remaining = new HashSet<String>(signed);
      remaining.removeAll(files);
      for (Iterator<String> i = remaining.iterator(); i.hasNext();)
      {
         if (i.next().startsWith("META-INF/"))
            i.remove();
      }
      if (!remaining.isEmpty())
         throw new IOException("Found " + remaining.size() + " signed entries in manifest, but the files are missing in the Jar file: " + java.util.Arrays.toString(remaining.toArray()));

      X509Certificate[] result = null;
      
   	// HashSet order is arbitrary, so the entry named in a mismatch error can differ between runs.
   	for (String name: signed)
   	{
         // Verify Jar file entry (for what is worth)
   		JarEntry je = jar.getJarEntry(name);
         // A META-INF name listed in the manifest but absent from the Jar reaches here and makes
         // the result null.
         if (je == null)
            return null; // Entry not found
         // Read data in order to get signers
         try (InputStream in = jar.getInputStream(je))
         {
            int n;
            while ((n = in.available()) > 0)
               in.skip(n);
         }
         // Fetch certificate chain
         Certificate[] certChain = je.getCertificates();
         if (certChain == null)
            return null; // No signature or signing certificate chain;
         // Collect certificate chain
         if (result == null)
         {
            int n = certChain.length;
            if (n == 0)
               throw new IOException("The certificate chain is empty");
            result = new X509Certificate[n];
            while (--n >= 0)
               try
               {
                  result[n] = (X509Certificate)certChain[n];
               }
               catch (Throwable e)
               {
                  throw new IOException("Found non-X.509 certificate in certificate chain at index " + n + " for Jar entry " + name);
               }
         }
         else if (!java.util.Arrays.equals(result, certChain))
            throw new IOException("More than one certificate chain encountered, Jar file entry " + name);
      }
   	// If no signed data then we require the Jar file to be empty in order to deem it as no-data
   	if (result == null)
      {
   	   // No signed entries: an empty Jar gives an empty array, anything else gives null.
   	   if (!files.isEmpty())
            return null;
      }
      return (result != null) ? result : new X509Certificate[0]; // Signed but not file entries
   }   

   /** Returns {@code true} if {@link #getJarCertificates(JarFile)} was successful. */
   private static boolean hasJarCertificates(JarFile jar) throws IOException
   {
      // Also true for the empty-array case; exceptions from the check propagate.
      return getJarCertificates(jar) != null;
   }

   
   /** Manifest seal requirements */
   private static final String[] manifestRequirements = new String[] {
      "Manifest-Version: 1.0",
      "Sealed: true",
      "Trusted-Only: true",
      "Permissions: all-permissions",
      "Codebase: *",
      "Application-Name: iiziApp"
   };

   /**
    * Verify Jar manifest seal.
    * @param manifest the manifest to verify.
    * @return null if verified, or error message.
    */
   public static String verifyManifest(Manifest manifest)
   {
      if (manifest == null)
         return "Manifest not found";
      Attributes mainAttr = manifest.getMainAttributes();
      if (mainAttr == null)
         return "Failed to find the main manifest attributes";
      for (String s: manifestRequirements)
      {
         // Each requirement is split at the first ':' with one blank after it, e.g. "Sealed: true"
         // gives key "Sealed" and value "true".
         int n = s.indexOf(':');
         String key = s.substring(0, n);
         String val = s.substring(n + 2);
         // A missing attribute is null, and the message then shows "null".
         String attr = mainAttr.getValue(key); 
         // Exact, case-sensitive comparison.
         if (!val.equals(attr))
            return "Main Jar manifest seal/permission/codebase attribute '" + key + "' is not '" + val + "' but '" + attr;
      }
      return null;
   }
   
   /**
    * Return {@code true} if jar file found is signed.
    * <p>
    * In other words, looks at main manifest attributes and verify signature
    * of all files represented in the Jar manifest.
    * @param jarName is the filename of the Jar to validate.
    * @return {@code true} if Jar is signed.
    */
   public static boolean isJarSigned(String jarName)
   {
      // verify=true makes JarFile check entry signatures while reading, so a tampered entry raises
      // SecurityException, handled below.
      try (JarFile jar = new JarFile(jarName, true))
      {
         // The manifest is checked first; on failure the entries are never scanned.
         String verifyMessage = verifyManifest(jar.getManifest());
         if (verifyMessage != null)
         {
            ILog.WARNING(CertificateHelper.class, "Check iiziApp Jar file " + '"' + jarName + '"' + ": " + verifyMessage);
            return false;
         }
         // Also true for a signed Jar without file entries.
         return hasJarCertificates(jar);
      }
      catch (IOException e)
      {
         // Unsigned files or mixed chains arrive here as IOException and are logged by message
         // only.
         ILog.WARNING(CertificateHelper.class, "Error checking iiziApp Jar file " + '"' + jarName + '"' + " certificates: " + e.getMessage());
         return false;
      }
      catch (SecurityException e)
      {
         ILog.SEVERE(CertificateHelper.class, "Error checking iiziApp Jar file " + '"' + jarName + '"' + " certificates", e);
         return false;
      }
      catch (Throwable e)
      {
         ILog.SEVERE(CertificateHelper.class, "Internal Error", e);
         return false;
      }
   }
}
