package com.galvedor.translate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.time.Duration;
import java.util.Map;

import com.galvedor.SystemConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the HTTP requests of the translation services (Google Translate, Azure Cognitive Services)
 * and returns their replies as strings or JSON objects.
 * <p>
 * The <code>method</code> argument of the request methods is {@link #POST} (0) or {@link #GET} (1).
 * With GET the parameters are added to the query of the URL, with POST they are sent form-encoded
 * in the body. A reply with a status other than 2xx throws a {@link RequestException}.
 */
public class TranslationEngine {
	/**
	 * True to print the requests and replies to <code>System.err</code>.
	 */
	public static boolean DEBUG = false;

	/**
	 * Character encoding of the parameters and of the replies that name none.
	 */
	public static final String ENCODING = "UTF-8";

	private static final Charset CHARSET = StandardCharsets.UTF_8;

	/**
	 * Request method POST.
	 */
	public static final int POST = 0;

	/**
	 * Request method GET.
	 */
	public static final int GET = 1;

	/**
	 * Base URL of the Google Translate v2 service, as requested by
	 * {@link com.galvedor.translate.google.GoogleTranslate}.
	 */
	public static final String GOOGLE_TRANSLATE_URL = "https://www.googleapis.com/language/translate/v2";

	/**
	 * Key of the {@link SystemConfig} setting (system property <code>iizi.googletranslate.url</code>) giving
	 * the base URL that replaces {@link #GOOGLE_TRANSLATE_URL} in the requests, e.g. a local stand-in of the
	 * service. It is read at each request; when it is not set the requests go to Google.
	 */
	public static final String GOOGLE_TRANSLATE_URL_SETTING = "googletranslate.url";

	/**
	 * Key of the {@link SystemConfig} setting (system property <code>iizi.microsofttranslator.url</code>) giving
	 * the base URL that replaces <code>https://api.cognitive.microsofttranslator.com</code> (Microsoft Translator)
	 * and <code>https://api.cognitive.microsoft.com</code> (its token service) in the requests, e.g. a local
	 * stand-in of both. It is read at each request; when it is not set the requests go to Microsoft.
	 */
	public static final String MICROSOFT_TRANSLATOR_URL_SETTING = "microsofttranslator.url";

	/**
	 * Time allowed for connecting, and for a reply after the request is sent.
	 */
	private static final Duration TIMEOUT = Duration.ofSeconds(30);

	private static TranslationEngine instance;

	private final HttpClient client;

	private TranslationEngine() {
		client = HttpClient.newBuilder()
			.connectTimeout(TIMEOUT)
			.followRedirects(HttpClient.Redirect.NORMAL)
			.build();
	}

	/**
	 * Gets the engine, created on the first call.
	 *
	 * @return the engine
	 * @throws IOException if the HTTP client cannot be created
	 */
	public static synchronized TranslationEngine getInstance() throws IOException {
		if (instance == null) {
			try {
				instance = new TranslationEngine();
			} catch (UncheckedIOException x) {
				throw x.getCause();
			}
		}
		return instance;
	}

	/**
	 * Sends a request and parses its reply as a JSON object.
	 *
	 * @param url the URL, may already have a query
	 * @param params the parameters, or null
	 * @param headers the request headers, or null
	 * @param method {@link #POST} or {@link #GET}
	 * @param expectedLength the expected length of the reply in bytes (the initial size of the buffer)
	 * @return the reply
	 * @throws RequestException if the service replies with an error status
	 * @throws IOException if the request fails
	 * @throws JSONException if the reply is not a JSON object
	 */
	public JSONObject requestJSON(String url, Map<String, String> params, Map<String, String> headers,
			int method, int expectedLength) throws IOException, JSONException {
		return new JSONObject(requestString(url, params, headers, method, expectedLength));
	}

	/**
	 * Sends a request and returns its reply.
	 *
	 * @param url the URL, may already have a query
	 * @param params the parameters, or null
	 * @param headers the request headers, or null
	 * @param method {@link #POST} or {@link #GET}
	 * @param expectedLength the expected length of the reply in bytes (the initial size of the buffer)
	 * @return the reply
	 * @throws RequestException if the service replies with an error status
	 * @throws IOException if the request fails
	 */
	public String requestString(String url, Map<String, String> params, Map<String, String> headers,
			int method, int expectedLength) throws IOException {
		return requestString(url, encodeParameters(params), headers, method, expectedLength);
	}

	/**
	 * Sends a request and returns its reply.
	 *
	 * @param url the URL, may already have a query
	 * @param encodedParams the parameters already URL-encoded ("name=value&amp;..."), or null
	 * @param headers the request headers, or null
	 * @param method {@link #POST} or {@link #GET}
	 * @param expectedLength the expected length of the reply in bytes (the initial size of the buffer)
	 * @return the reply
	 * @throws RequestException if the service replies with an error status
	 * @throws IOException if the request fails
	 */
	public String requestString(String url, String encodedParams, Map<String, String> headers,
			int method, int expectedLength) throws IOException {
		boolean hasParams = (encodedParams != null) && !encodedParams.isEmpty();
		HttpRequest.BodyPublisher body;
		switch (method) {
		case GET:
			if (hasParams)
				url += (url.indexOf('?') < 0 ? '?' : '&') + encodedParams;
			body = null;
			break;
		case POST:
			body = hasParams ? HttpRequest.BodyPublishers.ofString(encodedParams, CHARSET)
					: HttpRequest.BodyPublishers.noBody();
			break;
		default:
			throw new IllegalArgumentException("Unknown request method " + method);
		}
		HttpRequest.Builder builder = newRequest(url, headers);
		if (body == null) {
			builder.GET();
		} else {
			if (hasParams && (headers == null || !containsHeader(headers, "Content-Type")))
				builder.header("Content-Type", "application/x-www-form-urlencoded;charset=" + ENCODING);
			builder.POST(body);
		}
		if (DEBUG)
			System.err.println((body == null ? "GET " : "POST ") + url + (body != null && hasParams ? "\n" + encodedParams : ""));
		return send(builder.build(), expectedLength);
	}

	/**
	 * Posts a JSON body and returns the reply.
	 *
	 * @param url the URL
	 * @param headers the request headers (with the content type), or null
	 * @param json the JSON body
	 * @return the reply
	 * @throws RequestException if the service replies with an error status
	 * @throws IOException if the request fails
	 */
	public String postRequestJSON(String url, Map<String, String> headers, String json) throws IOException {
		HttpRequest.Builder builder = newRequest(url, headers);
		if (headers == null || !containsHeader(headers, "Content-Type"))
			builder.header("Content-Type", "application/json;charset=" + ENCODING);
		builder.POST(HttpRequest.BodyPublishers.ofString(json, CHARSET));
		if (DEBUG)
			System.err.println("POST " + url + "\n" + json);
		return send(builder.build(), json.length());
	}

	/**
	 * Replaces the base URL of Google Translate by the one of the setting {@link #GOOGLE_TRANSLATE_URL_SETTING},
	 * and the one of Microsoft Translator by the one of {@link #MICROSOFT_TRANSLATOR_URL_SETTING}, when it is set.
	 *
	 * @param url the URL of a request
	 * @return the URL to request
	 */
	static String redirect(String url) {
		if (url.startsWith(GOOGLE_TRANSLATE_URL)) {
			int end = GOOGLE_TRANSLATE_URL.length();
			if (url.length() == end || url.charAt(end) == '/' || url.charAt(end) == '?') {
				String base = SystemConfig.getSetting(GOOGLE_TRANSLATE_URL_SETTING);
				if (base != null) {
					while (base.endsWith("/"))
						base = base.substring(0, base.length() - 1);
					return base + url.substring(end);
				}
			}
		}
		String base = SystemConfig.getSetting(MICROSOFT_TRANSLATOR_URL_SETTING);
		if (base != null && url.matches("https://api\\.cognitive\\.microsoft(translator)?\\.com/.*"))
			return base.replaceAll("/+$", "") + url.substring(url.indexOf('/', 8));
		return url;
	}

	private HttpRequest.Builder newRequest(String url, Map<String, String> headers) throws IOException {
		url = redirect(url);
		HttpRequest.Builder builder;
		try {
			builder = HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT);
		} catch (IllegalArgumentException x) {
			throw new RequestException("Invalid URL " + url, x);
		}
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet())
				builder.header(header.getKey(), header.getValue());
		}
		return builder;
	}

	private static boolean containsHeader(Map<String, String> headers, String name) {
		for (String key : headers.keySet()) {
			if (key.equalsIgnoreCase(name))
				return true;
		}
		return false;
	}

	private String send(HttpRequest request, int expectedLength) throws IOException {
		HttpResponse<InputStream> response;
		try {
			response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
		} catch (InterruptedException x) {
			Thread.currentThread().interrupt();
			InterruptedIOException iox = new InterruptedIOException("Request interrupted: " + request.uri());
			iox.initCause(x);
			throw iox;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.max(expectedLength, 64));
		try (InputStream in = response.body()) {
			in.transferTo(bytes);
		}
		String reply = bytes.toString(getCharset(response));
		int status = response.statusCode();
		if (DEBUG)
			System.err.println("Reply " + status + " from " + request.uri() + "\n" + reply);
		if (status < 200 || status >= 300)
			throw new RequestException("Request failed with status " + status + ": " + getErrorMessage(reply));
		return reply;
	}

	private static Charset getCharset(HttpResponse<?> response) {
		String contentType = response.headers().firstValue("Content-Type").orElse("");
		for (String part : contentType.split(";")) {
			part = part.trim();
			if (part.regionMatches(true, 0, "charset=", 0, 8)) {
				String name = part.substring(8).trim().replace("\"", "");
				try {
					return Charset.forName(name);
				} catch (IllegalCharsetNameException | UnsupportedCharsetException x) {
					break;
				}
			}
		}
		return CHARSET;
	}

	/**
	 * Gets the message of an error reply: "error.message" of a JSON reply (Google, Azure), else the reply.
	 */
	private static String getErrorMessage(String reply) {
		try {
			JSONObject error = new JSONObject(reply).optJSONObject("error");
			if (error != null) {
				String message = error.optString("message", null);
				if (message != null)
					return message;
			}
		} catch (JSONException x) {
			// not JSON
		}
		return reply.trim();
	}

	private static String encodeParameters(Map<String, String> params) {
		if (params == null || params.isEmpty())
			return null;
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (sb.length() > 0)
				sb.append('&');
			sb.append(URLEncoder.encode(param.getKey(), CHARSET)).append('=');
			if (param.getValue() != null)
				sb.append(URLEncoder.encode(param.getValue(), CHARSET));
		}
		return sb.toString();
	}
}
