/*
 * Command-line hook that writes Android localization resources for a project. The directory is the
 * first argument, or the current directory if there are no arguments. It loads language texts
 * through CodeModifier.loadTextFile, where the first entry is the default language. It then writes
 * each language's app name into a strings.xml under platforms/android/res. With
 * -plugin_fingerprint, it also writes the texts whose keys start with AFP_ into
 * fpauth-strings.xml. Finally, it appends a lint block to build-extras.gradle. Any exception is
 * printed and ends the process with status 1.
 */
package com.galvedor.run.common;

import com.galvedor.Utilities;
import com.galvedor.XMLUtilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class AndroidBeforeCompileHook
{
   /**
    * Set once in main before writeLocalizations runs, and read by writeStringsResource for each
    * language.
    */
   private static boolean pluginFingerprint;

   public static void main(String[] args)
   {
      try
      {
         // The flag below is matched anywhere in args, ignoring case.
         final File mainDir = new File((args.length > 0) ? args[0] : ".").getCanonicalFile();
         for (String arg : args)
         {
            if (arg.equalsIgnoreCase("-plugin_fingerprint"))
            {
               pluginFingerprint = true;
               break;
            }
         }
         
         System.out.println("\nAndroidBeforeCompileHook: processing Android localizations in project " + mainDir.getPath());

         List<CodeModifier.LanguageTexts> languageTexts = CodeModifier.loadTextFile(mainDir);
         writeLocalizations(mainDir, languageTexts);

         System.out.println("AndroidBeforeCompileHook completed successfully!\n");
      }
      catch (Exception e)
      {
         e.printStackTrace(System.err);
         System.exit(1);
      }
   }

   private static void writeLocalizations(File mainDir, List<CodeModifier.LanguageTexts> languageTexts) throws IOException, SAXException, TransformerException
   {
      int textsCount = languageTexts.size();
      
      // Entry 0 is treated as the default language, so an empty list fails here.
      CodeModifier.LanguageTexts defaultTexts = languageTexts.get(0);
      // APP_NAME must exist in the default texts, because translations without their own APP_NAME
      // fall back to it.
      String appName = defaultTexts.texts.get("APP_NAME");
      if (appName == null)
         throw new IOException("No entry APP_NAME for the app name exists in the texts");

      File resDir = new File(mainDir, "platforms/android/res").getCanonicalFile();
      if (!resDir.isDirectory())
         throw new FileNotFoundException("Android 'res' directory not found: " + resDir.getPath());

      /////////////////////////////////////////////////////////////////////////////////////////////////
      // Create or update the default strings.xml file
      /////////////////////////////////////////////////////////////////////////////////////////////////
      writeStringsResource(resDir, defaultTexts, null, appName, true);

      /////////////////////////////////////////////////////////////////////////////////////////////////
      // Create all other <lang>/strings.xml files
      /////////////////////////////////////////////////////////////////////////////////////////////////
      
      for (int m = 1; m < textsCount; m++)
      {
         // Each further entry gets its own values-<language> directory.
         CodeModifier.LanguageTexts textsLang = languageTexts.get(m);
         String translatedAppName = textsLang.texts.get("APP_NAME");
         if (translatedAppName == null)
            translatedAppName = appName;
         writeStringsResource(resDir, defaultTexts, textsLang, translatedAppName, false);
      }

      // Add the post-build configuration to build-extras.gradle unless already present
      File buildExtras = new File(mainDir, "platforms/android/build-extras.gradle");
      Path pBuildExtras = buildExtras.toPath();
         
      try
      {        
         Charset charset = Utilities.UTF8;
         
         // A missing gradle file counts as empty text, so the block below creates it.
         String buildExtrasText = buildExtras.isFile() ? Files.readString(pBuildExtras, charset) : "";
         // The marker check keeps repeated runs from appending the block twice.
         if (buildExtrasText.indexOf("ext.postBuildExtras") < 0)
         {
            buildExtrasText += "\n"
                              + "ext.postBuildExtras = {\n"
                              + "  println ''\n"
                              + "  println '*** Applying additional IIZI and Dojo requirements to build process (platforms/android/build-extras.gradle) ***'\n"
                              + "  println ''\n"
                              + "  android { lintOptions { disable 'MissingTranslation', 'ExtraTranslation' } }\n"
                              + "}";
            
            // Files.write with no options creates or truncates the file, so the whole text is
            // written back.
            Files.write(pBuildExtras, buildExtrasText.getBytes(charset));
         }
      }
      catch (Exception e)
      {
         // Any failure while reading or writing the gradle file is reported as one IOException.
         throw new IOException("Failed modifying " + pBuildExtras, e);
      }
   }
   
   // rewrite=true writes into the default "values" directory, otherwise into "values-<language>[-r<region>]"
   private static void writeStringsResource(File resDir, CodeModifier.LanguageTexts texts, CodeModifier.LanguageTexts translatedTexts, String appName, boolean rewrite) throws IOException, SAXException, TransformerException
   {
      // Every hyphen in the language code becomes "-r", so "pt-BR" gives "values-pt-rBR" and "de"
      // gives "values-de". createDirectory makes one level only, which works because resDir was
      // checked to exist.
      File valuesDir = new File(resDir, rewrite ? "values" : "values-" + translatedTexts.languageCode.replace("-", "-r"));
      if (!valuesDir.isDirectory())
         Files.createDirectory(valuesDir.toPath());

      File stringsFile = new File(valuesDir, "strings.xml");

      Document doc;
      Element rootNode;
      // An existing file is loaded rather than replaced, so its other entries survive and only
      // app_name is touched.
      if (stringsFile.isFile())
      {
         doc = XMLUtilities.loadXMLDocument(stringsFile);
         rootNode = doc.getDocumentElement();
         String name = rootNode.getTagName();
         if (!name.equals("resources"))
         {
            throw new IOException("Expected document tag to be 'resources', found '" + name + "' in " + stringsFile.getPath());
         }
      }
      else
      {
         doc = XMLUtilities.createDocument();
         rootNode = doc.createElement("resources");
         doc.appendChild(rootNode);
      }

      boolean foundAppName = false;
      // getElementsByTagName also matches nested elements. The loop stops at the first string
      // named app_name.
      NodeList stringOrPlurals = rootNode.getElementsByTagName("string");
      for (int m = 0, mLen = stringOrPlurals.getLength(); m < mLen; m++)
      {
         Element child = (Element) stringOrPlurals.item(m);
         String id = child.getAttribute("name");
         if (id.equals("app_name"))
         {
            // Removes every child node, so the old text is fully replaced by the new text node.
            for (;;)
            {
               Node firstNode = child.getFirstChild();
               if (firstNode == null)
                  break;
               child.removeChild(firstNode);
            }

            child.appendChild(doc.createTextNode(appName));
            
            foundAppName = true;
            break;
         }
      }
      
      // If there is no app_name entry yet, one is appended at the end of resources.
      if (!foundAppName)
      {
         Element child = doc.createElement("string");
         child.setAttribute("name", "app_name");
         child.appendChild(doc.createTextNode(appName));
         rootNode.appendChild(child);
      }
      
      XMLUtilities.saveXMLDocument(doc, stringsFile);
      
      if (pluginFingerprint)
      {
         LinkedHashMap<String, String> pstrings = new LinkedHashMap<>();
         // Keys come from the default texts, so only AFP_ keys present in the default language are
         // written. The translated value is used when present, and the default otherwise. For
         // example, "AFP_title" is stored under "title", since substring(4) drops the prefix.
         for (String key : texts.texts.keySet())
         {
            if (key.startsWith("AFP_"))
            {
               // translatedTexts is null for the default values directory, so the default texts
               // are used there.
               String value = translatedTexts == null ? null : translatedTexts.texts.get(key);
               if (value == null)
               {
                  value = texts.texts.get(key);
               }
               pstrings.put(key.substring(4), value);
            }
         }

         File pstringsFile = new File(valuesDir, "fpauth-strings.xml");
         Document pstringsDoc;
         if (pstringsFile.isFile())
         {
            pstringsDoc = XMLUtilities.loadXMLDocument(pstringsFile);
            rootNode = pstringsDoc.getDocumentElement();
            String name = rootNode.getTagName();
            if (!name.equals("resources"))
            {
               throw new IOException("Expected document tag to be 'resources', found '" + name + "' in " + pstringsFile.getPath());
            }
            
            NodeList pstringOrPlurals = rootNode.getElementsByTagName("string");
            for (int m = 0, mLen = pstringOrPlurals.getLength(); m < mLen; m++)
            {
               Element child = (Element) pstringOrPlurals.item(m);
               String id = child.getAttribute("name");
               // Existing entries are updated in place and removed from the map, so the loop below
               // appends only names the file did not already have.
               String value = pstrings.get(id);
               if (value != null)
               {
                  for (;;)
                  {
                     Node firstNode = child.getFirstChild();
                     if (firstNode == null)
                        break;
                     child.removeChild(firstNode);
                  }

                  child.appendChild(pstringsDoc.createTextNode(value));
                  pstrings.remove(id);
               }
            }
         }
         else
         {
            pstringsDoc = XMLUtilities.createDocument();
            Element root = pstringsDoc.createElement("resources");
            pstringsDoc.appendChild(root);
         }
         
         for (Map.Entry<String, String> entry : pstrings.entrySet())
         {
            Element child = pstringsDoc.createElement("string");
            child.setAttribute("name", entry.getKey());
            child.appendChild(pstringsDoc.createTextNode(entry.getValue()));
            // getDocumentElement finds the resources root in both branches, whether the document
            // was loaded or newly created.
            pstringsDoc.getDocumentElement().appendChild(child);
         }

         XMLUtilities.saveXMLDocument(pstringsDoc, pstringsFile);
      }
   }
}
