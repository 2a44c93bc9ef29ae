/*
 * Pairs a build result code with a message that must not be null. OK and CANCEL are shared
 * ready-made instances.
 */
package com.galvedor.run.common;

public class BuildReply
{
   public static final BuildReply OK = new BuildReply(BuildRC.OK, "Success");
   public static final BuildReply CANCEL = new BuildReply(BuildRC.Canceled, "Success");
   
   public final BuildRC rc;
   public final String message;

   public BuildReply(BuildRC rc, String message)
   {
      if (message == null)
         throw new NullPointerException("message is null");
      this.rc = rc;
      this.message = message;
   }

   /**
    * True only when rc is BuildRC.OK. A canceled reply is not OK.
    */
   public boolean isOK()
   {
      return this.rc == BuildRC.OK;
   }
   
   @Override
   public String toString()
   {
      return "[" + rc + "]: " + message;
   }   
}
