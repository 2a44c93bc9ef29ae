package com.galvedor.nio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;

/**
 * The binary frames of an end point: {@link DataPacket} compresses and scrambles what is sent, and the receiver
 * unscrambles it and inflates it when the high bit of its first byte flags it as compressed, as
 * {@code AbstractEndPoint} does.
 */
class DataPacketTest {

	/** A transaction as an end point sends it: its first byte (the big-endian size) has the high bit clear. */
	private static byte[] transaction(byte[] body) {
		byte[] data = new byte[body.length + 4];
		data[2] = (byte) (body.length >>> 8);
		data[3] = (byte) body.length;
		System.arraycopy(body, 0, data, 4, body.length);
		return data;
	}

	private static byte[] compressibleTransaction() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 50; i++)
			sb.append("{\"field\":").append(i).append(",\"value\":\"hello world\"}");
		return transaction(sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The sending side of AbstractEndPoint: compress when it pays, then scramble. */
	private static byte[] send(DataPacket packet, byte[] data) {
		byte[] compressed = DataPacket.compress(data, data.length);
		if (compressed != null)
			data = compressed;
		return packet.encrypt(data, data.length);
	}

	/** The receiving side of AbstractEndPoint: unscramble, then inflate a flagged packet. */
	private static byte[] receive(DataPacket packet, byte[] frame, int offset, int length) throws IOException {
		byte[] decrypted = packet.decrypt(frame, offset, length);
		if ((decrypted[0] & 0x80) != 0) {
			decrypted[0] &= 0x7f;
			decrypted = DataPacket.decompress(decrypted);
		}
		return decrypted;
	}

	@Test
	void compressedAndScrambledFramesComeBackAsSent() throws IOException {
		DataPacket sender = new DataPacket();
		DataPacket receiver = new DataPacket();
		byte[] data = compressibleTransaction();

		byte[] frame = send(sender, data);
		assertTrue(frame.length < data.length / 4, "compressed: " + frame.length + " of " + data.length);
		// the frame reaches the receiver within a larger buffer
		byte[] buffer = new byte[frame.length + 10];
		System.arraycopy(frame, 0, buffer, 7, frame.length);
		assertArrayEquals(data, receive(receiver, buffer, 7, frame.length));
		// every frame is scrambled on its own: a second one decodes the same
		assertArrayEquals(frame, send(sender, data));
		assertArrayEquals(data, receive(receiver, frame, 0, frame.length));
	}

	@Test
	void incompressibleFramesAreOnlyScrambled() throws IOException {
		byte[] body = new byte[300];
		new Random(42).nextBytes(body);
		byte[] data = transaction(body);
		assertNull(DataPacket.compress(data, data.length));

		DataPacket packet = new DataPacket();
		byte[] frame = send(packet, data);
		assertEquals(data.length, frame.length);
		assertFalse(Arrays.equals(data, frame), "the frame is scrambled");
		assertArrayEquals(data, receive(packet, frame, 0, frame.length));
	}

	@Test
	void corruptedCompressedFramesRaiseIOException() {
		DataPacket packet = new DataPacket();
		byte[] data = compressibleTransaction();
		byte[] frame = send(packet, data);
		byte[] compressed = DataPacket.compress(data, data.length);
		assertNotNull(compressed);

		// truncated in transit
		assertThrows(IOException.class, () -> receive(packet, frame, 0, frame.length - 3));
		// cut down to less than its header
		assertThrows(IOException.class, () -> receive(packet, frame, 0, 3));
		// the declared length (bytes 1-4) altered, up and down and beyond what deflate can reach
		for (int length : new int[] { data.length + 1, data.length - 1, Integer.MAX_VALUE }) {
			byte[] altered = frame.clone();
			for (int i = 1; i <= 4; i++)
				altered[i] ^= (byte) (compressed[i] ^ (length >>> (32 - 8 * i)));
			assertThrows(IOException.class, () -> receive(packet, altered, 0, altered.length), "length " + length);
		}
		// an unknown compression method
		byte[] method = frame.clone();
		method[0] ^= 0x01;
		assertThrows(IOException.class, () -> receive(packet, method, 0, method.length));
		// a deflate block of the reserved type 3
		byte[] block = frame.clone();
		block[5] ^= (byte) ((compressed[5] & 0x06) ^ 0x06);
		assertThrows(IOException.class, () -> receive(packet, block, 0, block.length));
	}
}
