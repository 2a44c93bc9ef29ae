/*
 * Holds the state of one list item (visibility, enabled and read-only flags, selection, leading
 * text, description, leading width and wrap, icon and its margins, context menu, action and focus
 * references) and keeps it in step with an attached MLItemProp. State comes in from a VSRow
 * through updateFromColumns or from a property container through loadFromProps, and goes out to a
 * prop through applyTo and applyToProp. Most setters change the field while holding the item's own
 * lock, then write to the attached prop outside that lock. getItemProp drops a prop once it
 * reports itself disposed. Subclasses supply the item type, the column indices, fillProps, the
 * selection property name and onSelectionChanged.
 */
package com.galvedor.prop.ui.mlist;

import com.galvedor.RunMode;
import com.galvedor.Value;
import com.galvedor.event.IPostEventProcessing;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.BoolProp;
import com.galvedor.prop.GUnit;
import com.galvedor.prop.ICustomDataProvider;
import com.galvedor.prop.ImageReference;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ReferenceString;
import com.galvedor.prop.Unit4Prop;
import com.galvedor.prop.UnitProp;
import com.galvedor.prop.content.IContentData;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.prop.ui.ContextMenuReference;
import com.galvedor.prop.ui.UIContextMenu;
import com.galvedor.prop.ui.VSMappings;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSActionReference;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSFocusReference;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.text.KString;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Abstract base for list items. The item object itself is the lock for the snapshot and
 * compare-and-set blocks below.
 */
public abstract class MLItem implements ICustomDataProvider,IContentData<MLItemProp> {
  public static final String PN_ICON = "$icon";
  public static final String PN_LEADING_TEXT = "$text";
  public static final String PN_V_LEADING_TEXT = "V_$text"; 
  /**
   * Property name under which the leading width is written and read back.
   */
  public static final String PN_LEADING_WIDTH = "cx"; 
  public static final String PN_LEADING_WRAP = "lw";
  public static final String PN_DESCRIPTION = "$descr";
  public static final String PN_V_DESCRIPTION = "V_$descr"; 
  /**
   * Property name for the action-support flag. It is written as TRUE or null, and a missing value
   * reads back as false.
   */
  public static final String PN_ACTION = "action";                              
  public static final String PN_ANIMATION = "animation";        
  public static final String PN_VS_FOCUS = "vsFocus";   
  public static final String PN_ICON_MARGINS = "im";
  protected static final int FIRST_COLUMN_INDEX = 3;

  /* package */VSRow vsRow;
  /**
   * Used by updateFromColumns to resolve the icon and by applyToProp to reach the client session
   * gyro. It is null when the no-argument constructor is used.
   */
  private IMListContentProvider contentProvider;
  /**
   * Created lazily by forbiddenGetCustomDataMap and otherwise stays null.
   */
  private HashMap<String,Object> customDataMap;
  /**
   * The prop last attached by applyToProp or loadFromProps. getItemProp clears it once it is
   * disposed.
   */
  private MLItemProp prop;

  private boolean enabled=true;
  private boolean readOnly;
  private boolean visible=true;
  /**
   * Starts true, but loadFromProps sets it false when the container has no action flag.
   */
  private boolean actionSupport=true;

  /* package */int selectionState;
  /**
   * Kept only while valid: setIcon rejects invalid targets, and loadFromProps drops them.
   */
  private IImageTarget icon;
  /**
   * Name used for the icon ImageReference in applyToProp. It is filled only by loadFromProps.
   */
  private String iconRefName;
  /* package */KString leadingText;
  private KString description;
  /**
   * A fixed unit; setLeadingWidth rejects the value types listed in its exception message.
   */
  private GUnit leadingWidth;
  // 0 = wrap, 1 = single line, 2 = ellipsis
  private int leadingTextWrap=2;
  private UIContextMenu contextMenu;
  /**
   * Reference name paired with contextMenu. In server run modes applyToProp may replace it with a
   * name from the client session gyro.
   */
  private String contextMenuRef;
  private String actionRef;
  private String focusRef;
  /**
   * 0 means no animation, and applyToProp then writes null.
   */
  private int animation;
  /**
   * Five slots: slot 0 is a uniform padding, slots 1 to 4 are left, top, right and bottom. A null
   * array means default margins.
   */
  private GUnit[] iconMargins;
  
  /* package */MLItem() {}
  
  /* package */MLItem(IMListContentProvider contentProvider,VSRow vsRow) {
    this.contentProvider = contentProvider;
    this.vsRow = vsRow;
  }
  
  @Override
  @Deprecated
  public synchronized Map<String,Object> forbiddenGetCustomDataMap(boolean create) {
    // The map is created only when asked for. With create false, the result stays null until some
    // earlier call has created it.
    if (create && customDataMap==null) {
      customDataMap = new HashMap<>();
    }
    return customDataMap;
  }

  @Override
  public MLItemProp getItemProp() {
    // Reads the field once into a local, so the disposed check and the returned value refer to the
    // same prop.
    MLItemProp prop = this.prop;
    if (prop!=null && prop.isDisposed()) {
      prop = null;
      this.prop = null;
    }
    return prop;
  }

  /**
   * @return group of the item or null
   */
  public MLGroup getGroup() {
    // Null when no live prop is attached, because the group is reached only through the prop.
    MLItemProp p = getItemProp();
    return p!=null ? p.getGroup() : null;
  }

  /**
   * @return item type
   */
  public abstract MLItemType getType();
  
  /* package */abstract String[] getUpdatePropertyNames();
  

  /* package */ ItemPropUpdater<?>[] getUpdateActions() {
    // Default is no extra updaters. Subclasses may return updaters that applyTo runs before
    // fillProps.
    return null;
  }
  
  /* package */final void applyTo(MLDefaultItemProp defaultProp,MLItemProp prop) {     
    // Each updater gets the default prop and the item prop in array order, and fillProps always
    // runs afterwards, even when there are no updaters.
    ItemPropUpdater<?>[] array = getUpdateActions();
    if (array!=null) {
      for (ItemPropUpdater<?> itemUpdater : array) {
        itemUpdater.update(defaultProp,prop);
      }
    }
    fillProps(defaultProp,prop);
  }

  

  /* package */abstract void fillProps(PropCnr context,MLItemProp itemCnr);
  
  /**
   * Index into the columns mapping array for the leading text, or negative when the item has no
   * such column.
   */
  protected abstract int getLeadingTextColumn(); 
  
  protected abstract int getDescriptionColumn();
  
  @Override
  public abstract void refreshFromVS(int columns[]);
  
  /**
   * get values from the row fields mapped by the columns and update the item from them
   * @return true if a row and columns were available
   */
  /* package */final boolean updateFromColumns(int[] columns) {
    // Returns false and changes nothing without a row or a mapping. The three flags come from the
    // row's in-parent state, not the row alone.
    boolean result = false;
    if (vsRow!=null && columns!=null) {
      result = true;
      //we have a VSRow and mappings
      enabled = vsRow.isEnabledInParent();
      visible = vsRow.isVisibleInParent();
      readOnly = vsRow.isReadOnlyInParent();
      // Two-step lookup: the column method gives a slot in columns, and columns[slot] gives the
      // field index. For example, slot 0 with columns {5,...} reads field 5. A negative value at
      // either step, or a null field, leaves the text unchanged.
      int n = getLeadingTextColumn();
      if (n>=0) {
        n = columns[n];
        if (n>=0) {
          VSField component = vsRow.getField(n);
          if (component!=null) {
            KString text = component.get_KString();
            this.leadingText =  text;
          }
        }
      }
      n = getDescriptionColumn();
      // The description slot is checked against columns.length, so a short mapping array leaves
      // the description as it is.
      if (n>=0 && n<columns.length) {
        n = columns[n];
        if (n>=0) {
          VSField component = vsRow.getField(n);
          if (component!=null){
            KString text = component.get_KString();
            this.description = text;
          }
        }
      }
      if (contentProvider!=null) {
        // The current icon is handed to the provider, which returns the icon to keep.
        icon = contentProvider.getIcon(vsRow, this, icon);
      }
    }
    return result;
  }
  
  @Override
  public VSRow getVSRow() {
    return vsRow;
  }
  
  /* package */void applyToProp(MLItemProp prop) {
    // The fields are copied into locals under the lock, so the prop writes below run on one
    // consistent snapshot without holding the item's lock.
    KString leadingText;
    KString description;
    GUnit leadingWidth;
    Integer leadingTextWrap;
    Integer animation;
    IImageTarget icon;
    String iconRefName;
    Boolean actionSupport;
    UIContextMenu contextMenu;
    String contextMenuRefName;
    String actionRefName;
    String focusRefName;
    GUnit[] iconMargins;
    synchronized(this) {
      this.prop = prop;
      leadingText = this.leadingText;
      description = this.description;
      leadingWidth = this.leadingWidth;
      // Wrap mode 2 (ellipsis) is written as null, and loadFromProps reads a missing value back as
      // 2. For example, mode 1 is written as Integer 1.
      leadingTextWrap = this.leadingTextWrap!=2 ? Integer.valueOf(this.leadingTextWrap) : null;
      animation = this.animation!=0 ? Integer.valueOf(this.animation) : null;
      icon = this.icon;
      iconRefName = this.iconRefName;
      // A false flag becomes null, and loadFromProps reads a missing action flag as false, so the
      // flag survives the round trip.
      actionSupport = this.actionSupport ? Boolean.TRUE : null;
      contextMenu = this.contextMenu;
      contextMenuRefName = this.contextMenuRef;
      actionRefName = this.actionRef;
      focusRefName = this.focusRef;
      iconMargins = this.iconMargins;
    }
    prop.setVisible(visible);
    prop.setEnabled(enabled);
    prop.setReadOnly(readOnly);
    prop.setSelected(selectionState);
    prop.setPropValue(Atom.TEXT, leadingText, KStringProp.class);
    prop.setPropValue(Atom.DESCR, description, KStringProp.class);
    prop.setPropValue(PN_LEADING_WIDTH, leadingWidth, UnitProp.class);
    prop.setPropValue(PN_LEADING_WRAP, leadingTextWrap, IntProp.class);
    prop.setPropValue(PN_ACTION, actionSupport, BoolProp.class);
    prop.setPropValue(PN_ANIMATION, animation, IntProp.class);
    prop.setPropValue(PN_ICON_MARGINS, iconMargins, Unit4Prop.class);
    prop.setPropValue(Atom.ACTION, actionRefName, VSActionReference.class);
    prop.setFocusReference(focusRefName);
    // An image reference is set up when either an icon or an icon name exists. It is named when
    // iconRefName is known. The image is attached only after the reference has been added to the
    // prop.
    if (icon != null || iconRefName != null) {
      ImageReference iconRef;
      if (iconRefName != null) {
        iconRef = new ImageReference(Atom.ICON, iconRefName);
      } else {
        iconRef = new ImageReference(Atom.ICON);        
      }
      prop.setProp2(iconRef);
      if (icon != null) {
        iconRef.setImage(icon);
      }
    }
    // The context menu reference is written only in server run modes. If a gyro is present, its
    // client reference name replaces the stored one; otherwise the stored name is used, and a null
    // name writes null.
    if (contextMenu!=null && RunMode.isAnyServerRunMode()) {
      IClientSessionGyro  gyro = contentProvider.getItemsContainer().getClientSessionGyro();
      if (gyro!=null) {
        contextMenuRefName = gyro.getClientContextMenuReference(contextMenu,true);
      }
      prop.setPropValue(Atom.CONTEXT_MENU_REF, contextMenuRefName!=null ? new ReferenceString(contextMenuRefName) : null, ContextMenuReference.class);
    }
  }
  
  
  /* package */synchronized void loadFromProps(PropCnr context,MLItemProp prop) {
    // A null prop keeps the previously attached one, so a container can be read without changing
    // the attachment.
    if (prop!=null) {
      this.prop = prop;
    }
    this.visible = context.getBool(Atom.VISIBLE,true);
    this.enabled = context.getBool(Atom.ENABLED,true);
    this.readOnly = context.getBool(Atom.READONLY);
    // Rebuilds the five-slot margin layout: the unit prop's default value goes into slot 0 and its
    // four indexed values into slots 1 to 4.
    Unit4Prop improp = context.getProp(PN_ICON_MARGINS, Unit4Prop.class);
    if (improp!=null) {
      iconMargins = new GUnit[]{
        improp.getPropValueDefault(),
        improp.getPropValue(0),
        improp.getPropValue(1),
        improp.getPropValue(2),
        improp.getPropValue(3)
      };
    } else {
      iconMargins = null;
    }
    this.leadingText = context.getPropValue(Atom.TEXT,KString.class);
    this.description = context.getPropValue(Atom.DESCR,KString.class);
    this.leadingWidth = context.getPropValue(PN_LEADING_WIDTH,GUnit.class);
    // A missing wrap value means 2 (ellipsis), which matches applyToProp leaving 2 unwritten.
    this.leadingTextWrap = context.getInt(PN_LEADING_WRAP, 2);
    this.animation = context.getInt(PN_ANIMATION);
    Boolean b  = context.getPropValue(PN_ACTION, Boolean.class);
    this.actionSupport = b != null ? b.booleanValue() : false;
    ImageReference iref = context.getProp(PN_ICON,ImageReference.class);
    if (iref!=null) {
      IImageTarget target = iref.getTargetReference();
      // The icon is kept only if its target is valid, but the reference name is kept even when the
      // target is missing or invalid.
      this.icon = target!=null && target.isImageTargetValid() ? target : null;
      this.iconRefName = iref.getReference();
    } else {
      this.icon=null;
      this.iconRefName=null;
    }
    ContextMenuReference cmref  = context.getProp(Atom.CONTEXT_MENU_REF, ContextMenuReference.class);
    // Unlike the icon, the context menu fields keep their previous values when the container has
    // no context menu reference.
    if (cmref!=null) {
      this.contextMenu = cmref.getTargetReference();
      this.contextMenuRef  = cmref.getReference();
    }
    VSActionReference actionRef = context.getProp(Atom.ACTION, VSActionReference.class);
    this.actionRef = actionRef!=null ? actionRef.getString() : null;
    VSFocusReference focusRef = context.getProp(Atom.get(PN_VS_FOCUS), VSFocusReference.class);
    this.focusRef = focusRef!=null ? focusRef.getString() : null;
  }

  public boolean isVisible() {
    return visible;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  @Override
  public boolean isSelected() {
    // Only state 1 counts as selected; the third state 2 does not.
    return selectionState==1;
  }

  public boolean hasActionSupport() {
    return actionSupport;
  }

  public int getSelectionState() {
    return selectionState;
  }

  /**
   * Returns true only on a real change. This setter, like setEnabled and setReadOnly, does not
   * touch the attached prop; applyToProp pushes the flag later.
   */
  public synchronized boolean setVisible(boolean visible) {
    if (visible!=this.visible) {
      this.visible = visible;
      return true;
    }
    return false;
  }

  public synchronized boolean setEnabled(boolean enabled) {
    if (enabled!=this.enabled) {
      this.enabled = enabled;
      return true;
    }
    return false;
  }

  public synchronized boolean setReadOnly(boolean readOnly) {
    if (readOnly!=this.readOnly) {
      this.readOnly = readOnly;
      return true;
    }
    return false;
  }

  public boolean setActionSupport(boolean hasActionSupport) {
    boolean result=false;
    MLItemProp prop = null;
    synchronized(this) {
      prop = getItemProp();
      // With a live prop attached, the update always goes ahead and the result is whatever
      // setPropValue reports. Without a prop, it returns true only if the flag actually changed.
      // The leading text, description, width and wrap setters follow the same pattern.
      result = prop!=null || hasActionSupport!=this.actionSupport;
      if (result) {
        this.actionSupport = hasActionSupport;
      } else {
        return false;
      }
    }
    if (prop!=null && !prop.isDisposed()) {
      result = prop.setPropValue(PN_ACTION, hasActionSupport ? Boolean.TRUE : null, BoolProp.class);
    }
    return result;
  }

  @Override
  public String setSelection(boolean b) {
    // Reports a missing selection property as a message instead of throwing. A null return means
    // the selection was applied.
    if (getSelectionPropName()==null) {
      //selection is not supported by component
      return "Selection is not supported by component"; //I18n
    }
    setSelected(b ? 1 : 0);
    return null;
  }
  
  /**
   * change selection - can be overridden
   */
  public boolean setSelected(int selectionState) {
    // Valid states are 0 (unselected), 1 (selected) and 2 (third state). The third state is
    // allowed only when doBooleanSelectionOnly returns false.
    if (selectionState<0||selectionState>2) {
      throw new IllegalArgumentException("Invalid selection state: "+selectionState);
    }
    String selPropName = getSelectionPropName();
    if (selPropName == null) {
      //selection is not supported by component
      throw new IllegalArgumentException("Selection is not supported by component"); //I18n
    }
    boolean booleanSelection = doBooleanSelectionOnly();
    if (selectionState==2) {
      //third state
      if (booleanSelection) {
        //its not a triBoolProp
        throw new IllegalArgumentException("Third state not supported by component");
      }
    }
    MLItemProp itemProp = null;
    synchronized(this) {
      // Setting the same state again returns false, with no prop write, no callback and no group
      // notification.
      if (this.selectionState == selectionState) {
        return false;
      }
      this.selectionState = selectionState;
    }
    itemProp = getItemProp();
    if (itemProp!=null) {
      // Boolean selection props get true for state 1 and false for state 0. Other props get the
      // integer state.
      if (booleanSelection) {
        itemProp.setBool(selPropName, selectionState!=0);
      } else {
        itemProp.setInt(selPropName, selectionState);
      }
    }
    // Called after the prop write. The default onSelectionChanged throws, so any subclass that
    // names a selection property must override it.
    onSelectionChanged(selectionState);
    // The group is told about changes to 0 or 1 only; the third state is never reported to it.
    if (selectionState!=2) {
      MLGroup group = getGroup();
      if (group!=null) {
        group.notifySelectionChanged(this,selectionState==1);
      }
    }
    return true;
  }
  
  /* package */void onSelectionChanged(int selState) {
    throw new InternalError("Must be overridden by selection implementor");
  }
  
@Override
public String setSelectionInternal(boolean b) {
  // Changes only the field: no prop write, no onSelectionChanged and no group notification. It
  // always returns null.
  int newSelectionState = b ? 1 : 0;
  synchronized (this) {
    if (newSelectionState==selectionState) {
      return null;
    }
    selectionState=newSelectionState;
  }
  return null;
}
  
  /**
   * @return the name of the proper which describe its selection state or null
   */
  protected String getSelectionPropName() {
    // The null default means selection is unsupported: setSelection then returns a message and
    // setSelected throws.
    return null;
  }
  
  /**
   * @return true if the component supports only booleanSelection selection else triBoolProp selection
   */
  protected boolean doBooleanSelectionOnly() {
    // True means only states 0 and 1 are accepted; false also allows the third state.
    return true;
  }

  public KString getLeadingText() {
    return leadingText;
  }

  public boolean setLeadingText(KString leadingText) {
    boolean result = false;
    MLItemProp prop = null;
    synchronized(this) {
      prop = getItemProp();
      // Equality uses equals, and two nulls count as equal, so with no prop attached, setting the
      // same text returns false.
      result = prop!=null || (leadingText!=null ? !leadingText.equals(this.leadingText): this.leadingText!=null);
      if (result) {
        this.leadingText = leadingText;
      } else {
        return false;
      }
    }
    if (prop!=null && !prop.isDisposed()) {
      result = prop.setPropValue(Atom.TEXT, leadingText, KStringProp.class);
    }
    return result;
  }

  public boolean setDescription(KString description) {
    boolean result = false;
    MLItemProp prop = null;
    synchronized(this) {
      prop = getItemProp();
      result = prop!=null || (description!=null ? !description.equals(this.description): this.description!=null);
      if (result) {
        this.description = description;
      } else {
        return false;
      }
    }
    if (prop!=null && !prop.isDisposed()) {
      result = prop.setPropValue(Atom.DESCR, description, KStringProp.class);
    }
    return result;
  }

  public GUnit getLeadingWidth() {
    return leadingWidth;
  }

  public boolean setLeadingWidth(GUnit leadingWidth) {
    boolean result = false;
    MLItemProp prop = null;
    synchronized(this) {
      if (leadingWidth!=null) {
        //throw exception on formula, percent or special value
        int type = leadingWidth.getType();
        // The type check runs before any state is touched, so a rejected width leaves the item
        // unchanged.
        if (type==126 || type==127 || type==6) {
          throw new IllegalArgumentException("Formula, percent or special value is not allowed");
        }
      }
      prop = getItemProp();
      result = prop!=null || (leadingWidth!=null ? !leadingWidth.equals(this.leadingWidth): this.leadingWidth!=null);
      if (result) {
        this.leadingWidth = leadingWidth;
      } else {
        return false;
      }
    }
    if (prop!=null && !prop.isDisposed()) {
      result = prop.setPropValue(PN_LEADING_WIDTH, leadingWidth, UnitProp.class);
    }
    return result;
  }

  public int getLeadingTextWrap() {
    return leadingTextWrap;
  }

  /**
   * @param wrap 0 = wrap, 1 = single line, 2 = ellipsis
   */
  public boolean setLeadingTextWrap(int wrap) {
    if (wrap<0 || wrap>2) {
      throw new IllegalArgumentException("opt range error (0-2): "+wrap);
    }
    boolean result = false;
    MLItemProp itemCnr = null;
    synchronized(this) {
      itemCnr = getItemProp();
      result = itemCnr!=null || this.leadingTextWrap!=wrap;
      if (result) {
        this.leadingTextWrap=wrap;
      } else {
        return false;
      }
    }
    if (itemCnr!=null && !itemCnr.isDisposed()) {
      // Mirrors applyToProp: ellipsis (2) is written as null, and other modes are written as
      // Integer values.
      result = itemCnr.setPropValue(PN_LEADING_WRAP, wrap==2 ? null : Integer.valueOf(wrap), IntProp.class);
    }
    return result;
  }

  /**
   * Despite the plain name, this sets mode 0, which wraps the leading text.
   */
  public boolean setLeadingTextWrap() {
    return setLeadingTextWrap(0);
  }
  
  public boolean setLeadingTextSingleLine() {
    return setLeadingTextWrap(1);
  }


  public boolean setLeadingTextEllipsis() {
    return setLeadingTextWrap(2); 
  }
  


  public IImageTarget getIcon() {
    return icon;
  }

  public boolean setIcon(IImageTarget icon) {
    boolean result = false;
    MLItemProp itemCnr = null;
    synchronized(this) {
      // Validity is checked before the field changes, so an invalid target leaves the current icon
      // in place.
      if (icon!=null && !icon.isImageTargetValid()) {
        throw new IllegalArgumentException("Image target is not valid");
      }
      itemCnr = getItemProp();
      result = icon!=this.icon;
      this.icon = icon;
    }
    // With a prop attached, the result comes from setImage or removeProp2 rather than from the
    // identity check above. A missing icon reference is created on demand.
    if (itemCnr!=null) {
      if (icon!=null) {
        ImageReference iref = itemCnr.getProp(PN_ICON, ImageReference.class);
        if (iref==null) {
          iref = new ImageReference(Atom.get(PN_ICON));
          itemCnr.setProp2(iref);
        }
        result = iref.setImage(icon);
      } else {
        result = itemCnr.removeProp2(PN_ICON);
      }
    }
    return result;
  }


  public boolean setIconPadding(GUnit  imPadding) {
    boolean result = false;
    MLItemProp prop = null;
    GUnit[] newMargins = null;
    if (imPadding!=null) {
      // A uniform padding goes only into slot 0, with null sides. For example, padding p becomes
      // {p,null,null,null,null}, and getIconMargins returns {p,p,p,p}.
      newMargins = new GUnit[]{imPadding,null,null,null,null};
    }
    synchronized(this) {
      prop = getItemProp();
      result |= !Arrays.equals(newMargins,iconMargins);
      this.iconMargins = newMargins;
    }
    if (prop!=null) {
      // With a prop attached, its setPropValue result replaces the local change flag.
      result = prop.setPropValue(PN_ICON_MARGINS, newMargins, Unit4Prop.class);
    }
    return result;
  }

  /**
   * Set margins of the icon inside its component
   * @param imPadding array[4] of Units padding padding-left, padding-top, padding-right and padding-bottom or null
   * @return true if changed
   */
  public boolean setIconMargins(GUnit[] imPadding) {
    boolean result = false;
    MLItemProp prop = null;
    GUnit[] newMargins = null;
    synchronized(this) {
      if (imPadding!=null) {
        // Exactly four entries are required. An array whose entries are all null is treated as
        // null, meaning default margins.
        if (imPadding.length!=4) {
          throw new IllegalArgumentException("Length or margins array must be 4");
        }
        boolean fixedPadding = false;
        for (GUnit unit : imPadding) {
          if (unit!=null) {
            fixedPadding = true;
            break;
          }
        }
        if (!fixedPadding) {
          //there is no unit != null = null == default padding
          imPadding = null;
        }
      }
      if (imPadding!=null) {
        // The sides are shifted into slots 1 to 4, and slot 0 (the uniform padding) is left null.
        newMargins = new GUnit[]{null,imPadding[0],imPadding[1],imPadding[2],imPadding[3]};
      }
      prop = getItemProp();
      result |= !Arrays.equals(newMargins,iconMargins);
      this.iconMargins = newMargins;
    }
    if (prop!=null) {
      result = prop.setPropValue(PN_ICON_MARGINS, newMargins, Unit4Prop.class);
    }
    return result;
  }
  
  public GUnit[] getIconMargins() {
    // Each side falls back to slot 0 when it is null. For example, {p,null,t,null,null} gives
    // {p,t,p,p}. The result is a new four-element array, or null when no margins are set.
    GUnit[] ret=iconMargins;
    if (ret!=null) {
      GUnit orig = ret[0];
      GUnit left = ret[1];
      GUnit top = ret[2];
      GUnit right = ret[3];
      GUnit bottom = ret[4];
      ret = new GUnit[]{
        left!=null ? left : orig,
        top!=null ? top : orig,
        right!=null ? right : orig,
        bottom!=null ? bottom : orig
      };
    }
    return ret;
  }
  
  public UIContextMenu getContextMenu() {
    return contextMenu;
  }

  public boolean setContextMenu(UIContextMenu contextMenu) {
    boolean result = false;
    MLItemProp itemCnr = null;
    String refName = null;
    synchronized(this) {
      // Menus are compared by identity, and the same menu returns false early, so result is true
      // from here on unless the prop write reports otherwise.
      if (contextMenu==this.contextMenu) {
        return false;
      }
      itemCnr = getItemProp();
      result = contextMenu!=this.contextMenu;
      this.contextMenu = contextMenu;
      // The reference name comes from the menu itself, or is null when the menu is cleared, and
      // that null is then written to the prop.
      refName = this.contextMenuRef = contextMenu!=null ? contextMenu.getReferencePropName() : null;
    }
    if (itemCnr!=null) {
      result = itemCnr.setPropValue(Atom.CONTEXT_MENU_REF, refName!=null ? new ReferenceString(refName) : null, ContextMenuReference.class);
    }
    return result;
  }
  
  /* package */void onFieldValueChanged(MLItemProp itemProp,VSField field,Value oldValue,IPostEventProcessing callBacks){
    
  }
  
  @Override
  public void addMappings(VSMappings mappings, String pattern, MLItemProp propagator) {
    // Maps the propagator to each existing field of the row at the group's content table columns,
    // then to the row itself, and then to the prop's action if one exists.
    VSRow row = vsRow;
    if (row != null) {
      int[] tableColumns = propagator.getGroup().getContentTableColumns();
      if (tableColumns!=null) {
        for (int i : tableColumns) {
          VSField fld = row.getField(i);
          if (fld!=null) {
            mappings.add(pattern, propagator, fld);
          }
        }
      }
      mappings.add(pattern, propagator, row);
    }
    VSAction action = propagator.getVSAction();
    if (action!=null) {
      mappings.add(pattern, propagator, action);
    }
  }
}
