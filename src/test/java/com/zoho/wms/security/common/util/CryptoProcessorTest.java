/*
 * Exercises CryptoProcessor through a subclass against two RSA key pairs that are made once for
 * the class. Each test seals with the api processor and then opens, carries, transforms or tampers
 * with the result, checking the text or the WMS_SEC code thrown. Both processors share one
 * RecordingStats, so the tests also assert the exact sequence of stats lines: in transform, api
 * logs process lines and cluster logs apiserver lines.
 */
package com.zoho.wms.security.common.util;

import static org.junit.jupiter.api.Assertions.*;

import com.zoho.wms.security.common.algorithm.AES;
import com.zoho.wms.security.common.algorithm.CryptoAlgorithm;
import com.zoho.wms.security.common.exception.WMSSecurityException;
import com.zoho.wms.security.common.stats.WMSSecurityStats;
import com.zoho.wms.security.common.util.AlgorithmType.WMSAlgorithm;

import java.nio.BufferUnderflowException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.crypto.SecretKey;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * JUnit builds a new instance for each test, so stats starts empty every time.
 */
class CryptoProcessorTest {

	/** Records each stats call as one line. */
	static class RecordingStats extends WMSSecurityStats {
		final List<String> calls = new ArrayList<>();
		public void addProcessStats(String remoteCluster, String method, String algorithm, String status, long payLoadLength, long encPayloadLength, long timeTaken) {
			calls.add("process " + method + " " + algorithm + " " + status);
		}
		public void addErrorStats(String method, String errorCode, String msg) {
			calls.add("error " + method + " " + errorCode);
		}
		public void addApiServerProcessStats(String api, String cluster, String dc, String method, String algorithm, String status, long payLoadLength, long encPayloadLength, long timeTaken) {
			calls.add("apiserver " + method + " " + algorithm + " " + status);
		}
	}

	/** A caller's processor: encrypt and decrypt are protected. */
	static class Processor extends CryptoProcessor {
		Processor(ApiName.Api api, RecordingStats stats) {
			super(api, stats);
		}
		Processor(RecordingStats stats) {
			super("cluster", "dc", stats);
		}
	}

	/**
	 * holder is the intended reader, and other is either a wrong key or a second reader.
	 */
	static KeyPair holder, other;
	final RecordingStats stats = new RecordingStats();
	final Processor api = new Processor(ApiName.Api.WMSAPI, stats);
	final Processor cluster = new Processor(stats);

	@BeforeAll
	static void keys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		holder = generator.generateKeyPair();
		other = generator.generateKeyPair();
	}

	WMSSecureMessage seal(WMSAlgorithm algorithm, String entityID) throws Exception {
		return api.encrypt("hello", entityID, algorithm, 1, holder.getPublic(), null);
	}

	static void refused(String code, Executable call) {
		assertEquals(code, assertThrows(WMSSecurityException.class, call).getErrorCode());
	}

	@Test
	void sealsAndOpensWithEachAlgorithm() throws Exception {
		for (WMSAlgorithm algorithm : WMSAlgorithm.values()) {
			for (String entityID : new String[] {"e1", null}) {
				// Each algorithm must round-trip both with an entity ID and without one.
				WMSSecureMessage wsm = api.encrypt("hello".getBytes(StandardCharsets.UTF_8), entityID, algorithm, 1, holder.getPublic(), null);
				assertEquals("hello", api.decrypt(wsm, entityID, holder.getPrivate()), algorithm + " " + entityID);
			}
		}
		// The clear key of PAYLOAD_ALONE_ENCRYPTION is key + IV encoded with the entity ID.
		WMSSecureMessage wsm = seal(WMSAlgorithm.PAYLOAD_ALONE_ENCRYPTION, "e1");
		byte[] keyIV = CryptoProcessor.xorWithKey(wsm.getSecKey(), "e1".getBytes(StandardCharsets.UTF_8));
		// The 44 clear bytes split into a 32-byte AES-256 key and a 12-byte GCM IV, and they open
		// the payload directly with no RSA step.
		assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), AES.decrypt(Arrays.copyOf(keyIV, 32), Arrays.copyOfRange(keyIV, 32, 44), "GCM", wsm.getPayLoadData()));
		assertFalse(wsm.getProperties().getProperty(AlgorithmProperties.Property.isSecKeyEncrypted));
		assertTrue(seal(WMSAlgorithm.DEFAULT_PAYLOAD_ENCRYPTION, "e1").getProperties().getProperty(AlgorithmProperties.Property.isSecKeyEncrypted));
	}

	@Test
	void decryptRefusals() throws Exception {
		// A null message gives 301, and a DEFAULT message opened with no entity ID gives 202.
		refused("WMS_SEC_301", () -> api.decrypt(null, "e1", holder.getPrivate()));
		refused("WMS_SEC_202", () -> api.decrypt(seal(WMSAlgorithm.DEFAULT_PAYLOAD_ENCRYPTION, "e1"), null, holder.getPrivate()));
		WMSSecureMessage wsm = seal(WMSAlgorithm.DEFAULT_PAYLOAD_ENCRYPTION, "e1");
		// Flipping one ciphertext bit makes the GCM tag check fail (206), while a wrong private
		// key fails inside RSA.decrypt (204).
		wsm.getPayLoadData()[0] ^= 1;
		refused("WMS_SEC_206", () -> api.decrypt(wsm, "e1", holder.getPrivate()));
		refused("WMS_SEC_204", () -> api.decrypt(seal(WMSAlgorithm.DEFAULT_PAYLOAD_ENCRYPTION, "e1"), "e1", other.getPrivate()));
	}

	@Test
	void carriesMessageWithHeaders() throws Exception {
		Hashtable<String, Object> headers = new Hashtable<>();
		headers.put(WMSSecurityConstants.Headers.PRD, "prd");
		WMSSecureMessage wsm = api.encrypt("hello", "e1", WMSAlgorithm.DEFAULT_PAYLOAD_ENCRYPTION, 1, holder.getPublic(), headers);
		WMSSecureMessage fromString = new WMSSecureMessage(wsm.toString());
		// toString and getBytes are two wire forms, and both must keep the payload and a headers
		// table equal to the one sealed.
		WMSSecureMessage fromBytes = new WMSSecureMessage(wsm.getBytes());
		assertEquals("hello", api.decrypt(fromString, "e1", holder.getPrivate()));
		assertEquals("hello", api.decrypt(fromBytes, "e1", holder.getPrivate()));
		assertEquals("prd", fromString.getHeader(WMSSecurityConstants.Headers.PRD));
		assertTrue(fromBytes.containsHeader(WMSSecurityConstants.Headers.PRD));
		assertEquals(headers, fromBytes.getHeaders());
		// A message sealed with null headers has no PRD header after parsing.
		assertFalse(new WMSSecureMessage(seal(WMSAlgorithm.NO_ENCRYPTION, null).getBytes()).containsHeader(WMSSecurityConstants.Headers.PRD));

		byte[] corrupt = wsm.getBytes().clone();
		// Overwriting byte 6 makes parsing read past the end of the buffer, so a raw
		// BufferUnderflowException escapes instead of a WMSSecurityException.
		corrupt[6] = 0x7f;
		assertThrows(BufferUnderflowException.class, () -> new WMSSecureMessage(corrupt));
	}

	@Test
	void transformsToAnotherHolderAndRecordsStats() throws Exception {
		WMSSecureMessage wsm = seal(WMSAlgorithm.DEFAULT_PAYLOAD_ENCRYPTION, "e1");
		// Transforming with the private key yields a message that opens with no entity or key.
		// Transforming that message with a public key seals it again for e2.
		WMSSecureMessage clear = api.transform(wsm, "e1", holder.getPrivate());
		WMSSecureMessage rekeyed = api.transform(clear, "e2", other.getPublic());
		assertEquals("hello", api.decrypt(rekeyed, "e2", other.getPrivate()));
		// The messages transformed keep their own flags and can still be opened.
		assertEquals("hello", api.decrypt(wsm, "e1", holder.getPrivate()));
		assertEquals("hello", api.decrypt(clear, null, null));
		// Decode is logged for the private-key transform and encode for the public-key one.
		assertEquals(List.of("process transform WMSSecureMessage-decode SUCCESS", "process transform WMSSecureMessage-encode SUCCESS"), stats.calls);

		stats.calls.clear();
		cluster.transform(clear, "e2", other.getPublic());
		assertEquals(List.of("apiserver transform WMSSecureMessage-encode SUCCESS"), stats.calls);
	}

	@Test
	void transformRefusalsRecordErrors() throws Exception {
		// Cluster refuses a DEFAULT message sealed with no entity ID (305) and a PAYLOAD_ALONE
		// message sealed with one (303). An api transform with a private key refuses a
		// PAYLOAD_ALONE message sealed with no entity ID (306).
		refused("WMS_SEC_305", () -> cluster.transform(seal(WMSAlgorithm.DEFAULT_PAYLOAD_ENCRYPTION, null), "e1", other.getPublic()));
		refused("WMS_SEC_303", () -> cluster.transform(seal(WMSAlgorithm.PAYLOAD_ALONE_ENCRYPTION, "e1"), "e1", other.getPublic()));
		refused("WMS_SEC_306", () -> api.transform(seal(WMSAlgorithm.PAYLOAD_ALONE_ENCRYPTION, null), "e1", holder.getPrivate()));
		// Each refusal logs its error line before its FAILURE line.
		assertEquals(List.of("error transform WMS_SEC_305", "apiserver transform WMSSecureMessage-encode FAILURE",
				"error transform WMS_SEC_303", "apiserver transform WMSSecureMessage-encode FAILURE",
				"error transform WMS_SEC_306", "process transform WMSSecureMessage-decode FAILURE"), stats.calls);
	}

	@Test
	void groupMessageReachesEachMember() throws Exception {
		// The group is built from one member, extended with a second, and parsed from its string
		// form.
		WMSSecureGroupMsg built = new WMSSecureGroupMsg(seal(WMSAlgorithm.PAYLOAD_ALONE_ENCRYPTION, null), "a");
		built.addEntityID(List.of("b"));
		WMSSecureGroupMsg group = new WMSSecureGroupMsg(built.toString());
		assertEquals("hello", api.decrypt(cluster.transform(group, "a", holder.getPublic()), "a", holder.getPrivate()));
		assertEquals("hello", api.decrypt(cluster.transform(group, "b", other.getPublic()), "b", other.getPrivate()));
		assertEquals(List.of("apiserver transform WMSSecureGroupMsg-encode SUCCESS", "apiserver transform WMSSecureGroupMsg-encode SUCCESS"), stats.calls);

		WMSSecureGroupMsg sealed = new WMSSecureGroupMsg(seal(WMSAlgorithm.DEFAULT_PAYLOAD_ENCRYPTION, "a"), List.of("a"));
		// A group over a DEFAULT message, transformed with the member's private key, opens with no
		// entity or key.
		assertEquals("hello", api.decrypt(api.transform(sealed, "a", holder.getPrivate()), null, null));
		// A null entity gives 207, and an entity missing from the list gives 208.
		refused("WMS_SEC_207", () -> api.transform(group, null, holder.getPublic()));
		refused("WMS_SEC_208", () -> api.transform(group, "c", holder.getPublic()));
	}

	@Test
	void aesWithKeyBytesAndSecretKey() throws Exception {
		byte[] iv = api.getRandomIV();
		SecretKey key = api.getRandomAESSecretKey(256);
		byte[] sealed = AES.encrypt(key, iv, "GCM", "hello".getBytes(StandardCharsets.UTF_8));
		// A SecretKey and its encoded bytes are interchangeable, so sealing with one and opening
		// with the other works.
		assertEquals("hello", new String(AES.decrypt(key.getEncoded(), iv, "GCM", sealed), StandardCharsets.UTF_8));
		byte[] keyBytes = api.getRandomAESKey(256);
		assertArrayEquals(new byte[] {1, 2}, AES.decrypt(keyBytes, iv, "GCM", AES.encrypt(keyBytes, iv, "GCM", new byte[] {1, 2})));
	}

	@Test
	void namesAndChecks() {
		// PnsApi resolves to PNSAPI, and mailapi is refused with 109.
		assertEquals(ApiName.Api.PNSAPI, assertDoesNotThrow(() -> ApiName.getApi("PnsApi")));
		refused("WMS_SEC_109", () -> ApiName.getApi("mailapi"));
		assertTrue(CryptoAlgorithm.isValidAlgorithm(CryptoAlgorithm.ALGORITHM.AES));
	}
}
