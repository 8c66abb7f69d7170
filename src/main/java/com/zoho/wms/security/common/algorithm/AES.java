/*
 * Wraps the JCE AES cipher for one-shot encryption and decryption. The transformation is built
 * from the caller's mode name with no padding, and it is always paired with a GCM parameter spec
 * that fixes a 128-bit tag. Any failure is rethrown as WMSSecurityException, with WMS_SEC_205 for
 * encrypt and WMS_SEC_206 for decrypt.
 */
package com.zoho.wms.security.common.algorithm;

import com.zoho.wms.security.common.exception.WMSSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES {

    public static byte[] encrypt(byte[] enckey, byte[] iv, String enc, byte[] rawtext) throws WMSSecurityException {
        try{
	    SecretKeySpec skeySpec = new SecretKeySpec(enckey, "AES");
	    Cipher cipher = Cipher.getInstance("AES/" + enc + "/NoPadding");
            // The spec fixes a 128-bit tag, so in GCM the output is the ciphertext followed by 16
            // tag bytes; a 32-byte input yields 48 bytes.
            GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, iv);
	    cipher.init(Cipher.ENCRYPT_MODE, skeySpec, gcmParameterSpec);
	    return cipher.doFinal(rawtext);
        }catch(Exception ex){
			throw new WMSSecurityException(WMSSecurityException.ErrorResponse.WMS_SEC_205, ex.getMessage());
        }
    }

    public static byte[] encrypt(SecretKey enckey, byte[] iv, String enc, byte[] rawtext) throws WMSSecurityException {
        try{
            GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, iv);
	    Cipher cipher = Cipher.getInstance("AES/" + enc + "/NoPadding");
	    cipher.init(Cipher.ENCRYPT_MODE, enckey, gcmParameterSpec);
	    return cipher.doFinal(rawtext);
        }catch(Exception ex){
			throw new WMSSecurityException(WMSSecurityException.ErrorResponse.WMS_SEC_205, ex.getMessage());
        }
    }

    /**
     * Expects the ciphertext with its trailing tag, as encrypt produces it; a wrong key, wrong IV
     * or altered data fails the tag check in doFinal and surfaces as WMS_SEC_206.
     */
    public static byte[] decrypt(byte[] enckey, byte[] iv, String enc, byte[] encdata) throws WMSSecurityException{
			try{
            SecretKeySpec skeySpec = new SecretKeySpec(enckey, "AES");
            GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, iv);
	    Cipher cipher = Cipher.getInstance("AES/" + enc + "/NoPadding");
	    cipher.init(Cipher.DECRYPT_MODE, skeySpec, gcmParameterSpec);
	    return cipher.doFinal(encdata);
			}catch(Exception ex){
				throw new WMSSecurityException(WMSSecurityException.ErrorResponse.WMS_SEC_206, ex.getMessage());
			}
			}
}
