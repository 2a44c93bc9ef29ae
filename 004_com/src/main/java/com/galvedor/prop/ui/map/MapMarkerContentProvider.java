package com.galvedor.prop.ui.map;

import com.galvedor.prop.content.AbstractDefaultContentProvider;
import com.galvedor.prop.content.IContentProviderAPI;
import com.galvedor.prop.vs.VSRow;

/**
 * The default content provider of the markers of a map ({@link MapMarkers}): when the markers container is
 * connected to a VS table, the markers follow the rows of the table (one marker per row); otherwise the application
 * adds and removes the markers with the API ({@link IContentProviderAPI}).
 */
public class MapMarkerContentProvider extends AbstractDefaultContentProvider<MapMarkerProp, MapMarker, MapMarkers> {

	/**
	 * @param selectionType the selection type of the markers container: <code>0</code> none, <code>1</code> single,
	 *                      <code>2</code> multiple
	 */
	public MapMarkerContentProvider(int selectionType) {
		super(MapMarkers.class, MapMarker.class, selectionType,
				"The markers follow the VS table of the map markers container",
				"Selection is not supported by the map markers container");
	}

	@Override
	protected MapMarker createItemForRow(MapMarkers markers, VSRow row) {
		return new MapMarker(row);
	}
}
