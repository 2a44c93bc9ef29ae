package com.galvedor.prop;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The tool {@link SelectorExpression}: its main joins its arguments into a device selector expression and
 * prints it as parsed with the selector references it names, or the parser's error with a mark under its position.
 */
class SelectorExpressionTest {

	private static String main(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
		try {
			SelectorExpression.main(args);
		}
		finally {
			System.setOut(out);
		}
		return bytes.toString(StandardCharsets.UTF_8);
	}

	@Test
	void printsAValidExpressionAndItsReferences() {
		String out = main("{dev:'os-iOS'}", "&&", "!({lang:'fr'}", "||", "{sel:'phones'})");
		assertTrue(out.startsWith("Selector expression:\n[{dev:'os-iOS'} && !({lang:'fr'} || {sel:'phones'})]\n\nis valid:\n\n"
				+ "{ Dev: \"os-iOS\" } && ! ( { Lang: \"fr\" } || { Sel: \"phones\" } )\n\n"
				+ "References:\n - Selector \"phones\" [35]\n"), out);
		assertFalse(out.contains("is in error"), out);
	}

	@Test
	void printsEachNotOfADoubleNot() {
		String out = main("!!{sel:'phones'}");
		assertTrue(out.startsWith("Selector expression:\n[!!{sel:'phones'}]\n\nis valid:\n\n! ! { Sel: \"phones\" }\n\n"), out);
	}

	@Test
	void printsTheErrorOfAnInvalidExpression() {
		String out = main("{dev:'os-iOS'} & {dev:'os-Android'}");
		assertTrue(out.endsWith("References:\nSelector expression:\n[{dev:'os-iOS'} & {dev:'os-Android'}]\n\n"
				+ "is in error --> Expected operator &&\n\n---------------!\n"), out);
	}
}
