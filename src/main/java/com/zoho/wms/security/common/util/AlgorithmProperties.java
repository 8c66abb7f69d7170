/*
 * Keeps a message's boolean flags packed in one byte, which is read from and written back to the
 * serialized message.
 */
package com.zoho.wms.security.common.util;

/**
 * The property flags of a WMSSecureMessage, one bit each in a single byte, in the order of
 * Property: containsSecKey is bit 0.
 */
public class AlgorithmProperties {

	public enum Property {containsSecKey, isSecKeyEncrypted, isEncoded, containsCRC32, containsCRC64}

	private byte value;

	public AlgorithmProperties(byte value) {
		this.value = value;
	}

	public void setValue(Property property) {
		// The bit position is the ordinal, so containsCRC32 (ordinal 3) sets 0x08. The compound
		// assignment narrows the int result back to a byte.
		value |= (1 << property.ordinal());
	}

	public void unSetValue(Property property) {
		value &= ~(1 << property.ordinal());
	}

	public boolean getProperty(Property property) {
		return getProperty(property, value);
	}

	public static boolean getProperty(Property property, byte value) {
		return (value & (1 << property.ordinal())) != 0;
	}

	public byte getByte() {
		return value;
	}
}
