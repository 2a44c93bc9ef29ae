package com.galvedor.pwa;

import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.prop.PWAProps;
import com.galvedor.server.app.AppFactory;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;

/**
 * Generates the HTML start page of an application customized as a Progressive Web App: the web app manifest, built
 * from the {@link PWAProps} of the application (values <code>name</code>, <code>shortName</code>,
 * <code>description</code>, <code>display</code>, <code>orientation</code>, <code>themeColor</code>,
 * <code>backgroundColor</code>), is embedded as a data URL in the page together with the theme color, one page per
 * language. The pages are generated in a directory of the server and regenerated when the source page changes.
 */
public class PWACustomHTML {

	private final File directory;
	private final File sourceFile;
	private final String appId;
	private final PWAProps pwaProps;
	private final AppFactory appFactory;
	private final String serverBaseURL;
	private final HashMap<String, File> generated = new HashMap<>();
	private long sourceModified;

	/**
	 * Creates the generator of an application.
	 *
	 * @param directory the directory of the generated pages
	 * @param sourceFile the HTML page to customize
	 * @param appId the application ID
	 * @param pwaProps the PWA settings of the application
	 * @param appFactory the application
	 * @param serverBaseURL the external base URL of the web server, or null when unknown
	 */
	public PWACustomHTML(File directory, File sourceFile, String appId, PWAProps pwaProps, AppFactory appFactory, String serverBaseURL) {
		this.directory = directory;
		this.sourceFile = sourceFile;
		this.appId = appId;
		this.pwaProps = pwaProps;
		this.appFactory = appFactory;
		this.serverBaseURL = serverBaseURL == null ? "/" : serverBaseURL.endsWith("/") ? serverBaseURL : serverBaseURL + '/';
	}

	/**
	 * Gets the customized page for a language, generating it if needed.
	 *
	 * @param language the language code, or null
	 * @return the generated page
	 * @throws IOException when the source page cannot be read or the page cannot be written
	 */
	public synchronized File getGenerateHTML(String language) throws IOException {
		final long modified = sourceFile.lastModified();
		if (modified != sourceModified) {
			generated.clear();
			sourceModified = modified;
		}
		final String key = language != null ? language : "";
		File file = generated.get(key);
		if (file == null || !file.isFile()) {
			file = generate(language);
			generated.put(key, file);
		}
		return file;
	}

	private File generate(String language) throws IOException {
		final String html = Files.readString(sourceFile.toPath(), StandardCharsets.UTF_8);
		final int head = html.toLowerCase(Locale.ENGLISH).indexOf("</head>");
		if (head < 0) {
			throw new IOException("No </head> element in " + sourceFile.getPath());
		}

		final String appName = pwaProps.getString("name", appFactory.getAppID());
		final JSONObject manifest = new JSONObject();
		manifest.put("name", appName);
		manifest.put("short_name", pwaProps.getString("shortName", appName));
		final String description = pwaProps.getString("description");
		if (description != null) {
			manifest.put("description", description);
		}
		String startURL = serverBaseURL + sourceFile.getName() + "?app=" + URLEncoder.encode(appId, StandardCharsets.UTF_8);
		if (language != null) {
			startURL += "&lang=" + URLEncoder.encode(language, StandardCharsets.UTF_8);
			manifest.put("lang", language);
		}
		manifest.put("start_url", startURL);
		manifest.put("scope", serverBaseURL);
		manifest.put("display", pwaProps.getString("display", "standalone"));
		final String orientation = pwaProps.getString("orientation");
		if (orientation != null) {
			manifest.put("orientation", orientation);
		}
		final String themeColor = pwaProps.getString("themeColor");
		if (themeColor != null) {
			manifest.put("theme_color", themeColor);
		}
		final String backgroundColor = pwaProps.getString("backgroundColor");
		if (backgroundColor != null) {
			manifest.put("background_color", backgroundColor);
		}

		final StringBuilder inserted = new StringBuilder()
			.append("<link rel=\"manifest\" href=\"data:application/manifest+json;base64,")
			.append(Utilities.encodeBase64(manifest.toString().getBytes(StandardCharsets.UTF_8)))
			.append("\">\n")
			.append("<meta name=\"mobile-web-app-capable\" content=\"yes\">\n")
			.append("<meta name=\"apple-mobile-web-app-capable\" content=\"yes\">\n");
		if (themeColor != null) {
			inserted.append("<meta name=\"theme-color\" content=\"").append(themeColor.replace("\"", "&quot;")).append("\">\n");
		}

		final File file = new File(directory, appId + (language != null ? '.' + language : "") + '.' + sourceFile.getName());
		Files.writeString(file.toPath(), html.substring(0, head) + inserted + html.substring(head), StandardCharsets.UTF_8);
		ILog.INFO(getClass(), "Generated Progressive Web App page " + file.getPath());
		return file;
	}
}
