package com.galvedor.prop.ui.mlist;

import com.galvedor.GenericListener;
import com.galvedor.Value;
import com.galvedor.event.IPostEventProcessing;
import com.galvedor.prop.Atom;
import com.galvedor.prop.BoolProp;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ValueProp;
import com.galvedor.prop.ui.UICheckBox;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.text.KString;

/**
 * An item displaying a check box.
 */
public class MLCheckBox extends MLItem implements IMLArrowActionListener
{

   public static final String PN_TRAILING_TEXT = "tt";

   public static final String PN_V_TRAILING_TEXT = "V_tt";

    public static final String PN_ALIGN_OPPOSITE = "ao";

   public static final String PN_ARROW = "arrow";

   /**
    * Column order fixes the indices used below: 0 leading text, 1 the bound value field, 2
    * trailing text, 3 description. getLeadingTextColumn, getDescriptionColumn and refreshFromVS
    * rely on these positions, so a reorder must update all of them.
    */
   static Object[] columnNameOrAtoms = new Object[] { "V_$text", Atom.VSCOLUMN, "V_" + PN_TRAILING_TEXT, "V_$descr", };

   /**
    * Parallel to columnNameOrAtoms: entry i is the value type expected for column i.
    */
   static Value.Type[] columnValueTypes = new Value.Type[] { Value.Type.KString, Value.Type.Integer, Value.Type.KString, Value.Type.KString, };

   /**
    * Property updaters for this class.
    */
   private static final ItemPropUpdater<?>[] propertyDefs = new ItemPropUpdater<?>[] {
              new ItemPropUpdater<Value>("uncheckedValue", Value.class, ValueProp.class),
              new ItemPropUpdater<Value>("checkedValue", Value.class, ValueProp.class),
              new ItemPropUpdater<Boolean>("checkNoMatch", Boolean.class, BoolProp.class),
   };

   private static final String[] updatePropertyNames = new String[] { "checked" };

   private KString trailingText;

   private boolean trailingTextOppositeAligned;

   private boolean arrowDisplayed;

   private GenericListener<IMLCheckBoxStateListener> checkStateListeners;

    private GenericListener<IMLArrowActionListener> arrowActionListeners;

   private VSField boundField;

   public MLCheckBox(boolean isChecked)
   {
      selectionState = isChecked ? 1 : 0;
   }

   /**
    * Only 0, 1 or 2 are accepted; the boolean constructor can only produce 0 or 1.
    */
   public MLCheckBox(int state)
   {
      if (state <0 ||state >2) throw new IllegalArgumentException ("state must be 0-2");
      selectionState = state;
   }

   /* package private */MLCheckBox(IMListContentProvider contentProvider, VSRow vsRow)
   {
      super(contentProvider, vsRow);
   }

   @Override
   ItemPropUpdater<?>[] getUpdateActions()
   {
      return propertyDefs;
   }

   /**
    * The check state is stored as an integer in this property.
    */
   @Override
   protected String getSelectionPropName()
   {
      return "checked";
   }

   /**
    * We are a checkbox.
    */
   @Override
   protected boolean doBooleanSelectionOnly()
   {
      return false;
   }

   @Override
   public MLItemType getType()
   {
      return MLItemType.CHECKBOX;
   }

   @Override
   protected int getLeadingTextColumn()
   {
      return 0;
   }

   @Override
   protected int getDescriptionColumn()
   {
      return 3;
   }

   @Override
   public void refreshFromVS(int[] columns)
   {
      if (!updateFromColumns(columns)) return;

      int columnNo;
      // A negative column index means the column is absent and is skipped.
      if ((columnNo = columns[1]) >=0)
      {
         MLItemProp prop = getItemProp();
         if (prop != null)
         {
            VSField field = vsRow.getField(columnNo);
            // The field is rebound and its state re-read only when a different field appears, so
            // refreshing the same field leaves the check state alone.
            if (boundField != field)
            {
               boundField = field;
               prop.assignVSField (field);
               // columnNo is reused to hold the state read from the field; a negative result means
               // no usable state, and the current selection is kept.
               columnNo = UICheckBox.onValueChanged(prop, field);
               if (columnNo >= 0) selectionState = columnNo;
            }
         }
      }
      VSField textField;
      // A missing trailing-text field keeps the previous trailing text rather than clearing it.
      if ((columnNo = columns[2]) >=0 && ((textField = vsRow.getField (columnNo)) !=null))
      {
         trailingText = textField.get_KString();
      }

   }

   @Override
   public  void initialize(MLItemProp prop)
   {
      applyToProp(prop);

      // push relevant state to prop
      KString theTt;
      Boolean theAo;
      Boolean theArrow;
      Integer theCheckState;
      VSField vsField = prop.getVSField ();
      // A prop without a field leaves any earlier binding in boundField.
      if (vsField != null)
      {
         boundField = vsField;
      }

      // Take a consistent snapshot under the lock, then push it to the prop outside the lock, so
      // no prop call runs while this item is locked.
      synchronized (this)
      {
         theTt = trailingText;
         // Flags are sent as TRUE or null, never FALSE, so an unset flag carries no value on the
         // prop.
         theAo = trailingTextOppositeAligned ? Boolean.TRUE : null;
         theArrow = arrowDisplayed ? Boolean.TRUE : null;
         theCheckState = selectionState;
      }

      prop.setPropValue(Atom.TYPE, MLItemType.CHECKBOX.type, IntProp.class);
      prop.setPropValue(PN_TRAILING_TEXT, theTt, KStringProp.class);
      prop.setPropValue(PN_ALIGN_OPPOSITE, theAo, BoolProp.class);
      prop.setPropValue(PN_ARROW, theArrow, BoolProp.class);
      prop.setPropValue("checked", theCheckState, IntProp.class);
   }

   @Override
   protected String[] getUpdatePropertyNames()
   {
      return updatePropertyNames;
   }

   @Override
   void fillProps(PropCnr props, MLItemProp prop)
   {
      loadFromProps(props, prop);
      trailingText = props.getPropValue(PN_TRAILING_TEXT, KString.class);
      trailingTextOppositeAligned = props.getBool(PN_ALIGN_OPPOSITE, false);
      arrowDisplayed = props.getBool(PN_ARROW, false);
      // A missing "checked" property loads as state 0.
      setSelected(props.getInt("checked", 0));
   }

   /**
    * Get current check <em>state</em> of this item.
    * 
    * @return Current check state.
    */
   public int getCheckState()
   {
      return selectionState;
   }


   /**
    * Set the value of checkbox item.
    * 
    * @param newState new checkbox state
    * @return null, currently no message returned.
    */
   public /*@Nullable*/String setChecked (boolean newState)
   {
      setSelected(newState ? 1 : 0);
      return null;
   }

   public /*@Nullable*/String setChecked (int newState)
   {
      setSelected(newState);
      return null;
   }

   /**
    * Obtain the trailing text in a checkbox. Leading text for it is the regular
    * row text.
    * 
    * @return the text used.
    */
   public KString getTrailingText()
   {
      return trailingText;
   }

   /**
    * Set the trailing text for checkbox.
    * 
    * @param trailingText The new line.
    * @return Whether the change succeeded.
    */
   public boolean setTrailingText(KString trailingText)
   {
      MLItemProp prop;
      boolean changed = true;
      synchronized (this)
      {
         prop = getItemProp();
         // While a prop exists, every call counts as a change and the value is pushed, so the
         // result comes from setPropValue. Without a prop, only a real, null-aware change returns
         // true.
         changed = prop != null || (trailingText !=null ? !trailingText.equals(this.trailingText) : this.trailingText != null);
         if (!changed) return false;
         this.trailingText = trailingText;
      }
      // A disposed prop is not written, but the local value has already been updated.
      if (prop !=null && !prop.isDisposed())
      {
         changed = prop.setPropValue(PN_TRAILING_TEXT, trailingText, KStringProp.class);
      }
      return changed;
   }

   /**
    * Query whether the trailing text is oppositely aligned.
    * 
    * @return true if the trailing text is oppositely aligned.
    */
   public boolean isTrailingTextOppositeAligned()
   {
      return trailingTextOppositeAligned;
   }

   /**
    * Set the trailing text to be oppositely aligned.
    * 
    * @param oppositeAlign true to show trailing text opposite, false for same
    *           alignment.
    * @return Whether the value actually changed.
    */
   public boolean isTrailingTextOppositeAligned(boolean oppositeAlign)
   {
      boolean changed;
      MLItemProp prop;

      synchronized (this)
      {
         prop = getItemProp();
         // Same change rule as setTrailingText: any call made while a prop exists is pushed.
         if (!(changed = prop != null || oppositeAlign != trailingTextOppositeAligned)) return false;
         trailingTextOppositeAligned = oppositeAlign;
      }
      if (prop != null && !prop.isDisposed())
      {
         changed = prop.setPropValue(PN_ALIGN_OPPOSITE, (trailingTextOppositeAligned ? Boolean.TRUE : null), BoolProp.class);
      }
      return changed;
   }


   /**
    * Query arrow button to be displayed.
    * 
    * @return true if the item displays the arrow button, false if it's not.
    */
   public boolean isArrowDisplayed()
   {
      return arrowDisplayed;
   }

   /**
    * Enable arrow button for the item.
    * 
    * @param arrowDisplayed Whether to enable the arrow.
    * @return Whether the value actually changed.
    */
   public boolean setArrowDisplayed(boolean arrowDisplayed)
   {
      boolean changed;
      MLItemProp prop;

      synchronized (this)
      {
         prop = getItemProp();
         if (!(changed = prop != null || arrowDisplayed != this.arrowDisplayed)) return false;
         this.arrowDisplayed = arrowDisplayed;
      }
      if (prop != null && !prop.isDisposed())
      {
         changed = prop.setPropValue(PN_ARROW, (arrowDisplayed ? Boolean.TRUE : null), BoolProp.class);
      }
      return changed;
   }


   /**
    * Write the check state of the prop's component to the prop's bound field.
    * 
    * @param prop
    */
   private void syncCheckStateToField(MLItemProp prop)
   {
      VSField field = prop.getVSField();
      if (field !=null)
      {
         UICheckBox.setComponentCheckStateToVSField(prop, field);
      }
   }

   /**
    * Field value of our field listener changed.
    * 
    * @param field On which field it changed.
    * @param value What's the new value of it.
    * @param eventProcessor A processor we can add post-processing to, optional
    */
   @Override
   void onFieldValueChanged(MLItemProp prop, VSField field, Value value, IPostEventProcessing eventProcessor)
   {
      // Only changes to the prop's own bound field affect the check state, and a negative state
      // read from it is ignored.
      if (prop.getVSField() == field)
      {
         int newState = UICheckBox.onValueChanged(prop, field);
         if (newState >= 0) setSelected (newState);
      }
   }

   public synchronized boolean addListener(IMLCheckBoxStateListener listener)
   {
      // The listener list is created lazily under the item lock.
      if (checkStateListeners == null)
      {
         checkStateListeners = new GenericListener<IMLCheckBoxStateListener>(IMLCheckBoxStateListener.class);
      }
      return checkStateListeners.addListener(listener);
   }

   public synchronized boolean removeListener(IMLCheckBoxStateListener listener)
   {
      // Returns false when no listener of this kind was ever added.
      return (checkStateListeners != null) ? checkStateListeners.removeListener(listener) : false;
   }

   /**
    * Write the new state to the bound field, then notify the check state
    * listeners unless the bound field already reports the new state.
    * 
    * @param newState
    */
   @Override
   void onSelectionChanged(int newState)
   {
      if (boundField != null)
      {
         MLItemProp itemProp = getItemProp();
         if (itemProp != null)
         {
            // The try is the body of this if, so exitVSProcessing runs only when enterVSProcessing
            // succeeded. When entering fails, the field is not written, but the state comparison
            // below still runs.
            if (itemProp.enterVSProcessing(boundField))
            try
            {
               syncCheckStateToField(itemProp);   
            }
            finally
            {
               itemProp.exitVSProcessing();
            }
            if (UICheckBox.onValueChanged(itemProp, boundField) == newState) return;
         }
      }
      // Listeners receive the state passed in, not a value re-read from selectionState.
      if (checkStateListeners != null) checkStateListeners.forEach((l) -> { l.onCheckStateChanged(this, newState); } );
   }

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

    @Override
    public void onArrowInvoked(MLItem item)
    {
        // Forwards the item argument unchanged rather than this.
        if (arrowActionListeners != null) arrowActionListeners.forEach((l) -> { l.onArrowInvoked(item); } );
    }
}
