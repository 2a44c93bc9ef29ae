package com.galvedor;

/**
 * Receives the text output of a build or of an external process, e.g. to show it on a console or to send it to a
 * client.
 */
public interface IPrintAdapter
{
   /**
    * Adapter that prints to {@link System#out}.
    */
   IPrintAdapter DEFAULT = new IPrintAdapter()
   {
      @Override
      public void print(String text)
      {
         System.out.print(text);
      }

      @Override
      public void println(String text)
      {
         System.out.println(text);
      }

      @Override
      public void println()
      {
         System.out.println();
      }
   };

   /**
    * Prints the text without ending the line.
    *
    * @param text the text to print
    */
   void print(String text);

   /**
    * Prints the text and ends the line.
    *
    * @param text the text to print
    */
   void println(String text);

   /**
    * Ends the current line.
    */
   void println();
}
