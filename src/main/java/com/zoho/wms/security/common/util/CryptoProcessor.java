/*
 * Builds and opens WMSSecureMessage objects and wraps their transform calls with timing and stats.
 * encrypt picks a random AES key and IV for each message, AES-encrypts the payload, joins key and
 * IV into one block, may XOR that block with the entity id bytes, and for the default algorithm
 * RSA-encrypts it with the public key. AlgorithmProperties flags record which of these steps ran.
 * decrypt reads those flags and undoes the steps in reverse order before AES-decrypting. The
 * transform methods delegate to the message object and report each call to the shared
 * WMSSecurityStats, choosing the report method by which constructor built the processor.
 */
package com.zoho.wms.security.common.util;

import com.zoho.wms.security.common.algorithm.AES;
import com.zoho.wms.security.common.algorithm.RSA;
import com.zoho.wms.security.common.exception.WMSSecurityException;
import com.zoho.wms.security.common.exception.WMSSecurityException.ErrorResponse;
import com.zoho.wms.security.common.stats.WMSSecurityStats;

import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class CryptoProcessor {

    private static final Logger LOGGER = Logger.getLogger(CryptoProcessor.class.getName());
	/**
	 * Used for every payload-string and entity-id byte conversion in both directions, so encrypt
	 * and decrypt derive the same bytes from the same entity id.
	 */
	protected static final String CHARSET_NAME = "UTF-8";
	/**
	 * Set only by the cluster constructor; stays null for an Api processor.
	 */
	protected String dcName;
	/**
	 * Set only by the Api constructor; null for a cluster processor.
	 */
	protected ApiName.Api apiName;
	protected String clusterName;
	//true when created for an Api, false when created for a cluster and dc; decides which process stats are recorded
	private boolean isApiAgent = true;
	/**
	 * Shared sink for the error and timing records written by every transform overload.
	 */
	protected WMSSecurityStats stats;

    protected CryptoProcessor(ApiName.Api api, WMSSecurityStats stats) {
		this.apiName = api;
		this.stats = stats;
	}

	protected CryptoProcessor(String clusterName, String dc, WMSSecurityStats stats) {
		isApiAgent = false;
		this.clusterName = clusterName;
		this.dcName = dc;
		this.stats = stats;
	}

    /**
     * Fills a new array of WMSSecurityConstants.AES_IV_LENGTH bytes from a fresh SecureRandom, so
     * each call gives an independent IV.
     */
    protected byte[] getRandomIV() {
        SecureRandom random = new SecureRandom();
        byte ivBytes[] = new byte[WMSSecurityConstants.AES_IV_LENGTH];
        random.nextBytes(ivBytes);
        return ivBytes;
    }

    /**
     * keyLength is in bits and is integer-divided by 8, so 256 gives a 32-byte key and a value
     * such as 250 gives 31 bytes.
     */
    protected byte[] getRandomAESKey(int keyLength) {
        SecureRandom random = new SecureRandom();
        byte aeskey[] = new byte[keyLength/8];
        random.nextBytes(aeskey);
        return aeskey;
    }
    
    /**
     * keyLength is in bits, as KeyGenerator.init expects; a size the AES provider does not support
     * makes init throw.
     */
    protected SecretKey getRandomAESSecretKey(int keyLength) throws NoSuchAlgorithmException {
    	  // Get the KeyGenerator
        KeyGenerator kg = KeyGenerator.getInstance("AES");
        kg.init(keyLength);
        // Generate the secret key.
        SecretKey sKey = kg.generateKey();
        return sKey;
    }    

    /**
     * The output always has key's length, and id is reused cyclically: with a 44-byte key and a
     * 5-byte id, byte 7 is XORed with id[2]. Applying it twice with the same id restores the
     * input, which decrypt relies on. An empty id makes i % id.length divide by zero and throw
     * ArithmeticException.
     */
    protected static byte[] xorWithKey(byte[] key, byte[] id) {
    	byte[] output = new byte[key.length];
        for (int i = 0; i < key.length; i++) {
            output[i] = (byte) (key[i] ^ id[i % id.length]);
        }
        return output;
    }     

    /** Process the payLoad based on the encryption algorithm and generates WMSSecureMessage Object **/
    protected WMSSecureMessage encrypt(String payLoad, String entityID, AlgorithmType.WMSAlgorithm algorithm, int version, PublicKey publicKey, Hashtable<String, Object> headers) throws WMSSecurityException{
    	try {
			// Converts to UTF-8 bytes and delegates. Security errors pass through unchanged, while
			// any other failure, such as a null payload, becomes WMS_SEC_108.
			return encrypt(payLoad.getBytes(CHARSET_NAME), entityID, algorithm, version, publicKey, headers);
		} catch (WMSSecurityException e) {
			throw e;
		} catch (Exception e) {
			throw new WMSSecurityException(ErrorResponse.WMS_SEC_108);
		}
    }
    
    protected WMSSecureMessage encrypt(byte[] payLoad, String entityID, AlgorithmType.WMSAlgorithm algorithm, int version, PublicKey publicKey, Hashtable<String, Object> headers) throws WMSSecurityException{
        WMSSecureMessage encData = null;
        try {
            switch (algorithm) {
                case NO_ENCRYPTION:
                    AlgorithmProperties props = new AlgorithmProperties((byte)0);
                    // The payload is stored as is with no key, and the version is fixed at 1
                    // whatever version was passed.
                    encData = new WMSSecureMessage(1, algorithm.getOrdinal(), payLoad.length, null, payLoad, 0, props, headers);
                    break;
                case DEFAULT_PAYLOAD_ENCRYPTION:
                    /** AES Key is encrypted using the RSA public key and AES is used for encrypting the payload data **/
                    props = new AlgorithmProperties((byte)0);
                    byte[] key = getRandomAESKey(algorithm.getKeySize());
                    byte[] iv = getRandomIV();
                    // These flags tell decrypt how to recover the key: containsSecKey is always
                    // set, isEncoded only when an entity id is used, and isSecKeyEncrypted always
                    // in this case.
                    props.setValue(AlgorithmProperties.Property.containsSecKey);
                    byte[] rawEncData = AES.encrypt(key, iv, algorithm.getMode(), payLoad);
                    // Key and IV are packed into one block, key first; with a 256-bit key the IV
                    // starts at byte 32, the offset decrypt slices at.
                    byte[] keyIV = new byte[key.length + iv.length];
                    System.arraycopy(key, 0, keyIV, 0, key.length);
                    System.arraycopy(iv, 0, keyIV, key.length, iv.length);
                    
                    byte encodedKey[] = null;
                    byte encKeys[] = null;
                    // The XOR with the entity id happens before RSA, so decrypt must RSA-decrypt
                    // first and XOR second. A null entity id skips the XOR and leaves isEncoded
                    // unset.
                    if (entityID != null) {
                    	encodedKey = xorWithKey(keyIV, entityID.getBytes(CHARSET_NAME));
                    	props.setValue(AlgorithmProperties.Property.isEncoded);
                    	encKeys = RSA.encrypt(encodedKey, publicKey);
                    }
                    else {
                    	encKeys = RSA.encrypt(keyIV, publicKey);
                    }

                    props.setValue(AlgorithmProperties.Property.isSecKeyEncrypted);
                    // Uses the caller's version, unlike the other two cases.
                    encData = new WMSSecureMessage(version, algorithm.getOrdinal(), payLoad.length, encKeys, rawEncData, 0, props, headers);
                    break;

                case PAYLOAD_ALONE_ENCRYPTION:
                    /** AES Key is not encrypted and used for encrypting the rawpayload data. **/
                	props = new AlgorithmProperties((byte)0);
                    key = getRandomAESKey(algorithm.getKeySize());
                    iv = getRandomIV();

                    props.setValue(AlgorithmProperties.Property.containsSecKey);
                    rawEncData = AES.encrypt(key, iv, algorithm.getMode(), payLoad);

                    byte secKey[] = new byte[key.length + iv.length];
                    System.arraycopy(key, 0, secKey, 0, key.length);
                    System.arraycopy(iv, 0, secKey, key.length, iv.length);
                    // The key block is stored without RSA, and isSecKeyEncrypted stays unset, so
                    // decrypt skips the RSA step; with an entity id it is only XOR-masked.
                    encodedKey = secKey;
                    if (entityID != null) {
                    	encodedKey = xorWithKey(secKey, entityID.getBytes(CHARSET_NAME));
                    	props.setValue(AlgorithmProperties.Property.isEncoded);
                    }

                    // The version is fixed at 0 here.
                    encData = new WMSSecureMessage(0, algorithm.getOrdinal(), payLoad.length, encodedKey, rawEncData, 0, props, headers);
                    break;
                default:
                    // Algorithms other than these three are rejected with WMS_SEC_209.
                    throw new WMSSecurityException(ErrorResponse.WMS_SEC_209);
            }
            return encData;
        }
        catch(WMSSecurityException e) {
        	throw e;
        }
        catch (Exception e) {
            // Any other failure, including RSA or AES errors, is wrapped as WMS_SEC_201 with the
            // original message.
            throw new WMSSecurityException(ErrorResponse.WMS_SEC_201, e.getMessage());
        }
    }
    /**
     * Reverses encrypt using the flags stored in the message. It RSA-decrypts the key block if
     * isSecKeyEncrypted is set, then removes the entity-id XOR if isEncoded is set, then splits
     * the block into key and IV and AES-decrypts the payload to a UTF-8 string.
     */
    protected String decrypt(WMSSecureMessage wsm , String entityID, PrivateKey privateKey) throws WMSSecurityException {

        String decPayLoad = null;
        byte[] decodedKey = null;
        try {
            if (wsm == null) {
                LOGGER.log(Level.WARNING, "WMSSMError -- > WMSSecureMessage is null. Unable to process.");
                throw new WMSSecurityException(ErrorResponse.WMS_SEC_301);
            }
            AlgorithmProperties algo_props = wsm.getProperties();
            // The algorithm comes from the message itself, not from the caller.
            AlgorithmType.WMSAlgorithm algorithm = AlgorithmType.getAlgorithm(wsm.getAlgorithmType());

            switch (algorithm) {
                case NO_ENCRYPTION:
                	decPayLoad = new String(wsm.getPayLoadData() , CHARSET_NAME);
                    break;
                case DEFAULT_PAYLOAD_ENCRYPTION:
                case PAYLOAD_ALONE_ENCRYPTION:
                	// Starts from the stored key block, which is used directly when
                	// isSecKeyEncrypted is not set.
                	decodedKey = wsm.getSecKey();
                	if (algo_props.getProperty(AlgorithmProperties.Property.isSecKeyEncrypted)) {
                		decodedKey = RSA.decrypt(wsm.getSecKey(), privateKey);
                	}
                	
                	if (algo_props.getProperty(AlgorithmProperties.Property.isEncoded)) {
                		// A masked key cannot be unmasked without the id, so a null id fails early
                		// with WMS_SEC_202.
                		if (entityID == null) {
                			throw new WMSSecurityException(ErrorResponse.WMS_SEC_202, "ENTITY_ID_NULL");
                		}
                		decodedKey = xorWithKey(decodedKey, entityID.getBytes(CHARSET_NAME));
                    }
                	
                	// Fixed offsets: bytes 0–31 are the key and bytes 32–43 are the IV, so this
                	// path requires a 256-bit key and a 12-byte IV from encrypt. copyOfRange pads
                	// with zeros if the block is shorter than 44 bytes, and the IV slice throws if
                	// the block is shorter than 32.
                	byte secKey[] = Arrays.copyOfRange(decodedKey, 0, 32); //Slice the bytes for key;
                    byte[] ivKey = Arrays.copyOfRange(decodedKey, 32, 44); //Slice the bytes for Initial vector;
                    decPayLoad = new String(AES.decrypt(secKey, ivKey, algorithm.getMode(), wsm.getPayLoadData()), CHARSET_NAME);
                    
                    break;
                default:
                    // Unknown algorithms fail with WMS_SEC_210.
                    throw new WMSSecurityException(ErrorResponse.WMS_SEC_210);
            }
            return decPayLoad;
        }
        catch (WMSSecurityException e) {
        	throw e;
        }
        catch (Exception e) {
            // Non-security failures, such as RSA, AES or charset errors, are wrapped as
            // WMS_SEC_202 with the original message.
            throw new WMSSecurityException(ErrorResponse.WMS_SEC_202, e.getMessage());
        }
    }

	/**
	 * Public entry with no functionality label; the stats record gets null for it.
	 */
	public WMSSecureMessage transform(WMSSecureMessage wsm, String entityId, PrivateKey privateKey) throws WMSSecurityException {
		return transform(wsm, entityId, privateKey, null);
	}

	/**
	 * Times the message's own private-key transform and records it under the decode label. The
	 * finally block runs on success and on failure, so each call writes exactly one process
	 * record. The status turns to failure only for WMSSecurityException, which is also logged as
	 * an error stat before it is rethrown.
	 */
	protected WMSSecureMessage transform(WMSSecureMessage wsm, String entityId, PrivateKey privateKey, String functionality) throws WMSSecurityException {
		String status = WMSSecurityConstants.SUCCESS_STATUS;
		long startTime = System.currentTimeMillis();
		try {
			return wsm.transform(entityId, privateKey);
		} catch (WMSSecurityException e) {
			status = WMSSecurityConstants.FAILURE_STATUS;
			stats.addErrorStats(WMSSecurityConstants.Stats.TRANSFORM, e.getErrorCode(), e.getMessage());
			throw e;
		} finally {
			// Api processors record with the functionality label; cluster processors use the
			// api-server record with its first three arguments null.
			if (isApiAgent) {
				stats.addProcessStats(functionality, WMSSecurityConstants.Stats.TRANSFORM, "WMSSecureMessage-decode", status, wsm.getRawPayloadLen(), wsm.getEncPayloadLen(), System.currentTimeMillis() - startTime);
			} else {
				stats.addApiServerProcessStats(null, null, null, WMSSecurityConstants.Stats.TRANSFORM, "WMSSecureMessage-decode", status, wsm.getRawPayloadLen(), wsm.getEncPayloadLen(), System.currentTimeMillis() - startTime);
			}
		}
	}

    public WMSSecureMessage transform(WMSSecureMessage wsm , String entityId, PublicKey publicKey) throws WMSSecurityException {
    	return transform(wsm, entityId, publicKey, null);
    }

	/**
	 * Same timing and stats pattern as the private-key variant, but for the public-key transform,
	 * recorded under the encode label.
	 */
	protected WMSSecureMessage transform(WMSSecureMessage wsm, String entityId, PublicKey publicKey, String functionality) throws WMSSecurityException {
		String status = WMSSecurityConstants.SUCCESS_STATUS;
		long startTime = System.currentTimeMillis();
		try {
			return wsm.transform(entityId, publicKey);
		} catch (WMSSecurityException e) {
			status = WMSSecurityConstants.FAILURE_STATUS;
			stats.addErrorStats(WMSSecurityConstants.Stats.TRANSFORM, e.getErrorCode(), e.getMessage());
			throw e;
		} finally {
			if (isApiAgent) {
				stats.addProcessStats(functionality, WMSSecurityConstants.Stats.TRANSFORM, "WMSSecureMessage-encode", status, wsm.getRawPayloadLen(), wsm.getEncPayloadLen(), System.currentTimeMillis() - startTime);
			} else {
				stats.addApiServerProcessStats(null, null, null, WMSSecurityConstants.Stats.TRANSFORM, "WMSSecureMessage-encode", status, wsm.getRawPayloadLen(), wsm.getEncPayloadLen(), System.currentTimeMillis() - startTime);
			}
		}
	}

	public WMSSecureMessage transform(WMSSecureGroupMsg wsm, String entityId, PublicKey publicKey) throws WMSSecurityException {
		return transform(wsm, entityId, publicKey, null);
	}

	/**
	 * In the group variant the group checks entity-id membership before delegating, so a rejected
	 * id is recorded here as a failure.
	 */
	protected WMSSecureMessage transform(WMSSecureGroupMsg wsm, String entityId, PublicKey publicKey, String functionality)
			throws WMSSecurityException {
		String status = WMSSecurityConstants.SUCCESS_STATUS;
		long startTime = System.currentTimeMillis();
		try {
			return wsm.transform(entityId, publicKey);
		} catch (WMSSecurityException e) {
			status = WMSSecurityConstants.FAILURE_STATUS;
			stats.addErrorStats(WMSSecurityConstants.Stats.TRANSFORM, e.getErrorCode(), e.getMessage());
			throw e;
		} finally {
			if (isApiAgent) {
				stats.addProcessStats(functionality, WMSSecurityConstants.Stats.TRANSFORM, "WMSSecureGroupMsg-encode", status, wsm.getRawPayloadLen(), wsm.getEncPayloadLen(), System.currentTimeMillis() - startTime);
			} else {
				stats.addApiServerProcessStats(null, null,null, WMSSecurityConstants.Stats.TRANSFORM, "WMSSecureGroupMsg-encode", status, wsm.getRawPayloadLen(), wsm.getEncPayloadLen(), System.currentTimeMillis() - startTime);
			}
		}
	}

	public WMSSecureMessage transform(WMSSecureGroupMsg wsm, String entityId, PrivateKey privateKey) throws WMSSecurityException {
		return transform(wsm, entityId, privateKey, null);
	}

	/**
	 * Group decode: the same membership checks apply, and the record goes under the
	 * WMSSecureGroupMsg-decode label.
	 */
	protected WMSSecureMessage transform(WMSSecureGroupMsg wsm, String entityId, PrivateKey privateKey, String functionality)
			throws WMSSecurityException {
		String status = WMSSecurityConstants.SUCCESS_STATUS;
		long startTime = System.currentTimeMillis();
		try {
			return wsm.transform(entityId, privateKey);
		} catch (WMSSecurityException e) {
			status = WMSSecurityConstants.FAILURE_STATUS;
			stats.addErrorStats(WMSSecurityConstants.Stats.TRANSFORM, e.getErrorCode(), e.getMessage());
			throw e;
		} finally {
			if (isApiAgent) {
				stats.addProcessStats(functionality, WMSSecurityConstants.Stats.TRANSFORM, "WMSSecureGroupMsg-decode", status, wsm.getRawPayloadLen(), wsm.getEncPayloadLen(), System.currentTimeMillis() - startTime);
			} else {
				stats.addApiServerProcessStats(null, null, null, WMSSecurityConstants.Stats.TRANSFORM, "WMSSecureGroupMsg-decode", status, wsm.getRawPayloadLen(), wsm.getEncPayloadLen(), System.currentTimeMillis() - startTime);
			}
		}
	}
}
