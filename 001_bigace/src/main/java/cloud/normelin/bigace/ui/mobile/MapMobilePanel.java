/*
 * Mobile map panel on navigation page 3 that shows one marker per geolocation point from
 * Operations. Creation finds the "markers" component before it registers updater, then draws the
 * returned points. Each change rebuilds all markers from a fresh list until destroy unregisters
 * the same Runnable. The selection listeners of all markers share the three last-* fields, which
 * decide when a marker's tooltip is toasted.
 */
package cloud.normelin.bigace.ui.mobile;

import cloud.normelin.bigace.GeolocationPoint;
import cloud.normelin.bigace.Operations;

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
public class MapMobilePanel extends EveryMobilePanel {
	private MapMarkers mapMarkers;
	private final Runnable updater = () -> updateMarkers(Operations.getInstance().getGeolocationPointsList());

	@Override
	@OnUICreate(name = "")
	public void onPanelCreated(final UICreateEvent event) throws ValueConversionException {
		super.onPanelCreated(event, 3);
		mapMarkers = panel.getFirstUIComponent("markers", MapMarkers.class);
		final List<GeolocationPoint> points = Operations.getInstance().addGeolocationListener(
				updater);
		updateMarkers(points);
	}

	@OnUIDestroy(name = "")
	public void onPanelDestroyed(final UIDestroyEvent event) {
		Operations.getInstance().removeGeolocationListener(updater);
	}

	private void updateMarkers(final List<GeolocationPoint> list) {
		// Skips the rebuild when the markers component is missing or already disposed, e.g. an
		// update delivered after disposal.
		if (mapMarkers == null || mapMarkers.isDisposed())
			return;
		mapMarkers.removeAll();
		for (final GeolocationPoint point : list) {
			final MapMarker marker = new MapMarker() {
				@Override
				public void initialize(MapMarkerProp item) {
					super.initialize(item);
					item.addSelectionListener(listener -> {
						KString tooltip = item.getKStringText();
						IClientSessionGyro clientSessionGyro;
						// Trace: selecting marker A first only stores A's tooltip in lastTooltip,
						// with no toast. The next selection event for A matches lastTooltip, so it
						// toasts and remembers A. Selecting B then differs, so A is deselected and
						// lastTooltip becomes B's.
						if (tooltip != null && (clientSessionGyro = listener.getClientSessionGyro())
								instanceof ClientSessionGyro) {
							ClientSessionGyro clientGyro = (ClientSessionGyro) clientSessionGyro;
							if (item.isSelected() && item != lastSelectedMarker && !item.isDisposed()) {
								long now = System.currentTimeMillis();
								if (now - lastToastTime > 1000 && tooltip.equals(lastTooltip)) {
									lastSelectedMarker = item;
									clientGyro.toast(tooltip, IToaster.Position.TOP_CENTER, IToaster.Direction.DOWN,
											IToaster.Type.MESSAGE);
								} else if (lastSelectedMarker != null) {
									lastSelectedMarker.setSelection(false);
									lastSelectedMarker = null;
								}
								lastToastTime = 0;
								lastTooltip = tooltip;
								return;
							}
						}
						// Any other event forgets the remembered marker: a deselection, a null
						// tooltip, another session type, or the remembered marker being selected
						// again.
						lastSelectedMarker = null;
					});
				}
			};
			marker.setLatitude(point.latitude);
			marker.setLongitude(point.longitude);
			marker.setTooltipText(KString.newPlainKString(point.tooltip));
			final String label = point.label;
			// A map label takes one character: the first of the point label, or a space when the
			// label is empty.
			marker.setLabel(label.isEmpty() ? ' ' : label.charAt(0));
			mapMarkers.add(marker);
		}
	}

	/**
	 * Panel-wide state shared by the selection listeners of every marker, and it survives marker
	 * rebuilds.
	 */
	private long lastToastTime;
	private KString lastTooltip;
	private MapMarkerProp lastSelectedMarker;

}
