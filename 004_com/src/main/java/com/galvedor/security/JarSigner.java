package com.galvedor.security;

import com.galvedor.NotFoundException;
import com.galvedor.OutputReader;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;
import com.galvedor.util.XFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;

/** Class for signing Jar files using the JDK jarsigner executable. */
public class JarSigner
{
   private JarSigner() { }
   
   /**
    * Cached after the first successful lookup; a failed lookup leaves it null, so the next call
    * searches again.
    */
   private static String jarsignerPath;

   public static String getJarsigner()
      throws NotFoundException
   {
      if (jarsignerPath != null)
         return jarsignerPath;
      
      String exeName = "jarsigner" + SystemConfig.EXE_EXT;
      jarsignerPath  = XFile.findFileInPath(exeName, true);
      if (jarsignerPath == null)
         throw new NotFoundException("The JDK Jar signer executable " + '"' + exeName + '"' + " was not found in the Path or JVM Path: make sure to use the JDK and not the JRE to execute IIZI");
      
      return jarsignerPath;
   }
      
   /**
    * Sign Jar-file.
    * @param file Jar-file that should be signed.
    * @param systemKeystore optional system Keystore (null=unavailable) that contains public/private key pair to use (this is our first preference).
    * @param keystore Keystore file that contains public/private key pair to use.
    * @param storetype Keystore store-type (translates to option -storetype).
    * @param storepass Keystore password.
    * @param keypass private signing key password
    * @param alias signing key alias.
    * @param tsa time-stamp authority URL (optional may be {@code null}).
    * @throws IOException
    *         Failed to store system keystore before signing.
    *         <p>
    *         JarSigner failed with a non-zero return code.
    */
   public static void signJar(File file, KeyStore systemKeystore, File keystore, String storetype, String storepass, String keypass, String alias, String tsa)
      throws IOException
   {
      // The canonical path is taken before the existence check, so the error shows the resolved
      // path.
      String jarPath = Utilities.getCanonicalFile(file).getPath();
      if (!file.isFile())
         throw new FileNotFoundException(jarPath);
      String jarsigner = getJarsigner();
      File sk = null;
      try
      {
         // A system keystore takes precedence: it is written to a temp file with storepass, and
         // the keystore argument is then ignored.
         if (systemKeystore != null)
         {
            try
            {
               sk = Files.createTempFile(null, null).toFile();
               try (FileOutputStream fw = new FileOutputStream(sk))
               {
                  systemKeystore.store(fw, storepass.toCharArray());
                  fw.close();
               }
               keystore = sk;
            }
            catch (Exception e)
            {
               // Any failure, including a null storepass, is reported as IOException.
               throw new IOException("Failed getting system keystore: " + e.getMessage(), e);
            }
         }
         else if (!keystore.isFile())
            throw new IOException("Keystore file " + keystore.getAbsolutePath() + " is not found");
         ArrayList<String> cmdLine = new ArrayList<>();
         cmdLine.add(jarsigner);
         cmdLine.add("-keystore");
         cmdLine.add(Utilities.getCanonicalFile(keystore).getPath());
         cmdLine.add("-storetype");
         cmdLine.add(storetype);
         cmdLine.add("-storepass");
         cmdLine.add(storepass);
         if (keypass != null)
         {
            cmdLine.add("-keypass");
            cmdLine.add(keypass);
         }
         if (tsa != null)
         {
            cmdLine.add("-tsa");
            cmdLine.add(tsa);
         }
         // jarsigner expects the Jar path and then the alias after all options.
         cmdLine.add(jarPath);
         cmdLine.add(alias);
         ProcessBuilder pb = new ProcessBuilder(cmdLine);
         pb.redirectInput(ProcessBuilder.Redirect.PIPE);  // Prevent jarsigner to use additional password prompt
         // Merging stderr into stdout lets one reader drain both, so the process cannot stall on a
         // full error pipe.
         pb.redirectErrorStream(true);
         Process process = pb.start();
         // Closing stdin gives any jarsigner prompt end-of-input instead of a wait.
         process.getOutputStream().close();
         OutputReader reader = new OutputReader(process.getInputStream());
         try
         {
            process.waitFor();
         }
         catch (InterruptedException e)
         {
            throw new IOException("JarSigner process interrupted", e);
         }
         int res = process.exitValue();
         if (res != 0)
         {
            StringBuilder sb = new StringBuilder(":\n");
            reader.getOutput(sb);
            // sb starts with the two characters ":\n", so a length above 2 means output exists.
            // Each line gets a prefix, e.g. "a\nb" becomes ":\n  [jarsigner]  a\n  [jarsigner]
            // b".
            String output = (sb.length() > 2) ? sb.toString().replace("\n", "\n  [jarsigner]  ") : "";
            throw new IOException("JarSigner failed with return code = " + res + output);
         }
      }
      finally
      {
         // The temp keystore holds the private key, so it is removed whatever the outcome.
         if ((sk != null) && sk.isFile())
         {
            boolean delete = false;
            try
            {
               java.nio.file.Files.delete(sk.toPath());
               delete = true;
            }
            finally
            {
               // If delete throws, the file is left for deleteOnExit and the exception propagates.
               if (!delete)
                  sk.deleteOnExit();
            }
         }
      }
   }
}
