/*
 * A local stand-in for Google Cloud Translation v2 (the REST service at
 * https://www.googleapis.com/language/translate/v2) and for the translation of Microsoft Translator v3
 * (https://api.cognitive.microsofttranslator.com/translate?api-version=3.0) with its token service
 * (https://api.cognitive.microsoft.com/sts/v1.0/issueToken), for tests and runs on a machine without internet.
 * It is neither Google's nor Microsoft's code: it is written from what the framework's callers
 * (com.galvedor.translate.google.GoogleTranslate, com.galvedor.translate.microsoft.AzureCognitiveServices and
 * AzureAuthToken, TranslationEngine) send and parse, and it translates word by word between English and French
 * through the small dictionary en-fr.txt beside this class.
 */
package stubs.googletranslate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * An HTTP server on 127.0.0.1 that answers the Google Translate v2 requests of the framework:
 * <ul>
 * <li><code>GET|POST {base}/languages?key=K[&amp;target=T]</code>: the supported languages (en, fr), with
 * their names in the target language when one is given;</li>
 * <li><code>GET|POST {base}/detect?key=K&amp;q=TEXT...</code>: the language of each text, by counting its
 * words found in each side of the dictionary;</li>
 * <li><code>GET|POST {base}?key=K&amp;q=TEXT...&amp;target=T[&amp;source=S][&amp;format=text|html]</code>: the
 * translation of each text, word by word (longest dictionary phrase first, up to three words), unknown
 * words kept, the case of the first letter kept; with <code>format=html</code> (the default) only the
 * text between the tags is translated.</li>
 * </ul>
 * The base path is {@value #BASE_PATH}. Replies are JSON objects <code>{"data": ...}</code>; errors are
 * <code>{"error": {"code", "message", "errors": [{"domain", "reason", "message"}]}}</code> with the same HTTP
 * status: 403 for a missing key, 400 for a wrong key, a missing or unsupported parameter, 404 for another
 * path.
 * <p>
 * The same server answers Microsoft Translator v3 with the same dictionary and key:
 * <ul>
 * <li><code>POST {@value #MICROSOFT_TOKEN_PATH}</code> with the header <code>Ocp-Apim-Subscription-Key: K</code>:
 * a new access token (text);</li>
 * <li><code>POST {@value #MICROSOFT_TRANSLATE_PATH}?api-version=3.0&amp;to=T...[&amp;from=S][&amp;textType=plain|html]</code>
 * with the header <code>Authorization: Bearer TOKEN</code> and the body <code>[{"Text": TEXT}, ...]</code>: for each
 * text <code>{"detectedLanguage": {"language", "score"}, "translations": [{"text", "to"}, ...]}</code>, the detected
 * language only without <code>from</code>.</li>
 * </ul>
 * Its errors are <code>{"error": {"code": NNNNNN, "message"}}</code> with the HTTP status NNN: 401 for a wrong key or
 * token, 400 for a wrong parameter or body. The setting <code>iizi.microsofttranslator.url</code> takes
 * {@link #getMicrosoftBaseURL()}.
 * <p>
 * Run alone: <code>java stubs.googletranslate.GoogleTranslateStandIn [port [key]]</code> (port 0: any free
 * port; key default "local-key"); it prints the base URL to give to the setting
 * <code>iizi.googletranslate.url</code>.
 */
public class GoogleTranslateStandIn {

	/**
	 * Path of the service on the server, as in Google's URL.
	 */
	public static final String BASE_PATH = "/language/translate/v2";

	/**
	 * The dictionary resource: lines "english = french", '#' starts a comment.
	 */
	private static final String DICTIONARY = "en-fr.txt";

	private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{M}]+(?:['’-][\\p{L}\\p{M}]+)*");

	private static final int MAX_PHRASE_WORDS = 3;

	/**
	 * Path of the translation of Microsoft Translator v3 on the server.
	 */
	public static final String MICROSOFT_TRANSLATE_PATH = "/translate";

	/**
	 * Path of the token service of Microsoft Translator on the server.
	 */
	public static final String MICROSOFT_TOKEN_PATH = "/sts/v1.0/issueToken";

	private final String apiKey;
	private final Map<String, String> enToFr = new HashMap<>();
	private final Map<String, String> frToEn = new HashMap<>();
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private HttpServer server;

	/**
	 * @param apiKey the only key accepted
	 * @throws IOException if the dictionary cannot be read
	 */
	public GoogleTranslateStandIn(String apiKey) throws IOException {
		this.apiKey = apiKey;
		loadDictionary();
	}

	/**
	 * Starts the server on 127.0.0.1.
	 *
	 * @param port the port, 0 for any free port
	 * @return this
	 * @throws IOException if the port cannot be bound
	 */
	public synchronized GoogleTranslateStandIn start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(BASE_PATH, this::handle);
		server.createContext(MICROSOFT_TRANSLATE_PATH, this::handleMicrosoft);
		server.createContext(MICROSOFT_TOKEN_PATH, this::handleMicrosoft);
		server.start();
		return this;
	}

	/**
	 * Stops the server at once.
	 */
	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/**
	 * @return the base URL of the service, e.g. <code>http://127.0.0.1:40123/language/translate/v2</code>
	 */
	public synchronized String getBaseURL() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + BASE_PATH;
	}

	/**
	 * @return the base URL of the Microsoft Translator service and of its token service, e.g.
	 *         <code>http://127.0.0.1:40123</code>
	 */
	public synchronized String getMicrosoftBaseURL() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private void loadDictionary() throws IOException {
		try (InputStream in = GoogleTranslateStandIn.class.getResourceAsStream(DICTIONARY)) {
			if (in == null)
				throw new IOException("Dictionary " + DICTIONARY + " not found");
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			String line;
			int lineNumber = 0;
			while ((line = reader.readLine()) != null) {
				++lineNumber;
				int hash = line.indexOf('#');
				if (hash >= 0)
					line = line.substring(0, hash);
				if (line.isBlank())
					continue;
				int eq = line.indexOf('=');
				if (eq < 0)
					throw new IOException(DICTIONARY + " line " + lineNumber + ": '=' missing");
				String en = normalize(line.substring(0, eq));
				String fr = normalize(line.substring(eq + 1));
				enToFr.putIfAbsent(en, fr);
				frToEn.putIfAbsent(fr, en);
			}
		}
	}

	private static String normalize(String phrase) {
		return phrase.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			int status = 200;
			JSONObject reply;
			try {
				Map<String, List<String>> params = parseParameters(exchange);
				String path = exchange.getRequestURI().getPath().substring(BASE_PATH.length());
				if (!path.isEmpty() && !path.equals("/") && !path.equals("/languages") && !path.equals("/detect"))
					throw new ServiceError(404, "notFound", "Not Found");
				String key = first(params, "key");
				if (key == null || key.isEmpty())
					throw new ServiceError(403, "forbidden", "The request is missing a valid API key.");
				if (!key.equals(apiKey))
					throw new ServiceError(400, "badRequest", "API key not valid. Please pass a valid API key.");
				JSONObject data;
				if (path.equals("/languages"))
					data = languages(first(params, "target"));
				else if (path.equals("/detect"))
					data = detect(required(params, "q", "Required Text"));
				else
					data = translate(params);
				reply = new JSONObject().put("data", data);
			} catch (ServiceError x) {
				status = x.code;
				JSONObject error = new JSONObject().put("domain", "global").put("reason", x.reason).put("message", x.getMessage());
				reply = new JSONObject().put("error", new JSONObject()
						.put("code", x.code).put("message", x.getMessage()).put("errors", new JSONArray().put(error)));
			}
			byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	private static Map<String, List<String>> parseParameters(HttpExchange exchange) throws IOException {
		Map<String, List<String>> params = new LinkedHashMap<>();
		addParameters(params, exchange.getRequestURI().getRawQuery());
		if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
			try (InputStream in = exchange.getRequestBody()) {
				addParameters(params, new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static void addParameters(Map<String, List<String>> params, String encoded) {
		if (encoded == null || encoded.isEmpty())
			return;
		for (String pair : encoded.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			params.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
		}
	}

	private static String first(Map<String, List<String>> params, String name) {
		List<String> values = params.get(name);
		return values == null ? null : values.get(0);
	}

	private static List<String> required(Map<String, List<String>> params, String name, String message) throws ServiceError {
		List<String> values = params.get(name);
		if (values == null)
			throw new ServiceError(400, "required", message);
		return values;
	}

	private static String checkLanguage(String lang) throws ServiceError {
		String code = lang.toLowerCase(Locale.ROOT);
		if (!code.equals("en") && !code.equals("fr"))
			throw new ServiceError(400, "invalid", "Invalid Value");
		return code;
	}

	private static JSONObject languages(String target) throws ServiceError {
		JSONArray list = new JSONArray();
		if (target == null) {
			list.put(new JSONObject().put("language", "en"));
			list.put(new JSONObject().put("language", "fr"));
		} else if (checkLanguage(target).equals("fr")) {
			list.put(new JSONObject().put("language", "en").put("name", "Anglais"));
			list.put(new JSONObject().put("language", "fr").put("name", "Français"));
		} else {
			list.put(new JSONObject().put("language", "en").put("name", "English"));
			list.put(new JSONObject().put("language", "fr").put("name", "French"));
		}
		return new JSONObject().put("languages", list);
	}

	private JSONObject detect(List<String> texts) {
		JSONArray detections = new JSONArray();
		for (String text : texts) {
			int words = 0, en = 0, fr = 0;
			Matcher m = WORD.matcher(text);
			while (m.find()) {
				String word = m.group().toLowerCase(Locale.ROOT);
				++words;
				if (enToFr.containsKey(word))
					++en;
				if (frToEn.containsKey(word))
					++fr;
			}
			String lang = fr > en ? "fr" : en > 0 ? "en" : "und";
			double confidence = words == 0 ? 0 : (double) Math.max(en, fr) / words;
			detections.put(new JSONArray().put(new JSONObject()
					.put("language", lang).put("isReliable", false).put("confidence", confidence)));
		}
		return new JSONObject().put("detections", detections);
	}

	private JSONObject translate(Map<String, List<String>> params) throws ServiceError {
		List<String> texts = required(params, "q", "Required Text");
		String target = first(params, "target");
		if (target == null || target.isEmpty())
			throw new ServiceError(400, "required", "Required Target");
		target = checkLanguage(target);
		String source = first(params, "source");
		boolean detectSource = source == null || source.isEmpty();
		if (!detectSource)
			source = checkLanguage(source);
		String format = first(params, "format");
		boolean html = format == null || format.equals("html");
		if (!html && !format.equals("text"))
			throw new ServiceError(400, "invalid", "Invalid Value");
		JSONArray translations = new JSONArray();
		for (String text : texts) {
			String from = detectSource ? detect(List.of(text)).getJSONArray("detections").getJSONArray(0)
					.getJSONObject(0).getString("language") : source;
			JSONObject translation = new JSONObject().put("translatedText", translate(text, from, target, html));
			if (detectSource)
				translation.put("detectedSourceLanguage", from);
			translations.put(translation);
		}
		return new JSONObject().put("translations", translations);
	}

	private String translate(String text, String from, String target, boolean html) {
		if (from.equals(target) || from.equals("und"))
			return text;
		return translateText(text, from.equals("en") ? enToFr : frToEn, html);
	}

	private void handleMicrosoft(HttpExchange exchange) throws IOException {
		try (exchange) {
			int status = 200;
			String contentType = "application/json; charset=UTF-8";
			String reply;
			try {
				String path = exchange.getRequestURI().getPath();
				if (path.equals(MICROSOFT_TOKEN_PATH)) {
					if (!apiKey.equals(exchange.getRequestHeaders().getFirst("Ocp-Apim-Subscription-Key")))
						throw new ServiceError(401, "401", "Access denied due to invalid subscription key.");
					reply = UUID.randomUUID().toString();
					tokens.add(reply);
					contentType = "application/jwt; charset=us-ascii";
				} else if (path.equals(MICROSOFT_TRANSLATE_PATH)) {
					reply = translateMicrosoft(exchange).toString();
				} else {
					throw new ServiceError(404, "404000", "The requested resource was not found.");
				}
			} catch (ServiceError x) {
				status = x.code;
				reply = new JSONObject().put("error", new JSONObject()
						.put("code", Integer.parseInt(x.reason)).put("message", x.getMessage())).toString();
			}
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", contentType);
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	private JSONArray translateMicrosoft(HttpExchange exchange) throws IOException, ServiceError {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization == null || !authorization.startsWith("Bearer ") || !tokens.contains(authorization.substring(7)))
			throw new ServiceError(401, "401000", "The request is not authorized because credentials are missing or invalid.");
		Map<String, List<String>> params = new LinkedHashMap<>();
		addParameters(params, exchange.getRequestURI().getRawQuery());
		if (!"3.0".equals(first(params, "api-version")))
			throw new ServiceError(400, "400021", "The API version parameter is missing or invalid.");
		List<String> targets = params.getOrDefault("to", List.of());
		if (targets.isEmpty() || !targets.stream().allMatch(t -> t.equals("en") || t.equals("fr")))
			throw new ServiceError(400, "400036", "The target language is not valid.");
		String from = first(params, "from");
		if (from != null && !from.equals("en") && !from.equals("fr"))
			throw new ServiceError(400, "400035", "The source language is not valid.");
		JSONArray texts;
		try (InputStream in = exchange.getRequestBody()) {
			texts = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (JSONException x) {
			throw new ServiceError(400, "400074", "The body of the request is not valid JSON.");
		}
		JSONArray results = new JSONArray();
		for (int i = 0; i < texts.length(); i++) {
			String text = texts.getJSONObject(i).getString("Text");
			JSONObject result = new JSONObject();
			String source = from;
			if (source == null) {
				JSONObject detected = detect(List.of(text)).getJSONArray("detections").getJSONArray(0).getJSONObject(0);
				source = detected.getString("language");
				result.put("detectedLanguage", new JSONObject().put("language", source).put("score", detected.getDouble("confidence")));
			}
			JSONArray translations = new JSONArray();
			for (String target : targets)
				translations.put(new JSONObject().put("text", translate(text, source, target, "html".equals(first(params, "textType")))).put("to", target));
			results.put(result.put("translations", translations));
		}
		return results;
	}

	private static String translateText(String text, Map<String, String> dictionary, boolean html) {
		if (!html)
			return translatePlain(text, dictionary);
		StringBuilder sb = new StringBuilder(text.length());
		int pos = 0;
		while (pos < text.length()) {
			int lt = text.indexOf('<', pos);
			if (lt < 0)
				lt = text.length();
			sb.append(translatePlain(text.substring(pos, lt), dictionary));
			if (lt == text.length())
				break;
			int gt = text.indexOf('>', lt);
			gt = gt < 0 ? text.length() : gt + 1;
			sb.append(text, lt, gt);
			pos = gt;
		}
		return sb.toString();
	}

	private static String translatePlain(String text, Map<String, String> dictionary) {
		List<int[]> words = new ArrayList<>();
		Matcher m = WORD.matcher(text);
		while (m.find())
			words.add(new int[] { m.start(), m.end() });
		StringBuilder sb = new StringBuilder(text.length());
		int copied = 0;
		int i = 0;
		while (i < words.size()) {
			int n = Math.min(MAX_PHRASE_WORDS, words.size() - i);
			String translation = null;
			for (; n > 0; --n) {
				if (n > 1 && !onlySpacesBetween(text, words, i, n))
					continue;
				String phrase = normalize(text.substring(words.get(i)[0], words.get(i + n - 1)[1]));
				translation = dictionary.get(phrase);
				if (translation != null)
					break;
			}
			if (translation == null) {
				++i;
				continue;
			}
			int start = words.get(i)[0];
			sb.append(text, copied, start).append(matchCase(text.substring(start, words.get(i)[1]), translation));
			copied = words.get(i + n - 1)[1];
			i += n;
		}
		return sb.append(text, copied, text.length()).toString();
	}

	private static boolean onlySpacesBetween(String text, List<int[]> words, int first, int count) {
		for (int k = first; k < first + count - 1; ++k) {
			if (!text.substring(words.get(k)[1], words.get(k + 1)[0]).isBlank())
				return false;
		}
		return true;
	}

	private static String matchCase(String original, String translation) {
		if (original.length() > 1 && original.equals(original.toUpperCase(Locale.ROOT))
				&& !original.equals(original.toLowerCase(Locale.ROOT)))
			return translation.toUpperCase(Locale.ROOT);
		if (Character.isUpperCase(original.codePointAt(0)))
			return translation.substring(0, 1).toUpperCase(Locale.ROOT) + translation.substring(1);
		return translation;
	}

	/**
	 * An error reply of the service.
	 */
	private static final class ServiceError extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;
		final String reason;

		ServiceError(int code, String reason, String message) {
			super(message);
			this.code = code;
			this.reason = reason;
		}
	}
}
