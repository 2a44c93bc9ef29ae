package com.galvedor.server.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.Utilities;

/**
 * Key agreement: two {@link DHKey} parties agree on an AES key from each other's public key and pass a
 * password encrypted with it, as the server and the client do for an app session (the server's public key sent in the
 * session transaction, the password back in a transaction) and for the development server's page (the server's public
 * key published, the password sent in Base64 with the client's public key). A public key longer than 64 hex digits is
 * refused.
 */
class DHKeyTest {

	/** The password as the client encodes it: between the first two tabs, the block filled with blanks */
	private static final byte[] PASSWORD_BLOCK = String.format("%-32s", "user\tpa55word\t").getBytes(StandardCharsets.UTF_8);

	private static ReadTransaction received(SendTransaction sent) {
		return ReadTransaction.from(sent.getData(), new HashMap<>()).readTransaction();
	}

	@Test
	void theAppSessionPasswordIsDecryptedByTheServer() throws Exception {
		assertEquals(32, PASSWORD_BLOCK.length);
		DHKey client = new DHKey();
		DHKey server = new DHKey(client.getServerPublicKey());

		SendTransaction session = new SendTransaction();
		server.appendServerPublicKey(session, false);
		client.assignClientPublicKey(Utilities.toHex(received(session).readBytes(32)));

		SendTransaction password = new SendTransaction();
		client.encrypt(PASSWORD_BLOCK, password);
		ReadTransaction in = received(password);
		byte[] encrypted = in.readBytes(in.readUnsigned());
		assertEquals(32, encrypted.length);
		assertEquals(new String(PASSWORD_BLOCK, StandardCharsets.UTF_8), new String(server.decryptBytes(encrypted), StandardCharsets.UTF_8));
	}

	@Test
	void thePagePasswordIsDecryptedWithTheClientsPublicKey() throws Exception {
		DHKey server = new DHKey();
		DHKey client = new DHKey();
		client.assignClientPublicKey(server.getServerPublicKey());
		String clientPublicKey = client.getServerPublicKey();
		assertEquals(64, clientPublicKey.length());

		SendTransaction sent = new SendTransaction();
		client.encrypt(PASSWORD_BLOCK, sent);
		ReadTransaction in = received(sent);
		String epw = Utilities.encodeBase64(in.readBytes(in.readUnsigned()));

		assertEquals(new String(PASSWORD_BLOCK, StandardCharsets.UTF_8), new String(server.decrypt(clientPublicKey, epw), StandardCharsets.UTF_8));
	}

	@Test
	void aPublicKeyOfMoreThan64HexDigitsIsRefused() {
		IllegalArgumentException refused = assertThrows(IllegalArgumentException.class, () -> new DHKey().assignClientPublicKey("A".repeat(65)));
		assertTrue(refused.getMessage().startsWith("Invalid public key length (1-64 hex digits): AAAA"), refused.getMessage());
	}
}
