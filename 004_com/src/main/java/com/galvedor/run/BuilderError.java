/*
 * Holds one builder error or warning as four final fields and copies them to and from a PropCnr
 * under keys with an index suffix, so that several entries can share one container.
 */
package com.galvedor.run;

import com.galvedor.prop.PropCnr;

public class BuilderError
{
   public final String name;
   public final String location;
   public final boolean isError; // true=Error, false=Warning
   public final String error;

   public BuilderError(String name, String location, String error)
   {
      this(name, location, true, error);
   }

   public BuilderError(String name, String location, boolean isError, String error)
   {
      this.name = name;
      this.location = location;
      this.isError = isError;
      this.error = error;
   }

   /**
    * Reads back an entry that add wrote with the same index. For index 3, the keys are "n.3",
    * "l.3", "s.3" and "e.3".
    */
   public BuilderError(PropCnr cnr, int index)
   {
      this.name = cnr.getString("n." + index);
      this.location = cnr.getString("l." + index);
      this.isError = cnr.getBool("s." + index);
      this.error = cnr.getString("e." + index);
   }
   
   /**
    * Writes under the same four key prefixes that the PropCnr constructor reads, so the two must
    * stay in step.
    */
   public void add(PropCnr cnr, int index)
   {
      cnr.setString("n." + index, this.name);
      cnr.setString("l." + index, this.location);
      cnr.setBool("s." + index, this.isError);
      cnr.setString("e." + index, this.error);
   }
   
   @Override
	public boolean equals(Object obj)
   {
      if (obj instanceof BuilderError)
      {
         BuilderError e = (BuilderError) obj;
         // Two entries are equal only when the severity flag and all three strings match.
         return ((e.isError == this.isError) && e.name.equals(this.name) && e.location.equals(this.location) && e.error.equals(this.error)); 
      }
      return false;
   }
   
   @Override
	public String toString()
   {
      return this.getClass().getName() + "[name=" + this.name + ",location=" + this.location + ",isError=" + this.isError + ",error=" + this.error + "]";
   }
}
