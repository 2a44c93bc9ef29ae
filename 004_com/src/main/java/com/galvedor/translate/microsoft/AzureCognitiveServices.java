/*
 * Implements ITranslator on Azure Translator, using either the v3 JSON API or the older V2 Ajax
 * endpoints, as chosen by USE_v3. setSubscriptionKey creates the AzureAuthToken. Before each
 * request, applyAuthHeader writes a fresh bearer token into the shared authHeaders, and translate,
 * getLanguages and detectLanguage then send it. updateSupportedLanguages fills languageCodes
 * through getLanguages, and code lookups prefer that table, falling back to Language.get.
 */
package com.galvedor.translate.microsoft;

import com.galvedor.ILog;
import com.galvedor.text.KString;
import com.galvedor.translate.ITranslator;
import com.galvedor.translate.RequestException;
import com.galvedor.translate.Translation;
import com.galvedor.translate.TranslationEngine;
import com.galvedor.translate.TranslationException;
import com.galvedor.translate.google.Language;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class AzureCognitiveServices implements ITranslator {
	/**
	 * Read on every call by translate, getLanguages and detectLanguage; true picks the v3
	 * endpoints.
	 */
	protected static boolean USE_v3 = true;
	private AzureAuthToken authToken;
	/**
	 * Null means ready; getReadyState returns it unchanged.
	 */
	private String notReadyReason;
	/**
	 * Shared headers whose Authorization entry applyAuthHeader overwrites before each request. The
	 * v3 POST calls copy the map before adding Content-Type, so the shared map holds only
	 * Authorization.
	 */
	private final HashMap<String, String> authHeaders;

	/**
	 * Maps each lower-cased code to the server's spelling; it stays null until
	 * updateSupportedLanguages succeeds.
	 */
	private HashMap<String, String> languageCodes;

	public AzureCognitiveServices() {
		authHeaders = new HashMap<>();
		notReadyReason = "Missing subscription Key, please configure Azure Cognitive Services";
	}
	/**
	 * AzureAuthToken throws on a null or empty key before notReadyReason is cleared, so a bad key
	 * leaves the object unready. No token is fetched yet.
	 */
	public void setSubscriptionKey(String subscriptionKey)
	throws IllegalArgumentException {
		authToken = new AzureAuthToken(subscriptionKey);
		notReadyReason = null;
	}
	@Override
	public void updateSupportedLanguages() {
		// A configured key is needed: getLanguages throws otherwise, and the catch logs it and
		// keeps any earlier table.
		try {
			String[] supportedLangs = getLanguages();
			HashMap<String, String> result = new HashMap<>();
			for (String lang : supportedLangs)
				result.put(lang.toLowerCase(), lang);
			languageCodes = result;
			ILog.INFO(getClass(), "Azure Cognitive Services supported languages: "+String.join(", ", supportedLangs));
		}
		catch (Exception x) {
			ILog.WARNING(getClass(), "Failed retrieving the Azure Cognitive Services supported languages: "+x.getMessage());
		}
	}
	@Override
	public String getLanguageCode(String langID) {
		if (languageCodes != null) {
			String code = languageCodes.get(langID.toLowerCase());
			if (code != null) return code;
		}
		Language comboItem = Language.get(langID);
		return comboItem != null ? comboItem.langID : null;
	}
	@Override
	public void deconfigure() {
		notReadyReason = "Missing subscription key, please configure Azure Cognitive Services";
		this.authToken = null;
	}
	@Override
	public String getReadyState() {
		return notReadyReason;
	}
	@Override
	public String getName() {
		return "Azure Cognitive Services";
	}
	@Override
	public boolean isLanguageHandled(String lang) {
		// Once the table is loaded, it alone decides, unlike canTranslate, which also accepts
		// codes that Language knows.
		if (languageCodes != null) return languageCodes.containsKey(lang.toLowerCase());
		return Language.get(lang) != null;
	}
	@Override
	public String getLanguageDescription(String langCode) {
		if (langCode == null) return "<auto-detect>";
		// Language's text comes first. A code that only the table knows gets a placeholder,
		// because the table holds no names.
		Language comboItem = Language.get(langCode);
		if (comboItem != null) return comboItem.toString();
		if (languageCodes != null && languageCodes.containsKey(langCode.toLowerCase()))
			return "Language "+langCode+" has no description";
		return "<unsupported language code "+langCode+">";
	}
	@Override
	public boolean canTranslate(String srcLang, String tgtLang) {
		return   (srcLang == null || Language.get(srcLang) != null
						 || languageCodes != null && languageCodes.containsKey(srcLang.toLowerCase()))
			&& (Language.get(tgtLang) != null
					 || languageCodes != null && languageCodes.containsKey(tgtLang.toLowerCase()));
	}
	@Override
	public Translation translate(KString kstr, String srcLang, String tgtLang)
	throws TranslationException, RequestException {
		// This fails fast when unconfigured and refreshes the bearer token before any lookup or
		// request.
		applyAuthHeader();
		String rvt = kstr.getRawString();
		String code = getLanguageCode(tgtLang);
		if (code != null) tgtLang = code;
		if (srcLang != null) {
			code = getLanguageCode(srcLang);
			if (code != null) srcLang = code;
		}
		try {
			String translated;
			if (USE_v3) {
				HashMap<String, String> heads = new HashMap<>(authHeaders);
				heads.put("Content-Type", "application/json;charset=UTF-8");
				// The target and optional source go into the query string; the text goes into the
				// JSON body as a one-element array holding {Text}.
				StringBuilder url = new StringBuilder("https://api.cognitive.microsofttranslator.com/translate?api-version=3.0")
					.append("&to=").append(tgtLang)
					.append("&textType=").append(kstr.isHTML()? "html":"plain");
				if (srcLang != null) url.append("&from=").append(srcLang);
				JSONObject body0 = new JSONObject();
				body0.put("Text", rvt);
				JSONArray body = new JSONArray();
				body.put(body0);
				String buffer = TranslationEngine.DEBUG ? body.toString(2) : body.toString();
				buffer = TranslationEngine.getInstance().postRequestJSON(url.toString(), heads, buffer);
				// The reply has one entry per body element. detectedLanguage is read only when no
				// source was given, and it fills srcLang for the Translation.
				JSONObject translations = new JSONArray(buffer).getJSONObject(0);
				if (srcLang == null) srcLang = translations.getJSONObject("detectedLanguage").getString("language");
				translated = translations.getJSONArray("translations").getJSONObject(0).getString("text");
			}

			else {
				HashMap<String, String> params = new HashMap<>();
				params.put("text", rvt);
				params.put("to", tgtLang);
				params.put("contentType", kstr.isHTML()? "text/html":"text/plain");
				if (srcLang != null) params.put("from", srcLang);
				String reply = TranslationEngine.getInstance().requestString(
					"https://api.microsofttranslator.com/V2/Ajax.svc/Translate",
					params, authHeaders, 1, 10000);
				// V2 answers with a JSON string literal: next() consumes the opening quote and
				// nextString reads up to the matching quote.
				JSONTokener json = new JSONTokener(reply);
				translated = json.nextString(json.next());
			}

			return new Translation(this, kstr, rvt, srcLang, translated, tgtLang);

		} catch (JSONException|IOException x) {
			throw new RequestException("Translate request failed: "+x.getMessage(), x);
		}
	}

	/**
	 * A missing key is a TranslationException, while any failure fetching the token, IOException
	 * included, becomes a RequestException.
	 */
	private void applyAuthHeader()
	throws RequestException, TranslationException {
		if (authToken == null)
			throw new TranslationException("Azure Cognitive Services is not configured with a subscription key");
		try {
			String authToken_cache = authToken.getAccessToken();
			authHeaders.put("Authorization", "Bearer "+authToken_cache);
		}
		catch (Exception x) {
			throw new RequestException("Token Access request failed: "+x.getMessage(), x);
		}
	}

	public String[] getLanguages()
	throws TranslationException, RequestException {
		applyAuthHeader();
		try {
			String rvt;
			if (USE_v3) {
				rvt = TranslationEngine.getInstance().requestString("https://api.cognitive.microsofttranslator.com/languages?api-version=3.0&scope=translation",
					(String)null, authHeaders, 1, 10000);
				JSONObject response = new JSONObject(rvt).getJSONObject("translation");
				String[] languages = new String[response.length()];
				int i = 0;
				// Under "translation", v3 returns an object keyed by code; only its keys are kept,
				// in keySet order.
				for (String lang : response.keySet())
					languages[i++] = lang;
				if (TranslationEngine.DEBUG) System.err.println("Languages-v3 = "+Arrays.toString(languages));
				return languages;
			}
			else {
				rvt = TranslationEngine.getInstance().requestString(
					"https://api.microsofttranslator.com/V2/Ajax.svc/GetLanguagesForTranslate",
					(String)null, authHeaders, 1, 10000);
				JSONArray response = new JSONArray(rvt);
				int i = response.length();
				String[] languages = new String[i];
				// V2 returns a plain array of codes, copied from the end.
				while (--i >= 0)
					languages[i] = response.getString(i);
				if (TranslationEngine.DEBUG) System.err.println("Languages-v2 = "+Arrays.toString(languages));
				return languages;
			}
		}
		catch (JSONException|IOException x) {
			throw new RequestException("Language codes request failed: "+x.getMessage(), x);
		}
	}

	public String detectLanguage(String text)
	throws TranslationException, RequestException {
		applyAuthHeader();
		try {
			String rvt, detection;

			if (USE_v3) {
				HashMap<String, String> heads = new HashMap<>(authHeaders);
				heads.put("Content-Type", "application/json;charset=UTF-8");
				JSONObject body0 = new JSONObject();
				body0.put("Text", text);
				JSONArray body = new JSONArray();
				body.put(body0);
				rvt = TranslationEngine.DEBUG ? body.toString(2) : body.toString();
				rvt = TranslationEngine.getInstance().postRequestJSON(
					"https://api.cognitive.microsofttranslator.com/detect?api-version=3.0",
					heads, rvt);
				// The language of the first reply entry is returned.
				detection = new JSONArray(rvt).getJSONObject(0).getString("language");
			}

			else {
				// V2 takes the text in the query string, so it is URL-encoded with
				// TranslationEngine.ENCODING first.
				String encoded = URLEncoder.encode(text, TranslationEngine.ENCODING);
				rvt = TranslationEngine.getInstance().requestString(
					"https://api.microsofttranslator.com/V2/Ajax.svc/Detect?text="+encoded,
					(String)null, authHeaders, 1, 10000);
				JSONTokener json = new JSONTokener(rvt);
				detection = json.nextString(json.next());
			}

			if (TranslationEngine.DEBUG) System.err.println("Detected language = "+detection+" in "+text);
			return detection;

		} catch (JSONException|IOException x) {
			throw new RequestException("Language codes request failed: "+x.getMessage(), x);
		}
	}


}
