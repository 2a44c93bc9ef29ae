/*
 * Wraps the Google Translate v2 REST API: static helpers build a parameter map with the API key,
 * call it through TranslationEngine, and unpack the JSON "data" object into codes, LanguageInfo,
 * DetectedLanguage or a Translation. In those helpers, transport failures become "connection
 * error" RequestExceptions and parse failures become "reply format error" ones. The instance
 * methods implement ITranslator using serverLockedIP_API_Key, which subclasses set, and a language
 * table filled by updateSupportedLanguages. Every lookup tries that table first and falls back to
 * Language.get, so the helpers work before the table exists.
 */
package com.galvedor.translate.google;

import com.galvedor.ILog;
import com.galvedor.text.KString;
import com.galvedor.translate.ITranslator;
import com.galvedor.translate.RequestException;
import com.galvedor.translate.Translation;
import com.galvedor.translate.TranslationEngine;
import com.galvedor.translate.TranslationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GoogleTranslate implements ITranslator {
	/**
	 * Sent as the key parameter on every request. Null means unconfigured: getReadyState reports
	 * it, updateSupportedLanguages skips its request and the instance translate rejects the call.
	 * deconfigure sets it back to null.
	 */
	protected String serverLockedIP_API_Key;
	/**
	 * Maps each lower-cased code to its LanguageInfo, which keeps the server's spelling and its
	 * English name. It is null until updateSupportedLanguages first succeeds.
	 */
	private HashMap<String, LanguageInfo> languageInfo;

	private static final String API_url = "https://www.googleapis.com/language/translate/v2/";


	/**
	 * Only the key is sent, so each reply entry is read just for its language code, in reply
	 * order.
	 */
	public static String[] getLanguages(String API_Key) throws RequestException {
		HashMap<String, String> params = new HashMap<>();
		params.put("key", API_Key);

		try {
			JSONObject replyData = TranslationEngine.getInstance().requestJSON(API_url+"languages",
					params, null, 1, 5*1024).getJSONObject("data");
			JSONArray langArray = replyData.getJSONArray("languages");
			int size = langArray.length();
			String[] codes = new String[size];

			for (int i=0; i<size; ++i) {
				codes[i] = langArray.getJSONObject(i).getString("language");
			}

			return codes;

		} catch (RequestException x) {
			throw x;

		} catch (IOException x) {
			throw new RequestException("Google Translate connection error", x);

		} catch (JSONException x) {
			throw new RequestException("Google Translate reply format error", x);
		}
	}

	/**
	 * Auto_detect is rejected because it names no language to describe in; any other value
	 * delegates with its langID.
	 */
	public static LanguageInfo[] getLanguages(String API_Key, Language description_target) throws RequestException {
		if (description_target.equals(Language.Auto_detect))
			throw new RequestException("Cannot use Auto_detect");

		return getLanguages(API_Key, description_target.langID);
	}

	/**
	 * Adding target makes each reply entry carry a name written in that language, so every
	 * LanguageInfo pairs a code with its name.
	 */
	public static LanguageInfo[] getLanguages(String API_Key, String target_langID) throws RequestException {
		if ((target_langID == null) || target_langID.isEmpty())
			throw new RequestException("Target language not specified");

		HashMap<String, String> params = new HashMap<>();
		params.put("key", API_Key);
		params.put("target", target_langID);

		try {
			JSONObject replyData = TranslationEngine.getInstance().requestJSON(API_url+"languages",
					params, null, 1, 5*1024).getJSONObject("data");
			JSONArray langArray = replyData.getJSONArray("languages");
			int size = langArray.length();
			LanguageInfo[] langInfo = new LanguageInfo[size];

			for (int i=0; i<size; ++i) {
				JSONObject jsonLang = langArray.getJSONObject(i);
				langInfo[i] = new LanguageInfo(jsonLang.getString("language"), jsonLang.getString("name"));
			}

			return langInfo;

		} catch (RequestException x) {
			throw x;

		} catch (IOException x) {
			throw new RequestException("Google Translate connection error", x);

		} catch (JSONException x) {
			throw new RequestException("Google Translate reply format error", x);
		}
	}

	/**
	 * detections is an array of arrays; every inner entry is flattened into one list in reply
	 * order, so one text may yield several candidates.
	 */
	public static DetectedLanguage[] detectLanguages(String API_Key, String text)
	throws RequestException {
		HashMap<String, String> params = new HashMap<>();
		params.put("key", API_Key);
		params.put("q", text);

		try {
			JSONObject replyData = TranslationEngine.getInstance().requestJSON(API_url+"detect",
					params, null, 1, 5*1024).getJSONObject("data");
			JSONArray langArray = replyData.getJSONArray("detections");
			ArrayList<DetectedLanguage> detectedLangs = new ArrayList<>();
			int size = langArray.length();

			for (int i=0; i<size; ++i) {
				JSONArray subArray = langArray.getJSONArray(i);

				for (int j=0, last=subArray.length(); j<last; ++j) {
					JSONObject jsonLang = subArray.getJSONObject(j);
					detectedLangs.add(new DetectedLanguage(jsonLang.getString("language"),
							jsonLang.getBoolean("isReliable") , jsonLang.getDouble("confidence")));
				}
			}

			return detectedLangs.toArray(new DetectedLanguage[detectedLangs.size()]);

		} catch (RequestException x) {
			throw x;

		} catch (IOException x) {
			throw new RequestException("Google Translate connection error", x);

		} catch (JSONException x) {
			throw new RequestException("Google Translate reply format error", x);
		}
	}

	/**
	 * Format "text" is sent only for non-HTML strings, and source is left out when from is null or
	 * empty so the service detects it. The source argument is stored in the Translation as its
	 * origin.
	 */
	public static Translation translate(ITranslator source, String API_Key, KString str,
			String from, String to) throws TranslationException, RequestException {
		if ((to == null) || to.isEmpty())
			throw new TranslationException("Target language not specified");
		HashMap<String, String> params = new HashMap<>();
		params.put("key", API_Key);
		params.put("target", to);
		if (!str.isHTML()) params.put("format", "text");
		if ((from != null) && !from.isEmpty())
			params.put("source", from);
		String rawString = str.getRawString();
		params.put("q", rawString);
		// Declared outside the try so the format-error message can show the reply; it stays null
		// if requestJSON itself threw.
		JSONObject replyData = null;
		try {
			replyData = TranslationEngine.getInstance()
				.requestJSON("https://www.googleapis.com/language/translate/v2", params, null , 1, 5*1024);
			JSONObject data = replyData.getJSONObject("data");
			JSONArray trans = data.getJSONArray("translations");
			int size = trans.length();
			// One q was sent, so any other count is treated as a malformed reply and reported with
			// the raw JSON by the handler below.
			if (size != 1) {
				throw new JSONException("One translation expected, found "+size);
			}
			JSONObject translation = trans.getJSONObject(0);
			// In the auto-detect case, from takes detectedSourceLanguage, or an empty string when
			// the reply lacks it, instead of failing the translation.
			if ((from == null) || from.isEmpty())
				try {
					from = translation.getString("detectedSourceLanguage");
				} catch (JSONException x) {
					from = "";
				}
			return new Translation(source, str, rawString, from,
					translation.getString("translatedText"), to);

		} catch (RequestException x) {
			throw x;

		} catch (IOException x) {
			throw new RequestException("Google Translate connection error", x);

		} catch (JSONException x) {
			throw new RequestException("Google Translate reply format error: JSON reply = "+replyData, x);

		}
	}

	@Override
	public String getReadyState() {
		return serverLockedIP_API_Key != null ? null
				: "Missing API key, please configure Google Translate";
	}
	@Override
	public void updateSupportedLanguages() {
		// Without a key no request is made and the current table is kept.
		if (serverLockedIP_API_Key == null) return;
		try {
			LanguageInfo[] supportedLangs = getLanguages(serverLockedIP_API_Key, "en");
			String[] supportedCodes = new String[supportedLangs.length];
			HashMap<String, LanguageInfo> result = new HashMap<>();
			// The loop counts down from the end; the map doesn't care about order, and
			// supportedCodes still lines up with reply order for the log line.
			for (int i=supportedLangs.length; --i >= 0; ) {
				supportedCodes[i] = supportedLangs[i].langID;
				result.put(supportedLangs[i].langID.toLowerCase(), supportedLangs[i]);
			}
			// The table is fully built before it is published. On any failure the catch only logs,
			// so the earlier table stays in use.
			this.languageInfo = result;
			ILog.INFO(getClass(), "Google Translate supported languages: "+String.join(", ", supportedCodes));
		}
		catch (Exception x) {
			ILog.WARNING(getClass(), "Failed retrieving the Google Translate supported languages: "+x.getMessage());
		}
	}
	@Override
	public String getLanguageCode(String langID) {
		if (languageInfo != null) {
			LanguageInfo info = languageInfo.get(langID.toLowerCase());
			if (info != null) return info.langID;
		}
		Language comboItem = Language.get(langID);
		return comboItem != null ? comboItem.langID : null;
	}
	@Override
	public void deconfigure() {
		this.serverLockedIP_API_Key = null;
	}
	@Override
	public String getName() {
		return "Google Translate";
	}
	@Override
	public boolean isLanguageHandled(String lang) {
		return Language.get(lang) != null
			|| languageInfo != null && languageInfo.containsKey(lang.toLowerCase());
	}
	@Override
	public String getLanguageDescription(String langCode) {
		if (langCode == null) return "<auto-detect>";
		if (languageInfo != null) {
			LanguageInfo info = languageInfo.get(langCode.toLowerCase());
			if (info != null) return info.name;
		}
		Language comboItem = Language.get(langCode);
		if (comboItem != null) return comboItem.toString();
		return "<unsupported language code "+langCode+">";
	}
	@Override
	public boolean canTranslate(String srcLang, String tgtLang) {
		return   (srcLang == null || Language.get(srcLang) != null
						 || languageInfo != null && languageInfo.containsKey(srcLang.toLowerCase()))
			&& (Language.get(tgtLang) != null
					 || languageInfo != null && languageInfo.containsKey(tgtLang.toLowerCase()));
	}
	@Override
	public Translation translate(KString kstr, String srcLang, String tgtLang)
	throws TranslationException, RequestException {
		// Copied to a local so the check and the request use the same key.
		String key = serverLockedIP_API_Key;
		if (key == null) throw new TranslationException(
			"Google Translate is not configured with Server IP locked key");
		// Codes are normalized through getLanguageCode, and an unknown code is sent unchanged. A
		// null source stays null so the service detects it.
		String code = getLanguageCode(tgtLang);
		if (code != null) tgtLang = code;
		if (srcLang != null) {
			code = getLanguageCode(srcLang);
			if (code != null) srcLang = code;
		}
		return translate(this, key, kstr, srcLang, tgtLang);
	}
}
