/*
 * Integer rectangle with origin x,y, width cx and height cy, held in public mutable fields. It
 * converts to and from the text "x,y,cx,cy". It also goes into and out of transactions as four
 * signed ints in that same order. Equality and hash cover all four fields.
 */
package com.galvedor;

import java.util.Objects;
import java.util.StringTokenizer;

public class Rect implements Cloneable
{
   public final static Rect[] EMPTY = {};

   public int x, y, cx, cy;

   public Rect()
   {
   }

   /**
    * Needs at least four comma-separated integers, and extra tokens are ignored. Any parse
    * failure, missing token or null is rethrown as IllegalArgumentException. Example: "1,2,3,4".
    */
   public Rect(String val)
   {
      try
      {
         StringTokenizer st = new StringTokenizer(val, ",");

         x = Integer.parseInt(st.nextToken());
         y = Integer.parseInt(st.nextToken());
         cx = Integer.parseInt(st.nextToken());
         cy = Integer.parseInt(st.nextToken());
      }
      catch (Exception e)
      {
         throw new IllegalArgumentException("Invalid Rect string: " + val, e);
      }
   }

   /**
    * Read order must match the order used by append.
    */
   public Rect(ReadTransaction in)
   {
      x = in.readSigned();
      y = in.readSigned();
      cx = in.readSigned();
      cy = in.readSigned();
   }

   public Rect(int x, int y, int cx, int cy)
   {
      this.x = x;
      this.y = y;
      this.cx = cx;
      this.cy = cy;
   }

   public boolean isInside(Position pos)
   {
      // Half-open test: left and top edges are inside, right and bottom are not. Rect(0,0,10,5)
      // contains (9,4) but not (10,4). A zero or negative size contains nothing.
      return pos.x >= x && pos.x < x+cx && pos.y >= y && pos.y < y+cy;
   }

   public void clear()
   {
      x = 0;
      y = 0;
      cx = 0;
      cy = 0;
   }

   @Override
   public boolean equals(Object obj)
   {
      return obj instanceof Rect ? ((Rect)obj).x == x && ((Rect)obj).y == y &&
         ((Rect)obj).cx == cx && ((Rect)obj).cy == cy : false;
   }

   @Override
   public Rect clone()
   {
      try
      {
         // A shallow copy is complete here, since all fields are ints.
         return (Rect)super.clone();
      }
      catch (CloneNotSupportedException e)
      {
         throw new InternalError("Shouldn't be", e);
      }
   }

   @Override
   public String toString()
   {
      // Produces the same comma format that the String constructor parses.
      StringBuilder sb = new StringBuilder(48);

      sb.append(x);
      sb.append(',');
      sb.append(y);
      sb.append(',');
      sb.append(cx);
      sb.append(',');
      sb.append(cy);

      return sb.toString();
   }

   @Override
   public int hashCode()
   {
      return Objects.hash(x, y, cx, cy);
   }

   public void append(SendTransaction out)
   {
      out.appendSigned(x);
      out.appendSigned(y);
      out.appendSigned(cx);
      out.appendSigned(cy);
   }
}
