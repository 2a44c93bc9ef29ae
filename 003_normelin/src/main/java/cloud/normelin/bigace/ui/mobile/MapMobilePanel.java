/*
 * Shows the shared geolocation points as markers on a mobile map panel and keeps them current. On
 * creation the panel finds its markers component, registers the updater with Operations and fills
 * the map from the list that registration returns. Later runs of the updater rebuild all markers
 * from the new list, and destroying the panel unregisters that same updater. Every marker's
 * selection listener reads and writes the panel-wide last-selection fields, which decide whether a
 * tooltip is shown as a toast.
 */
package cloud.normelin.bigace.ui.mobile;

import cloud.normelin.bigace.GeolocationPoint;
import cloud.normelin.bigace.Operations;
import cloud.normelin.bigace.ui.Panels;

import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.OnUIDestroy;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.api.ui.UIDestroyEvent;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IToaster;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.ui.map.MapMarker;
import com.galvedor.prop.ui.map.MapMarkerProp;
import com.galvedor.prop.ui.map.MapMarkers;
import com.galvedor.server.gyro.ClientSessionGyro;
import com.galvedor.text.KString;

import java.util.List;

@UI(ref = "BIGACE:/panel/Mobile/map-mobile")
public class MapMobilePanel extends EveryMobilePanel
{
	private MapMarkers mapMarkers;
	/**
	 * Kept in one final field so the identical instance goes to both add and remove; a fresh
	 * lambda at removal would not match the registered one.
	 */
	private final Runnable updater = () -> updateMarkers(Operations.getInstance().getGeolocationPointsList());
	private long lastToastTime;
	private KString lastTooltip;
	private MapMarkerProp lastSelectedMarker;

	@Override
	@OnUICreate(name = "")
	public void onPanelCreated( final UICreateEvent event ) throws ValueConversionException
	{
		super.onPanelCreated(event, Panels.MAP);
		mapMarkers = panel.getFirstUIComponent("markers", MapMarkers.class);
		updateMarkers(Operations.getInstance().addGeolocationListener(updater));
	}

	@OnUIDestroy(name = "")
	public void onPanelDestroyed( final UIDestroyEvent event )
	{
		Operations.getInstance().removeGeolocationListener(updater);
	}

	private void updateMarkers( final List<GeolocationPoint> list )
	{
		if ( mapMarkers == null || mapMarkers.isDisposed() )
			return; // Might happen somehow
		// Rebuilds from scratch: old markers are removed first, so points gone from the list
		// disappear and repeated updates never stack duplicates.
		mapMarkers.removeAll();
		for ( GeolocationPoint p : list )
		{
			MapMarker prop = new MapMarker()
			{
				@Override
				public void initialize(final MapMarkerProp item )
				{
					super.initialize(item);
					item.addSelectionListener(uiSelectionEvent->
					{
						KString tooltip = item.getKStringText();
						IClientSessionGyro clientSessionGyro;
						// With no tooltip, or a session that is not the server ClientSessionGyro
						// able to toast, the selection is only forgotten.
						if ( tooltip == null || !((clientSessionGyro = uiSelectionEvent.getClientSessionGyro()) instanceof ClientSessionGyro))
						{
							lastSelectedMarker = null;
							return;
						}
						ClientSessionGyro clientGyro = (ClientSessionGyro)clientSessionGyro;
						if ( item.isSelected() && item != lastSelectedMarker && !item.isDisposed() )
						{
							// Show a toast w/ tooltip text when the same tooltip is selected again
							long now = System.currentTimeMillis();
							// Example: selecting a marker with tooltip "A" when lastTooltip is
							// null stores "A" without a toast; a later selection of a marker also
							// tooltipped "A" passes the equality test and toasts it.
							if ( now-lastToastTime > 1000 && tooltip.equals(lastTooltip) )
							{
								lastSelectedMarker = item;
								clientGyro.toast(tooltip, IToaster.Position.TOP_CENTER, IToaster.Direction.DOWN, IToaster.Type.MESSAGE);
							}
							else if ( lastSelectedMarker != null )
							{
								// Clear the previous selection
								lastSelectedMarker.setSelection(false);
								lastSelectedMarker = null;
							}
							lastToastTime = 0;
							lastTooltip = tooltip;
						}
						else
							lastSelectedMarker = null;
					});
				}
			};
			prop.setLatitude(p.latitude);
			prop.setLongitude(p.longitude);
			prop.setTooltipText(KString.newPlainKString(p.tooltip));
			String label = p.label;
			// A marker label holds one character: the label's first, or a space when the label is
			// empty.
			prop.setLabel(label.isEmpty() ? ' ' : label.charAt(0));
			mapMarkers.add(prop);
		}
	}
}
