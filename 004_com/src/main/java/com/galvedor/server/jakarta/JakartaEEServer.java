package com.galvedor.server.jakarta;

import com.galvedor.IWebServerCompression;
import com.galvedor.SystemConfig;
import com.galvedor.prop.PropException;
import com.galvedor.server.ServerShell;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

/**
 * Server shell that hands control to a Jakarta EE start class named on the command line. It loads
 * no applications itself.
 */
public class JakartaEEServer extends ServerShell {
   
   
   private static JakartaEEServer instance;
   
   
   
   public static void main (String[] args) {
      
      
      
      String cp = null;
      
      String str = "iiziServer Jakarta EE, Version " + SystemConfig.VERSION_BUILD + "\n";
      // The title ends with a newline, so this adds one dash per visible character. A 10-character
      // title plus the newline gives 10 dashes.
      for (int i = str.length(); i > 1; i--)
         str += "-";
      System.out.println ("\n" + str + "\n\n(C) Copyright Example Vendor Ltd, 2025.\nAll rights reserved.\n\n");
      
      // A leading "1." is dropped, then everything from the first non-digit. So "1.8.0_292" gives
      // 8 and "17.0.2" gives 17. Below 17 the process exits with code 9.
      if (Integer.parseInt (System.getProperty ("java.version").replaceFirst ("^1\\.", "").replaceFirst ("\\D.*$", "")) < 17) {
         System.err.println ("The Server requires Java version 17 or better to run.");
         System.exit (9);
      }
      
      StringBuilder sb = new StringBuilder();
      // This may exit with code 9. The -class switch and its value are taken out of the returned
      // arguments.
      args = parseArguments (args, sb);
      
      Exception err = null;
         
      Class<?> start = null;
      try {
         // Exits with code 8 if the class cannot be loaded.
         start = Class.forName(sb.toString());
      } catch (Exception e) {
         System.err.println ("Failure loading Jakarta EE Server start class " + sb + ": " + e);
         System.exit(8);
         return;
      }
      
      try {
         // The instance is set before the start class runs, so getInstance() is non-null during
         // its startup.
         instance = new JakartaEEServer();
         // The outer array makes args the single String[] parameter rather than spreading it as
         // varargs.
         start.getMethod("main", String[].class).invoke(null, new Object[] {
            args
         });
      } catch (IOException | PropException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | SecurityException | NoSuchMethodException e) {
         err = e;
      }
         
         
      // Any failure in the constructor or the invoked main exits with code 8. Exceptions from the
      // start class arrive wrapped in InvocationTargetException.
      if (err != null) {
         System.err.println ("Failure starting JakartaEE server start class " + sb);
         err.printStackTrace (System.err);
         System.exit(8);
      }
      
      
   }
   
   
   
   @Override // ServerShell
   public void loadApplications() throws Throwable {
      
      
      
      // Nothing to do, the application is started by the start class main method.
      
      
      
   }

   
   
   /**
    * This is null until main has created the instance, and stays null if the constructor threw.
    */
   public static JakartaEEServer getInstance() {
      
      return instance;
      
   }
   
   
   
   /**
    * Find the arguments sequence to pass to the main method of the Server's
    * Jakarta EE application start class. The arguments follow the first
    * -jakartaee or /jakartaee switch, up to a second such switch or the end
    * of the command line. The start class is provided after -class or /class,
    * and is not part of the returned arguments.
    * 
    * If no start class or no arguments are specified, an error message is
    * printed via System.err and the process is halted.
    * 
    * @param args application arguments as received by main.
    * @param sb [OUT] string buffer to receive the JakartaEE start class name.
    * @return array of arguments to pass to the Jakarta EE Server start class.
    */
   private static String[] parseArguments (String[] args, StringBuilder sb) {
      
      int i, j, k;
      String arg;
      int first = 0;
      int last = args.length;
      for (i=0; i<last; i++) {
         arg = args[i];
         // first stays 0 until a switch is seen, because it is set to i + 1 and so is at least 1.
         // A second switch cuts the range short.
         if (arg.equalsIgnoreCase("-jakartaee") || arg.equalsIgnoreCase("/jakartaee")) {
            if (first != 0) {
               last = i;
               break;
            }
            first = i + 1;
         } else if (arg.equalsIgnoreCase("-class") || arg.equalsIgnoreCase("/class")) {
            // The switch and its value are set to null in the caller's array so the copy skips
            // them. Only the first -class that has a value is used. For later ones only the switch
            // itself is dropped.
            args[i] = null;
            if (i+1 < last && sb.length() == 0) {
               sb.append (args[++i]);
               args[i] = null;
            }
         }
      }
      
      if (sb.length() == 0) {
         System.err.println ("No Jakarta EE start class specified in command line parameters");
         System.exit (9);
      }
      
      j = 0;
      // Arguments before the first switch are never passed on. For example, "-class a.B -jakartaee
      // x y -jakartaee z" returns [x, y].
      if (first > 0) {
         for (i = first; i<last; i++) {
            if (args[i] != null)
               j += 1;
         }
      }
      if (j == 0) {
         System.err.println ("No Jakarta EE arguments are specified as command line parameters");
         System.exit (9);
      }
      
      String[] x = new String[j];
      for (j=0, k=first; k < last ; k++) {
         if (args[k] == null)
            continue;
         x[j++] = args[k];
      }
      
      return x;
      
   }
   
   
   
   /**
    * Private because only main creates the instance.
    */
   private JakartaEEServer() throws IOException, PropException {
      
      
      
      super (null);
      
      
      
   }
   

   
   @Override
   public Proxy getProxy (URL url) {
      
      
      
      return (Proxy.NO_PROXY);
      
      
      
   }
   

   
   @Override
   public void configureProxy (HttpURLConnection conn) {
      
      
      
   }
   

   
   @Override
   public String getRootDirectory() {
      
      
      
      return (null);
      
      
      
   }
   
   
   
   @Override
   public IWebServerCompression getWebServerCompression() {
      
      
      
      return (webServerCompression);
      
      
      
   }
   
   
   
   @Override
   public boolean doCompressNormalHTML() {
      
      
      
      return (SystemConfig.WEB_COMPRESS);
   
   
   
   }
   
   
   
   // File redirections are not used here, but an instance must be present --> drop anything.
   private IWebServerCompression webServerCompression = new IWebServerCompression() {
      
      @Override
      public void addFileRedirection (String fileName, File file) {}
      
      @Override
      public void addFileRedirection (File file, File zipFile) {}
      
   };
   
   
   
}
