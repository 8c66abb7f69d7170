/*
 * Base for string-level ciphers that take raw key and IV bytes; AES is the one algorithm
 * isValidAlgorithm accepts.
 */
package com.zoho.wms.security.common.algorithm;

public abstract class CryptoAlgorithm{
	public static enum ALGORITHM{AES};
        
        public abstract String encrypt(byte[] keyBytes,byte[] iv, String rawText) throws Exception;

        public abstract String decrypt(byte[] keyBytes,byte[] iv, String encText) throws Exception;

        public static boolean isValidAlgorithm(ALGORITHM algorithmType) {
		// Switching on null throws NullPointerException rather than returning false.
		switch (algorithmType) {
			case AES:
				return true;
		}
		return false;
	}

}
