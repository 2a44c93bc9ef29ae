/*
 * Base class for UI components that live as props in a prop tree. It stores component state
 * (enabled, read-only, visible, text, title, tooltip, message, badge, layout, CSS classes) as
 * child props, derives pixel sizes from layout units, and walks parent links to reach the owning
 * container, panel and virtual space. It keeps a two-way link with a ViewSpace field: onResolved
 * and reconnectVSField push field state into the component through setVSFieldToComponent, while
 * onEventSelf pushes text, value and selection changes back through setComponentToVSField. The
 * fields vsField, disconnectedVSField and vsFieldUpdating hold the state of that link, and the
 * updates in onValueChanged, onStateChanged, setComponentToVSField and onEventSelf are bracketed
 * by enterVSProcessing and exitVSProcessing so that a change does not bounce back. Focus requests
 * bubble up through the UI containers, handler methods named by props are looked up in onPrepare,
 * and verify reports device-type and context-menu errors.
 */
package com.galvedor.prop.ui;

import com.galvedor.GenericListener;
import com.galvedor.IFontInfo;
import com.galvedor.ILog;
import com.galvedor.RunMode;
import com.galvedor.Size;
import com.galvedor.Utilities;
import com.galvedor.Value;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.api.ui.UIDestroyEvent;
import com.galvedor.api.ui.UIFocusEvent;
import com.galvedor.api.ui.UITextChangeEvent;
import com.galvedor.api.ui.UIValueChangeEvent;
import com.galvedor.event.GEvent;
import com.galvedor.event.IPostEventProcessing;
import com.galvedor.event.PropValueEvent;
import com.galvedor.event.RemoteEvent;
import com.galvedor.gyro.FocusException;
import com.galvedor.gyro.FocusVetoException;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IFocusComp;
import com.galvedor.prop.Atom;
import com.galvedor.prop.BadgeProp;
import com.galvedor.prop.CSSClassNamesProp;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.GBadge;
import com.galvedor.prop.GProp;
import com.galvedor.prop.GRect;
import com.galvedor.prop.GUnit;
import com.galvedor.prop.IAppOwner;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.IModuleOwner;
import com.galvedor.prop.IUIBounds;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.MethodReference;
import com.galvedor.prop.PlainKStringProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.ProxyPropCnr;
import com.galvedor.prop.StringProp;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.ValueProp;
import com.galvedor.prop.ui.selection.IUISelection;
import com.galvedor.prop.ui.selection.IUISelectionComp;
import com.galvedor.prop.ui.text.IUIHTMLTextComponent;
import com.galvedor.prop.ui.text.IUIPlainKStringComponent;
import com.galvedor.prop.ui.text.IUIPlainTextComponent;
import com.galvedor.prop.ui.text.IUITextComponent;
import com.galvedor.prop.ui.value.IUINullableValueComponent;
import com.galvedor.prop.ui.value.IUIValueComponent;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.IVSComponentState;
import com.galvedor.prop.vs.IVSRelativeReferenceFocusScope;
import com.galvedor.prop.vs.VSColumnReference;
import com.galvedor.prop.vs.VSComponent;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSFocusReference;
import com.galvedor.prop.vs.VSRelativeReference;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.text.ILocaleString;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;
import com.galvedor.text.LocaleString;
import com.galvedor.text.PlainKString;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public abstract class UIComp extends PropCnr implements IUIComp{

	// ----------------------------------------------------------------------
	// PUBLIC VARIABLES
	// ----------------------------------------------------------------------
	
	public static final UIComp [] EMPTY=new UIComp [0];
	
	// ----------------------------------------------------------------------
	// PROTECTED VARIABLES
	// ----------------------------------------------------------------------

	protected static final int REMOTE_FOCUS_EVENT=10;
	
	/**
	 * Cached Styles child prop, read once in getPredefinedProps; it is not refreshed when
	 * getStyles later creates a Styles prop, so code that needs the current prop should call
	 * getStyles instead.
	 */
	protected Styles styles;

	/** the ViewSpace field that is model for this UIComp */
	protected VSField vsField;

	//	the ViewSpace field while it is temporarily disconnected from this UIComp 
	private VSField disconnectedVSField;

	/** a value is changed in the vsField (update of content of component) 
	 *  don't handle interactive updates from ViewSpace  */
	private boolean vsFieldUpdating;

	// ----------------------------------------------------------------------
	// PACKAGE VARIABLES
	// ----------------------------------------------------------------------

	Method onUICreateMethod;
	/**
	 * Like onUICreateMethod just above, each of these reflected handler methods stays null unless
	 * onPrepare runs with prepareIO set, finds a panel with a class reference, and finds the
	 * matching "$OnUI..." MethodReference prop on this component.
	 */
	Method onUIDestroyMethod;
	Method onUITextChangeMethod;
	Method onUIValueChangeMethod;
	Method onUIFocusMethod;

	// ----------------------------------------------------------------------
	// PRIVATE VARIABLES
	// ----------------------------------------------------------------------

	private Object lastSelection;

	/**
	 * Created lazily by forbiddenGetCustomDataMap, and set back to null by clone so that a copy
	 * never shares the same map with its original.
	 */
	private HashMap<String, Object> customDataMap; 

	// ----------------------------------------------------------------------
	// PRIVATE STATIC VARIABLES
	// ----------------------------------------------------------------------

	private static IFontInfo.Resolver fontInfoResolver;
	
	// ----------------------------------------------------------------------
	// Class constructor
	// ----------------------------------------------------------------------

	/** public no-arg constructor */
	public UIComp(){
	}
	
	public UIComp(Atom referenceName){
		// The reference name is handed to PropCnr; no UI state is set up here, because props are
		// read later in getPredefinedProps.
		super(referenceName);
	}

	public UIComp(Atom referenceName, GProp<?>[] nameProps) throws PropException{
		// The name props are handed to PropCnr, which may throw PropException; this class adds no
		// extra checks of its own.
		super(referenceName, nameProps);
	}

	@Override
	protected final void initPropCnr(){
		// Turns on hash-based prop lookup for every UIComp, since components look up props by atom
		// very often (getProp for TEXT, LAYOUT, MESSAGE and so on); the method is final so
		// subclasses cannot switch it off.
		enablePropHashMap();
	}

	@Override
	public void getPredefinedProps(){
		super.getPredefinedProps();
		// styles may be null here when the component has no Styles prop yet, because getProp only
		// reads and does not create.
		styles = getProp(Atom.STYLES, Styles.class);
		if(this instanceof IUISelectionComp){
			// Records the starting selection, so that the first fireSelection compares against it
			// and does not report an unchanged selection as a change.
			lastSelection=((IUISelectionComp) this).getSelection();
		}
	}

	// ----------------------------------------------------------------------
	// Inherited methods from Prop (override)
	// ----------------------------------------------------------------------

	/** Get data map for custom use */
	@Override
	@Deprecated
	public synchronized Map<String, Object> forbiddenGetCustomDataMap(boolean create){
		// The map is only created when asked for; with create false and no map yet, callers get
		// null and must check for it. The method is synchronized, so two callers cannot both
		// create a map.
		if(create&&customDataMap==null){
			customDataMap=new HashMap<String, Object>();	
		}
		return customDataMap;	
	}

	// ----------------------------------------------------------------------
	// Implemented methods from Object (override)
	// ----------------------------------------------------------------------

	/**
	 *	clone without the VS field connection, the selection and the custom data
	 */
	@Override
	public UIComp clone(){
		try{
			// super.clone copies fields shallowly, so every link that belongs to this instance is
			// cleared below.
			UIComp n=(UIComp)super.clone();
			n.vsField=null;	
			n.disconnectedVSField=null;
			// Resets the reentrancy flag; a component cloned during a VS update would otherwise
			// refuse every later enterVSProcessing.
			n.vsFieldUpdating=false;
	
			n.customDataMap=null;	
			n.lastSelection=null;
			return n;
		} catch(CloneNotSupportedException e){
			throw new InternalError("Shouldn't be", e);
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//UIContainer-methods
	///////////////////////////////////////////////////////////////////////////

	@Override
	public boolean isMobile(){
		// False when the component has no panel within its file, since getUIPanel stops at file
		// and folder boundaries.
		UIPanelBase uiPanel=getUIPanel();
		return uiPanel!=null&&uiPanel.isMobileType();
	}

	/**
	 *	implement IUIComp interface
	 */
	@Override
	public final UIContainer getUIParent(){
		// A panel owner whose owner is a different panel reports that panel as its parent; a panel
		// that owns itself has no UI parent and gets null.
		if(this instanceof IUIPanelOwner){
			UIPanelBase owner=((IUIPanelOwner) this).getPanelOwner();
			return owner!=this?owner:null;
		}

		// The usual structure is component → UIComps list → UIContainer, so the container sits two
		// getParent steps up from this component.
		PropCnr parent=getParent();
		if(parent!=null){
			assert parent instanceof UIComps: "UIComp.getParent() not UIComps: "
				+this+" - parent found = "+parent;
			parent=parent.getParent();
			if(parent instanceof UIContainer){
				return (UIContainer)parent;
			}
			// Past the UIComps list, the only other parents the assertion allows are none at all,
			// or a proxy standing in for a UIContainer class; in both cases the method returns
			// null.
			assert parent==null||
				(parent instanceof ProxyPropCnr&&UIContainer.class.isAssignableFrom(((
					ProxyPropCnr)parent).getProxyClass()))
					: "Parent of UIComps "+this.getParent()+" not UIContainer: "+parent;
		}
		return null;
	}

	@Override
	public final UIPanelBase getUIPanel(){
		// The walk starts at this component, so a component that owns a panel itself returns its
		// own panel owner at once.
		PropCnr parent=this;
		do{
			if(parent instanceof IUIPanelOwner){
				return ((IUIPanelOwner) parent).getPanelOwner();
			}

			// Stops at a file or folder prop, so a component never reports a panel found in
			// another file; a walk that reaches the root without a panel owner also gives null.
			if(parent.isPropFile()||parent.isPropFolder()){
				// do not consider components in other files
				return null;
			}

			parent=parent.getParent();
		} while(parent!=null);
		return null;
	}

	/**
	 *	implement IVSComponent interface
	 */
	@Override
	public VirtualSpace getVirtualSpace(){
		// go in parent to panel and ask panel for its virtual space
		PropCnr parent=this;
		do{
			if(parent instanceof IUIPanelOwner){
				// Uses the same walk as getUIPanel, but asks the first panel owner it meets for
				// its virtual space rather than for the panel.
				return ((IUIPanelOwner) parent).getVirtualSpace();
			}

			if(parent.isPropFile()||parent.isPropFolder()){
				// do not consider components in other files
				return null;
			}

			parent=parent.getParent();
		} while(parent!=null);

		return null;
	}

	///////////////////////////////////////////////////////////////////////////
	//Size-methods
	///////////////////////////////////////////////////////////////////////////

	public static void assignFontInfoResolver(IFontInfo.Resolver resolver){
		// A single static resolver is shared by all components; it stays null unless assigned, and
		// while it is null getFontInfo throws.
		fontInfoResolver=resolver;
	}

	public IFontInfo getFontInfo(){
		if(fontInfoResolver==null){
			//do not allow outside designer
			throw new IllegalStateException("Not allowed outside of Designer");
		} else{
			// The resolver gets the whole component and works out the font info from it; this
			// class never caches the result.
			return fontInfoResolver.from(this);
		}
	}

	/**
	 * does the component have an implicit align=fill (horizontal)
	 */
	
	public boolean hasImplicitAlignFillX(){
		// Subclasses return true when they fill horizontally without an explicit align setting;
		// the base class never does.
		return false;
	}

	/**
	 * does the component have an implicit align=fill (vertical)
	 */
	
	public boolean hasImplicitAlignFillY(){
		return false;
	}

	/**
	 *	get the size (from the bounds or from the current size)
	 */	
	
	public Size getSize(){
		// 1. get size from bounds
		if(this instanceof IUIBounds){
			// Explicit bounds win over everything else: with bounds of cx 200 and cy 30 the size
			// is 200x30 whatever the layout says.
			GRect bounds=((IUIBounds) this).getBounds();
			if(bounds!=null){
				return new Size(bounds.getCX(), bounds.getCY());
			}
		}

		// 	2. get size from width/height values and/or secondarily calculated size
		int pixelWidth=getPixelWidth();
		// Each pixel getter gives -1 when its unit is missing or gives NaN, so the checks below
		// take -1 to mean unknown.
		int pixelHeight=getPixelHeight();
		if(pixelWidth>=0&&pixelHeight>=0){
			return new Size(pixelWidth, pixelHeight);
		}

		// 	substitute the known pixel values in the calculated size
		Size approximateSize=getApproximateSize();
		if(pixelWidth>=0){
			approximateSize.width=pixelWidth;
		}
		if(pixelHeight>=0){
			approximateSize.height=pixelHeight;
		}
		return approximateSize;
	}

	/**
	 * Subclasses estimate their natural size; getSize calls this only when at least one of the
	 * pixel dimensions is unknown.
	 */
	public abstract Size getApproximateSize()throws IllegalStateException;

	/**
	 *	the width in pixels from the layout width unit, or -1 if not available
	 */
	public int getPixelWidth(){
		// getLayout may create and add a default layout prop as a side effect, so calling this on
		// a fresh component changes its props.
		LayoutProp layout=getLayout();
		if(layout instanceof ILayoutUnitWidth){
			GUnit unit=((ILayoutUnitWidth) layout).getWidthUnit();
			if(unit!=null){
				// The boolean chooses the horizontal axis for unit conversion; a unit value of
				// 99.5 px rounds to 100, and a NaN result falls through to -1.
				double dblValue=unit.getPixelValue(this, true); // horizontal
				if(!Double.isNaN(dblValue)){
					return (int)Math.round(dblValue);
				}
			}
		}
		return -1;
	}

	public int getPixelHeight(){
		LayoutProp layout=getLayout();
		if(layout instanceof ILayoutUnitHeight){
			GUnit unit=((ILayoutUnitHeight) layout).getHeightUnit();
			if(unit!=null){
				// Same as getPixelWidth but on the vertical axis, so relative units resolve
				// against height, not width.
				double dblValue=unit.getPixelValue(this, false); // vertical
				if(!Double.isNaN(dblValue)){
						return (int)Math.round(dblValue);
				}
			}
		}
		return -1;
	}

	public boolean hasImplicitWidth(){
		// Starts the upward search with no visited set; hasImplicitWidthIn creates one only when
		// it has to climb to the parent.
		return hasImplicitWidthIn(null);
	}
	
	boolean hasImplicitWidthIn(HashSet<UIComp> visitedComponents){
		// A component has an implicit width when it has an explicit one, when it is a container
		// whose layout gives a width, or when its parent's layout manager gives it a width and the
		// parent has an implicit width itself, checked recursively.
		if(hasExplicitWidth()){
			return true;
		}

		// containers whose layout implies a width
		if(this instanceof UIContainer){
			// getLayoutMgr is assumed non-null for containers here; a container without a layout
			// manager would throw at this call.
			boolean containerLayoutImplicitWidth=getLayoutMgr().
				hasContainerLayoutImplicitWidth();
			if(containerLayoutImplicitWidth){
				return true;
			}
		}

		UIContainer parent=getUIParent();
		if(parent==null){
			return false;
		}

		LayoutMgr<?> pliMgr=parent.getLayoutMgr();
		// The parent's layout manager decides whether this child gets a width from its slot;
		// without a manager, or when the manager says no, the chain stops with false.
		if(pliMgr==null||!pliMgr.hasWidth(this)){
			return false;
		}

		// The visited set catches cycles in the parent chain: meeting a component a second time
		// ends the climb with false instead of recursing without end.
		if(visitedComponents==null){
			visitedComponents=new HashSet<UIComp>();
		}else if(visitedComponents.contains(this)){
			// error in getting parent relationship
			return false;
		}
		visitedComponents.add(this);
		return parent.hasImplicitWidthIn(visitedComponents);
	}

	public boolean hasImplicitHeight(){
		return hasImplicitHeightIn(null);
	}
	
	boolean hasImplicitHeightIn(HashSet<UIComp> visitedComponents){
		// Mirrors hasImplicitWidthIn on the vertical axis, with the same visited-set guard against
		// cycles in the parent chain.
		if(hasExplicitHeight()){
			return true;
		}

		// containers whose layout implies a height
		if(this instanceof UIContainer){
			boolean containerLayoutImplicitHeight=getLayoutMgr().
				hasContainerLayoutImplicitHeight();
			if(containerLayoutImplicitHeight){
				return true;
			}
		}

		UIContainer parent=getUIParent();
		if(parent==null){
			return false;
		}

		LayoutMgr<?> pliMgr=parent.getLayoutMgr();
		if(pliMgr==null||!pliMgr.hasHeight(this)){
			return false;
		}

		if(visitedComponents==null){
			visitedComponents=new HashSet<UIComp>();
		}else if(visitedComponents.contains(this)){
			// error in getting parent relationship
			return false;
		}
		visitedComponents.add(this);
		return parent.hasImplicitHeightIn(visitedComponents);
	}

	/**
	 * does the component have a explicit width
	 */
	public boolean hasExplicitWidth(){
		// Panels count as having an explicit width no matter what their layout says.
		if(this instanceof UIPanelBase){
			// UIPanel has always an explicit width
			return true;
		}
		
		LayoutProp layout=getLayout();
		if(layout instanceof ILayoutUnitWidth){
			// A width unit that is present but zero counts as no explicit width, and in that case
			// the assumed-width check below is skipped, because the method has already returned
			// false.
			GUnit unit=((ILayoutUnitWidth) layout).getWidthUnit();
			if(unit!=null)
				return !unit.isZero();
		}
		// With no width unit at all, a layout that assumes a width still counts as explicit.
		if(layout instanceof ILayoutAssumeWidth){
			ILayoutAssumeWidth assumeProp=(ILayoutAssumeWidth) layout;
			if(assumeProp.hasAssumedWidth()){
				return true;
			}
		}
		return false;
	}

	/**
	 * does the component have a explicit height
	 */
	public boolean hasExplicitHeight(){
		// Same rules as hasExplicitWidth on the vertical axis: a zero height unit returns false at
		// once, while a missing unit falls through to the assumed-height check.
		if( this instanceof UIPanelBase){
			// UIPanel has always an explicit height
			return true;
		}

		LayoutProp layout=getLayout();
		if(layout instanceof ILayoutUnitHeight){
			GUnit unit=((ILayoutUnitHeight) layout).getHeightUnit();
			if(unit!=null)
				return !unit.isZero();
		}
		if(layout instanceof ILayoutAssumeHeight){
			ILayoutAssumeHeight assumeProp=(ILayoutAssumeHeight) layout;
			if(assumeProp.hasAssumedHeight()){
				return true;
			}
		}
		return false;
	}

	// does the component always need an width
	
	public boolean mustHaveWidth(){
		// These four defaults tell layout code that the base component has no size demands;
		// subclasses override them to ask for a width or height.
		return false;
	}

	// does the component always need an height
	
	public boolean mustHaveHeight(){
		return false;
	}

	// does the component always need an explicit width
	
	public boolean mustHaveExplicitWidth(){
		return false;
	}

	// does the component always need an explicit height
	
	public boolean mustHaveExplicitHeight(){
		return false;
	}

	///////////////////////////////////////////////////////////////////////////
	///Alignments-methods
	///////////////////////////////////////////////////////////////////////////

	public boolean canFillX(){
		// The base component can fill and align on both axes; the forced alignments below only
		// matter when a subclass returns false here.
		return true;
	}

	public boolean canFillY(){
		return true;
	}

	public boolean canAlignX(){
		return true;
	}

	public boolean canAlignY(){
		return true;
	}

	/**
	 * Plugin extension implementation should override if canFillX returns false
	 * to specify which alignX should be applied
	 */
	public int getForcedAlignX(){
		// The value handed to layout code when canFillX is false; subclasses that forbid filling
		// override it.
		return 4;
	}

	/**
	 * Plugin extension implementation should override if canFillY returns false
	 * to specify alignY
	 */
	public int getForcedAlignY(){
		return 4;
	}

	///////////////////////////////////////////////////////////////////////////
	///Designer-methods
	///////////////////////////////////////////////////////////////////////////

	/**
	 * fixed height or width, zero by default
	 */	
	@Override
	public int getFixHeight(){
		// A zero fixed size is returned by default, meaning the component adds no fixed width or
		// height of its own.
		return 0;
	}
	
	@Override
	public int getFixWidth(){
		return 0;
	}

	/**
	 * return the component id, creating the id property if missing
	 */	
	@Override
	public int getComponentID(){
		// Reading the ID may add a CID prop, so the first call on a component has the side effect
		// of changing its prop set.
		CIDProp cid=getProp(Atom.CID, CIDProp.class);
		if(cid==null){
			cid=new CIDProp(Atom.CID);
			addProp2(cid);
		}
		return cid.getComponentID();
	}

	/**
	 * 	remove the component ID prop
	 */	
	public void resetComponentID(){
		// After removal the next getComponentID call creates a fresh CID prop, so the component
		// may then report a different ID.
		removeProp2(Atom.CID);
	}

	///////////////////////////////////////////////////////////////////////////
	///Styles-methods
	///////////////////////////////////////////////////////////////////////////

	/**
	 * return the Styles prop
	 * if the does not exists then create it
	 */	
	@Override
	public final Styles getStyles(){
		// Always asks for creation, so callers get null only when adding the new Styles prop
		// fails.
		return getStyles(true);
	}

	/**
	 * return the Styles prop, created if it does not exist
	 */	
	public final Styles getStyles(boolean create){
		// A Styles prop that is missing is made by the createStyles hook and added; if adding
		// throws, the error is logged and null is returned.
		Styles stylesProp=getProp(Atom.STYLES, Styles.class);
		if(stylesProp==null){
			stylesProp=createStyles();
			try{
				addProp(stylesProp);
			} catch(PropException e){
				severe("Failed creating Styles property container", e);
				stylesProp=null;
			}
		}
		return stylesProp;
	}

	/**
	 * create the Styles prop
	 */	
	protected Styles createStyles(){
		// Subclasses can override this hook to supply a Styles subclass; it is called only when no
		// Styles prop exists yet.
		return new Styles(Atom.STYLES);
	}

	///////////////////////////////////////////////////////////////////////////
	///CSS class names-methods
	///////////////////////////////////////////////////////////////////////////

	/** Get the current css class names */
	@Override
	public List<String> getCSSClassNames(){
		// A missing prop gives an empty immutable list, never null, so callers must not add to the
		// result.
		CSSClassNamesProp cssprop=getProp(Atom.CSS_CLASSNAME, CSSClassNamesProp.class);
		return cssprop!=null?cssprop.getClassNames():Collections.emptyList();
	}

	/**Set the current css class names */
	@Override
	public boolean setCSSClassNames(Collection<String> cssClassNames) throws IllegalArgumentException, PropException{
		// A null result from the conversion removes the prop, so an empty class collection clears
		// any stored classes instead of storing an empty string.
		String cssClassNamesString=CSSClassNamesProp.getCSSClassNamesString(cssClassNames);
		return cssClassNamesString==null?
			removeProp(Atom.CSS_CLASSNAME):
			setProp(new CSSClassNamesProp(Atom.CSS_CLASSNAME, cssClassNamesString));
	}
	
	/**Set the current css class names, return false and log error if fails */
	@Override
	public boolean setCSSClassNames2(Collection<String> cssClassNames) throws IllegalArgumentException{
		// Wraps setCSSClassNames for callers that cannot handle PropException: failures are logged
		// as warnings and turned into false, while IllegalArgumentException still passes through.
		try{
			return setCSSClassNames(cssClassNames);
		} catch(PropException e){
			warning("Failed setting CSS class names", e);
			return false;
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
	//Properties    	
	//  //////////////////////////////////////////////////////////////////////////

	// --- ENABLED --------------------------------------------

	@Override
	public final boolean setEnabled(boolean enabled){
		// A null fromComp marks the change as coming from the component side rather than from a
		// ViewSpace component.
		return setEnabled(enabled, null);
	}

	public final boolean setEnabled(boolean enabled, IVSComponent fromComp){
		// While props are communicating, the value is written only when it differs, and then
		// written explicitly even when true; otherwise only false is stored and true removes the
		// prop, since isEnabled defaults to true when the prop is absent.
		if(isPropCommunicating()){
			return isEnabled()!=enabled?setBool(Atom.ENABLED, enabled, true, fromComp):false;
		} else{
			// save only boolean value if it is false
			return enabled?
				removeProp2(Atom.ENABLED, fromComp):
				setBool(Atom.ENABLED, enabled, true, fromComp);
		}
	}

	@Override
	public final boolean isEnabled(){
		// An absent ENABLED prop reads as true, which is why the setters remove the prop to
		// express enabled.
		return getBool(Atom.ENABLED, true);
	}

	// --- READONLY --------------------------------------------

	@Override
	public final boolean setReadOnly(boolean readOnly){
		return setReadOnly(readOnly, null);
	}

	public final boolean setReadOnly(boolean readOnly, IVSComponent fromComp){
		// The reverse of setEnabled: read-only defaults to false, so outside communication only
		// true is stored and false removes the prop.
		if(isPropCommunicating()){
			return isReadOnly()!=readOnly?setBool(Atom.READONLY, readOnly, true, fromComp):false;
		} else{
			// save only boolean value if it is true
			return readOnly?
				setBool(Atom.READONLY, readOnly, true, fromComp):
				removeProp2(Atom.READONLY, fromComp);
		}
	}

	@Override
	public final boolean isReadOnly(){
		return getBool(Atom.READONLY, false);
	}

	// --- VISIBLE --------------------------------------------

	@Override
	public final boolean setVisible(boolean visible){
		return setVisible(visible, null);
	}

	public final boolean setVisible(boolean visible, IVSComponent fromComp){
		// Uses the same storage rule as setEnabled, because visible also defaults to true.
		if(isPropCommunicating()){
			return isVisible()!=visible?setBool(Atom.VISIBLE, visible, true, fromComp):false;
		} else{
			// save only boolean value if it is false
			return visible?
				removeProp2(Atom.VISIBLE, fromComp):
				setBool(Atom.VISIBLE, visible, true, fromComp);
		}
	}

	@Override
	public final boolean isVisible(){
		return getBool(Atom.VISIBLE, true);
	}

	// --- LAYOUT + LAYOUTMANAGER -----------------------------

	@Override
	public LayoutProp getLayout(){
		// Reading the layout creates one when it is missing: the parent's layout manager supplies
		// a default for this child, and otherwise a plain LayoutProp is used. The new prop is
		// added, so the getter changes the prop set.
		LayoutProp layout=getProp(Atom.LAYOUT, LayoutProp.class);
		if(layout==null){
			UIContainer parent=getUIParent();
			if(parent!=null){
				LayoutMgr<?> mgr=parent.getLayoutMgr();
				if(mgr!=null){
					layout=mgr.createDefaultLayoutProp(this);//create default prop
				}else{
					ILog.SEVERE(getClass(), "Failed creating default layout property, parent UIContainer layout manager null", "UIContainer = "+parent, "UIComp = "+this); 
				}
			}else if(!getBool("dragging")){
				ILog.SEVERE(getClass(), "Creating default layout property, parent UIContainer is null", "UIComp = "+this); 
			}
			if(layout==null){
				layout=new LayoutProp(Atom.LAYOUT);
			}
			addProp2(layout);
		}
		return layout;
	}

	@Override
	public final LayoutMgr<?> setLayoutMgr(LayoutMgr<?> layoutMgr){
		// A LAYOUT_MANAGER prop that is not a LayoutMgr is reported to the caller as null, yet
		// passing null still removes it.
		GProp<?> current=getProp(Atom.LAYOUT_MANAGER);
		LayoutMgr<?> oldProp=(current==null||!(current instanceof LayoutMgr<?>))?
			null:
			(LayoutMgr<?>) current;
		if(layoutMgr==null){
			if(current!=null){
				removeProp2(Atom.LAYOUT_MANAGER);
			}
		} else{
			// The same manager instance is not set again, which avoids needless prop events; the
			// previous manager, or null, is always returned.
			if(oldProp!=layoutMgr){
				setProp2(layoutMgr);
			}
		}
		return oldProp;
	}

	@Override
	public LayoutMgr<?> getLayoutMgr(){
		GProp<?> mgr=getProp(Atom.LAYOUT_MANAGER);
		// Gives null both when the prop is missing and when it holds some other prop type.
		return (mgr instanceof LayoutMgr<?>)?(LayoutMgr<?>) mgr:null;
	}

	@Override
	@SuppressWarnings("unchecked")	
	public <LAYOUT_MGR extends LayoutMgr<?>> LAYOUT_MGR getLayoutMgr(Class<LAYOUT_MGR> layoutMgrClazz){
		GProp<?> mgr=getProp(Atom.LAYOUT_MANAGER);
		// Casts only when the stored manager is an instance of the requested class, so asking for
		// the wrong manager type gives null instead of throwing ClassCastException.
		return layoutMgrClazz.isInstance(mgr)?layoutMgrClazz.cast(mgr):null;
	}

	// --- ADD COMPONENT --------------------------------------

	public final void add(UIComp comp) throws PropException{
		// Adding children goes through the layout manager, so this throws NullPointerException
		// when the component has no manager.
		getLayoutMgr().add(comp);
	}

	// --- TEXT -----------------------------------------------

	@Override
	public final String getText(){
		// Text may be stored as a plain StringProp or as a KStringProp; other prop types, or no
		// prop, give null.
		GProp<?> value=getProp(Atom.TEXT);
		if(value instanceof StringProp){
			StringProp s=(StringProp) value;
			return s.getString();
		} else if(value instanceof KStringProp){
			return ((KStringProp) value).getString();
		} else{
			return null;
		}
	}

	@Override
	public KString getKStringText(){
		// Only KStringProp text is returned here; text held in a plain StringProp gives null, so
		// callers that need any text should use getText.
		GProp<?> value=getProp(Atom.TEXT);
		if(value instanceof KStringProp){
			return ((KStringProp) value).getKString();
		} else{
			return null;
		}
	}

	// a missing text property is created and then added

	@Override
	public final boolean setText(String s){
		// addProp records that the text prop was made here, so it must be added to the component
		// after its value is set.
		boolean addProp=false;
		GProp<?> value=getProp(Atom.TEXT);
		if(value==null){
			// Only text components can create a missing text prop; any other component without a
			// TEXT prop returns false right away.
			if(this instanceof IUITextComponent){
				value=((IUITextComponent) this).createTextProp();
				addProp=value!=null;
			}
			if(value==null){
				return false;
			}
		}

		try{
			if(value instanceof StringProp){
				StringProp p=(StringProp) value;
				if(addProp){
					// The value is set before the prop is added, so the prop joins the component
					// with its text already in place and the result is that of addProp.
					p.setPropValue(s);
					return addProp(p);
				} else{
					return p.setPropValue(s);
				}
			} else if(value instanceof KStringProp){
				KStringProp p=(KStringProp) value;
				if(addProp){
					// For a KString prop the string is stored as plain text, not parsed as markup.
					p.setPLAINString(s);
					return addProp(p);
				} else{
					return p.setPLAINString(s);
				}
			} else{
				warning("setText(PLAIN) failed: no string support in component", s);
				return false;
			}
		} catch(PropException e){
			warning("setText(PLAIN) failed", s, e);
			return false;
		}
	}

	@Override
	public final boolean setText(KString s){
		// Unlike setText(String), a missing prop on a non-text component is not an early return
		// here; it falls through to the KStringProp type check below, which logs a warning.
		boolean addProp=false;
		GProp<?> value=getProp(Atom.TEXT);
		if(value==null){
			if(this instanceof IUITextComponent){
				value=((IUITextComponent) this).createTextProp();
				addProp=value!=null;
			}
		}
		if(!(value instanceof KStringProp)){
			warning("setText failed: no KString support in component", s);
			return false;
		}

		boolean rc=false;
		try{
			KStringProp p=(KStringProp) value;
			rc=p.setPropValue(s);
			// For a newly created prop the result of setting the value is replaced by the result
			// of adding the prop.
			if(addProp){
				rc=addProp(p);
			}
		} catch(PropException e){
			warning("setText failed", s, e);
			return false;
		}
		return rc;
	}

	@Override
	public final boolean setHTMLText(String s){
		boolean addProp=false;
		GProp<?> value=getProp(Atom.TEXT);
		if(value==null){
			if(this instanceof IUITextComponent){
				value=((IUITextComponent) this).createTextProp();
				addProp=value!=null;
			}
		}
		// HTML needs a KStringProp that is not limited to plain strings, so a PlainKStringProp or
		// a StringProp is rejected with a warning and false.
		if(!(value instanceof KStringProp)||value instanceof PlainKStringProp){
			// no HTML support
		} else{
			boolean rc=false;
			try{
				KStringProp p=(KStringProp) value;
				rc=p.setPropValue(s);
				if(addProp){
					rc=addProp(p);
				}
			} catch(PropException e){
				warning("setText failed", s, e);
				return false;
			}
			return rc;
		}

		warning("setText failed: no HTML KString support in component", s);
		return false;
	}

	// --- VALUE ---------------------------------------------------------------

	@Override
	public Value getValue(String name){
		// Only ValueProp children are read; a missing prop or one of another type gives null, not
		// an empty value.
		ValueProp value=getProp(name, ValueProp.class);
		return value!=null?value.getPropValue():null;
	}

	@Override
	public Value getValue(Atom name){
		ValueProp value=getProp(name, ValueProp.class);
		return value!=null?value.getPropValue():null;
	}

	// ----------------------------------------------------------------------
	// VSComponent implementations
	// ----------------------------------------------------------------------

	@Override
	public Value.Type getBestVSFieldValueType(VSRelativeReference<?> model){
		//
		//	The default is always return null, that indicate has no preferences
		//	overwrite this method for return a most suitable preference
		return null;
	}

	@Override
	public synchronized VSField getVSField(){
		//
		//	returns the connected field, else the temporarily disconnected one (can be null)
		//
		return vsField!=null?vsField:disconnectedVSField;
	}

	@Override
	public synchronized boolean isVSFieldDisconnected(){
		// True only between disconnectVSField and reconnectVSField, or until onBroken clears the
		// link.
		return disconnectedVSField!=null;
	}

	@Override
	public synchronized boolean disconnectVSField(){
		//
		//	disconnects a connected field temporarily, otherwise does nothing 
		//
		if(vsField!=null&&disconnectedVSField==null){
			disconnectedVSField=vsField;
			vsField=null;
			return true;
		}
		return false;
	}

	@Override
	public boolean reconnectVSField(boolean fromVSField){
		//
		//	When a field is disconnected temporary, reconnect it. 
		//	If not disconnected previous, nothing is done
		//
		VSField newVSField;
		// The swap happens under the lock, but values are pushed into the component outside it, so
		// a long update cannot block other synchronized methods such as getVSField.
		synchronized(this){
			if(disconnectedVSField==null){
				return false;
			}
			newVSField=disconnectedVSField;
			vsField=newVSField;
			disconnectedVSField=null;
		}
		// With fromVSField false the link is restored without copying field values, leaving
		// whatever the component holds now.
		if(fromVSField){
			//
			//	set current field to component 
			//   
			setVSFieldToComponent(newVSField);
		}
		return true;
	}

	@Override
	public void onResolved(VSRelativeReference<?> reference, VSField field){
		//
		//	VSField (field) connect it self to this component
		//
		synchronized(this){
			// When another field is already linked it is replaced with a warning; resolving the
			// same field a second time is ignored, so its values are not pushed again.
			if(vsField!=null){
				if(vsField==field){
					ILog.WARNING(getClass(), "The vsField instance is already set in this component WITH THE EXACT SAME vsField (ignoring onResolved) "+getReferencePropName()+": "+this,
							"field = "+field.getReferencePropName()+": "+field);
					return;
				}
				ILog.WARNING(
						getClass(),
						"The vsField instance is already set in this component "+getReferencePropName()+": "+this,
						"old field = "+vsField.getReferencePropName()+": "+vsField,
						"new field = "+field.getReferencePropName()+": "+field);
			}
			vsField=field;
		}
		//
		//	set current field to component 
		//   
		setVSFieldToComponent(field);
	}

	
	public VSComponent getMappedVSComponent(){
		//
		//	return the ViewSpace component to which this component is mapped
		//
		return vsField;
	}

	@Override
	public final List<VSComponent> getComponentMappings(){
		//
		//	return all ViewSpace components to which this component is mapped in the current panel
		//
		UIPanelBase panel=getUIPanel();
		if(panel==null){
			return null;
		}
		VSMappings panelMappings=panel.getPanelMappings();
		return panelMappings!=null?panelMappings.get(this):null;
	}

	
	public VSComponent getVSStateFocus(){
		//
		//	return a ViewSpace component
		//
		return null;
	}

	
	public VSComponent getFirstContainerVSStateFocus(){
		//
		//	return the first available container ViewSpace component
		//
		UIContainer parent=getUIParent();
		return parent!=null?parent.getFirstContainerVSStateFocus():null;
	}

	
	protected void addMappings(VSMappings mappings, VSComponent parentVSComponent){
		//
		//	adds to the mappings the VS components referenced by the props of this component
		//
		addMappingsForProps(getReferencePropName(), mappings, parentVSComponent);
	}

	void addMappingsForProps(String propName, VSMappings mappings, VSComponent parentVSComponent){
		//
		//	instead of using the default getReferencePropName from this component, this method add the
		//	given propName as owner of the found props.
		//
		for(GProp<?> p:getProps()){
			// Disposed props are skipped so that a stale reference cannot add mappings.
			if(p.isDisposed()){ //disposed
				continue;
			}
			// Only plain relative references count; focus references and the prop named "vsSF" are
			// left out, as are references whose target is not a VSComponent.
			if(p instanceof VSRelativeReference&&!(p instanceof VSFocusReference)&&
					!p.getPropName().equals("vsSF")){
				VSComponent target=((VSRelativeReference<?>)p).getVSTarget();
				if(!(target instanceof VSComponent)){
					continue;
				}
				VSComponent vsComp=target;
				// The target itself is mapped only when it ignores focus from the UI, is the
				// parent VS component, or is a child of it; with a null parent only the first two
				// tests apply.
				if(vsComp.shouldIgnoreFocusFromUI()||
						vsComp==parentVSComponent||parentVSComponent!=null&&
						parentVSComponent.isChild(vsComp)){
					mappings.add(propName, this, vsComp);
				}

				//add also the row and table
				if(vsComp instanceof VSField){
					VSRow row=((VSField)vsComp).getParent(VSRow.class);
					if(row!=null){
						mappings.add(propName, this, row);
						VSTable table=row.getTable();
						if(table!=null){
							mappings.add(propName, this, table);
						}
					}
				}else if(vsComp instanceof VSRow){
					VSTable table=((VSRow)vsComp).getTable();
					if(table!=null){
						mappings.add(propName, this, table);
					}
				}
			}
		}
	}

	@Override
	public void setVSFieldToComponent(VSField vsField){
		//
		//	sets the field values into this component
		//	only for changes
		//
		boolean fieldEnabled;

		// -------------------------------------------------------------------------
		// 	set enabled/disabled
		// -------------------------------------------------------------------------
		if((fieldEnabled=vsField.isEnabledInParent())!=isEnabled()){
			if(fieldEnabled){
				// save only boolean value if it is false
				removeProp2(Atom.ENABLED);
			} else{
				setBool(Atom.ENABLED, false);
			}
		}

		// -------------------------------------------------------------------------
		// 	set readonly
		// -------------------------------------------------------------------------
		boolean fieldReadOnly;
		if((fieldReadOnly=vsField.isReadOnlyInParent())!=isReadOnly()){
			if(fieldReadOnly){
				// save only boolean value if it is true
				setBool(Atom.READONLY, true);
			} else{
				removeProp2(Atom.READONLY);
			}
		}

		// -------------------------------------------------------------------------
		// 	set visible
		// -------------------------------------------------------------------------
		boolean fieldVisible;
		if((fieldVisible=vsField.isVisibleInParent())!=isVisible()){
			if(fieldVisible){
				// save only boolean value if it is false
				removeProp2(Atom.VISIBLE);
			} else{
				setBool(Atom.VISIBLE, false);
			}
		}

		// -------------------------------------------------------------------------	
		//	set null allowed flag to component
		// -------------------------------------------------------------------------

		if(this instanceof IUINullableValueComponent){
			// Only components that can hold null follow the field's null-allowed flag, and only
			// when the flag differs.
			IUINullableValueComponent uiComp=(IUINullableValueComponent) this;
			boolean fieldNullAllowed=vsField.isNullAllowed();
			if(fieldNullAllowed!=uiComp.isNullAllowed()){
				uiComp.setNullAllowed(fieldNullAllowed);
			}
		}
		
		// -------------------------------------------------------------------------
		// 	set value
		// -------------------------------------------------------------------------
		Value value=vsField.getRawValue();
		// trigger that this value is entered from the vsField(update for component)
		onValueChanged(vsField, value, this, new PropValueEvent(vsField, value, value));

		// -------------------------------------------------------------------------
		// 	set message/errormessage(tooltip)
		// -------------------------------------------------------------------------
		setVSFieldMessageToComponent(vsField, true);
	}

	@Override
	public boolean setVSFieldMessageToComponent(VSField vsField, boolean ifNullClearMessage){
		//
		//	sets the field message to this component errormessage (tooltip)
		//
		PlainKString message=vsField.getMessage();
		if(message!=null){ //set
				return setMessage(new KTooltip(message, vsField.getMessageCategory()));
		} else if(ifNullClearMessage){ //null
				return setMessage(null);
		}
		
		return false;
	}

	@Override
	public synchronized void onBroken(VSRelativeReference<?> reference, VSField field){
		// Also matches a parked disconnected field, so that a broken field cannot be restored
		// later by reconnectVSField.
		if(vsField==field||disconnectedVSField==field){ //if disconnected -> field can be old
			disconnectedVSField=null;
			vsField=null;
		}
	}

	@Override
	public void onStateChanged(VSField field, IVSComponentState.State state, boolean inform){
		//
		//	the field message or enabled/readonly/visible state has been changed
		//
		if(field==vsField){
			// Message changes are applied directly, without the reentrancy guard; the enabled,
			// read-only and visible changes go through it.
			if(state==IVSComponentState.State.MESSAGE){
				PlainKString message=field.getMessage();
				setMessage(message!=null?new KTooltip(message, field.getMessageCategory()):null);	
			}else if(enterVSProcessing(field)){	
				try{
					switch(state){
					case ENABLED:{
						if(field.isEnabledInParent()){
							// save only boolean value if it is false
							removeProp2(Atom.ENABLED);
						} else{
							setBool(Atom.ENABLED, false);
						}
						break;
					}
					case READONLY:{
						if(field.isReadOnlyInParent()){
							// save only boolean value if it is true
							setBool(Atom.READONLY, true);
						} else{
							removeProp2(Atom.READONLY);
						}
						break;
					}
					case VISIBLE:{
						if(field.isVisibleInParent()){
							// save only boolean value if it is false
							removeProp2(Atom.VISIBLE);
						} else{
							setBool(Atom.VISIBLE, false);
						}
						break;
					}
					default:
						// do nothing
					}
				} finally{
					exitVSProcessing();
				}
			}
		}
	}

	@Override
	public void onParentStateChanged(IVSComponent self, IVSComponentState.State state, boolean inform){
		//
		//	the parent enabled/disabled/invisible, set enabled/disabled/invisible of this component with the parent state
		//
		VSComponent parentVSComponent=getMappedVSComponent();
		if(parentVSComponent==null){
			return;
		}

		switch(state){
			case PARENT_ENABLED:{
				if(parentVSComponent.isEnabledInParent()){
					removeProp2(Atom.ENABLED);
				} else{
					setBool(Atom.ENABLED, false);
				}
				break;
			}
			case PARENT_VISIBLE:{
				// Visibility is read from the self argument, while enabled and read-only are read
				// from the linked field.
				if(self.isVisibleInParent()){
					removeProp2(Atom.VISIBLE);
				} else{
					setBool(Atom.VISIBLE, false);
				}
				break;
			}
			case PARENT_READONLY:{
				if(parentVSComponent.isReadOnlyInParent()){
					setBool(Atom.READONLY, true);
				} else{
					removeProp2(Atom.READONLY);
				}
				break;
			}
			default:
				// Only the three parent states are expected here; any other state is an internal
				// error, not something to ignore.
				throw new InternalError("Shouldn't be");
		}
	}

	@Override
	public void onValueChanged(VSField field, Value value, GProp<?> valueProp,
			IPostEventProcessing postProcessor){
		//
		//	The value of the field has been changed, update the component if appropriate
		//
		if(field!=vsField){
			return;
		}

		if(this instanceof IUIPlainTextComponent||
				this instanceof IUIPlainKStringComponent){
			if(enterVSProcessing(field)){
				try{
					// A null field value shows as an empty string, so the text never becomes null
					// from this path.
					String text=field.get_String();
					if(text==null){
						text="";
					}
					// This goes through setText, which raises a TEXT property event; onEventSelf
					// then tries to write back, but enterVSProcessing refuses because the flag is
					// still set, which stops the loop.
					setText(text);
				} finally{
					exitVSProcessing();
				}
			}
		} else if(this instanceof IUIHTMLTextComponent){
			if(enterVSProcessing(field)){
				try{
					// HTML components get the formatted KString rather than its plain text, and an
					// empty KString stands in for null.
					KString text=field.get_KString();
					if(text==null){
						text=KString.EMPTY;
					}
					setText(text);
				} finally{
					exitVSProcessing();
				}
			}
		}
	}

	
	public final boolean enterVSProcessing(VSComponent vsComp){
		//
		//	a value is changed in the vsField (update of content of component) don't handle 
		//	interactive updates from ViewSpace 
		//	only update the UI component when the field is not disposed
		//
		if(vsComp==null||vsComp.isDisposed()||this.isDisposed()){
			return false;
		}
		synchronized(this){
			// The flag is a simple boolean, not a counter: a nested enter while an update runs
			// returns false rather than nesting.
			if(vsFieldUpdating){
				// update active in this component, don't create a loop 
				return false;
			}
			vsFieldUpdating=true;	
		}
		
		// update to this component is allowed
		return true;
	}

	
	public final synchronized void exitVSProcessing(){
		//
		//	done the value updating
		//
		if(!vsFieldUpdating){
			// Every exit must follow a successful enter, which the callers guarantee with
			// try/finally; an exit without one is treated as an internal error.
			throw new InternalError("vsFieldUpdate == 0 --> ERROR in enter/exit-VSFieldProcessing()");
		}
		vsFieldUpdating=false;			
	}

	protected boolean doUpdateVSFieldFromUIComponent(){
		// Subclasses return false to stop onEventSelf from passing property changes from this
		// component on to the mapped VS component.
		return true;
	}

	@Override
	public void onEventSelf(GEvent event){
		super.onEventSelf(event);
		// Events are still passed to the superclass first, but a disposed component reacts to
		// nothing after that.
		if(isDisposed()){
			return;
		}
		
		if(RunMode.isDesignerRunMode()){
			// In the designer, events that arrive while props are communicating get no further
			// handling here.
			if(isPropCommunicating()){
				return;
			}
		}
				
		if(this instanceof IUITextComponent){
			if(event.isPropertyChange(this, Atom.TEXT)){
				// Text changes are written to the field first, and then the panel's text-change
				// handler runs, with the trigger worked out by getTrigger.
				setComponentToVSField(); // update the field from the UI component 						
				UIPanelBase panel=getUIPanel();
				if(panel!=null){
					panel.invokeOnUITextChangeMethod(this, getTrigger(event));
				}
			}
		} else if(this instanceof IUIValueComponent){
			if(event.isPropertyChange(this, Atom.VALUE)){
				setComponentToVSField(); // update the field from the UI component 
				UIPanelBase panel=getUIPanel();
				if(panel!=null){
					panel.invokeOnUIValueChangeMethod(this, getTrigger(event));
				}
			}
		}

		if(this instanceof IUISelectionComp){
			// Selection changes are detected by the atom the component names for its selection; a
			// null atom means there is no selection tracking.
			Atom selectAtom=((IUISelectionComp) this).getSelectionPropAtom();
			if(selectAtom!=null){
				if(event.isPropertyChange(this, selectAtom)){
					// selection change
					fireSelection(event);
				}
			}
		}

		//
		//	for those property changes when doUpdateVSFieldFromUIComponent return true
		//	update the mapped VS component from here
		//
		if(doUpdateVSFieldFromUIComponent()&&event.isPropertyChangeIn(this)){
			// In the designer the enabled, visible and read-only changes are mirrored into the
			// mapped VS component as well as the selection; at run time only the selection is.
			if(RunMode.isDesignerRunMode()){
				// in the designer the selection and the enabled/visible/readonly states are passed on
				VSComponent fld=getMappedVSComponent();
				if(enterVSProcessing(fld)){
					try{
						// An event triggered by the field itself is not sent back to it, which is
						// a second guard next to the reentrancy flag.
						if(event.getTrigger()!=fld){
							Atom propName=event.getEventTarget().getPropAtom();
							if(propName.equals(Atom.SELECTED)){
								processVSComponentSelection(fld);
							} else if(propName.equals(Atom.ENABLED)){
								fld.setEnabled(isEnabled(), this);
							} else if(propName.equals(Atom.VISIBLE)){
								fld.setVisible(isVisible(), this);
							} else if(propName.equals(Atom.READONLY)){
								fld.setReadOnly(isReadOnly(), this);
							}
						}
					} finally{
						exitVSProcessing();
					}
				}
			} else{
				// otherwise only the component selection is passed on
				Atom propName=event.getEventTarget().getPropAtom();
				if(propName.equals(Atom.SELECTED)){
					VSComponent fld=getMappedVSComponent();
					if(enterVSProcessing(fld)){
						try{
							if(event.getTrigger()!=fld){
								processVSComponentSelection(fld);
							}
						} finally{
							exitVSProcessing();
						}
					}
				}
			}
		}
	}

	protected GProp<?> getTrigger(GEvent event){
		// Remote-induced events, a null event, and events with no trigger are all attributed to
		// this component.
		if(event==null||event.isRemoteInduced()){
			return this;
		}
		@SuppressWarnings("unchecked")
		GProp<?> eventTrigger=(GProp<?>)event.getTrigger();
		if(eventTrigger==null){
			eventTrigger=this;
		}
		return eventTrigger;
	}
	
	protected boolean hasSelectionChanged(){
		// Reports no change when the component does not track selection or when no selection has
		// been recorded yet.
		if(!(this instanceof IUISelectionComp)||lastSelection==null){
			// selection listening is not supported or there was no selection before
			return false; 
		}
		
		IUISelection selection=((IUISelectionComp) this).getSelection();
		// compare the current selection with the last selection
		synchronized(this){
			// A null current selection counts as unchanged here, while fireSelection treats it as
			// a change.
			return selection!=null&&!selection.equals(lastSelection);
		}
	}

	/**
	 * Notify selection change if selection change is not already notified.
	 * @return true if selection change has been notified
	 */	
	public boolean fireSelection(){
		// A disposed component never fires; otherwise this runs without an event, so the
		// onSelectionChanged hook is skipped.
		return isDisposed()?false:fireSelection(null);
	}

	protected boolean fireSelection(GEvent event){
		if(this instanceof IUISelectionComp){			
			if(event!=null){
				// The hook for the raw event runs before the duplicate check, so subclasses see
				// every selection event even when no notification follows.
				onSelectionChanged(event);
			}
			IUISelectionComp ts=(IUISelectionComp) this;

			// if there was no change in selection (e.g. same page selected a second time)
			// then we should not notify listeners
			IUISelection selection=ts.getSelection();
			synchronized(this){
				// lastSelection is updated only on a real change: choosing the same page twice
				// notifies once, then returns false. A null selection always notifies.
				if(selection==null||!selection.equals(lastSelection)){
					lastSelection=selection;
				}else{
					return false;
				}
			}
			// Notification order is the subclass hook first, then the registered selection
			// listeners, then the panel's selection handler.
			onNotifySelectionChanged(event);
						
			// notify the selection listeners
			GenericListener listenerRef=ts.getSelectionListenerHandler(false);
			if(listenerRef!=null){
				listenerRef.forEach((Consumer<IUISelectionListener>) listener -> listener.onSelectionChanged(ts));
			}
			
			// inform panel
			UIPanelBase panel=getUIPanel();
			if(panel!=null){
				panel.invokeOnUISelectionMethod(ts, getTrigger(event), selection);
			}
			return true;
		}
		return false;
	}
	
	protected void processVSComponentSelection(VSComponent fld){
		// only implemented in classes where this is needed
	}

	protected void onSelectionChanged(GEvent event){
	};

	protected void onNotifySelectionChanged(GEvent event){
	};

	@Override
	public int setComponentToVSField(){
		//
		//	sets the component data into the field
		//
		if(this instanceof IUITextComponent){
			// The field is read once into a local, so a concurrent unlink during the write cannot
			// switch fields midway; a null field makes enterVSProcessing refuse.
			VSField field=vsField;
			if(enterVSProcessing(field)){
				try{
					// HTML components write the KString so markup is kept, and others write plain
					// text; a null text is written as empty.
					if(this instanceof IUIHTMLTextComponent){
						KString ks=getKStringText();
						if(ks==null){
							ks=KString.EMPTY;
						}
						field.set_KString(ks, this);
					} else{
						String s=getText();
						if(s==null){
							s="";
						}
						field.set_String(s, this);
					}
					// After a successful write the field's message is copied back, so a message
					// the field may have set shows up on the component at once.
					setVSFieldMessageToComponent(field, true);
					return 1;
				} catch(ValueConversionException e){
					// Returns 1 when written, -1 when the field rejects the value (with the
					// conversion error shown as this component's message), and 0 when nothing was
					// written.
					setErrorMessage(e);
					return -1;
				} finally{
					exitVSProcessing();
				}
			}
		}
		return 0;
	}

	@Override
	public KString getErrorMessage(ValueConversionException conversionException){
		// A null locale message means the conversion error is formatted without extra text.
		return getErrorMessage(null, conversionException);
	}

	@Override
	public KString getErrorMessage(ILocaleString message, ValueConversionException conversionException){
		return getErrorMessageEx(message, conversionException);
	}

	
	public String getErrorMessageString(ValueConversionException conversionException){
		// The string variant works like the KString one but formats with Utilities.format instead
		// of KString formatting.
		return getErrorMessageString(null, conversionException);
	}

	
	public String getErrorMessageString(ILocaleString message, ValueConversionException conversionException){
		return getErrorMessageStringEx(message, conversionException);
	}
	
	public KString getErrorMessageEx(ILocaleString message, Exception conversionException){
		// A null exception means there is no error message at all, and null is returned.
		if(conversionException==null){
			return null;
		}
		KString formatStatement=LocaleString.ValueConversionError_HTML.asKString();
		try{
			// If the HTML format statement cannot be applied, the result falls back to the plain
			// error prefix joined with the exception's localized message.
			return formatStatement.format(message, conversionException);
		} catch(KStringException e){
			return KString.newPlainKString(
				LocaleString.ValueConversionError_PLAIN.asString()+conversionException.
				getLocalizedMessage());
		}
	}

	public String getErrorMessageStringEx(ILocaleString message, Exception conversionException){
		if(conversionException==null){
			return null;
		}
		String formatStatement=LocaleString.ValueConversionError_HTML.asString();
		// The HTML format statement is used as a string, so the result may hold markup even though
		// it is a plain String.
		return Utilities.format(message, formatStatement, conversionException);
	}
	
	@Override
	public void setErrorMessage(ValueConversionException conversionException){
		// The error KString built here is stored as the MESSAGE prop through
		// setErrorMessage(KString), not as a tooltip.
		setErrorMessage(getErrorMessage(conversionException));
	}

	@Override
	public void setErrorMessage(ILocaleString message, ValueConversionException conversionException){
		setErrorMessage(getErrorMessage(message, conversionException));
	}

	public void onComponentSelectedInParent(boolean selected){ // selected or deselected
		// Subclasses override this to react when a parent selects or deselects them; the base
		// class ignores it.
		return; // by default no reaction
	};

	@Override
	public boolean setTooltip(KTooltip tooltip){
		if(tooltip!=null){
			// An existing tooltip prop is updated in place; only a missing one leads to a new
			// prop, and null removes it.
			TooltipProp tp=getProp(Atom.TOOLTIP, TooltipProp.class);
			if(tp==null){
				return setProp2(new TooltipProp(Atom.TOOLTIP, tooltip));
			}
			try{
				// A PropException from a TooltipProp that already exists is turned into an
				// InternalError rather than returned as false.
				return tp.setPropValue(tooltip);
			} catch(PropException e){
				throw new InternalError("Shouldn't be", e);
			}
		} else{
			return removeProp2(Atom.TOOLTIP);
		}
	}

	@Override
	public boolean setTooltip(String errorMessage){
		// A plain string is wrapped as a plain KString tooltip; null removes the tooltip prop.
		return errorMessage!=null?
			setTooltip(new KTooltip(KString.newPlainKString(errorMessage))):
			removeProp2(Atom.TOOLTIP);
	}

	@Override
	public KTooltip getTooltip(){
		return getPropValue(Atom.TOOLTIP, KTooltip.class);
	}

	@Override
	public String getTooltipText(){
		KTooltip tt=getPropValue(Atom.TOOLTIP, KTooltip.class);
		// The plain text is taken with a null info provider, so it is not resolved through the
		// session.
		return tt!=null?tt.getText().getPLAINString(null):null;
	}

	@Override
	public boolean setErrorMessage(String message){
		// A null message removes the MESSAGE prop through the KString overload.
		return setErrorMessage(message!=null?KString.newPlainKString(message):null);
	}

	@Override
	public boolean setErrorMessage(KString message){
		if(message!=null){
			// category 2 is the error message category
			KTooltip errorMessage=new KTooltip(message, 2);
			// Error messages share the MESSAGE prop with ordinary messages, so setting one
			// replaces any current message and clearErrorMessage removes either kind.
			TooltipProp tp=getProp(Atom.MESSAGE, TooltipProp.class);
			if(tp==null){
				return setProp2(new TooltipProp(Atom.MESSAGE, errorMessage));
			}
			try{
				return tp.setPropValue(errorMessage);
			} catch(PropException e){
				throw new InternalError("Shouldn't be", e);
			}
		} else{
			return removeProp2(Atom.MESSAGE);
		}				
	}

	@Override
	public boolean clearErrorMessage(){
		// Removes the MESSAGE prop whatever its category, informational messages included.
		return removeProp2(Atom.MESSAGE);		
	}

	@Override
	public boolean setMessage(KTooltip message){
		// Same as setErrorMessage, except that the caller supplies the whole tooltip and so its
		// category too.
		if(message!=null){
			TooltipProp tp=getProp(Atom.MESSAGE, TooltipProp.class);
			if(tp==null){
				return setProp2(new TooltipProp(Atom.MESSAGE, message));
			}
			try{
				return tp.setPropValue(message);
			} catch(PropException e){
				throw new InternalError("Shouldn't be", e);
			}
		} else{
			return removeProp2(Atom.MESSAGE);
		}
	}

	@Override
	public boolean setMessage(String message, int category){
		// The plain text is wrapped with the given category; the storage rules are those of
		// setMessage(KTooltip).
		if(message!=null){
			KTooltip errorMessage=new KTooltip(KString.newPlainKString(message), category);
			TooltipProp tp=getProp(Atom.MESSAGE, TooltipProp.class);
			if(tp==null){
				return setProp2(new TooltipProp(Atom.MESSAGE, errorMessage));
			}
			try{
				return tp.setPropValue(errorMessage);
			} catch(PropException e){
				throw new InternalError("Shouldn't be", e);
			}
		} else{
			return removeProp2(Atom.MESSAGE);
		}
	}

	@Override
	public KTooltip getMessage(){
		// The stored tooltip is returned as is, with its category, or null when no message is set.
		return getPropValue(Atom.MESSAGE, KTooltip.class);
	}

	@Override
	public String getMessageText(){
		KTooltip tt=getPropValue(Atom.MESSAGE, KTooltip.class);
		return tt!=null?tt.getText().getPLAINString(null):null;
	}

	@Override
	public boolean setBadge(String text){
		// Null text clears the badge, so callers cannot set an empty badge by passing null.
		return setBadge(text!=null?new GBadge(text):null);
	}

	@Override
	public boolean setBadge(GBadge badge){
		BadgeProp bp=getProp(Atom.BADGE, BadgeProp.class);
		if(badge==null){
			// Clearing a missing badge returns false without touching the props.
			return bp!=null?removeProp2(bp):false;
		}
		if(bp==null){
			return setProp2(new BadgeProp(Atom.BADGE, badge));
		}
		try{
			return bp.setPropValue(badge);
		} catch(PropException e){
			throw new InternalError("Shouldn't be", e);
		}
	}

	@Override
	public GBadge getBadge(){
		return getPropValue(Atom.BADGE, GBadge.class);
	}

	@Override
	public boolean isRTL(){
		// Reads the RTL flag through getBool; an absent prop gives getBool's default.
		return getBool(Atom.RTL);
	}

	/** 
	 *	implement IUIComp interface
	 */
	@Override
	public String canAcceptUIContainerFocus(){
		// default forward to parent for setting focus
		UIContainer parent=getUIParent();
		// The base component never refuses container focus by itself; the first ancestor that
		// answers decides, and null means focus is accepted.
		return parent!=null?parent.canAcceptUIContainerFocus():null;
	}

	/** 
	 *	implement IUIComp interface
	 */
	@Override
	public String setUIContainerFocus(UIComp newFocus, boolean fromInit){
		// A non-null reason from canAcceptUIContainerFocus vetoes the change before any container
		// is asked to move focus.
		String can=canAcceptUIContainerFocus();
		if(can!=null){
			return can;
		}
	
		// default forward to parent for setting focus
		UIContainer parent=getUIParent();
		// Focus is set container by container up the parent chain, and the first non-null reason
		// ends the chain.
		return parent!=null?parent.setUIContainerFocus(newFocus, fromInit):null;
	}

	@Override
	public String canRequestFocus(){
		return canRequestFocus(false, false);
	}

	@Override
	public String canRequestFocus(boolean allowedHidden, boolean allowedDisabled){		
		// The superclass checks run first; hidden is then checked before disabled, so a hidden and
		// disabled component reports hidden.
		String can=super.canRequestFocus(allowedHidden, allowedDisabled);
		if(can==null){
			if(!allowedHidden&&!isVisible()){
				can="Component "+getReferencePropName()+" "+getClass().getName()+" is hidden";
			} else if(!allowedDisabled&&!isEnabled()){
				can="Component "+getReferencePropName()+" "+getClass().getName()+" is disabled";
			} else{
				can=canAcceptUIContainerFocus();
			}
		}
		return can;
	}

	@Override
	public String couldRequestFocusIfVirtualized(boolean allowedHidden, boolean allowedDisabled){
		// Same order of checks as canRequestFocus, but built on the superclass's virtualized
		// check, so it answers whether focus would be possible once the component exists.
		String can=super.couldRequestFocusIfVirtualized(allowedHidden, allowedDisabled);
		if(can==null){
			if(!allowedHidden&&!isVisible()){
				can="Component "+getReferencePropName()+" "+getClass().getName()+" is hidden";
			} else if(!allowedDisabled&&!isEnabled()){
				can="Component "+getReferencePropName()+" "+getClass().getName()+" is disabled";
			} else{
				can=canAcceptUIContainerFocus();
			}
		}
		return can;
	}

	@Override
	public boolean hasFocus(){
		return super.hasFocus();
	}

	@Override
	public String requestFocus(){
		// Own requests set the container focus, so the parent containers also move focus to this
		// component.
		return requestFocus(this, false, true);
	}

	@Override
	public boolean requestFocusEx() throws FocusException{
		// The exception-throwing variant does not set the container focus by default, unlike
		// requestFocus().
		return requestFocusEx(this, false, false);
	}

	@Override
	public String requestFocus(boolean setContainerFocus){
		return requestFocus(this, false, setContainerFocus);
	}

	@Override
	public boolean requestFocusEx(boolean setContainerFocus) throws FocusException{
		return requestFocusEx(this, false, setContainerFocus);
	}

	@Override
	public String requestFocus(IGProp<?> newFocus, boolean fromSelf){
		// Requests from elsewhere set the container focus; requests that come from the component
		// itself do not.
		return requestFocus(newFocus, fromSelf, !fromSelf);
	}

	@Override
	public boolean requestFocusEx(IGProp<?> newFocus, boolean fromSelf) throws FocusException{
		return requestFocusEx(newFocus, fromSelf, false);
	}
	
	public String requestFocus(IGProp<?> newFocus, boolean fromSelf, boolean initFocus){
		// The lambda runs as part of the focus change and turns a container refusal into
		// FocusVetoException, which the superclass reports as the returned reason.
		return requestFocus(newFocus, fromSelf, e->{
			// do the standard focus in focus container
			String info=setUIContainerFocus(this, initFocus);
			if(info!=null){
				throw new FocusVetoException(this, info);
			}
		});
	}

	public boolean requestFocusEx(IGProp<?> newFocus, boolean fromSelf, boolean initFocus) throws FocusException{
		// Same container step as requestFocus, but a veto reaches the caller as FocusException
		// instead of a reason string.
		return requestFocusEx(newFocus, fromSelf, e->{
			// do the standard focus in focus container
			String info=setUIContainerFocus(this, initFocus);
			if(info!=null){
				throw new FocusVetoException(this, info);
			}
		});
	}

	
	public void onFocusGained(IFocusComp comp, IGProp<?> last, boolean init){
		// The remote focus event is sent for every gained focus except an initial focus whose last
		// holder was this component.
		if(!init||last!=this){
			// no notification when the initial focus was gained by this component itself
			triggerRemoteEvent(REMOTE_FOCUS_EVENT);
		}
	}
	
	// protected internal method for receiving remote events
	@Override
	public void onRemoteEvent(RemoteEvent event){
		
		// The remote focus event carries only its local ID; any other ID goes to the superclass.
		if(event.getLocalID()==REMOTE_FOCUS_EVENT){
			String focusError;
			// When the component itself cannot take focus, only the container focus is moved to
			// it, so the enclosing containers still follow.
			if(couldRequestFocusIfVirtualized(true)!=null){
				// the component cannot take the focus, only bubble the container focus
				focusError=setUIContainerFocus(this, true);
			}else{
				focusError=requestFocus(this, true, e->{
					// do the standard focus in focus container
					String info=setUIContainerFocus(this, true);
					if(info!=null){
						throw new FocusVetoException(this, info);
					}
				});
			}
			
			if(focusError!=null){
				// Failures are logged only in server run modes; elsewhere the reason is dropped
				// without a trace.
				if(RunMode.isAnyServerRunMode()){
					ILog.WARNING(getClass(), "Failed setting focus to component: "+
							focusError, "Reference = "+getReferencePropName(), this);
				}
			}
			return;
		}
		super.onRemoteEvent(event);
	}

	// ----------------------------------------------------------------------
	// Node methods (override)
	// ----------------------------------------------------------------------

	@Override
	public boolean verify(PropVerification verification){
		
		// Returns false only when the superclass check fails; errors found below are added to
		// verification while the method still returns true.
		if(!super.verify(verification)){
			return false;
		}
		
		// check -> types of parent and child
		if(!(this instanceof UIPanelBase)){
			// Panels skip this check; a component with no panel in its file is not checked either.
			UIPanelBase parentPanel=getUIPanel();
			if(parentPanel!=null){
				int deviceType=getDeviceType();
				String error=null;
				// A device type of 1 inside a mobile panel, or -1 inside a desktop panel, is
				// reported as a mismatch; 0 is never flagged.
				if(deviceType==1&&parentPanel.isMobileType()){
					error="Desktop component in Mobile panel";
				} else if(deviceType==-1&&parentPanel.isDesktopType()){
					error="Mobile component in Desktop panel";
				}
				if(error!=null){
					verification.add(new PropVerificationError("comp.type", PropVerificationError.Severity.ERROR,
						"Component type", this, error, "DeleteProperty"));
				}
			}
		}
		
		// check -> context menu support and references
		if(this instanceof IUIContextMenuOwner){
			IUIContextMenuOwner owner=(IUIContextMenuOwner) this;
			UIContextMenu containedCM=owner.getContainedContextMenu();
			UIContextMenu referencedCM=owner.getReferencedContextMenu();
			if(owner.isContextMenuSupported()){
				// contained and referenced context menu are exclusive
				if(containedCM!=null&&referencedCM!=null){
					String msg="Contained context menu and reference to one is not supported, please delete either the context menu or the reference";
					verification.add(new PropVerificationError("one.cm1", PropVerificationError.Severity.ERROR,
						"Contained context menu", containedCM, msg,
						"DeleteProperty"));
					verification.add(new PropVerificationError("one.cm2", PropVerificationError.Severity.ERROR,
						"Context menu reference", getProp(Atom.CONTEXT_MENU_REF),
						msg, "DeleteProperty"));
				}else{
					if((containedCM!=null||referencedCM!=null)&&
						!owner.isMobileContextMenuSupported()){
						int type=getDeviceType();
						// Without a device type of its own, the component takes the panel's; a
						// panel without one is mapped so that desktop gives -1 and mobile gives 1.
						if(type==0){
							// no device type of its own: take the one of the panel
							UIPanelBase parentPanel=getUIPanel();
							if(parentPanel!=null){
								type=parentPanel.getDeviceType();
								if(type==0){
									if(parentPanel.isDesktopType()){
										type=-1;
									} else if(parentPanel.isMobileType()){
										type=1;
									}
								}
							}
						}
						// Only a resolved type of 1 is reported; the error points at the contained
						// menu when there is one, otherwise at the reference.
						if(type==1){
							String msg="Component does not support a context menu in mobile mode";
							if(containedCM!=null){
								verification.add(new PropVerificationError(
									"mob.cm", PropVerificationError.Severity.ERROR,
									"Context menu", containedCM, msg,
									"DeleteProperty"));
							} else{
								verification.add(new PropVerificationError(
									"mob.cm", PropVerificationError.Severity.ERROR,
									"Context menu", getProp(Atom.CONTEXT_MENU_REF), msg,
									"DeleteProperty"));
							}
						}
					}
				}
			}else{
				// error if we have contained or referenced
				if(containedCM!=null){
					// For components without context menu support, a contained menu and a
					// reference are each reported separately.
					String msg="Component cannot contain a context menu";
					verification.add(new PropVerificationError("no.cm1", PropVerificationError.Severity.ERROR,
						"Context menu", containedCM, msg, "DeleteProperty"));
				}
				if(referencedCM!=null){
					String msg="Component cannot reference a context menu";
					verification.add(new PropVerificationError("no.cm2", PropVerificationError.Severity.ERROR,
						"Context menu", getProp(Atom.CONTEXT_MENU_REF), msg, "DeleteProperty"));
				}
			}

		}
		
		return true;
	}

	protected boolean verifyComponentScope(UIContainer component, String rootScope, PropVerification propVerification,
			VSComponent parent){
		//
		// returns true when all is correct
		// if this component is not in the parent scope a warning will be added
		//
		boolean ret=true;
		// Checks each relative reference of this component against the given focus scope and adds
		// a warning for each one outside it; the result is false if any warning was added.
		for(VSRelativeReference p:getProps(VSRelativeReference.class)){
			if(p instanceof VSFocusReference){
				continue; // do no tests on focus references
			}
			if(this instanceof IVSRelativeReferenceFocusScope&&
				!((IVSRelativeReferenceFocusScope) this).shouldVerify(p)){
				continue; // no verify
			}
			if(p instanceof VSColumnReference){
				// do no tests on VS column references 
				continue;
			}

			// parent is used for isChild just after the null, ignored and same-component checks,
			// so callers must pass a non-null scope whenever a reference has a target that passes
			// those checks.
			VSComponent target=p.getVSTarget();

			// if it is ignored or it is the focus scope that's fine
			if(target==null||target.shouldIgnoreFocusFromUI()||target==parent){
				continue;
			}
				
			// a target that is a child of the focus scope is fine
			if(parent.isChild(target)){
				continue;
			}
			
			// out of the focus scope --> WARNING
			String message="VS component reference \""+
				target.getReferencePropName()+
				"\" is outside of "+rootScope+
				" outer scope \""+
				parent.getReferencePropName()+
				"\" in relation to potential focus";
			PropVerificationError error=new PropVerificationError("vsfocus.scope", 
				PropVerificationError.Severity.WARNING, "VS parent", p,
				message, "DeleteProperty");
			propVerification.add(error, true);
			ret=false;
		}
		return ret;
	}
	
	// ----------------------------------------------------------------------
	// Method Object Members (override)
	// ----------------------------------------------------------------------

	@Override
	protected void onPrepare(IAppOwner appOwner, IModuleOwner moduleOwner, boolean prepareIO,
			List<Throwable> prepareErrors)throws PropException{
				
		// The superclass runs first; handler lookup below needs prepareIO, a panel in the same
		// file, and a class reference on that panel.
		super.onPrepare(appOwner, moduleOwner, prepareIO, prepareErrors);
		if(!prepareIO){
			return;
		}
		// ----------------------------------------------------------------
				
		UIPanelBase panel=getUIPanel();
		if(panel!=null){
			ClassReference clazzRef=panel.getClassReference();
			if(clazzRef!=null){
				MethodReference method;

				// ------------------------------------------------------------
				// ON UI CREATE
				// ------------------------------------------------------------
				method=getProp("$OnUICreate", MethodReference.class);
				if(method!=null){
					onUICreateMethod=method.lookupMethod(clazzRef, prepareErrors,
						UICreateEvent.class);
				}
	
				// ------------------------------------------------------------
				// ON UI DESTROY
				// ------------------------------------------------------------
				method=getProp("$OnUIDestroy", MethodReference.class);
				if(method!=null){
					onUIDestroyMethod=method.lookupMethod(clazzRef, prepareErrors,
						UIDestroyEvent.class);
				}
				
				// ------------------------------------------------------------
				// ON UI FOCUS
				// ------------------------------------------------------------
				method=getProp("$OnUIFocus", MethodReference.class);
				if(method!=null){
					onUIFocusMethod=method.lookupMethod(clazzRef, prepareErrors,
						UIFocusEvent.class);
				}
				
				// ------------------------------------------------------------
				// ON UI TEXTCHANGE 
				// ------------------------------------------------------------
				method=getProp("$OnUITextChange", MethodReference.class);
				if(method!=null){
					onUITextChangeMethod=method.lookupMethod(clazzRef, prepareErrors,
						UITextChangeEvent.class);
				}
				
				// ------------------------------------------------------------
				// ON UI VALUECHANGE
				// ------------------------------------------------------------
				method=getProp("$OnUIValueChange", MethodReference.class);
				if(method!=null){
					onUIValueChangeMethod=method.lookupMethod(clazzRef, prepareErrors,
						UIValueChangeEvent.class);
				}
				
				// The subclass hook runs only after a class reference was found, so it gets the
				// same class reference the handlers were looked up on.
				onPrepare(clazzRef, prepareErrors);
			}
		}
	}
	
	protected void onPrepare(ClassReference clazzRef, List<Throwable> prepareErrors){
		// nothing to be done in default implementation
	}

	protected void invokeOnUICreateTree(UIPanelBase panel){
		// The base component only asks the panel to run its create handler; containers may
		// override this to cover their children as well.
		panel.invokeOnUICreateMethod(this);
	}
	
	@Override
	protected void onPropDispose(){
		// The destroy handler is called only when the panel is virtualized, and before the
		// superclass disposal runs.
		UIPanelBase panelBase=getUIPanel();
		if(panelBase!=null){
			if(panelBase.isPropVirtualized()){
				panelBase.invokeOnUIDestroyMethod(this);
			}
		}
		super.onPropDispose();
	}
	// ----------------------------------------------------------------------
	// Title
	// ----------------------------------------------------------------------	

	/**
	 *	to get the plain title
	 */
	
	public String getTitle(){
		// Like getText but for TITLE: plain and KString props are both read, and any other prop
		// type gives null.
		GProp<?> prop=getProp(Atom.TITLE);
		if(prop!=null){
			if(prop instanceof StringProp){
				StringProp s=(StringProp) prop;
				return s.getString();
			} else if(prop instanceof KStringProp){
				return ((KStringProp) prop).getString();
			}
		}
		return null;
	}

	/**
	 *	to get the title KString
	 */
	
	public KString getTitleKS(){
		GProp<?> prop=getProp(Atom.TITLE);
		if(prop!=null){
			if(prop instanceof StringProp){
				// A plain string title is wrapped as a plain KString so callers always get the
				// KString type.
				return KString.newPlainKString(((StringProp) prop).getString());
			} else if(prop instanceof KStringProp){
				return ((KStringProp) prop).getKString();
			}
		}
		return null;
	}

	/**
	 *	to get the title PlainKString
	 */
	
	public PlainKString getTitlePKS(){
		GProp<?> prop=getProp(Atom.TITLE);
		if(prop!=null){
			if(prop instanceof StringProp){
				return KString.newPlainKString(((StringProp) prop).getString());
				
			}
			if(prop instanceof PlainKStringProp){
				return ((PlainKStringProp) prop).getPlainKString();
			}
			// A general KString is turned into a plain KString; if that fails the raw plain string
			// is used with the same tag setting, and if that fails too the text is resolved
			// through the session's info provider when a session exists.
			if( prop instanceof KStringProp){
				KString ks=((KStringProp) prop).getKString();
				try{
					return ks.toPlainKString();
				} catch(KStringException e){
					try{
						return new PlainKString(ks.getRawPLAINString(), ks.usesTagProcessing());
					} catch(KStringException e1){
						IAppSessionGyro session=IAppSessionGyro.getSessionInstance();
						return KString.newPlainKString(
							ks.getPLAINString(session!=null?
								session.getAppKStringInfoProvider():null));
					}
				}
			}
		}
		
		return null;
	}
		/** Create title prop */
	protected GProp<?> createTitleProp(){
		// Titles default to a PlainKStringProp, so the String and PlainKString setters store into
		// a KStringProp unless a subclass overrides this.
		return new PlainKStringProp(Atom.TITLE);
	}

	/**
	 * 	to set a plain title
	 */
	
	public boolean setTitle(String s){
		boolean addProp=false;
		GProp<?> value=getProp(Atom.TITLE);
		if(value==null){
			// Unlike setText, a missing title prop is always created, for every component type.
			value=createTitleProp();
			addProp=true;
		}
		try{
			if(value instanceof StringProp){
				StringProp p=(StringProp) value;
				if(addProp){
					// A new prop gets its value before it is added, so the title joins the
					// component already set and the result comes from addProp.
					p.setPropValue(s);
					return addProp(p);
				} else{
					return p.setPropValue(s);
				}
			} else if(value instanceof KStringProp){
				KStringProp p=(KStringProp) value;
				if(addProp){
					p.setPLAINString(s);
					return addProp(p);
				} else{
					return p.setPLAINString(s);
				}
			} else{
				warning("setTitle failed: no string support in component", s);
				return false;
			}
		} catch(PropException e){
			warning("setTitle failed", s, e);
			return false;
		}
	}

	/**
	 * 	to set a title KString
	 */
	
	public boolean setTitle(KString s){
		try{
			// Plain KStrings go through the PlainKString overload; if the plain check or
			// conversion throws, the general path below is used.
			if(s.isPLAIN()){
				return setTitle(s.toPlainKString());
			}
		} catch(KStringException e){
			// next try
		}
		boolean addProp=false;
		GProp<?> value=getProp(Atom.TITLE);
		if(value==null){
			value=createTitleProp();
			addProp=true;
		}
		try{
			if(value instanceof KStringProp){
				KStringProp p=(KStringProp) value;
				if(addProp){
					p.setPropValue(s);
					return addProp(p);
				} else{
					return p.setPropValue(s);
				}
			} else if(value instanceof StringProp){
				// A StringProp title cannot hold markup, so the KString is resolved to plain text
				// through the session's info provider when a session exists.
				IAppSessionGyro conSession=IAppSessionGyro.getSessionInstance();
				String os=s.getPLAINString(
					conSession!=null?conSession.getAppKStringInfoProvider():null);
				StringProp p=(StringProp) value;
				if(addProp){
					p.setPropValue(os);
					return addProp(p);
				} else{
					return p.setPropValue(os);
				}
			} else{
				warning("setTitle failed: no string support in component", s);
				return false;
			}
		} catch(PropException e){
			warning("setTitle failed", s, e);
			return false;
		}
	}

	
	public boolean setTitle(PlainKString s){
		boolean addProp=false;
		GProp<?> value=getProp(Atom.TITLE);
		if(value==null){
			value=createTitleProp();
			addProp=true;
		}
		try{
			// A KStringProp takes the plain KString directly; only a StringProp needs the
			// conversion to plain text below.
			if(value instanceof KStringProp){
				KStringProp p=(KStringProp) value;
				if(addProp){
					p.setPropValue(s);
					return addProp(p);
				} else{
					return p.setPropValue(s);
				}
			} else if(value instanceof StringProp){
				IAppSessionGyro conSession=IAppSessionGyro.getSessionInstance();
				String os=s.getPLAINString(
					conSession!=null?conSession.getAppKStringInfoProvider():null);
				StringProp p=(StringProp) value;
				if(addProp){
					p.setPropValue(os);
					return addProp(p);
				} else{
					return p.setPropValue(os);
				}
			} else{
				warning("setTitle failed: no string support in component", s);
				return false;
			}
		} catch(PropException e){
			warning("setTitle failed", s, e);
			return false;
		}
	}
	
}
