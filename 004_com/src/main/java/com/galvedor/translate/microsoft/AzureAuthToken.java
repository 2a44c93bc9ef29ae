/*
 * Fetches an Azure bearer token from the issueToken endpoint by sending the subscription key as a
 * header, and caches it so repeated calls reuse one token for eight minutes.
 */
package com.galvedor.translate.microsoft;

import com.galvedor.translate.TranslationEngine;

import java.io.IOException;
import java.util.HashMap;

public class AzureAuthToken {

	private final HashMap<String, String> headers = new HashMap<>();
	private String cachedToken;
	private long tokenIssuedAt;

	public AzureAuthToken(String subscriptionKey) {
		if ((subscriptionKey == null) || subscriptionKey.isEmpty())
			throw new IllegalArgumentException("Invalid Azure Cognitive Services Translator subscription key");
		headers.put("Accept", "application/jwt");
		headers.put("Ocp-Apim-Subscription-Key", subscriptionKey);
	}


	public String getAccessToken() throws IOException {
		// tokenIssuedAt starts at 0, so the first call always fetches; after that, a new token is
		// fetched once 8*60*1000 = 480000 ms have passed. If the request throws, neither field
		// changes and the next call retries.
		if (System.currentTimeMillis() - tokenIssuedAt >= 8*60*1000) {
			cachedToken = TranslationEngine.getInstance()
				.requestString("https://api.cognitive.microsoft.com/sts/v1.0/issueToken",
				(String)null, headers, 0, 999).trim();
			tokenIssuedAt = System.currentTimeMillis();
		}

		return cachedToken;
	}
}
