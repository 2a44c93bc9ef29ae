/*
 * Shows in a popup the log entry held in mainVS.currentLogEntry when the panel is created: the
 * member name as title, the member icon, the long date-time and a body built from the message.
 * Geolocation and an image gallery are written as HTML ahead of the message's own HTML. With
 * neither, the message KString is shown as it is. A video or audio first asset only removes the
 * "loading" label.
 */
package cloud.normelin.bigace.ui.mobile;

import cloud.normelin.bigace.LogAsset;
import cloud.normelin.bigace.LogEntry;

import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.ui.UIImage;
import com.galvedor.prop.ui.UILabel;
import com.galvedor.text.IKStringInfoProvider;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;

import java.util.List;
import java.util.Locale;

@UI(ref = "BIGACE:/panel/Mobile/log-entry-mobile-popup")
public class LogEntryMobilePopup extends EveryMobilePanel {

	@Override
	@OnUICreate(name = "")
	public void onPanelCreated(final UICreateEvent event) throws ValueConversionException {
		super.onPanelCreated(event);
		displayLogEntry(mainVS.currentLogEntry, event.getClientSessionGyro().getKStringInfoProvider());
	}

	private UIImage icon;
	private UILabel dateTimeLabel;
	private UILabel output;
	private UILabel loading;

	/**
	 * Escapes the five HTML-special characters so a value can sit inside a quoted attribute, e.g.
	 * a<b&"c" becomes a&lt;b&amp;&quot;c&quot;. All other characters are copied unchanged.
	 */
	private static String escapeAttribute(final String s) {
		final StringBuilder sb = new StringBuilder(s.length());
		for (final char c : s.toCharArray()) {
			switch (c) {
			case '&' -> sb.append("&amp;");
			case '<' -> sb.append("&lt;");
			case '>' -> sb.append("&gt;");
			case '\'' -> sb.append("&#39;");
			case '"' -> sb.append("&quot;");
			default -> sb.append(c);
			}
		}
		return sb.toString();
	}

	private void displayLogEntry(final LogEntry logEntry, final IKStringInfoProvider provider) {
		// A null entry leaves every component of the popup as it was.
		if (logEntry == null) {
			return;
		}
		loading = panel.getUIComponent("loading", UILabel.class);
		icon = panel.getUIComponent("scroll/teamMember", UIImage.class);
		dateTimeLabel = panel.getUIComponent("scroll/dateTime", UILabel.class);
		output = panel.getUIComponent("scroll/output", UILabel.class);
		panel.setText(logEntry.member.name.toUpperCase(Locale.ENGLISH));
		icon.setImage(logEntry.member.getIcon());
		dateTimeLabel.setText(LogMobilePanel.getLongDateTime(logEntry));
		final StringBuilder html = new StringBuilder();
		KString ks = logEntry.message.getLogMessageKString();
		{
			final double latitude = logEntry.getLatitude();
			final double longitude = logEntry.getLongitude();
			// Geolocation appears only when both coordinates are numbers, since NaN in either
			// marks it absent. Each prints with seven decimals, so 59.91 becomes 59.9100000.
			if (!Double.isNaN(latitude) && !Double.isNaN(longitude))
				html.append(String.format("<div class=\"ba-geoloc\"><b>Geolocation:</b>"
						+ "<br>&nbsp;&nbsp;Latitude %.7f<br>&nbsp;&nbsp;Longitude %.7f</div>", latitude, longitude));
		}
		// Each supported media file becomes its client URL. The lower-cased ending of the first
		// URL picks one way of showing the whole list.
		List<String> list = logEntry.message.getSupportedMediaFiles().stream().map(LogAsset::getClientURL).toList();
		if (!list.isEmpty()) {
			int cc = 0;
			final String first = list.get(0).toLowerCase(Locale.ENGLISH);
			// A video or audio first asset only removes the loading label and adds nothing to
			// html.
			if (first.endsWith(".mp4")) {
				loading.getParent().removeProp2(loading);
				final String url = list.get(0);
				ILog.WARNING(getClass(), " + " + url);
				++cc;
			} else if (first.endsWith(".mp3")) {
				loading.getParent().removeProp2(loading);
			} else {
				// Otherwise every URL, whatever its ending, becomes an img inside one gallery div.
				html.append("<div id='__ba_photo_gallery__' class='ba-photo-gallery'>");
				StringBuilder innerHTML = new StringBuilder();
				for (String img : list) {
					final String url = img;
					++cc;
					final int d = img.lastIndexOf('/');
					// A URL without '/' is used whole as the file name; ".../media/p1.jpg" gives
					// "p1.jpg".
					final String fn = d < 0 ? img : img.substring(d + 1);
					// Quotes are stripped from the title text, and then both src and title are
					// escaped, so neither can close its single-quoted attribute.
					final String text = (logEntry.member.name + " \u2013 " + fn).replace("'", "").replace("\"", "");
					final String src = escapeAttribute(url);
					final String title = escapeAttribute(text);
					innerHTML.append("<img src='").append(src).append("' title='").append(title).append("'>");
					html.append("<img src='").append(src).append("' title='").append(title).append("'>");
				}
				html.append("</div>");
				ILog.WARNING(getClass(), "\n\n\n\n" + "IMAGE GALLERY DIV:" + "\n\n" + innerHTML + "\n\n\n");
			}
			ILog.WARNING(getClass(), "<-- Found " + cc + " assets for " + logEntry.member.name + "\n\n\n\n");
		}
		// When nothing was prepended, the original KString is kept with its own type. Otherwise
		// its HTML is merged after the prepended blocks.
		if (html.isEmpty())
			output.setText(ks);
		else {
			// Doubled line breaks in the message collapse into one before it follows the
			// geolocation and gallery blocks.
			html.append(ks.getRawHTMLString().replace("<br><br>", "<br>"));
			try {
				ks = new KString(KString.Type.HTML, html.toString(), false);
				output.setText(ks);
				ILog.SEVERE(getClass(), "\n\n\n\n\n" + "REPLACED HTML: " + ks.getRawHTMLString() //
						+ "\n\n\n\n\n");
			} catch (KStringException e) {
				// If the merged HTML can't be built, the raw HTML and the stack trace are shown as
				// plain text, so the failure is visible in the popup.
				ILog.SEVERE(getClass(), "\n\n\n\n\nFailed creating panel log entry: " //
						+ mainVS.currentLogEntry + "\n\n\n\n\n", e);
				output.setText(KString.newPlainKString(
						"HTML error: " + html + "\n\u00a0\n" + Utilities.getStackTrace(e)));
			}
		}

	}

}
