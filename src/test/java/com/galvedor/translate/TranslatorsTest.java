package com.galvedor.translate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.galvedor.text.KString;
import com.galvedor.translate.google.GoogleTranslate;
import com.galvedor.translate.microsoft.AzureCognitiveServices;

import stubs.googletranslate.GoogleTranslateStandIn;

/**
 * Translation through the framework's two translators, as {@link ITranslator}s: Google Translate ({@link GoogleTranslate})
 * and Microsoft Translator ({@link AzureCognitiveServices}, which first asks its token service for an access token).
 * {@link TranslationEngine} sends their requests to the local stand-in that the settings
 * <code>iizi.googletranslate.url</code> and <code>iizi.microsofttranslator.url</code> point at. An HTML text is
 * translated with its tags kept, and its language, not given, is the one the service detected.
 */
class TranslatorsTest {

	private static final String KEY = "test-key";
	private static final String GOOGLE_URL_PROPERTY = "iizi." + TranslationEngine.GOOGLE_TRANSLATE_URL_SETTING;
	private static final String MICROSOFT_URL_PROPERTY = "iizi." + TranslationEngine.MICROSOFT_TRANSLATOR_URL_SETTING;

	private static GoogleTranslateStandIn standIn;

	@BeforeAll
	static void startStandIn() throws IOException {
		standIn = new GoogleTranslateStandIn(KEY).start(0);
		System.setProperty(GOOGLE_URL_PROPERTY, standIn.getBaseURL());
		System.setProperty(MICROSOFT_URL_PROPERTY, standIn.getMicrosoftBaseURL());
	}

	@AfterAll
	static void stopStandIn() {
		System.clearProperty(GOOGLE_URL_PROPERTY);
		System.clearProperty(MICROSOFT_URL_PROPERTY);
		standIn.stop();
	}

	private static AzureCognitiveServices microsoft(String subscriptionKey) {
		AzureCognitiveServices microsoft = new AzureCognitiveServices() {
		};
		microsoft.setSubscriptionKey(subscriptionKey);
		return microsoft;
	}

	@Test
	void bothTranslatorsTranslateAnHtmlNoteAndDetectItsLanguage() throws Exception {
		GoogleTranslate google = new GoogleTranslate() {
			{
				serverLockedIP_API_Key = KEY;
			}
		};
		KString note = new KString(KString.Type.HTML, "<b>The boat</b> is on the sea");
		for (ITranslator translator : new ITranslator[] { google, microsoft(KEY) }) {
			assertNull(translator.getReadyState());
			Translation translation = translator.translate(note, null, "fr");
			assertSame(translator, translation.translator);
			assertEquals("<b>Le bateau</b> est sur la mer", translation.translatedText, translator.getName());
			assertEquals("en", translation.sourceLang, translator.getName());
		}
	}

	@Test
	void aWrongSubscriptionKeyGetsNoToken() {
		RequestException refused = assertThrows(RequestException.class,
				() -> microsoft("wrong-key").translate(new KString(KString.Type.PLAIN, "The boat", false), "en", "fr"));
		assertEquals("Token Access request failed: Request failed with status 401: Access denied due to invalid subscription key.",
				refused.getMessage());
	}
}
