/*
 * Maps the byte stored in a message to its algorithm and gives each algorithm's AES key size and
 * cipher mode.
 */
package com.zoho.wms.security.common.util;

import com.zoho.wms.security.common.exception.WMSSecurityException;

/**
 * The algorithms a WMSSecureMessage can be sealed with; the ordinal is the byte stored in the
 * message.
 */
public class AlgorithmType {

	public enum WMSAlgorithm {
		/**
		 * The ordinal is what gets stored, so inserting or reordering constants changes how stored
		 * messages are read.
		 */
		NO_ENCRYPTION(0), DEFAULT_PAYLOAD_ENCRYPTION(256), PAYLOAD_ALONE_ENCRYPTION(256);

		private int keySize;
		private WMSAlgorithm(int keySize) {
			this.keySize = keySize;
		}
		public int getOrdinal() {
			return ordinal();
		}
		/** AES key size in bits; 0 when nothing is encrypted. */
		public int getKeySize() {
			return keySize;
		}
		public String getMode() {
			return "GCM";
		}
	}

	/**
	 * An unknown value throws WMS_SEC_210 carrying the value.
	 */
	public static WMSAlgorithm getAlgorithm(int ordinal) throws WMSSecurityException {
		// A linear search over the constants, so 3 matches none and throws with algorithmType=3.
		for (WMSAlgorithm algorithm : WMSAlgorithm.values()) {
			if (algorithm.getOrdinal() == ordinal) {
				return algorithm;
			}
		}
		throw new WMSSecurityException(WMSSecurityException.ErrorResponse.WMS_SEC_210, "algorithmType=" + ordinal);
	}
}
