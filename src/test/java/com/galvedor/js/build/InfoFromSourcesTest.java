package com.galvedor.js.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.galvedor.MainRun;

/**
 * The tool {@link InfoFromSources} (<code>[-debug] -sources file</code>): the JavaScript, AMD and CSS includes and
 * the <code>[SETTING-x]</code> lines it gathers from an HTML source; its main, run in a child JVM as its users run it,
 * prints them with <code>-debug</code> and ends with exit code 0, 5 on a missing file and 9 on a wrong argument.
 */
class InfoFromSourcesTest {

	private static final String PAGE = """
			<html><head>
			<!-- [SETTING-installDir] = "/usr/share/mxserver/" -->
			<link rel="stylesheet" href="css/app.css">
			<link rel="icon" href="favicon.ico">
			<link rel="stylesheet" href="css/debug.css" skipcompress>
			<script src="js/lib.js"></script>
			<script type="text/javascript" src='js/app.js'></script>
			<script src="js/dev.js" skipcompress></script>
			<!-- [SKIP-build-BEGIN] -->
			<script src="js/devonly.js"></script>
			<link rel="stylesheet" href="css/devonly.css">
			<!-- [SKIP-build-END] -->
			<!-- [TRANSFORM-AMD] -->
			<script src="amd/module.js"></script>
			<script src="amd/module.js"></script>
			<!-- [TRANSFORM-AMD] -->
			<script src=
			"js/nextline.js"></script>
			<script src="js/last.js"></script>
			</head></html>
			""";

	private static void parse(String html, List<String> js, List<String> amd, List<String> css, Map<String, String> settings)
			throws Exception {
		InfoFromSources.getInstance().getSources("page.html", new BufferedReader(new StringReader(html)), js, amd, css, settings);
	}

	private static MainRun main(String... args) throws Exception {
		return MainRun.run(InfoFromSources.class, args);
	}

	@Test
	void mainPrintsTheIncludesWithDebug(@TempDir Path dir) throws Exception {
		Path html = dir.resolve("page.html");
		Files.writeString(html, PAGE);

		MainRun run = main("-debug", "-sources", html.toString());

		assertEquals(0, run.exitCode(), run.output());
		assertTrue(run.output().contains("\nParsing HTML file \"" + html + "\" for JavaScript and CSS sources\n\n"
				+ " - AMD : amd/module.js\n\n - CSS: css/app.css\n\n - CSS: css/debug.css ==> *** skipped ***\n\n"
				+ " - JS : js/lib.js\n - JS : js/app.js\n - JS : js/last.js\n\n - JS : js/dev.js ==> *** skipped ***\n\n"), run.output());
	}

	@Test
	void mainListsIncludesWhoseSkipcompressStandsFirst(@TempDir Path dir) throws Exception {
		Path html = dir.resolve("page.html");
		Files.writeString(html, "<link skipcompress rel=\"stylesheet\" href=\"css/first.css\">\n"
				+ "<script skipcompress src=\"js/first.js\"></script>\n");

		MainRun run = main("-debug", "-sources", html.toString());

		assertEquals(0, run.exitCode(), run.output());
		assertTrue(run.output().contains(" - CSS: css/first.css ==> *** skipped ***"), run.output());
		assertTrue(run.output().contains(" - JS : js/first.js ==> *** skipped ***"), run.output());
	}

	@Test
	void mainEndsWith5OnAMissingFileAnd9OnAWrongArgument(@TempDir Path dir) throws Exception {
		Path missing = dir.resolve("missing.html");
		MainRun run = main("-sources", missing.toString());
		assertEquals(5, run.exitCode(), run.output());
		assertTrue(run.output().contains("java.io.FileNotFoundException: " + missing), run.output());

		run = main("-sources", missing.toString(), "other.html");
		assertEquals(9, run.exitCode(), run.output());
		assertTrue(run.output().contains("syntax: [-debug] -op file, where 'op' is -sources"), run.output());
	}

	@Test
	void gathersTheIncludesOfAnHtmlFile(@TempDir Path dir) throws Exception {
		Path html = dir.resolve("page.html");
		Files.writeString(html, PAGE);
		List<String> js = new ArrayList<>(List.of("js/before.js"));
		List<String> amd = new ArrayList<>();
		List<String> css = new ArrayList<>();

		InfoFromSources.getInstance().getSources(html.toString(), js, amd, css);

		assertEquals(List.of("js/before.js", "js/lib.js", "js/app.js", "js/last.js"), js);
		assertEquals(List.of("amd/module.js"), amd);
		assertEquals(List.of("css/app.css"), css);
	}

	@Test
	void collectsSettingLines() throws Exception {
		Map<String, String> settings = new LinkedHashMap<>();
		List<String> js = new ArrayList<>();

		parse(PAGE, js, new ArrayList<>(), new ArrayList<>(), settings);

		assertEquals(1, settings.size());
		Map.Entry<String, String> setting = settings.entrySet().iterator().next();
		assertTrue(setting.getKey().startsWith("installDir"), setting.getKey());
		assertEquals("/usr/share/mxserver/", setting.getValue());
		assertEquals(List.of("js/lib.js", "js/app.js", "js/last.js"), js);
	}

	@Test
	void rejectsBrokenSources() {
		String twice = "<script src=\"js/a.js\"></script>\n<script src=\"js/a.js\"></script>\n";
		assertThrows(InternalError.class, () -> parse(twice, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), null));

		String skippedAmd = "<!-- [TRANSFORM-AMD] -->\n<script src=\"amd/a.js\" skipcompress></script>\n";
		assertThrows(InternalError.class, () -> parse(skippedAmd, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), null));

		String unclosed = "<script src=\"js/a.js></script>\n";
		assertThrows(ParseException.class, () -> parse(unclosed, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), null));

		String noEquals = "<!-- [SETTING-installDir] \"/usr\" -->\n";
		assertThrows(ParseException.class,
				() -> parse(noEquals, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new LinkedHashMap<>()));
	}
}
