/*
 * A map container that keeps four view props, mapTypeId, latitude, longitude and zoom, in sync
 * with VS fields referenced by props named "v" plus the prop name. When one of those child props
 * changes, onEventSelf pushes its value, or its default, into the linked VS field. When a VS field
 * is resolved or changes, setVSFieldToComponent writes its value back into the matching prop. Each
 * transfer in either direction is bracketed by enterVSProcessing and exitVSProcessing. Marker
 * groups are MapMarkers children, found either as the first match or by name.
 */
package com.galvedor.prop.ui.map;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.RunMode;
import com.galvedor.Size;
import com.galvedor.Value;
import com.galvedor.event.GEvent;
import com.galvedor.event.IPostEventProcessing;
import com.galvedor.event.PropCnrEvent;
import com.galvedor.event.PropValueEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.NumberProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.ui.IUILabelForTarget;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIContainer;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSFieldReference;
import com.galvedor.prop.vs.VSRelativeReference;

import java.util.Set;

public class UIMap extends UIContainer implements IUILabelForTarget {
	
	/**
	 * propNames, propValueTypes and propDefaults are parallel by index; for example index 3 is
	 * zoom, typed Double, with default 8.0.
	 */
	private static final String[] propNames=new String[] {"mapTypeId","latitude","longitude","zoom"};
	private static final Value.Type[] propValueTypes=new Value.Type[] {Value.Type.Integer,Value.Type.Double,Value.Type.Double,Value.Type.Double};
	private static final Number[] propDefaults=new Number[] {
			1,			// mapTypeId
			0.0,		// latitude: Equator
			0.0,		// longitude: Greenwich
			8.0,		// zoom
			};
	
	/**
	 * Membership test used by onEventSelf to ignore every other child prop.
	 */
	private static final Set<String> propNameSet=Set.of(propNames);
	
	public UIMap() {
		}

	public UIMap(Atom propAtom) {
		super(propAtom);
		}
	
	public UIMap(Atom propAtom,GProp<?> children[]) throws PropException {
		super(propAtom,children);
		}
	
	@Override
	public final int getDeviceType() {
		return 0;
		}
	
	@Override
	public boolean isMobileContextMenuSupported() {
		return false;
		}
	
	@Override
	public boolean isEmptyContainerAllowed() {
		// the map is displayed even if it has no components
		return true;
		}

	@Override
	public boolean hasImplicitAlignFillX() {
		return true;
		}

	@Override
	public boolean hasImplicitAlignFillY() {
		return true;
		}

	@Override
	public boolean canAlignX() {
		// map does not align its children
		return false;
		}
	
	@Override
	public boolean canAlignY() {
		// map does not align its children
		return false;
		}
	
	@Override
	protected GProp<?> convertLoadedProp(GProp<?> comp) throws PropException {
		// an integer zoom prop is converted to a number prop; zoom 0 or less makes no sense,
		// so it becomes zoom 8
		if (comp.getPropName().equals("zoom") && (comp instanceof IntProp)) {
			// Example: a loaded int zoom of -3 becomes a NumberProp holding 8, and 12 becomes a
			// NumberProp holding 12.
			int v=((IntProp)comp).getInt();
			if (v<=0)
				v=8;
			comp=new NumberProp(comp.getPropAtom(),v);
			}
		return comp;
		}
	
	@Override
	public void onEventSelf(GEvent e) {
		super.onEventSelf(e);
		
		// in designer mode, nothing is pushed to vs fields while the prop is communicating
		if ((RunMode.isDesignerRunMode()) && isPropCommunicating())
			return;
		
		GProp<?> trigger;
		String propName;
		Number saveVal;
		{
			GProp<?> target=e.getEventTarget();
			// Only direct children of this map count; events from deeper props, or from children
			// not among the four names, are ignored.
			if (target.getParent()!=this)
				return;
			propName=target.getPropName();
			if (!propNameSet.contains(propName))
				return;
			saveVal=null;
			// IDs 1 and 2 supply a trigger plus the current value, ID 3 supplies only a trigger,
			// so the default is pushed, and any other ID is ignored; the casts rely on each ID
			// having its matching event type.
			switch(e.getEventID()) {
				case 1: {
						PropValueEvent e2=(PropValueEvent)e;
						trigger=e2.getTrigger();
						saveVal=(Number)target.getPropValue();
						}
					break;
				case 2:
					trigger=((PropCnrEvent)e).getTrigger();
					saveVal=(Number)target.getPropValue();
					break;
				case 3:
					trigger=((PropCnrEvent)e).getTrigger();
					break;
				default: return;
				}
		}
		// A null prop value also lands here. Example: event 3 for zoom leaves saveVal null, the
		// backward search finds zoom at index 3, and 8.0 is pushed.
		if (saveVal==null) {
			// no value available: push the default value of the prop instead
			FOR:
			for(int i=propNames.length;--i>=0;)
				if (propName.equals(propNames[i])) {
					saveVal=propDefaults[i];
					break FOR;
					}
			}
		// Without a trigger from the event, the map itself is passed as the trigger.
		if (trigger==null)
			trigger=this;

		pushToVSField(	propName,
						saveVal,
						trigger);
		}

	
	/**
	 * Looks up the "v" plus propName reference and returns silently when there is no reference,
	 * the target is unresolved or enterVSProcessing returns false; exitVSProcessing is in finally,
	 * so it runs only after a successful enter. A conversion failure is logged, not thrown.
	 */
	private void pushToVSField(String propName, Number value, GProp<?> trigger) {
		VSFieldReference vsFldRef=getProp("v"+propName,VSFieldReference.class);
		VSField vsFld;
		if ((vsFldRef==null) || ((vsFld=vsFldRef.getVSTarget())==null) ||
			!enterVSProcessing(vsFld))
			return;
		try {
			vsFld.setValue(value,true, trigger);
			}
		catch(ValueConversionException e) {
			ILog.SEVERE(getClass(),"Map value failed to be set in VS field","Value = "+value,"VSField = "+vsFld,e);
			}
		finally {
			exitVSProcessing();
			}
		}
	
	
	@Override
	public Value.Type getBestVSFieldValueType(VSRelativeReference<?> relName) {
		// Reverse of the "v" naming: "vzoom" gives zoom, which maps to Double; names without the
		// prefix or unknown names give null.
		String testName=relName.getPropName();
		if (!testName.startsWith("v"))
			return null;
		testName=testName.substring(1);
		for(int i=propNames.length;--i>=0;)
			if (testName.equals(propNames[i]))
				return propValueTypes[i];
		return null;
		}
	
	@Override
	public void onResolved(VSRelativeReference<?> relName, VSField vsField) {
		setVSFieldToComponent(vsField);
		}

	@Override
	public void onValueChanged(VSField vsField, Value value, GProp<?> trigger, IPostEventProcessing postEvent) {
		setVSFieldToComponent(vsField);
		}

	@Override
	public void setVSFieldToComponent(VSField pushBackField) {
		// this may be called twice: from onResolved and from onValueChanged
		for(String propName :  propNames) {
			// Only the first prop whose reference targets pushBackField is applied; the break
			// after the if ends the loop even when enterVSProcessing refused.
			VSFieldReference vsFldRef=getProp("v"+propName,VSFieldReference.class);
			if ((vsFldRef==null) || (vsFldRef.getVSTarget()!=pushBackField))
				continue;
			if (enterVSProcessing(pushBackField)) {
				try {
					switch(propName) {
						case "mapTypeId": {
							Integer i=pushBackField.get_Integer(true);
							// Null field values fall back to the same defaults as propDefaults:
							// mapTypeId 1 and zoom 8.0.
							setInt(propName,i!=null ? i.intValue() : 1);
							}
						break;
					
						case "zoom": {
							Double d=pushBackField.get_Double();
							setNumber(propName,d!=null ? d.doubleValue() : 8.0);
							}
						break;
						
						case "latitude": {
							// NaN is invalid content here, the default latitude 0 is the equator.
							Double d=pushBackField.get_Double(true);
							setNumber(propName,d!=null && !Double.isNaN(d.doubleValue()) ? d.doubleValue() :0.0);
							}
						break;
							
						case "longitude": {
							// NaN is invalid content here, the default longitude 0 is Greenwich.
							Double d=pushBackField.get_Double(true);
							setNumber(propName,d!=null && !Double.isNaN(d.doubleValue()) ? d.doubleValue() :0.0);
							}
						break;
						}
					}
				catch(ValueConversionException e) {
					ILog.SEVERE(getClass(),"Map value failed to be set in VS field","Value = "+pushBackField.getRawValue(),"VSField = "+pushBackField,e);
					}
				finally {
					exitVSProcessing();
					}
				}
			break;
			}
		}
	
	@Override
	public Size getApproximateSize() {
		return new Size(200,200);
		}

	/**
	 * Returns the first MapMarkers child in component order, or null; getFirstMarkers does the
	 * same search but throws NotFoundException instead.
	 */
	public MapMarkers getFirstMarkersNull() {
		for(UIComp uiComp : getComponents()) {
			if (uiComp instanceof MapMarkers)
				return (MapMarkers)uiComp;
			}
		return null;
		}
	
	public MapMarkers getFirstMarkers() throws NotFoundException {
		for(UIComp uiComp : getComponents()) {
			if (uiComp instanceof MapMarkers)
				return (MapMarkers)uiComp;
			}
		throw new NotFoundException("No map markers groups found");
		}
	
	public MapMarkers getMarkersNull(String propName) {
		// Looks up a MapMarkers child by name in the components container; the null result is
		// passed through.
		return getCompsCnr().getProp(propName, MapMarkers.class);
		}

	public MapMarkers getMarkers(String propName) throws NotFoundException {
		// Throwing variant of getMarkersNull; the exception message carries the requested name.
		MapMarkers mm=getCompsCnr().getProp(propName, MapMarkers.class);
		if (mm==null)
			throw new NotFoundException("Map markers group '"+propName+"' not found");
		return mm;
		}

	}
