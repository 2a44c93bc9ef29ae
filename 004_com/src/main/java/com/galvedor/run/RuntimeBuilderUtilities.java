/*
 * Loads a translation script file and turns it into a map of strings. The file is read line by
 * line, and its assignment line is rewritten to declare a local variable m. A JSON.stringify call
 * is appended so that the script engine from GUnit returns m as JSON text. The top-level
 * properties of that JSON are then copied into the map. Script and JSON failures are logged and
 * rethrown as IOException, so callers only handle I/O errors.
 */
package com.galvedor.run;

import com.galvedor.ILog;
import com.galvedor.prop.GUnit;
import com.galvedor.prop.GUnitException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashMap;

import javax.script.ScriptException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RuntimeBuilderUtilities
{
   /**
    * Read the language strings of a translation JSON file.<br>
    * @param languageFile Language file (<code>my_locale.js</code>).
    * @return Returns the parsed strings of the given language.
    * @throws FileNotFoundException
    * @throws IOException
    */
   public static LinkedHashMap<String, String> getLanguageStringsMap(File languageFile) throws FileNotFoundException, IOException
   {
      LinkedHashMap<String, String> ret = new LinkedHashMap<>();
      try
      {
         StringBuilder sb = new StringBuilder();
         try (BufferedReader r = new BufferedReader(new FileReader(languageFile)))
         {
            for (;;)
            {
               String s = r.readLine();
               if (s == null)
                  break; // We are done...

               // Only a line whose trimmed text is exactly "window.izRun.M=" is replaced. The
               // object literal must start on the next line, since "var m=" continues into it.
               if (s.trim().equals("window.izRun.M="))
                  s = "var m=";
               sb.append(s).append('\n');
            }
         }

         // The engine returns the value of the last expression, which here is the JSON string of
         // m.
         sb.append("JSON.stringify(m);");

         Object o = GUnit.getScriptEngine().eval(sb.toString());
         JSONObject jsonObj = new JSONObject(new JSONTokener(o.toString()));
         String[] ons = JSONObject.getNames(jsonObj);
         for (String on : ons)
         {
            String os = jsonObj.getString(on);
            if (os == null)
            {
               String msg = "Failed parsing JSON from language file \"" + languageFile.getPath() + "\": Object element name '" + on + "' is not a String";
               ILog.SEVERE(RuntimeBuilderUtilities.class, msg);
               throw new IOException(msg);
            }
            ret.put(on, os);
         }
         return ret;
      }
      catch (JSONException | ScriptException | GUnitException e)
      {
         String msg = "Failed parsing JSON from language file: " + languageFile.getPath();
         ILog.SEVERE(RuntimeBuilderUtilities.class, msg, e);
         throw new IOException(msg, e);
      }
   }
}
