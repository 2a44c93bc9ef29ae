package com.galvedor.jetty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Proxy;
import java.net.InetAddress;

import jakarta.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

/**
 * The pure helpers of {@link WSHelper} that a server start relies on without Jetty running: the check of the
 * <code>-extserverurl</code> option, the external base URL given to OAuth, and the domain read from the Host header
 * that WebSocket upgrades are checked against.
 */
class WSHelperTest {

	@Test
	void externalServerUrlAcceptsSchemeHostAndOtherPortsOnly() {
		assertNull(WSHelper.validateExternalHostName("https://iizi.example.com"));
		assertNull(WSHelper.validateExternalHostName("http://127.0.0.1:8080"));
		assertNull(WSHelper.validateExternalHostName("https://iizi.example.com:8443"));
		assertNull(WSHelper.validateExternalHostName(""));

		assertEquals("External host URL must specify http:// or https://",
				WSHelper.validateExternalHostName("ftp://iizi.example.com"));
		assertEquals("External host URL should not specify port 80 for http://",
				WSHelper.validateExternalHostName("http://iizi.example.com:80"));
		assertEquals("External host URL should not specify port 443 for https://",
				WSHelper.validateExternalHostName("https://iizi.example.com:443"));
		assertEquals("External host URL should not specify a path",
				WSHelper.validateExternalHostName("https://iizi.example.com/"));
		assertEquals("External host URL should not specify a query",
				WSHelper.validateExternalHostName("https://iizi.example.com?x=1"));
		assertEquals("External host URL is a malformed URL: http://iizi example.com",
				WSHelper.validateExternalHostName("http://iizi example.com"));
		assertEquals("External host URL is a malformed URL: localhost:8080",
				WSHelper.validateExternalHostName("localhost:8080"));
	}

	@Test
	void externalServerUrlWithoutSchemeIsRefusedWithAReason() {
		// JettyRunConfiguration turns the reason into the option error; a bare host must not escape as an exception
		assertEquals("External host URL is a malformed URL: iizi.example.com",
				WSHelper.validateExternalHostName("iizi.example.com"));
	}

	@Test
	void externalBaseServerUrlIsBuiltFromTheBoundPorts() throws Exception {
		String host = InetAddress.getByName("127.0.0.1").getCanonicalHostName();
		assertEquals("https://ext.example.com", WSHelper.getExternalBaseServerURL("https://ext.example.com", "127.0.0.1", 8080, 8443, false));
		assertEquals("https://" + host + ":8443", WSHelper.getExternalBaseServerURL(null, "127.0.0.1", 8080, 8443, false));
		assertEquals("https://" + host, WSHelper.getExternalBaseServerURL("", "127.0.0.1", 8080, 443, false));
		assertEquals("http://" + host + ":8080", WSHelper.getExternalBaseServerURL(null, "127.0.0.1", 8080, 0, false));
		assertEquals("http://" + host, WSHelper.getExternalBaseServerURL(null, "127.0.0.1", 80, 0, false));
		assertEquals("https://" + host, WSHelper.getExternalBaseServerURL(null, "127.0.0.1", 8080, 0, true));
	}

	private static HttpServletRequest request(String hostHeader) {
		return (HttpServletRequest) Proxy.newProxyInstance(WSHelperTest.class.getClassLoader(),
				new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> switch (method.getName()) {
					case "getHeader" -> "host".equals(args[0]) ? hostHeader : null;
					case "getServerName" -> "server.local";
					default -> throw new UnsupportedOperationException(method.getName());
				});
	}

	@Test
	void hostHeaderDomainDropsThePortOnly() {
		assertEquals("iizi.example.com", WSHelper.getDomainFromHostHeader(request("iizi.example.com:8443")));
		assertEquals("iizi.example.com", WSHelper.getDomainFromHostHeader(request("iizi.example.com")));
		assertEquals("server.local", WSHelper.getDomainFromHostHeader(request(null)));
		assertEquals("[::1]", WSHelper.getDomainFromHostHeader(request("[::1]:8443")));
		assertEquals("[::1]", WSHelper.getDomainFromHostHeader(request("[::1]")));
	}
}
