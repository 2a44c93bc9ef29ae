package com.galvedor.prop.ui.mlist;

import com.galvedor.GenericListener;
import com.galvedor.Value;
import com.galvedor.event.IPostEventProcessing;
import com.galvedor.prop.Atom;
import com.galvedor.prop.BoolProp;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PlainKStringProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.StringProp;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.ui.EntryFieldType;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.text.KString;

/**
 * An item displaying an entry field edited by a drop-down-list.
 * <p>
 * The item allows to change the entry-field's text content.
 * <p>
 * The entry field text is stored into the vs-field bound to the item.
 */
public class MLComboBox extends MLItem
{

   // bindings to component properties
   public static final String PN_EF_HINT = "hint";

   public static final String PN_EF_MAXIMUM_LENGTH = "maxlen";

   public static final String PN_EF_ALIGN = "efAlign";

   public static final String PN_EF_CHAR_UPDATE = "$charUpdate";

   public static final String PN_EF_TEXT = "cbText";

   public static final String PN_EF_TYPE = "fldType";

   public static final String PN_SELECTED_ROW = "selRow";

   public static final String PN_NULLABLE = "nullable";

   public static final String PN_VS_SELECTION = "vsfSel";

   public static final String PN_VS_COLUMN = "selColumn";

   public static final String PN_TABLE_SELECT = "tableSel";

   public static final String PN_TRANSLATE = "selColumnX";

   public static final String PN_COLUMN_SORT = "lstSort";

   public static final String PN_HTML_LIST = "lstHTML";
   
   // table column names or atoms
   public static Object[] TABLE_COLUMN_NAME_OR_ATOMS = new Object[] {
      "V_$text",
      Atom.VSCOLUMN,
      "V_$descr",
   };

   /**
    * Parallel to TABLE_COLUMN_NAME_OR_ATOMS by index.
    */
   public static Value.Type[] TABLE_COLUMN_VALUE_TYPES = new Value.Type[] {
      Value.Type.KString,
      Value.Type.String,
      Value.Type.KString,
   };
   
   private static final String[] updatePropertyNames = new String[] {PN_EF_TEXT };

   // Hint to display when field is empty
   private KString hint;

   // Max length of entry field.
   private int maximumLength;

   // Entry field oppositely aligned?
   private boolean entryFieldOppositeAligned;

   // Do a char-update on the entry field?
   private boolean charUpdate;

   // Type of the entry field
   private EntryFieldType entryFieldType;

   // Current text of the combo box entry field.
   private String entryFieldText;

   // Whether the combo box arrow is displayed
   private boolean arrowDisplayed;

   private GenericListener<IMLArrowActionListener> arrowActionListeners;
   
   private GenericListener<IMLActionButtonListener> actionButtonListeners;

   // The field bound.
   private VSField boundField;

   /**
    * Create new MLComboBox with a plain leading text.
    * 
    * @param leadingText
    * @param arrowDisplayed
    */
   public MLComboBox(String leadingText, boolean arrowDisplayed)
   {
      // A null leading text leaves leadingText unset instead of wrapping null.
      if (leadingText !=null) this.leadingText = KString.newPlainKString(leadingText);
      this.arrowDisplayed = arrowDisplayed;
   }

   public MLComboBox(KString leadingText, boolean arrowDisplayed)
   {
      this.leadingText = leadingText;
      this.arrowDisplayed = arrowDisplayed;
   }

   /**
    * Constructor intended for internal use only.
    * 
    * @param contentProvider Panel we're bound to.
    * @param vsRow Data provider for this item.
    */
   /*package*/MLComboBox(IMListContentProvider contentProvider, VSRow vsRow)
   {
      super(contentProvider, vsRow);
   }

   @Override
   public MLItemType getType()
   {
      return MLItemType.COMBOBOX;
   }

   @Override
   protected int getLeadingTextColumn()
   {
      return 0;
   }

   @Override
   protected int getDescriptionColumn()
   {
      return 2;
   }

   @Override
   public  void refreshFromVS(int[] columnIndices)
   {
      if (!updateFromColumns(columnIndices)) return;
      int columnIndex;
      if ((columnIndex = columnIndices[1]) >= 0) // value column
      {
         VSField field = vsRow.getField(columnIndex);
         MLItemProp prop = getItemProp();
         // The field is bound and read only when VS processing can be entered; otherwise
         // boundField keeps its previous value and the text is not refreshed.
         if (field !=null && prop !=null && prop.enterVSProcessing(field))
         {
            boundField = field;
            try
            {
               // Clear any earlier conversion error before taking over the field's text.
               prop.clearErrorMessage();
               setEntryFieldText(field.get_String());
            }
            finally
            {
               prop.exitVSProcessing();
            }
         }
      }
   }

   /**
    * Initialize the properties of the item prop from the state of this combo
    * box.
    */
   @Override
   public void initialize(MLItemProp prop) 
   {
      applyToProp(prop);
      Integer efType;
      Boolean efAlign, efCharUpdate;
      Integer efMaximumLength;
      KString efHint;
      String efText;

      // Snapshot the state under the lock; all prop calls happen after it is released.
      synchronized (this)
      {
         efHint = hint;
         // A maximum length of 0 means no limit and is sent as null. False flags are sent as null
         // rather than FALSE.
         efMaximumLength = maximumLength > 0 ? maximumLength : null;
         efAlign = entryFieldOppositeAligned ? Boolean.TRUE : null;
         efCharUpdate = charUpdate ? Boolean.TRUE : null;
         // The type travels as its enum ordinal, with NORMAL or unset giving 0, so reordering
         // EntryFieldType changes what stored values mean.
         efType = (entryFieldType != null && !EntryFieldType.NORMAL.equals(entryFieldType)) ? entryFieldType.ordinal() : 0;
         efText = entryFieldText;
      }

      prop.setPropValue(Atom.TYPE, MLItemType.COMBOBOX.type, IntProp.class);
      prop.setPropValue(PN_EF_HINT, efHint, PlainKStringProp.class);
      prop.setPropValue(PN_EF_MAXIMUM_LENGTH, efMaximumLength, IntProp.class);
      prop.setPropValue(PN_EF_ALIGN, efAlign, BoolProp.class);
      prop.setPropValue(PN_EF_CHAR_UPDATE, efCharUpdate, BoolProp.class);
      prop.setPropValue(PN_EF_TYPE, efType, IntProp.class);
      prop.setPropValue(PN_EF_TEXT, efText, StringProp.class);
   }

   @Override
   String[] getUpdatePropertyNames()
   {
      return updatePropertyNames;
   }

   /**
    * Set transient item props properties from the props file. For internal use
    * only.
    * 
    * @param props propertycontainer with properties. All "good" properties will
    *           be set with the property names from this class (PN_ constants).
    */
   @Override
   void fillProps(PropCnr props, MLItemProp prop)
   {
      loadFromProps(props, prop);
      hint = props.getPropValue(PN_EF_HINT, KString.class);
      // A missing maxlen reads as 0, meaning no limit.
      maximumLength = props.getInt(PN_EF_MAXIMUM_LENGTH, 0);
      entryFieldOppositeAligned = props.getBool(PN_EF_ALIGN, false);
      charUpdate = props.getBool(PN_EF_CHAR_UPDATE, false);
      int type = props.getInt(PN_EF_TYPE, 0);
      entryFieldText = props.getString(PN_EF_TEXT);
      EntryFieldType types[] = EntryFieldType.values();
      // An out-of-range ordinal, for example 7 when only 3 types exist, or a negative one, falls
      // back to NORMAL instead of failing.
      entryFieldType = (type >= 0 && type < types.length) ? types[type] : EntryFieldType.NORMAL;   
      // Runs after all values are loaded, so the loaded text reaches the bound field.
      applyEntryFieldText (prop, entryFieldText); // get current entry field text into field.
   }

   public KString getHint()
   {
      return hint;
   }

   public boolean setHint(/*@Nullable*/String hint)
   {
      // A String hint is always wrapped as a plain KString, which satisfies the PLAIN check below.
      return setHint(hint !=null ? KString.newPlainKString (hint) : null);
   }

   public boolean setHint(/*@Nullable*/KString hint)
   {
      // Only PLAIN KStrings are accepted because the hint is sent as a PlainKStringProp.
      if (hint != null && !hint.isPLAIN()) throw new IllegalArgumentException ("Hint must be PLAIN KString");
      boolean changed;
      MLItemProp prop;
      synchronized (this)
      {
         prop = getItemProp();
         // While a prop exists, every call is pushed and the result comes from setPropValue.
         // Without a prop, only a real, null-aware change returns true.
         changed = prop !=null || (hint != null ? !hint.equals (this.hint) : this.hint != null);
         if (!changed) return false;
         this.hint = hint;
      }
      // A disposed prop is skipped; the local value is still updated.
      if (prop !=null && !prop.isDisposed()) changed = prop.setPropValue(PN_EF_HINT, hint, PlainKStringProp.class);
      return changed;
   }

   public int getMaximumLength()
   {
      return maximumLength;
   }

   public boolean setMaximumLength(int length)
   {
      // 0 is allowed and means no limit; it reaches the prop as null.
      if (length < 0) throw new IllegalArgumentException("length is negative");
      MLItemProp prop;
      boolean changed;
      synchronized (this)
      {
         prop = getItemProp();
         changed = prop != null || length != maximumLength;
         if (!changed) return false;
         maximumLength = length;
      }
      if (prop !=null && !prop.isDisposed()) changed = prop.setPropValue(PN_EF_MAXIMUM_LENGTH, length > 0 ? length : null, IntProp.class);
      return changed;
   }

   public String getCharUpdate()
   {
      return entryFieldText;
   }

   /**
    * Do char updates to field.
    * 
    * @param entryFieldCharUpdate true if value should be send char-by-char (if supported), false if it's broadcast
    * as a result of field-stop.
    * @return Whether the value actually changed.
    */
   public boolean setCharUpdate(boolean entryFieldCharUpdate)
   {
      MLItemProp prop;
      boolean changed;
      synchronized (this)
      {
         prop = getItemProp();
         changed = prop != null || entryFieldCharUpdate != charUpdate;
         if (!changed) return false;
         charUpdate = entryFieldCharUpdate;
      }
      if (prop != null && !prop.isDisposed()) changed = prop.setPropValue(PN_EF_CHAR_UPDATE, entryFieldCharUpdate ? true : null, BoolProp.class);
      return changed;
   }
   
   public EntryFieldType getEntryFieldType()
   {
      return entryFieldType !=null ? entryFieldType : EntryFieldType.NORMAL;
   }

   public boolean setEntryFieldType(EntryFieldType entryFieldType)
   {   
      MLItemProp prop;
      boolean changed;
      synchronized (this)
      {
         prop = getItemProp();
         // entryFieldType must not be null. The comparison goes through getEntryFieldType, so an
         // unset type counts as NORMAL: setting NORMAL on a fresh item without a prop returns
         // false.
         changed = !entryFieldType.equals(getEntryFieldType()) || prop != null;
         if (!changed) return false;
         this.entryFieldType = entryFieldType;
      }
      // NORMAL is sent as null, and other types as their ordinal.
      if (prop != null && !prop.isDisposed()) changed = prop.setPropValue(PN_EF_TYPE, entryFieldType.equals(EntryFieldType.NORMAL) ? null : entryFieldType.ordinal(), IntProp.class);
      return changed;
   }

   public String getEntryFieldText()
   {
      return entryFieldText;
   }

   public boolean setEntryFieldText(String entryFieldText)
   {
      MLItemProp prop;
      boolean changed;

      synchronized (this)
      {
         prop = getItemProp();
         // Null-aware comparison: null replacing null is no change, but null replacing text is.
         changed = prop != null || (entryFieldText != null ? !entryFieldText.equals(this.entryFieldText) : this.entryFieldText != null);
         if (!changed) return false;
         this.entryFieldText = entryFieldText;
      }
      if (prop != null && !prop.isDisposed())
      {
         changed = prop.setPropValue(PN_EF_TEXT, entryFieldText, StringProp.class);
      }
      return changed;
   }
   

   /**
    * Query whether the combo box arrow is displayed.
    * 
    * @return true if the arrow is displayed, false if it's not.
    */
   public boolean isArrowDisplayed()
   {
      return arrowDisplayed;
   }

   /**
    * Set the arrow to be displayed.
    * 
    * @param arrowDisplayed true to show arrow, false if it's hidden
    * @return Whether the value actually changed.
    */
   public boolean setArrowDisplayed(boolean arrowDisplayed)
   {
      boolean changed;

      synchronized (this)
      {
         if (!(changed = getItemProp() != null ||arrowDisplayed != this.arrowDisplayed)) return false;
         this.arrowDisplayed = arrowDisplayed;
         return changed;
      }
   }
   
   /**
    * Push the entry field text to the bound field.
    * 
    * @param prop
    * @param text Text for entry field to push.
    */
   private void applyEntryFieldText(MLItemProp prop, String text)
   {
      // Prefers the field bound by refreshFromVS and falls back to the prop's own field.
      VSField theField = boundField != null ? boundField : prop.getVSField();
      // The try is the body of this if, so exitVSProcessing is paired only with a successful
      // enterVSProcessing.
      if (theField != null && prop.enterVSProcessing (theField)) try
      {
         // Null text is written as an empty string.
         theField.set_String (text !=null ? text : "");
         prop.clearErrorMessage();
      }
      catch (ValueConversionException vce)
      {
         // A conversion failure is recorded on the prop as an error message instead of
         // propagating; a successful write clears the previous message.
         prop.setErrorMessage(vce);
      }
      finally
      {
         prop.exitVSProcessing ();
      }
   }

   @Override
   void onFieldValueChanged(MLItemProp prop, VSField field, Value value, IPostEventProcessing eventProcessor)
   {
      // Only the prop's own field is followed, and only when VS processing can be entered;
      // otherwise the entry field text stays as it was.
      if (prop.getVSField() == field && prop.enterVSProcessing(field))
      {
         try
         {
            prop.clearErrorMessage();
            setEntryFieldText(field.get_String());
         }
         finally
         {
            prop.exitVSProcessing();
         }
      }
   }

   /**
    * Add listener for action buttons.
    * 
    * @param listener
    */
   public synchronized boolean addListener(IMLActionButtonListener listener)
   {
      // The listener list is created lazily under the item lock.
      if (actionButtonListeners == null)
      {
         actionButtonListeners = new GenericListener<IMLActionButtonListener>(IMLActionButtonListener.class);
      }
      return actionButtonListeners.addListener(listener);
   }

   public synchronized boolean removeListener(IMLActionButtonListener listener)
   {
      // Returns false when no action-button listener was ever added.
      return (actionButtonListeners != null) ? actionButtonListeners.removeListener(listener) : false;
   }

   /**
    * Add listener for arrow presses.
    * 
    * @param listener
    */
   public synchronized boolean addListener(IMLArrowActionListener listener)
   {
      if (arrowActionListeners == null)
      {
         arrowActionListeners = new GenericListener<IMLArrowActionListener>(IMLArrowActionListener.class);
      }
      return arrowActionListeners.addListener(listener);
   }
   
   public synchronized boolean removeListener(IMLArrowActionListener listener)
   {
      return (arrowActionListeners != null) ? arrowActionListeners.removeListener(listener) : false;
   }

}
