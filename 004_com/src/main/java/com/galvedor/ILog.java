/*
 * Routes log statements at seven levels, from 1 for the most severe to 7 for the finest. Every
 * level, entry and exit method ends in one of the log overloads, which compare the severity with
 * one shared static threshold before handing a logger name, the message and any arguments to
 * Loggers. Static methods take no name, a class or a string as the source, while each instance
 * carries a logger name fixed at construction. Class names are shortened through a prefix table
 * before they become logger names. Entry and exit tracing can name the calling code by walking the
 * current thread's stack.
 */
package com.galvedor;

import com.galvedor.log.slf4j.LogBinder;

/** Static and per-instance logging with levels 1 (SEVERE) ... 7 (FINEST) and shortening of class names.<BR>
 * Log statements are dispatched unsynchronized; the log level is read and written without locking.
 */
public class ILog 
{

    /**
     * Lower numbers are more severe: a message passes when its level is at most the current
     * threshold, so SEVERE=1 passes at every valid threshold and FINEST=7 passes only at threshold
     * 7.
     */
    public static final int SEVERE=1, WARNING=2, INFO=3, CONFIG=4, FINE=5, FINER=6, FINEST=7;

    /** Convert a JavaScript log level (0-5) to a Java log level (1-7); unknown values map to INFO */
    static public int mapJSLogLevelToJava(int level)
    {
        // The mapping goes case by case rather than by a fixed offset: 0 gives FINEST, 2 gives
        // WARNING, and both 3 and 4 give SEVERE.
        switch(level)
        {
            case 0: return FINEST;
            case 2: return WARNING;
            case 3: return SEVERE;
            case 4: return SEVERE;
            // Level 5 is mapped to FINE, which makes it finer than levels 2 to 4 but coarser than
            // level 0.
            case 5: return FINE;
            // Any value not listed, such as 1, -1 or 6, is mapped to INFO rather than rejected.
            default: return INFO;
        }
    }

    static {
        // Runs once when the class is initialised, so the streams and the binder are set up before
        // any static or instance logging call can reach Loggers.
        Loggers.initStreams();
        LogBinder.init();
    }

    /**
     * Starts at FINEST, so every level is logged until setLogLevel lowers it. All guards and log
     * overloads read this one shared value.
     */
    static private int logLevel=7;

    /** get the current logging level. The value can go from 1 (SEVERE) ... 7 (FINEST) */
    static public int getLogLevel() { return logLevel; }

    /** set the current logging level. The value can go from 1 (SEVERE) ... 7 (FINEST).
     * Returns true if the level was really changed.
     * @throws IllegalArgumentException if newLevel is outside [1,7]
     */
    static public boolean setLogLevel(int newLevel)
    {
        // Out-of-range values are rejected before the field is touched, so the threshold stays
        // within 1 to 7 and a failed call leaves it unchanged.
        if (newLevel < 1 || newLevel > 7) throw new IllegalArgumentException("newLevel (1-7) = "+newLevel);
        // Compared before the assignment so the result reports a real change. With the threshold
        // at 7, setLogLevel(3) returns true and a second setLogLevel(3) returns false.
        boolean wasChanged=(newLevel != logLevel);
        logLevel=newLevel;
        return wasChanged;
    }

    /**
     * Lets callers skip building costly messages. With the threshold at 4, isLogged(3) is true and
     * isLogged(5) is false.
     */
    static public boolean isLogged(int level) { return ( level <= logLevel ); }

    /**
     * Flat array of alternating prefix and replacement entries, so it must hold an even number of
     * entries. Because the first matching prefix wins, a longer prefix must stay ahead of any
     * shorter prefix it begins with, or the shorter replacement would apply instead.
     */
    private static final String[] shortenedNamePrefixes = { "com.galvedor.server.acme.", "cisA.",
                                                             "com.galvedor.server.app.", "cisa.", 
                                                             "com.galvedor.server.devel.", "cisD.", 
                                                             "com.galvedor.server.db.", "cisd.", 
                                                             "com.galvedor.server.wsfile.", "cisw.",
                                                             "com.galvedor.server.", "cis.", 
                                                             "com.galvedor.os.", "cio.", 
                                                             "com.galvedor.prop.", "cip.", 
                                                             "com.galvedor.jetty.", "cij.",
                                                             "com.galvedor.jdbc.", "ciJ.",
                                                             "com.iixix.log.slf4j", "cils.",
                                                             "com.galvedor.", "ci.",
                                                             "com.iizigo.panel.", "cIp.",
                                                             "com.iizigo.project.", "cIP.",
                                                             "com.iizigo.translate.", "cIt.",
                                                             "com.iizigo.", "cI.",
                                                             "org.eclipse.jetty.websocket.client.", "oejwc.",
                                                             "org.eclipse.jetty.websocket.", "oejw.",
                                                             "org.eclipse.jetty.ee10.servlet.", "oeje10s.",
                                                             "org.eclipse.jetty.server.handler.", "oejsh.",
                                                             "org.eclipse.jetty.server.", "oejs.",
                                                             "org.eclipse.jetty.util.", "oeju.",
                                                             "org.eclipse.jetty.util.", "oeju.",
                                                             "org.eclipse.jetty.", "oej."
                                                           };
    /** Replace standard prefixes of class names with shorter notations,
      * e.g. replace "com.galvedor.server." by "cis.".<BR>
      * The table holds pairs of prefix and replacement, so it is iterated with increment "2";
      * the first matching prefix wins. A null class or name gives "system".
      */
    static public String getShortenedClassName(Class<?> cls)
    { return (cls != null)
            ? getShortenedClassName(cls.getName())
            : "system" ;
    }
    /**
     * The loop header and the body each advance i, so even indices are read as prefixes and odd
     * ones as replacements. For a name matching only the pair at indices 2 and 3, i goes from 0 to
     * 1, then to 2 and to 3, and the result is entry 3 followed by the rest of the name after the
     * prefix.
     */
    static public String getShortenedClassName(String originalClassName) 
    { if (originalClassName != null) for (int i=0, last=shortenedNamePrefixes.length; i < last; i++)
        { String prefix=shortenedNamePrefixes[i++];
          // A match returns at once. A name matching no prefix falls out of the loop and is
          // returned unchanged.
          if (originalClassName.startsWith(prefix))
              return shortenedNamePrefixes[i] 
                     + originalClassName.substring(prefix.length());
        }
      else 
          originalClassName="system";
      // Reached only without a match, so this returns the input unchanged, or "system" when the
      // input was null.
      return originalClassName;
    }

    /**
     * Fixed per instance and passed as the logger name by every instance logging method, so a
     * class name is shortened once rather than on each call.
     */
    private final String loggerName;
    /**
     * Holds the class given to the class constructor, or null for an instance built from a plain
     * name.
     */
    private final Class<?> loggedClass;

    public ILog(Class<?> clazz)
    { this.loggedClass=clazz;
      // A null class yields the logger name "system" through getShortenedClassName.
      this.loggerName=getShortenedClassName(clazz);
    }
    public ILog(String loggerName)
    { this.loggedClass=null;
      // The name is used as given, without shortening. It may be null, and the instance methods
      // then pass null on as the logger name.
      this.loggerName=loggerName;
    }

    /** Convert all arguments to strings and return the comma-joined list */
    static public String format(Object... args)
    { if (args == null)
        return "";
      // Reached only for a non-null array. An empty array leaves the builder empty and gives an
      // empty string, and three arguments are joined with two commas and no spaces.
      final StringBuilder completeMessage=new StringBuilder();
      for (Object arg : args)
      { if (completeMessage.length() > 0)
            completeMessage.append(',');
        // Every element is rendered by Utilities.toString and appended in argument order.
        completeMessage.append(Utilities.toString(arg));
      }
      return completeMessage.toString();
    }

    /** Returns the element at the given depth of Thread.currentThread().getStackTrace() */
    private static StackTraceElement getCallerStackElement(int ofs)
    { return Thread.currentThread().getStackTrace()[ofs];
    }

    /** Builds a String like "File.java (117) Class.method" of the parent caller */
    private static String describeCaller(int ofs)
    { final StackTraceElement elem=getCallerStackElement(3+ofs);
      // Index 3 plus ofs counts frames from getStackTrace. Typically frame 0 is getStackTrace
      // itself, 1 is getCallerStackElement, 2 is describeCaller and 3 is its caller, so entering,
      // passing 1, reaches index 4: the code that called entering.
      String prefix=elem.getFileName();
      // StackTraceElement gives a null file name, or a negative line number, when that information
      // is unavailable, so the line part is added only when a file name and a non-negative number
      // exist, giving text like "Foo.java (42) pkg.Foo.bar".
      if (prefix != null) { int lineNr=elem.getLineNumber(); if (lineNr >= 0) { prefix += " (" + lineNr + ") "; } }
      // The class name here is the fully qualified name from the stack frame, not the shortened
      // form used for logger names.
      String message=elem.getClassName()+"."+elem.getMethodName();
      // Without a file name only the class and method are returned.
      return (prefix==null) ? message : prefix+message;
    }

  // public versions:
    /** Traces the parent caller's file and line number together with its caller class and method */
    public void entering(Object... args)
    {
        // Checked before describeCaller, so the stack walk and the string building are skipped
        // whenever FINER is filtered out. The log overload repeats the check, but only after those
        // costs are paid.
        if (ILog.FINER > ILog.logLevel) return;

        // The caller's args array follows the entry text as the message arguments.
        ILog.log(ILog.FINER,loggerName,"Enter method '"+describeCaller(1)+"'",args);
    }

    /** Traces  the parent caller's file and line number together with its caller class and method */
    public void exiting()
    {
        // Same early return as in entering, which spares the stack walk when FINER is off.
        if (ILog.FINER > ILog.logLevel) return;

        // Delegates to the static exiting with this instance's logger name and the caller
        // description in place of a method name.
        ILog.exiting(loggerName,describeCaller(1));
    }
 
  // static versions:

    /** log( FINER, cls, "Enter method '" + methodName + "'" )
      * @param cls Calling class on which the method invoking this was called
      */
    static public void entering(Class<?> cls, String methodName)
    {
        // A Class argument selects this overload over the Object one because Class is the more
        // specific type. The class name is shortened inside log.
        if (ILog.FINER > ILog.logLevel) return;

        ILog.log(ILog.FINER,cls,"Enter method '"+methodName+"'");
    }
    
    /** log( FINER, object.getClass(), "Enter method '" + methodName + "'" )
      * @param object Calling object
      */
    static public void entering(Object object, String methodName)
    {
        // object must not be null: getClass on null throws NullPointerException, and the early
        // return avoids that only when FINER is off.
        if (ILog.FINER > ILog.logLevel) return;

        ILog.log(ILog.FINER,object.getClass(),"Enter method '"+methodName+"'");
    }
    
    /** log( FINER, loggerName, "Enter method '" + methodName + "'" )
      * @param loggerName Any String (most likely the class name)
      */
    static public void entering(String loggerName, String methodName)
    {
        // A String argument binds here rather than to the Object overload, so the string itself
        // becomes the logger name instead of the name of the String class.
        if (ILog.FINER > ILog.logLevel) return;

        ILog.log(ILog.FINER,loggerName,"Enter method '"+methodName+"'");
    }

    
    /**
     * With exactly one extra argument that is not an array, this fixed-arity overload is chosen
     * over the varargs one, so the value is passed as a single argument.
     */
    static public void entering(Class<?> cls, String methodName, Object arg)
    {
        if (ILog.FINER > ILog.logLevel) return;

        ILog.log(ILog.FINER,cls,"Enter method '"+methodName+"'",arg);
    }
    
    /**
     * Two or more extra arguments arrive here as one array. A call with no extra argument goes to
     * the two-argument overload instead.
     */
    static public void entering(Class<?> cls, String methodName, Object... args)
    {
        if (ILog.FINER > ILog.logLevel) return;

        ILog.log(ILog.FINER,cls,"Enter method '"+methodName+"'",args);
    }
    
    /** log( FINER, clazz or loggerName, "Exit method " + methodName ) */
    static public void exiting(Class<?> cls, String methodName)
    {
        if (ILog.FINER > ILog.logLevel) return;

        // The exit text has two spaces after "method", unlike the entry text, so searches over the
        // output must match that spacing.
        ILog.log(ILog.FINER,cls,"Exit method  '"+methodName+"'");
    }
    /**
     * Also used by the instance exiting, which passes a caller description as methodName.
     */
    static public void exiting(String loggerName, String methodName)
    {
        if (ILog.FINER > ILog.logLevel) return;

        ILog.log(ILog.FINER, loggerName, "Exit method  '"+methodName+"'");
    }
    
    /** log( FINER, cls, "Exit method '" + methodName + "'", "RETURN {" + {@link Utilities#toString(Object)}  + "}" ) */
    static public void exiting(Class<?> cls, String methodName, Object retVal)
    {
        if (ILog.FINER > ILog.logLevel) return;

        // A null retVal gives a null argument rather than the text RETURN {null}. Otherwise the
        // value is rendered by Utilities.toString and wrapped in braces.
        final String objectAsText=(retVal != null) ? "RETURN {"+Utilities.toString(retVal)+"}" : null;
        // objectAsText is typed String, not an array, so it reaches the one-Object log overload
        // even when it is null.
        ILog.log(ILog.FINER,cls,"Exit method  '"+methodName+"'",objectAsText);
    }
    static public void exiting(String loggerName, String methodName, Object retVal)
    {
        if (ILog.FINER > ILog.logLevel) return;

        // Same as the Class version, except that the logger name is used unshortened.
        final String objectAsText=(retVal != null) ? "RETURN {"+Utilities.toString(retVal)+"}" : null;
        ILog.log(ILog.FINER, loggerName, "Exit method  '"+methodName+"'",objectAsText);
    }

    
  // Logging methods for severity levels:

    static public void FINEST(String message)
    {
        // Each level method repeats this pattern: it compares its level constant with the shared
        // threshold and returns early, so a filtered call costs one comparison before any overload
        // is chosen.
        if (ILog.FINEST > ILog.logLevel) return;

        // The cast on null picks the String-name overload of log. A bare null would match both the
        // Class and String versions and would not compile.
        log(FINEST,(String)null,message);
    }
    public void finest(String message)
    {
        if (ILog.FINEST > ILog.logLevel) return;

        // Instance versions pass the name fixed at construction, so the output carries the
        // shortened class name or the string that was given.
        log(FINEST,loggerName,message);
    }

    static public void FINEST(String message, Object arg)
    {
        if (ILog.FINEST > ILog.logLevel) return;

        // With a single argument, the fixed-arity log overload taking one Object is used.
        log(FINEST,(String)null,message,arg);
    }
    public void finest(String message, Object arg)
    {
        if (ILog.FINEST > ILog.logLevel) return;

        log(FINEST,loggerName,message,arg);
    }

    static public void FINEST(String message, Object... args)
    {
        if (ILog.FINEST > ILog.logLevel) return;

        // Several arguments travel as one Object array to the varargs log overload.
        log(FINEST,(String)null,message,args);
    }
    public void finest(String message, Object... args)
    {
        if (ILog.FINEST > ILog.logLevel) return;

        log(FINEST,loggerName,message,args);
    }

    static public void FINEST(String message, Throwable throwable)
    {
        if (ILog.FINEST > ILog.logLevel) return;

        // A Throwable is not an array, so it goes through the one-Object log overload as an
        // ordinary argument, and its rendering is left to Loggers.
        log(FINEST,(String)null,message,throwable);
    }
    public void finest(String message, Throwable throwable)
    {
        if (ILog.FINEST > ILog.logLevel) return;

        log(FINEST,loggerName,message,throwable);
    }

    static public void FINEST(Class<?> cls, String message)
    {
        if (ILog.FINEST > ILog.logLevel) return;

        // Class variants shorten the class name inside log on every call, unlike instance methods,
        // whose name was shortened once.
        log(FINEST,cls,message);
    }

    static public void FINEST(Class<?> cls, String message, Object arg)
    {
        if (ILog.FINEST > ILog.logLevel) return;

        log(FINEST,cls,message,arg);
    }

    static public void FINEST(Class<?> cls, String message, Object... args)
    {
        if (ILog.FINEST > ILog.logLevel) return;

        log(FINEST,cls,message,args);
    }

    static public void FINEST(Class<?> cls, String message, Throwable throwable)
    {
        if (ILog.FINEST > ILog.logLevel) return;

        log(FINEST,cls,message,throwable);
    }

    static public void FINER(String message)
    {
        // FINER is 6, so these calls pass only at thresholds 6 and 7.
        if (ILog.FINER > ILog.logLevel) return;

        log(FINER,(String)null,message);
    }
    public void finer(String message)
    {
        if (ILog.FINER > ILog.logLevel) return;

        log(FINER,loggerName,message);
    }

    static public void FINER(String message, Object arg)
    {
        if (ILog.FINER > ILog.logLevel) return;

        log(FINER,(String)null,message,arg);
    }
    public void finer(String message, Object arg)
    {
        if (ILog.FINER > ILog.logLevel) return;

        log(FINER,loggerName,message,arg);
    }

    static public void FINER(String message, Object... args)
    {
        if (ILog.FINER > ILog.logLevel) return;

        log(FINER,(String)null,message,args);
    }
    public void finer(String message, Object... args)
    {
        if (ILog.FINER > ILog.logLevel) return;

        log(FINER,loggerName,message,args);
    }

    static public void FINER(String message, Throwable throwable)
    {
        if (ILog.FINER > ILog.logLevel) return;

        log(FINER,(String)null,message,throwable);
    }
    public void finer(String message, Throwable throwable)
    {
        if (ILog.FINER > ILog.logLevel) return;

        log(FINER,loggerName,message,throwable);
    }

    static public void FINER(Class<?> cls, String message)
    {
        if (ILog.FINER > ILog.logLevel) return;

        log(FINER,cls,message);
    }

    static public void FINER(Class<?> cls, String message, Object arg)
    {
        if (ILog.FINER > ILog.logLevel) return;

        log(FINER,cls,message,arg);
    }

    static public void FINER(Class<?> cls, String message, Object... args)
    {
        if (ILog.FINER > ILog.logLevel) return;

        log(FINER,cls,message,args);
    }

    static public void FINER(Class<?> cls, String message, Throwable throwable)
    {
        if (ILog.FINER > ILog.logLevel) return;

        log(FINER,cls,message,throwable);
    }

    static public void FINE(String message)
    {
        // FINE is 5, so these calls pass at thresholds 5 to 7.
        if (ILog.FINE > ILog.logLevel) return;

        log(FINE,(String)null,message);
    }
    public void fine(String message)
    {
        if (ILog.FINE > ILog.logLevel) return;

        log(FINE,loggerName,message);
    }

    static public void FINE(String message, Object arg)
    {
        if (ILog.FINE > ILog.logLevel) return;

        log(FINE,(String)null,message,arg);
    }
    public void fine(String message, Object arg)
    {
        if (ILog.FINE > ILog.logLevel) return;

        log(FINE,loggerName,message,arg);
    }

    static public void FINE(String message, Object... args)
    {
        if (ILog.FINE > ILog.logLevel) return;

        log(FINE,(String)null,message,args);
    }
    public void fine(String message, Object... args)
    {
        if (ILog.FINE > ILog.logLevel) return;

        log(FINE,loggerName,message,args);
    }

    static public void FINE(String message, Throwable throwable)
    {
        if (ILog.FINE > ILog.logLevel) return;

        log(FINE,(String)null,message,throwable);
    }
    public void fine(String message, Throwable throwable)
    {
        if (ILog.FINE > ILog.logLevel) return;

        log(FINE,loggerName,message,throwable);
    }

    static public void FINE(Class<?> cls, String message)
    {
        if (ILog.FINE > ILog.logLevel) return;

        log(FINE,cls,message);
    }

    static public void FINE(Class<?> cls, String message, Object arg)
    {
        if (ILog.FINE > ILog.logLevel) return;

        log(FINE,cls,message,arg);
    }

    static public void FINE(Class<?> cls, String message, Object... args)
    {
        if (ILog.FINE > ILog.logLevel) return;

        log(FINE,cls,message,args);
    }

    static public void FINE(Class<?> cls, String message, Throwable throwable)
    {
        if (ILog.FINE > ILog.logLevel) return;

        log(FINE,cls,message,throwable);
    }

    static public void CONFIG(String message)
    {
        // CONFIG is 4, so these calls pass at thresholds 4 to 7.
        if (ILog.CONFIG > ILog.logLevel) return;

        log(CONFIG,(String)null,message);
    }
    public void config(String message)
    {
        if (ILog.CONFIG > ILog.logLevel) return;

        log(CONFIG,loggerName,message);
    }

    static public void CONFIG(String message, Object arg)
    {
        if (ILog.CONFIG > ILog.logLevel) return;

        log(CONFIG,(String)null,message,arg);
    }
    public void config(String message, Object arg)
    {
        if (ILog.CONFIG > ILog.logLevel) return;

        log(CONFIG,loggerName,message,arg);
    }

    static public void CONFIG(String message, Object... args)
    {
        if (ILog.CONFIG > ILog.logLevel) return;

        log(CONFIG,(String)null,message,args);
    }
    public void config(String message, Object... args)
    {
        if (ILog.CONFIG > ILog.logLevel) return;

        log(CONFIG,loggerName,message,args);
    }

    static public void CONFIG(String message, Throwable throwable)
    {
        if (ILog.CONFIG > ILog.logLevel) return;

        log(CONFIG,(String)null,message,throwable);
    }
    public void config(String message, Throwable throwable)
    {
        if (ILog.CONFIG > ILog.logLevel) return;

        log(CONFIG,loggerName,message,throwable);
    }

    static public void CONFIG(Class<?> cls, String message)
    {
        if (ILog.CONFIG > ILog.logLevel) return;

        log(CONFIG,cls,message);
    }

    static public void CONFIG(Class<?> cls, String message, Object arg)
    {
        if (ILog.CONFIG > ILog.logLevel) return;

        log(CONFIG,cls,message,arg);
    }

    static public void CONFIG(Class<?> cls, String message, Object... args)
    {
        if (ILog.CONFIG > ILog.logLevel) return;

        log(CONFIG,cls,message,args);
    }

    static public void CONFIG(Class<?> cls, String message, Throwable throwable)
    {
        if (ILog.CONFIG > ILog.logLevel) return;

        log(CONFIG,cls,message,throwable);
    }

    static public void INFO(String message)
    {
        // INFO is 3. After setLogLevel(INFO), these and the more severe levels still log, while
        // CONFIG and finer levels return early.
        if (ILog.INFO > ILog.logLevel) return;

        log(INFO,(String)null,message);
    }
    public void info(String message)
    {
        if (ILog.INFO > ILog.logLevel) return;

        log(INFO,loggerName,message);
    }

    static public void INFO(String message, Object arg)
    {
        if (ILog.INFO > ILog.logLevel) return;

        log(INFO,(String)null,message,arg);
    }
    public void info(String message, Object arg)
    {
        if (ILog.INFO > ILog.logLevel) return;

        log(INFO,loggerName,message,arg);
    }

    static public void INFO(String message, Object... args)
    {
        if (ILog.INFO > ILog.logLevel) return;

        log(INFO,(String)null,message,args);
    }
    public void info(String message, Object... args)
    {
        if (ILog.INFO > ILog.logLevel) return;

        log(INFO,loggerName,message,args);
    }

    static public void INFO(String message, Throwable throwable)
    {
        if (ILog.INFO > ILog.logLevel) return;

        log(INFO,(String)null,message,throwable);
    }
    public void info(String message, Throwable throwable)
    {
        if (ILog.INFO > ILog.logLevel) return;

        log(INFO,loggerName,message,throwable);
    }

    static public void INFO(Class<?> cls, String message)
    {
        if (ILog.INFO > ILog.logLevel) return;

        log(INFO,cls,message);
    }

    static public void INFO(Class<?> cls, String message, Object arg)
    {
        if (ILog.INFO > ILog.logLevel) return;

        log(INFO,cls,message,arg);
    }

    static public void INFO(Class<?> cls, String message, Object... args)
    {
        if (ILog.INFO > ILog.logLevel) return;

        log(INFO,cls,message,args);
    }

    static public void INFO(Class<?> cls, String message, Throwable throwable)
    {
        if (ILog.INFO > ILog.logLevel) return;

        log(INFO,cls,message,throwable);
    }

    static public void WARNING(String message)
    {
        // WARNING is 2, so these calls pass at every threshold except 1.
        if (ILog.WARNING > ILog.logLevel) return;

        log(WARNING,(String)null,message);
    }
    public void warning(String message)
    {
        if (ILog.WARNING > ILog.logLevel) return;

        log(WARNING,loggerName,message);
    }

    static public void WARNING(String message, Object arg)
    {
        if (ILog.WARNING > ILog.logLevel) return;

        log(WARNING,(String)null,message,arg);
    }
    public void warning(String message, Object arg)
    {
        if (ILog.WARNING > ILog.logLevel) return;

        log(WARNING,loggerName,message,arg);
    }

    static public void WARNING(String message, Object... args)
    {
        if (ILog.WARNING > ILog.logLevel) return;

        log(WARNING,(String)null,message,args);
    }
    public void warning(String message, Object... args)
    {
        if (ILog.WARNING > ILog.logLevel) return;

        log(WARNING,loggerName,message,args);
    }

    static public void WARNING(String message, Throwable throwable)
    {
        if (ILog.WARNING > ILog.logLevel) return;

        log(WARNING,(String)null,message,throwable);
    }
    public void warning(String message, Throwable throwable)
    {
        if (ILog.WARNING > ILog.logLevel) return;

        log(WARNING,loggerName,message,throwable);
    }

    static public void WARNING(Class<?> cls, String message)
    {
        if (ILog.WARNING > ILog.logLevel) return;

        log(WARNING,cls,message);
    }

    static public void WARNING(Class<?> cls, String message, Object arg)
    {
        if (ILog.WARNING > ILog.logLevel) return;

        log(WARNING,cls,message,arg);
    }

    static public void WARNING(Class<?> cls, String message, Object... args)
    {
        if (ILog.WARNING > ILog.logLevel) return;

        log(WARNING,cls,message,args);
    }

    static public void WARNING(Class<?> cls, String message, Throwable throwable)
    {
        if (ILog.WARNING > ILog.logLevel) return;

        log(WARNING,cls,message,throwable);
    }

    /**
     * No early return is needed: setLogLevel keeps the threshold at 1 or above, so SEVERE always
     * passes the check inside log.
     */
    static public void SEVERE(String message)
    {
        log(SEVERE,(String)null,message);
    }
    public void severe(String message)
    {
        log(SEVERE,loggerName,message);
    }

    static public void SEVERE(String message, Object arg)
    {
        log(SEVERE,(String)null,message,arg);
    }
    public void severe(String message, Object arg)
    {
        log(SEVERE,loggerName,message,arg);
    }

    static public void SEVERE(String message, Object... args)
    {
        log(SEVERE,(String)null,message,args);
    }
    public void severe(String message, Object... args)
    {
        log(SEVERE,loggerName,message,args);
    }

    /**
     * As at the other levels, the Throwable reaches log as a plain single argument, here at a
     * level that is never filtered.
     */
    static public void SEVERE(String message, Throwable throwable)
    {
        log(SEVERE,(String)null,message,throwable);
    }
    public void severe(String message, Throwable throwable)
    {
        log(SEVERE,loggerName,message,throwable);
    }

    static public void SEVERE(Class<?> cls, String message)
    {
        log(SEVERE,cls,message);
    }

    static public void SEVERE(Class<?> cls, String message, Object arg)
    {
        log(SEVERE,cls,message,arg);
    }

    static public void SEVERE(Class<?> cls, String message, Object... args)
    {
        log(SEVERE,cls,message,args);
    }

    /**
     * The class name is shortened again on each call, since nothing is cached per class.
     */
    static public void SEVERE(Class<?> cls, String message, Throwable throwable)
    {
        log(SEVERE,cls,message,throwable);
    }

  // Severity/String variants

    /** Checks whether logLevel >= severity and calls log (severity, "system", message)  */
    static public void log(int severity, String message) 
    { if (severity <= logLevel)
          Loggers.log(severity,"system",message);
    }

    /** Checks whether logLevel >= severity and calls log (severity, getShortenedClassName(cls), message) */
    static public void log(int severity, Class<?> cls, String message) 
    { if (severity <= logLevel) 
          Loggers.log(severity,getShortenedClassName(cls), message);
    }

    /** Checks whether logLevel >= severity and calls log (severity, loggerName, message)  */
    static public void log(int severity, String loggerName, String message) 
    { if (severity <= logLevel)
          Loggers.log(severity,loggerName,message);
    }

    /** Checks whether logLevel >= severity and calls log (severity, getShortenedClassName(cls),message,arg)  */
    static public void log(int severity, Class<?> cls, String message, Object arg)
    { if (severity <= logLevel)
          Loggers.log(severity, getShortenedClassName(cls), message, arg);
    }

    /** Checks whether logLevel >= severity and calls log (severity, loggerName,message,arg)  */
    static public void log(int severity, String loggerName, String message, Object arg)
    { if (severity <= logLevel)
          Loggers.log(severity, loggerName, message, arg);
    }

    /** Checks whether logLevel >= severity and calls log (severity, getShortenedClassName(cls),message,args)  */
    static public void log(int severity, Class<?> cls, String message, Object... args)
    { if (severity <= logLevel)
          Loggers.log(severity, getShortenedClassName(cls), message, args);
    }

    /** Checks whether logLevel >= severity and calls log (severity, loggerName,message,args)  */
    static public void log(int severity, String loggerName, String message, Object... args)
    { if (severity <= logLevel)
          Loggers.log(severity, loggerName, message, args);
    }


}
