package com.galvedor.js.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.galvedor.MainRun;

/**
 * The list of a theme's colors: {@link ListThemeColors#main} run in a child JVM on themes made in a
 * temporary folder (relative theme paths, as an absolute Unix path starts with the option prefix '/'). The LESS
 * compiler it runs is the Windows lessc (%APPDATA%\npm\lessc.cmd): without it a theme whose LESS files use its colors
 * ends at the compiler, after its copy with the identification colors is written; a script under that name stands in
 * for it, writing the <code>.l-css</code> that lessc writes for the copy. Wrong arguments end the tool with exit code 1.
 */
class ListThemeColorsTest {

	@TempDir
	Path temp;

	private MainRun main(String... args) throws Exception {
		ProcessBuilder command = MainRun.command(List.of("-Djava.io.tmpdir=" + Files.createDirectories(temp.resolve("tmp"))),
				ListThemeColors.class, args).directory(temp.toFile());
		command.environment().remove("APPDATA");
		if (Files.exists(temp.resolve("appdata\\npm\\lessc.cmd"))) {
			command.environment().put("APPDATA", temp.resolve("appdata").toString());
		}
		return MainRun.run(command);
	}

	private void write(String file, String text) throws IOException {
		Path path = temp.resolve(file);
		Files.createDirectories(path.getParent());
		Files.writeString(path, text);
	}

	/** Lists themes/light with a lessc that writes the given compiled CSS, a printf format */
	private MainRun listLight(String css) throws Exception {
		write("appdata\\npm\\lessc.cmd", "#!/bin/sh\nprintf '" + css + "' > \"$2\"\n");
		temp.resolve("appdata\\npm\\lessc.cmd").toFile().setExecutable(true);
		return main("-v", "themes/light");
	}

	@Test
	void aThemeUsingItsColorsInLessEndsAtTheMissingLessc() throws Exception {
		write("themes/light/variables.less", """
				// Light theme
				@primary: #336699;
				@shade: rgb(10,20,30);
				@glass: rgba(0, 0, 0, 0.5);
				@paper: white;
				@link: @primary;
				@font: Arial;
				""");
		write("themes/dark/variables.less", "@accent: #ff8800;\n@ground: black;\n");
		write("themes/dark/buttons.less", ".btn {\n  color: @accent;\n}\n");

		MainRun run = main("-v", "-l", "themes/light", "themes/dark");
		String out = run.output();
		assertEquals(1, run.exitCode(), out);
		assertTrue(out.contains("--- THEME light ---\n\nFound 5 colors.\n\n\nUnreferenced color names:\n - glass\n"), out);
		assertTrue(out.contains("Compile LESS files =\n  [themes/dark/buttons.less]"), out);
		assertTrue(out.contains("java.lang.InternalError: LESSC not found!"), out);
		assertFalse(out.contains("--- THEME dark ---"), out);

		// each theme's copy, its variables.less with the identification colors
		List<String> replaced = new ArrayList<>();
		try (Stream<Path> files = Files.walk(temp.resolve("tmp"))) {
			for (Path file : files.filter(f -> f.getFileName().toString().equals("variables.less")).toList()) {
				String text = Files.readString(file);
				if (text.contains("REPLACED")) {
					replaced.add(file.getParent().getFileName() + ":\n" + text);
				}
			}
		}
		replaced.sort(null);
		assertEquals(List.of("""
				dark:
				@accent: #0d110d; /* REPLACED */
				@ground: #111311; /* REPLACED */
				""", """
				light:
				// Light theme
				@primary: #0d110d; /* REPLACED */
				@shade: rgb(17, 19, 17); /* REPLACED */
				@glass: rgba(19, 23, 19, 0.1251091); /* REPLACED */
				@paper: #171d17; /* REPLACED */
				@link: #1d1f1d; /* REPLACED */
				@font: Arial;
				"""), replaced);
	}

	@Test
	void aThemeIsListedFromTheCompiledCopyByItsIdentificationColors() throws Exception {
		write("themes/light/variables.less", "@primary: #336699;\n@shade: rgb(10,20,30);\n@glass: rgba(0, 0, 0, 0.5);\n");
		write("themes/light/light.less", ".button {\n  color: @primary;\n  background: @shade;\n}\n"
				+ ".title {\n  border-color: @primary;\n  box-shadow: 0 0 2px @glass;\n}\n");
		// what lessc writes for light.less with the copy's identification colors, rgb() as hex
		MainRun run = listLight(".button {\\n  color: #0d110d;\\n  background: #111311;\\n}\\n.title {\\n  border-color: #0d110d;\\n  box-shadow: 0 0 2px rgba(19, 23, 19, 0.1251091);\\n}\\n");
		String out = run.output();
		assertEquals(0, run.exitCode(), out);
		assertTrue(out.contains("[light/light.l-css:6]: color definition found in class [.title]"), out);
		assertTrue(out.contains("/* COLOR: \"primary\" */\n.button,\n.title {\n  #336699\n}"), out);
		assertTrue(out.contains("/* COLOR: \"shade\" */\n.button {\n  rgb(10,20,30)\n}"), out);
		assertTrue(out.contains("/* COLOR: \"glass\" */\n.title {\n  rgba(0, 0, 0, 0.5)\n}"), out);
	}

	@Test
	void colorsAfterCommentsInSelectorListsAndSeveralOnALineAreAllListed() throws Exception {
		write("themes/light/variables.less", "@primary: #336699;\n@shade: rgb(10,20,30);\n@glass: rgba(0, 0, 0, 0.5);\n");
		write("themes/light/light.less", ".button {\n  color: @primary;\n  background: @shade;\n  box-shadow: 0 0 2px @glass;\n}\n");
		// a comment closed at the start of a line, a selector list over two lines, a comment after a color, an rgb()
		// before a hex color and two hex colors on a line
		MainRun run = listLight("/* compiled\\n*/\\n.button,\\n.link {\\n  color: #0d110d; /* primary */\\n}\\n.title {\\n  border-color: rgb(17, 19, 17) #0d110d;\\n}\\n"
				+ ".frame {\\n  border-color: #0d110d #111311;\\n  box-shadow: 0 0 2px rgba(19, 23, 19, 0.1251091);\\n}\\n");
		String out = run.output();
		assertEquals(0, run.exitCode(), out);
		assertTrue(out.contains("/* COLOR: \"primary\" */\n.button,\n.link,\n.title,\n.frame {\n  #336699\n}"), out);
		assertTrue(out.contains("/* COLOR: \"shade\" */\n.title,\n.frame {\n  rgb(10,20,30)\n}"), out);
		assertTrue(out.contains("/* COLOR: \"glass\" */\n.frame {\n  rgba(0, 0, 0, 0.5)\n}"), out);
	}

	@Test
	void wrongArgumentsEndTheTool() throws Exception {
		MainRun unknown = main("-v", "-x", "themes/light");
		assertEquals(1, unknown.exitCode());
		assertEquals("Unknown option '-x'", unknown.output().trim());

		MainRun noTheme = main("-v");
		assertEquals(1, noTheme.exitCode());
		assertEquals("No directories specified to process", noTheme.output().trim());
	}
}
