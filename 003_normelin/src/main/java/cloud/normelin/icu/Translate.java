package cloud.normelin.icu;

import com.galvedor.ILog;
import com.galvedor.prop.ModuleProjectSettings;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.app.prop.ModuleProjectPropCnr;
import com.galvedor.text.KString;
import com.galvedor.translate.RequestException;
import com.galvedor.translate.Translation;
import com.galvedor.translate.TranslationException;
import com.galvedor.translate.google.GoogleTranslate;

/**
 * The translator of the ICU app, used to translate the notes of the log entries between English and
 * French: Google Translate, with the server IP locked API key of the app setting {@value #API_KEY_SETTING}
 * (a value of the custom app settings of the app's module project, as the OAuth client IDs).
 * <p>
 * The key is read at each translation, so that a changed setting is used without restarting the app.
 */
public class Translate extends GoogleTranslate {

	/**
	 * Name of the custom app setting that holds the Google Translate API key.
	 */
	public static final String API_KEY_SETTING = "googleTranslateKey";

	private static Translate instance;

	/**
	 * Gets the translator of the app, created on the first call.
	 *
	 * @return the translator
	 */
	public static synchronized Translate getInstance() {
		if (instance == null) {
			instance = new Translate();
		}
		return instance;
	}

	protected Translate() {
	}

	/**
	 * Translates a plain text.
	 *
	 * @param text the text
	 * @param from the language of the text, e.g. "en", or null to let Google detect it
	 * @param to the target language, e.g. "fr"
	 * @return the translated text, or null when the translation fails (no API key, request failure)
	 */
	public String translate(String text, String from, String to) {
		String key = getAPIKey();
		if (key == null) {
			deconfigure();
			ILog.WARNING(getClass(), "Translation not possible: the app setting " + API_KEY_SETTING + " is not set");
			return null;
		}
		serverLockedIP_API_Key = key;
		try {
			Translation translation = translate(new KString(KString.Type.PLAIN, text, false), from, to);
			return translation.translatedText;
		} catch (TranslationException | RequestException x) {
			ILog.WARNING(getClass(), "Translation from " + getLanguageDescription(from) + " to "
					+ getLanguageDescription(to) + " failed: " + x.getMessage());
			return null;
		}
	}

	/**
	 * Gets the Google Translate API key: the custom app setting {@value #API_KEY_SETTING} of the module
	 * projects of the app whose class loaders loaded this class or, when this class is on the server's
	 * class path (development), of the first loaded app that has the setting.
	 *
	 * @return the key, or null when it is not set
	 */
	protected String getAPIKey() {
		ServerShell shell = ServerShell.getInstance();
		if (shell == null) {
			return null;
		}
		ClassLoader loader = Translate.class.getClassLoader();
		String firstKey = null;
		for (AppFactory factory : shell.getApplications()) {
			ModuleProjectPropCnr[] projects = factory.getModuleProjects();
			if (projects == null) {
				continue;
			}
			boolean ownApp = loader == factory.getCommonClassLoader();
			String appKey = null;
			for (ModuleProjectPropCnr project : projects) {
				ownApp |= loader == project.getModuleClassLoader();
				if (appKey == null) {
					appKey = getAPIKey(project.getSettings());
				}
			}
			if (ownApp) {
				return appKey;
			}
			if (firstKey == null) {
				firstKey = appKey;
			}
		}
		return firstKey;
	}

	private static String getAPIKey(ModuleProjectSettings settings) {
		String key = settings != null ? settings.getCustomAppValue(API_KEY_SETTING) : null;
		return key == null || key.isBlank() ? null : key.trim();
	}
}
