package com.galvedor.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.galvedor.RunMode;
import com.galvedor.server.app.AppDefinition;
import com.galvedor.server.weblogos.WebLogo;
import com.galvedor.server.weblogos.WebLogoState;
import com.galvedor.server.weblogos.WebLogos;
import com.galvedor.server.webthumbs.WebThumbnail;
import com.galvedor.server.webthumbs.WebThumbnailState;
import com.galvedor.server.webthumbs.WebThumbs;

import stubs.webimages.WebImageStandIn;

/**
 * The thumbnails ({@link WebThumbs#requestWebThumbnail(String)}, from urlbox.io) and the logos
 * ({@link WebLogos#requestWebLogo(String)}, from Clearbit) of web sites, here from the local image stand-in that the
 * settings <code>iizi.urlbox.url</code> and <code>iizi.clearbit.url</code> point at. The image fetched is kept in the
 * server's file provider, from which the server, started again, serves it without a call.
 */
class WebImagesTest {

	private static final String KEY = "urlbox-key";

	@TempDir
	Path dir;

	private WebImageStandIn standIn;
	private JettyRunConfiguration server;

	@BeforeAll
	static void runAsServer() {
		synchronized (RunMode.class) {
			if (RunMode.getCurrent() == null) {
				RunMode.setRunMode(RunMode.SERVER);
			}
		}
	}

	@BeforeEach
	void startStandIn() throws Exception {
		standIn = new WebImageStandIn(KEY).start(0);
		System.setProperty("iizi." + WebThumbs.URLBOX_URL_SETTING, standIn.getBaseURL());
		System.setProperty("iizi." + WebLogos.CLEARBIT_URL_SETTING, standIn.getBaseURL());
	}

	@AfterEach
	void stop() {
		if (server != null) {
			server.dispose();
		}
		System.clearProperty("iizi." + WebThumbs.URLBOX_URL_SETTING);
		System.clearProperty("iizi." + WebLogos.CLEARBIT_URL_SETTING);
		standIn.stop();
	}

	/** Creates the server as JettyRunConfiguration.main does, with its file provider in the temporary folder. */
	private JettyRunConfiguration server(String urlboxKey) throws Exception {
		if (server != null) {
			server.dispose();
		}
		File config = Files.writeString(dir.resolve("config.iiziServer"), """
				<ServerSettings name="config">
					<StringProp name="fileProviderRoot" value="%s"/>
					<StringProp name="urlboxIOAPIKey" value="%s"/>
				</ServerSettings>
				""".formatted(dir.resolve("fileProvider"), urlboxKey)).toFile();
		return server = new JettyRunConfiguration(config, null, null, true, new AppDefinition[0], Map.of());
	}

	private static WebThumbnailState completed(WebThumbnail thumbnail) throws Exception {
		CompletableFuture<WebThumbnailState> done = new CompletableFuture<>();
		if (!thumbnail.addListener((t, state, x) -> done.complete(state))) {
			done.complete(thumbnail.getState());
		}
		return done.get(30, TimeUnit.SECONDS);
	}

	private static WebLogoState completed(WebLogo logo) throws Exception {
		CompletableFuture<WebLogoState> done = new CompletableFuture<>();
		if (!logo.addListener((l, state, x) -> done.complete(state))) {
			done.complete(logo.getState());
		}
		return done.get(30, TimeUnit.SECONDS);
	}

	/** Checks that a file is a PNG of a size in the colour of normelin.cloud */
	private static void assertImage(File file, int width, int height) throws Exception {
		BufferedImage image = ImageIO.read(file);
		assertEquals(width, image.getWidth());
		assertEquals(height, image.getHeight());
		assertEquals(WebImageStandIn.color("normelin.cloud").getRGB(), image.getRGB(width / 2, height / 2));
	}

	@Test
	void aThumbnailIsFetchedOnceAndThenServedFromTheFileProvider() throws Exception {
		WebThumbs thumbs = new WebThumbs(server(KEY));
		WebThumbnail thumbnail = thumbs.requestWebThumbnail("https://Normelin.cloud/icu/?lang=fr");
		assertEquals(WebThumbnailState.SUCCESS, completed(thumbnail));
		File file = thumbnail.getFile();
		assertEquals(new File(thumbs.getFileProvider().getRoot(), "website-normelin.cloud-thumbnail.png"), file);
		assertEquals(file.getName(), thumbnail.getWSFile().getFileName());
		// 1280 x 1024 at retina density
		assertImage(file, 2560, 2048);
		assertEquals(1, standIn.getImageCount());

		WebThumbnail cached = new WebThumbs(server(KEY)).requestWebThumbnail("normelin.cloud");
		assertEquals(WebThumbnailState.SUCCESS, cached.getState());
		assertEquals(file, cached.getFile());
		assertEquals(1, standIn.getImageCount());
	}

	@Test
	void aLogoIsFetchedOnceAndThenServedFromTheFileProvider() throws Exception {
		WebLogos logos = new WebLogos(server(KEY));
		WebLogo logo = logos.requestWebLogo("Crew <crew@Normelin.cloud>");
		assertEquals(WebLogoState.SUCCESS, completed(logo));
		File file = logo.getFile();
		assertEquals(new File(logos.getFileProvider().getRoot(), "website-normelin.cloud-logo.png"), file);
		assertEquals(file.getName(), logo.getWSFile().getFileName());
		assertImage(file, 128, 128);
		assertEquals(1, standIn.getImageCount());

		WebLogo cached = new WebLogos(server(KEY)).requestWebLogo("normelin.cloud");
		assertEquals(WebLogoState.SUCCESS, cached.getState());
		assertEquals(file, cached.getFile());
		assertEquals(1, standIn.getImageCount());
	}

	@Test
	void aWrongKeyGivesAnErrorAndASiteWithoutDomainIsRefused() throws Exception {
		// urlbox.io refuses the key, for the site and for its www. form
		WebThumbnail thumbnail = new WebThumbs(server("wrong-key")).requestWebThumbnail("normelin.cloud");
		assertEquals(WebThumbnailState.ERROR, completed(thumbnail));
		assertTrue(thumbnail.getException().getMessage().startsWith("Server returned HTTP response code: 401"),
				thumbnail.getException().getMessage());
		assertFalse(thumbnail.getFile().exists());

		MalformedURLException refused = assertThrows(MalformedURLException.class,
				() -> new WebLogos(server).requestWebLogo("crew@localhost"));
		assertEquals("Invalid site (localhost) for logos: crew@localhost", refused.getMessage());
		assertEquals(0, standIn.getImageCount());
	}
}
