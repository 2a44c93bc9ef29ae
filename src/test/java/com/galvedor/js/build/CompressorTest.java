package com.galvedor.js.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The web client's compressors: {@link Compressor} runs the Closure Stylesheets and Closure Compiler jars
 * that the build puts in the class-path directory load, on files of a folder, and compresses HTML in process. A
 * stylesheet the compiler cannot parse fails the compression.
 */
class CompressorTest {

	@Test
	void stylesheetsScriptsAndHtmlAreCompressed(@TempDir Path directory) throws Exception {
		Files.writeString(directory.resolve("a.css"), "@def GAP 4px;\n.a {\n  margin: GAP;\n}\n");
		Files.writeString(directory.resolve("b.css"), ".b { color: #ff0000; }\n");
		Files.writeString(directory.resolve("app.js"), "function add(first, second) {\n  var total = first + second;\n  return total;\n}\nalert(add(1, 2));\n");
		Compressor compressor = Compressor.getInstance(directory.toFile());

		File css = compressor.invokeCSSCompressor(directory.resolve("a.css").toFile(), List.of("a.css", "b.css"));
		assertEquals(".a{margin:4px}.b{color:#f00}", Files.readString(css.toPath()).strip());

		// one script, named relative to the page's folder
		File js = compressor.invokeJSCompressor(directory.resolve("app.html").toFile(), List.of("app.js"), Compressor.Level.SIMPLE);
		assertEquals("function add(a,b){return a+b}alert(add(1,2));", Files.readString(js.toPath()).strip());

		assertEquals("<html><body><p>Hello <b>you</b></p></body></html>", Compressor.compressHTML("<html>\n  <body>\n    <p>Hello <b>you</b></p>\n  </body>\n</html>\n"));
	}

	@Test
	void aStylesheetThatDoesNotParseFails(@TempDir Path directory) throws Exception {
		Files.writeString(directory.resolve("bad.css"), ".a { color: red;\n");
		IOException failure = assertThrows(IOException.class,
				() -> Compressor.getInstance(directory.toFile()).invokeCSSCompressor(directory.resolve("bad.css").toFile(), directory.resolve("out.css").toFile()));
		assertTrue(failure.getMessage().startsWith("Failed CSS compression, return code"), failure.getMessage());
	}
}
