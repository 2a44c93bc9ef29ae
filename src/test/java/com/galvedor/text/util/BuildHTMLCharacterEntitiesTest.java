package com.galvedor.text.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.galvedor.MainRun;

import stubs.w3c.W3CStandIn;

/**
 * The generator of the HTML character entity table: {@link BuildHTMLCharacterEntities#main} run in a child
 * JVM from a working folder, with the W3C site's stand-in (stubs/w3c) as its HTTP proxy. It loads the three XHTML
 * entity files from http://www.w3.org/TR/xhtml1/DTD/, leaves out the entities in comments, and writes
 * ../HTMLCharacterEntities.java, a class that compiles and maps the names to their characters. When a file is
 * missing, it reports the error and writes nothing.
 */
class BuildHTMLCharacterEntitiesTest {

	private static final String DTD = "TR/xhtml1/DTD/";

	@TempDir
	Path temp;

	private W3CStandIn w3c;

	@BeforeEach
	void startW3C() throws IOException {
		Files.createDirectories(temp.resolve("w3c/" + DTD));
		Files.createDirectories(temp.resolve("build/work"));
		w3c = new W3CStandIn(temp.resolve("w3c")).start(0);
	}

	@AfterEach
	void stopW3C() {
		w3c.stop();
	}

	private void entities(String file, String text) throws IOException {
		Files.writeString(temp.resolve("w3c/" + DTD + file), text);
	}

	private MainRun main() throws IOException, InterruptedException {
		return MainRun.run(MainRun.command(List.of("-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + w3c.getPort()), BuildHTMLCharacterEntities.class)
				.directory(temp.resolve("build/work").toFile()));
	}

	@Test
	void theTableIsBuiltFromTheThreeEntityFiles() throws Exception {
		entities("xhtml-lat1.ent", """
				<!-- Portions (C) International Organization for Standardization 1986
				     Permission to copy in any form is granted.
				-->
				<!-- Character entity set. Typical invocation:
				    <!ENTITY % HTMLlat1 PUBLIC
				       "-//W3C//ENTITIES Latin 1 for XHTML//EN"
				       "http://www.w3.org/TR/xhtml1/DTD/xhtml-lat1.ent">
				    %HTMLlat1;
				-->

				<!ENTITY nbsp   "&#160;"> <!-- no-break space = non-breaking space,
				                                  U+00A0 ISOnum -->
				<!ENTITY eacute "&#233;"> <!-- latin small letter e with acute,
				                                  U+00E9 ISOlat1 -->
				""");
		entities("xhtml-symbol.ent", """
				<!-- Greek -->
				<!ENTITY alpha\t"&#945;"> <!-- greek small letter alpha, U+03B1 ISOgrk3 -->
				""");
		entities("xhtml-special.ent", """
				<!-- C0 Controls and Basic Latin -->
				<!ENTITY quot "&#34;"> <!--  quotation mark, U+0022 ISOnum -->
				<!ENTITY amp  "&#38;#38;"> <!--  ampersand, U+0026 ISOnum -->
				<!ENTITY lt   "&#38;#60;"> <!--  less-than sign, U+003C ISOnum -->
				<!-- <!ENTITY old "&#1;"> no longer used -->
				<!ENTITY euro "&#8364;"> <!--  euro sign, U+20AC NEW -->
				""");

		MainRun run = main();
		assertEquals(0, run.exitCode(), run.output());
		assertTrue(run.output().contains(" - loading http://www.w3.org/TR/xhtml1/DTD/xhtml-special.ent"), run.output());
		assertTrue(run.output().contains("    euro\t8364"), run.output());
		assertFalse(run.output().contains("ERROR"), run.output());

		Path source = temp.resolve("build/HTMLCharacterEntities.java");
		String java = Files.readString(source);
		assertTrue(java.contains("""
				    "nbsp"  , 160,
				    "eacute", 233,
				    "alpha" , 945,
				    "quot"  , 34,
				    "amp"   , 38,
				    "lt"    , 60,
				    "euro"  , 8364,
				    };
				"""), java);
		assertFalse(java.contains("HTMLlat1") || java.contains("\"old\""), java);

		Path classes = Files.createDirectories(temp.resolve("classes"));
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), source.toString()));
		try (URLClassLoader loader = new URLClassLoader(new URL[] { classes.toUri().toURL() }, ClassLoader.getPlatformClassLoader())) {
			Class<?> table = loader.loadClass("com.galvedor.text.HTMLCharacterEntities");
			Method getChar = table.getMethod("getChar", String.class);
			Method getString = table.getMethod("getString", char.class);
			assertEquals('\u00e9', getChar.invoke(null, "eacute"));
			assertEquals('&', getChar.invoke(null, "amp"));
			assertEquals('\0', getChar.invoke(null, "old"));
			assertEquals("euro", getString.invoke(null, '\u20ac'));
			assertNull(getString.invoke(null, 'x'));
		}
	}

	@Test
	void aMissingEntityFileIsReportedAndNothingIsWritten() throws Exception {
		entities("xhtml-lat1.ent", "<!ENTITY nbsp \"&#160;\">\n");
		entities("xhtml-special.ent", "<!ENTITY euro \"&#8364;\">\n");

		MainRun run = main();
		assertEquals(0, run.exitCode(), run.output());
		assertTrue(run.output().contains("    nbsp\t160"), run.output());
		assertTrue(run.output().contains("ERROR: java.io.FileNotFoundException: http://www.w3.org/TR/xhtml1/DTD/xhtml-symbol.ent"), run.output());
		assertFalse(run.output().contains("xhtml-special.ent"), run.output());
		assertFalse(Files.exists(temp.resolve("build/HTMLCharacterEntities.java")));
	}
}
