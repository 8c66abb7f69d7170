/*
 * Defines the library's checked exception, which pairs a fixed WMS_SEC code with a message;
 * callers match on getErrorCode and not on the text.
 */
package com.zoho.wms.security.common.exception;

/**
 * Carries the WMS_SEC code of a refusal; getErrorCode returns the code's name, for example
 * "WMS_SEC_206".
 */
public class WMSSecurityException extends Exception {

	public enum ErrorResponse {
		WMS_SEC_108, WMS_SEC_109,
		WMS_SEC_201, WMS_SEC_202, WMS_SEC_203, WMS_SEC_204, WMS_SEC_205, WMS_SEC_206,
		WMS_SEC_207, WMS_SEC_208, WMS_SEC_209, WMS_SEC_210,
		WMS_SEC_301, WMS_SEC_303, WMS_SEC_305, WMS_SEC_306
	}

	private final ErrorResponse errorResponse;

	public WMSSecurityException(ErrorResponse errorResponse) {
		// With no message of its own, the code name serves as the message, so getMessage and
		// getErrorCode agree.
		this(errorResponse, errorResponse.name());
	}

	public WMSSecurityException(ErrorResponse errorResponse, String message) {
		super(message);
		this.errorResponse = errorResponse;
	}

	public String getErrorCode() {
		return errorResponse.name();
	}
}
