package com.galvedor.selector;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.galvedor.prop.Atom;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.Selector;
import com.galvedor.prop.SelectorExpression;

/**
 * Device and user-agent matching: what {@link DeviceMatch} says a real desktop and a real phone user agent
 * match, and the selector expressions ({@link SelectorExpression}) that pick one client and not the other.
 */
class DeviceMatchTest {

	private static final String DESKTOP = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
			+ "(KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";
	private static final String PHONE = "Mozilla/5.0 (iPhone; CPU iPhone OS 17_1 like Mac OS X) AppleWebKit/605.1.15 "
			+ "(KHTML, like Gecko) Version/17.1 Mobile/15E148 Safari/604.1";

	private static EnvProps client(String userAgent) throws Exception {
		EnvProps env = new EnvProps(Atom.CLIENT);
		env.getClientEnv().put("navigator.userAgent", userAgent);
		return env;
	}

	/** The ids listed under a heading of the {@link DeviceMatch#getSelectorMatch} report. */
	private static List<String> section(String report, String heading) {
		int start = report.indexOf(heading + "\n");
		assertTrue(start >= 0, heading + " missing in:\n" + report);
		String rest = report.substring(start + heading.length() + 1);
		int end = rest.indexOf("\n\n");
		return Arrays.stream((end < 0 ? rest : rest.substring(0, end)).split("\n"))
				.map(line -> line.replace("\u00a0-\u00a0", "")).toList();
	}

	@Test
	void desktopAndPhoneUserAgentsMatchTheirDeviceOsAndBrowser() {
		String desktop = DeviceMatch.getSelectorMatch(DESKTOP);
		List<String> matching = section(desktop, "Matching:");
		assertTrue(matching.containsAll(List.of("dev-isDesktop", "dev-isBrowser", "os-Windows", "cap-mouse")), desktop);
		assertTrue(section(desktop, "Not matching:").containsAll(
				List.of("dev-isSmartphone", "dev-isMobile", "dev-isTablet", "os-iOS", "os-Android", "cap-phone")), desktop);
		assertTrue(desktop.contains("\nOS: Windows 10") && desktop.contains("\nClient: Chrome 120"), desktop);
		assertFalse(desktop.contains("Failed:"), desktop);

		String phone = DeviceMatch.getSelectorMatch(PHONE);
		assertTrue(section(phone, "Matching:").containsAll(
				List.of("dev-isSmartphone", "dev-isMobile", "dev-usesMobileBrowser", "os-iOS", "cap-phone")), phone);
		assertTrue(section(phone, "Not matching:").containsAll(
				List.of("dev-isDesktop", "dev-isTablet", "os-Windows", "os-macOS", "os-Android", "cap-mouse")), phone);
		assertTrue(phone.contains("\nOS: iOS 17.1") && phone.contains("\nType: smartphone") && phone.contains("\nBrand: Apple"), phone);
		assertFalse(phone.contains("Failed:"), phone);
	}

	@Test
	void selectorExpressionSelectsThePhoneAndNotTheDesktop() throws Exception {
		SelectorExpression expression = new SelectorExpression(
				"( {dev:'os-iOS'} || {Dev:\"os-Android\"} ) && !{dev:'dev-isDesktop'} && {wc: navigator.userAgent: '*Mobile*'}");
		assertTrue(expression.parse(), expression.getError());
		assertNull(expression.getError());
		assertEquals(-1, expression.getErrorPosition());
		assertEquals("( { Dev: \"os-iOS\" } || { Dev: \"os-Android\" } ) && ! { Dev: \"dev-isDesktop\" } && "
				+ "{ WC: navigator.userAgent: \"*Mobile*\" }", expression.getExpression());

		Selector selector = new Selector(Atom.SYSTEM);
		assertTrue(expression.isSelected(selector, client(PHONE)));
		assertFalse(expression.isSelected(selector, client(DESKTOP)));
		// && binds before ||: the desktop is selected by the right side alone
		SelectorExpression either = new SelectorExpression("{dev:'os-iOS'} && {dev:'cap-phone'} || {dev:'dev-isDesktop'}");
		assertTrue(either.parse(), either.getError());
		assertTrue(either.isSelected(selector, client(DESKTOP)));

		SelectorExpression desktopOnly = new SelectorExpression("{regexp: navigator.userAgent: '.*Windows NT 1\\d\\.0.*'}");
		assertTrue(desktopOnly.parse(), desktopOnly.getError());
		assertTrue(desktopOnly.isSelected(selector, client(DESKTOP)));
		assertFalse(desktopOnly.isSelected(selector, client(PHONE)));

		// An unknown device id parses but never selects
		SelectorExpression unknown = new SelectorExpression("{dev:'dev-isToaster'}");
		assertTrue(unknown.parse());
		assertFalse(DeviceMatch.exists("dev-isToaster"));
		assertFalse(unknown.isSelected(selector, client(PHONE)));
	}

	@Test
	void referencesAreListedLastFirst() {
		SelectorExpression expression = new SelectorExpression("{sel:'phones'} || {java:'com.example.Tablets'}");
		assertTrue(expression.parse(), expression.getError());
		String[] listed = Arrays.stream(expression.getReferences()).map(Object::toString).toArray(String[]::new);
		assertArrayEquals(new String[] {"Class \"com.example.Tablets\" [18]", "Selector \"phones\" [0]"}, listed);
	}

	@Test
	void invalidExpressionsGiveTheParserErrorAndItsPosition() {
		assertError("{dev:'os-iOS'} & {dev:'os-Android'}", "Expected operator &&", 15);
		assertError("{device:'os-iOS'}", "Unknown built-in function: 'device'", 1);
		assertError("({dev:'os-iOS'}", "Unexpected end of string: expected closed parenthesis", 15);
		assertError("{dev:'os-iOS'})", "Unbalanced closing parenthesis", 14);
		assertError("{dev:''}", "Device string is empty", 5);
		assertError("{dev:'os-iOS}", "Unexpected end of string: expected ending single quote", 5);
		assertError("{regexp: navigator.userAgent: 'a(b'}", "Regular Expression error: Unclosed group", 33);
	}

	private static void assertError(String text, String message, int position) {
		SelectorExpression expression = new SelectorExpression(text);
		assertFalse(expression.parse(), text);
		assertEquals(message, expression.getError(), text);
		assertEquals(position, expression.getErrorPosition(), text);
		assertEquals(text, expression.getExpression());
	}
}
