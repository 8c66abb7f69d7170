/*
 * Wraps and unwraps short byte arrays with RSA and PKCS#1 v1.5 padding through the JCE Cipher. Any
 * failure becomes a WMSSecurityException whose code marks encryption (WMS_SEC_203) or decryption
 * (WMS_SEC_204).
 */
package com.zoho.wms.security.common.algorithm;

import com.zoho.wms.security.common.exception.WMSSecurityException;

import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;

/**
 * RSA with PKCS#1 v1.5 padding, used to wrap the AES key and IV of a message.
 */
public class RSA {

    public static byte[] encrypt(byte[] rawdata, PublicKey publicKey) throws WMSSecurityException {
        try{
	    // This is one RSA block, so a 2048-bit key takes at most 245 bytes. That is enough for a
	    // 32-byte AES key plus a 12-byte IV.
	    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
	    cipher.init(Cipher.ENCRYPT_MODE, publicKey);
	    return cipher.doFinal(rawdata);
        }catch(Exception ex){
			throw new WMSSecurityException(WMSSecurityException.ErrorResponse.WMS_SEC_203, ex.getMessage());
        }
    }

    public static byte[] decrypt(byte[] encdata, PrivateKey privateKey) throws WMSSecurityException {
        try{
	    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
	    cipher.init(Cipher.DECRYPT_MODE, privateKey);
	    return cipher.doFinal(encdata);
        }catch(Exception ex){
			throw new WMSSecurityException(WMSSecurityException.ErrorResponse.WMS_SEC_204, ex.getMessage());
        }
    }
}
