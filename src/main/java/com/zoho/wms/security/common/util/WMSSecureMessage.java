/*
 * Serializes and parses a binary message envelope that holds an encrypted payload, an optional
 * secret key, a raw payload length, an optional CRC and optional string-keyed headers. The
 * field-taking constructor writes these into a byte array in a fixed order. The byte-array
 * constructor reads them back in that same order, and the Base64 string constructor and toString
 * wrap that array as text. Flags in AlgorithmProperties decide which optional sections are
 * present, so writer and reader must agree on the flag byte. The two transform methods build a new
 * message whose secret key is RSA-encrypted or RSA-decrypted, keeping payload, CRC and lengths.
 */
package com.zoho.wms.security.common.util;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpDataWraper;
import com.zoho.wms.security.common.algorithm.RSA;
import com.zoho.wms.security.common.exception.WMSSecurityException;

import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Base64;
import java.util.Hashtable;

public class WMSSecureMessage
{
	/**
	 * The full serialized form; for a parsed message this is the caller's own input array.
	 */
	private byte result[] = null;
	private int version = 0;
	private int algorithmType = AlgorithmType.WMSAlgorithm.DEFAULT_PAYLOAD_ENCRYPTION.getOrdinal();
	private AlgorithmProperties properties = null;
	private byte payLoadData[] = null;
	/**
	 * Null in a parsed message whose flags lack containsSecKey.
	 */
	private byte secKey[] = null;
	private int rawPayLoadLen = 0;
	private long crc = 0;
	private Hashtable<String,Object> headers = null;

	public WMSSecureMessage(int version, int algorithmType, int rawPayloadLen, byte encSecKey[], byte encPayLoad[], long crc, AlgorithmProperties properties)
	{
		this(version,algorithmType,rawPayloadLen,encSecKey,encPayLoad,crc,properties,null);
	}

	/**
	 * Layout: 4-byte version, 1-byte algorithm type, 1-byte flags, optional key length and key
	 * bytes, payload length and payload bytes, 4-byte raw length, optional 4- or 8-byte CRC, then
	 * header length and header bytes.
	 */
	public WMSSecureMessage(int version, int algorithmType, int rawPayloadLen, byte encSecKey[], byte encPayLoad[], long crc, AlgorithmProperties properties, Hashtable<String,Object> headers)
	{
		// The size is summed first because ByteBuffer.allocate needs it exactly; a 256-byte key,
		// 100-byte payload, CRC32 and no headers give 6 + 260 + 108 + 4 + 4 = 382 bytes.
		int len = 6;
		if(properties.getProperty(AlgorithmProperties.Property.containsSecKey))
		{
			// encSecKey is only read when this flag is set, so it may be null otherwise.
			len += 4 + encSecKey.length;
		}
		len += 4 + encPayLoad.length + 4;
		// If both CRC flags are set, CRC32 wins here and in the parser, through matching else-if
		// chains.
		if(properties.getProperty(AlgorithmProperties.Property.containsCRC32))
		{
			len += 4;
		}
		else if(properties.getProperty(AlgorithmProperties.Property.containsCRC64))
		{
			len += 8;
		}
		len += 4;
		byte headerAsByte[] = null;
		if(headers != null && !headers.isEmpty())
		{
			try {
				// Headers are flattened to a string by HttpDataWraper and stored as UTF-8; if
				// encoding fails, headerAsByte stays null and a zero length is written.
				headerAsByte = HttpDataWraper.getString(headers).getBytes("UTF-8");
				len += headerAsByte.length;
			}
			catch (UnsupportedEncodingException e) {
			}
		}
		ByteBuffer bb = ByteBuffer.allocate(len);
		bb.putInt(version);
		bb.put((byte)algorithmType);
		bb.put(properties.getByte());
		if(properties.getProperty(AlgorithmProperties.Property.containsSecKey))
		{
			bb.putInt(encSecKey.length);
			bb.put(encSecKey);
		}
		bb.putInt(encPayLoad.length);
		bb.put(encPayLoad);
		bb.putInt(rawPayloadLen);
		if(properties.getProperty(AlgorithmProperties.Property.containsCRC32))
		{
			// Only the low 32 bits of crc are stored in CRC32 mode.
			bb.putInt((int)crc);
		}
		else if(properties.getProperty(AlgorithmProperties.Property.containsCRC64))
		{
			bb.putLong(crc);
		}
		if(headerAsByte!=null)
		{
			bb.putInt(headerAsByte.length);
			bb.put(headerAsByte);
		}
		else
		{
			bb.putInt(0);
		}
		this.payLoadData = encPayLoad;
		this.secKey = encSecKey;
		this.algorithmType = algorithmType;
		this.version = version;
		this.rawPayLoadLen = rawPayloadLen;
		this.properties = properties;
		this.headers = headers;
		this.result = bb.array();
	}

	public WMSSecureMessage(String data)
	{
	    this(Base64.getDecoder().decode(data));
	}

	/**
	 * Reads with absolute offsets tracked in pos; checkLength turns a length that runs past the
	 * buffer into BufferUnderflowException.
	 */
	public WMSSecureMessage(byte data[])
	{
	    ByteBuffer bb = ByteBuffer.wrap(data);
	    int pos = 0;
	    int version = bb.getInt();
	    pos += 4;
	    byte algoType = bb.get(pos);
	    pos += 1;
	    byte algoProperty = bb.get(pos);
	    pos += 1;
	    byte secKey[] = null;
	    if(AlgorithmProperties.getProperty(AlgorithmProperties.Property.containsSecKey, algoProperty))
	    {
	        int sLen = bb.getInt(pos);
	        pos += 4;
	        // A negative or oversized length fails here, before any array is allocated.
	        secKey = new byte[checkLength(sLen, pos, bb)];
	        bb.position(pos);
	        bb.get(secKey,0,sLen);
	        pos += sLen;
	    }
	    //encPayLoadLen
	    int pLen = bb.getInt(pos);
	    pos += 4;
	    byte payLoad[] = new byte[checkLength(pLen, pos, bb)];
	    bb.position(pos);
	    bb.get(payLoad,0,pLen);
	    pos += pLen;
	    int rawPayLoadLen = bb.getInt(pos);
	    pos += 4;
	    if(AlgorithmProperties.getProperty(AlgorithmProperties.Property.containsCRC32, algoProperty))
	    {
	        // The 4-byte CRC is sign-extended into the long field.
	        crc = bb.getInt(pos);
	        pos += 4;
	    }
	    else if(AlgorithmProperties.getProperty(AlgorithmProperties.Property.containsCRC64, algoProperty))
	    {
	        crc = bb.getLong(pos);
	        pos += 8;
	    }
	    // Input that ends right after the CRC, with no header length field, is accepted and leaves
	    // headers null.
	    if(bb.capacity() > pos )
        {
            int headerLen = bb.getInt(pos);
            pos += 4;
            if(headerLen > 0)
            {
                bb.position(pos);
                byte bytes[] = new byte[checkLength(headerLen, pos, bb)];
                bb.get(bytes, 0, headerLen);
                pos += headerLen;
                String strHeader = null;
                try {
                    strHeader = new String(bytes,"UTF-8");
                }
                catch (Exception e) {
                }
                // HttpDataWraper.getObject rebuilds the Hashtable from the string, the counterpart
                // of getString used when writing.
                headers = (Hashtable<String,Object>) HttpDataWraper.getObject(strHeader);
            }

        }
	    this.payLoadData = payLoad;
	    this.secKey = secKey;
	    this.algorithmType = algoType;
        this.version = version;
        this.rawPayLoadLen = rawPayLoadLen;
        this.properties = new AlgorithmProperties(algoProperty);
        // Keeping the input array means getBytes returns exactly the bytes received, including any
        // trailing data.
        this.result = data;
	}

	/**
	 * Accepts len only when 0 <= len <= capacity - pos; with capacity 20 and pos 10, a len of 12
	 * throws while 10 is returned.
	 */
	private static int checkLength(int len, int pos, ByteBuffer bb)
	{
		if(len < 0 || len > bb.capacity() - pos)
		{
			throw new BufferUnderflowException();
		}
		return len;
	}

	/**
	 * Returns the internal array itself, so caller changes alter this message's serialized form.
	 */
	public byte[] getBytes()
	{
		return result;
	}

	public int getVersion()
	{
		return version;
	}

	public int getAlgorithmType()
	{
		return algorithmType;
	}

	public AlgorithmProperties getProperties()
	{
		return properties;
	}

	public byte[] getPayLoadData()
	{
		return payLoadData;
	}

	public byte[] getSecKey()
	{
		return secKey;
	}

	public long getCrc()
	{
		return crc;
	}

	/**
	 * Fails with WMS_SEC_306 unless the key is flagged encrypted. Decrypts the key with RSA, then,
	 * when entityID is given, applies CryptoProcessor.xorWithKey with its UTF-8 bytes and clears
	 * isEncoded, the reverse order of the public-key transform.
	 */
	protected WMSSecureMessage transform(String entityID, PrivateKey privateKey) throws WMSSecurityException
	{
		if(!properties.getProperty(AlgorithmProperties.Property.isSecKeyEncrypted))
		{
			throw new WMSSecurityException(WMSSecurityException.ErrorResponse.WMS_SEC_306);
		}
		byte decSecKey[] = RSA.decrypt(secKey, privateKey);
		// The result gets its own copy of the flags; this message keeps its own. Headers are not
		// carried over.
		AlgorithmProperties props = new AlgorithmProperties(properties.getByte());
		if(entityID != null)
		{
			decSecKey = CryptoProcessor.xorWithKey(decSecKey, entityID.getBytes(StandardCharsets.UTF_8));
			props.unSetValue(AlgorithmProperties.Property.isEncoded);
		}
		props.unSetValue(AlgorithmProperties.Property.isSecKeyEncrypted);
		return new WMSSecureMessage(version, algorithmType, rawPayLoadLen, decSecKey, payLoadData, crc, props);

	}

	/**
	 * Refuses a key already flagged encrypted (WMS_SEC_305) or encoded (WMS_SEC_303), so a key is
	 * not wrapped twice. The result carries isSecKeyEncrypted, plus isEncoded when entityID is
	 * given, the flags the private-key transform checks and clears.
	 */
	protected WMSSecureMessage transform(String entityID, PublicKey publicKey) throws WMSSecurityException
	{

		if(properties.getProperty(AlgorithmProperties.Property.isSecKeyEncrypted))
		{
			throw new WMSSecurityException(WMSSecurityException.ErrorResponse.WMS_SEC_305);
		}

		if(properties.getProperty(AlgorithmProperties.Property.isEncoded))
		{
			throw new WMSSecurityException(WMSSecurityException.ErrorResponse.WMS_SEC_303);
		}
		byte[] encSecKey = null;
		AlgorithmProperties props = new AlgorithmProperties(properties.getByte());
		// The entity ID is mixed in before RSA encryption, so the private-key transform decrypts
		// first and then applies the same entity ID.
		if(entityID != null)
		{
			encSecKey = CryptoProcessor.xorWithKey(secKey, entityID.getBytes(StandardCharsets.UTF_8));
			props.setValue(AlgorithmProperties.Property.isEncoded);
			encSecKey = RSA.encrypt(encSecKey, publicKey);
		}
		else
		{
			encSecKey = RSA.encrypt(secKey, publicKey);
		}
		props.setValue(AlgorithmProperties.Property.isSecKeyEncrypted);
		return new WMSSecureMessage(version, algorithmType, rawPayLoadLen, encSecKey, payLoadData, crc, props);
	}

	public long getEncPayloadLen()
	{
		return payLoadData.length;
	}

	/**
	 * The length as declared in the message; nothing here checks it against the payload.
	 */
	public long getRawPayloadLen()
	{
		return rawPayLoadLen;
	}

	@Override
	public String toString()
	{
		// The text form that the String constructor decodes back.
		return Base64.getEncoder().encodeToString(result);
	}

	public Object getHeader(String key)
	{
		// Missing or empty headers give null, the same as an absent key.
		if(CommonUtil.isEmpty(headers))
		{
			return null;
		}
		return headers.get(key);
	}

	public Hashtable<String, Object> getHeaders()
    {
        return headers;
    }

	public boolean containsHeader(String key)
	{
		if(CommonUtil.isEmpty(headers))
		{
			return false;
		}
		return headers.containsKey(key);
	}

}
