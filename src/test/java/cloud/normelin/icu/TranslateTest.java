package cloud.normelin.icu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.galvedor.translate.TranslationEngine;

import stubs.googletranslate.GoogleTranslateStandIn;

/**
 * Translation as the ICU app uses it (the translateToFrench and translateToEnglish actions of the log entry
 * notes): {@link Translate} hands the text to Google Translate, here the local stand-in that the setting
 * <code>iizi.googletranslate.url</code> points at, and gives null on every failure.
 * <p>
 * No test builds a server with a loaded app yet, so the API key comes from an override of
 * {@link Translate#getAPIKey()} instead of the app setting {@value Translate#API_KEY_SETTING}; the rest of
 * the path is the app's own.
 */
class TranslateTest {

	private static final String KEY = "test-key";
	private static final String URL_PROPERTY = "iizi." + TranslationEngine.GOOGLE_TRANSLATE_URL_SETTING;

	private static GoogleTranslateStandIn standIn;

	/** The ICU translator with a given API key, as the app setting would give it. */
	private static final class KeyedTranslate extends Translate {
		private final String key;

		KeyedTranslate(String key) {
			this.key = key;
		}

		@Override
		protected String getAPIKey() {
			return key;
		}
	}

	@BeforeAll
	static void startStandIn() throws IOException {
		standIn = new GoogleTranslateStandIn(KEY).start(0);
		System.setProperty(URL_PROPERTY, standIn.getBaseURL());
	}

	@AfterAll
	static void stopStandIn() {
		System.clearProperty(URL_PROPERTY);
		standIn.stop();
	}

	@Test
	void translatesNotesBetweenEnglishAndFrench() {
		Translate translate = new KeyedTranslate(KEY);
		assertEquals("L'équipe collecté plastique sur la plage aujourd'hui",
				translate.translate("The team collected plastic on the beach today", "en", "fr"));
		assertEquals("The boat is on the sea", translate.translate("Le bateau est sur la mer", "fr", "en"));
	}

	@Test
	void failuresGiveNull() throws IOException {
		// no app with the setting: nothing is sent
		assertNull(Translate.getInstance().translate("The boat", "en", "fr"));
		// the service refuses the key
		assertNull(new KeyedTranslate("wrong-key").translate("The boat", "en", "fr"));
		// the service is not there
		GoogleTranslateStandIn stopped = new GoogleTranslateStandIn(KEY).start(0);
		String stoppedURL = stopped.getBaseURL();
		stopped.stop();
		System.setProperty(URL_PROPERTY, stoppedURL);
		try {
			assertNull(new KeyedTranslate(KEY).translate("The boat", "en", "fr"));
		} finally {
			System.setProperty(URL_PROPERTY, standIn.getBaseURL());
		}
	}
}
