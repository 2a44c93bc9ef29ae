/*
 * Holds MapMarkerProp items, each backed by a MapMarker content object, and describes them as a
 * four-column content table. createItem builds a prop through the overridable createMarker,
 * initializes the data with that prop and then attaches the data to it. getMap returns the
 * enclosing UIMap, or null under any other parent.
 */
package com.galvedor.prop.ui.map;

import com.galvedor.Value;
import com.galvedor.prop.Atom;
import com.galvedor.prop.content.AbstractContentUIContainer;
import com.galvedor.prop.content.IContentProviderPropCnrAPI;
import com.galvedor.prop.ui.UIContainer;

public class MapMarkers extends AbstractContentUIContainer<MapMarkerProp,MapMarker> implements IContentProviderPropCnrAPI<MapMarkerProp,MapMarker> {
	
	/**
	 * columnNames and columnValueTypes are parallel by index: text and label char are strings,
	 * latitude and longitude are doubles, so both arrays must keep the same length and order.
	 */
	private Object[] columnNames=new Object[] {Atom.TEXT,MapMarkerProp.PN_LABEL_CHAR,MapMarkerProp.PN_LATITUDE,MapMarkerProp.PN_LONGITUDE};
	private Value.Type[] columnValueTypes=new Value.Type[] {Value.Type.String,Value.Type.String,Value.Type.Double,Value.Type.Double};

	public MapMarkers() {
		}
	
	public MapMarkers(Atom propAtom) {
		super(propAtom);
		}
	
	@Override
	public MapMarkers clone() {
		return (MapMarkers)super.clone();
		}

	@Override
	public Class<MapMarkerProp> getItemClass() {
		return MapMarkerProp.class;
		}

	@Override
	public Class<MapMarker> getItemContentClass() {
		return MapMarker.class;
		}
	
	/**
	 * Subclasses may override this to return a MapMarkerProp subtype; createItem always goes
	 * through it.
	 */
	protected MapMarkerProp	createMarker(Atom propAtom) {
		return new MapMarkerProp(propAtom);
		}

	@Override
	public MapMarkerContentProvider createDefaultContentProvider() {
		return new MapMarkerContentProvider(getSelectionType());
		}

	@Override
	public Object[] getContentTableColumnReferenceNames() {
		return columnNames;
		}

	@Override
	public Value.Type[] getBestVSColumnHeaderValueTypes() {
		return columnValueTypes;
		}
	
	@Override
	protected MapMarkerProp createItem(Atom propAtom, MapMarker itemData) {
		MapMarkerProp cnrItem=createMarker(propAtom);
		// The data is initialized with the new prop before being attached to it.
		itemData.initialize(cnrItem);
		cnrItem.setContentItem(itemData);
		return cnrItem;
		}

	public UIMap getMap() {
		UIContainer parent=getUIParent();
		return parent instanceof UIMap ? (UIMap)parent : null;
		}

	}
