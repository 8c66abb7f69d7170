/*
 * Holds named constants for the security code: an AES IV length, RSA key-spec codes, header names
 * starting with "x-wsm-" or "x-wat-", statistic labels, key-store names and status strings. The
 * nested classes are inner classes, but they hold only compile-time constants, so values are read
 * as WMSSecurityConstants.Headers.PRD and similar without any instance.
 */
package com.zoho.wms.security.common.util;

public class WMSSecurityConstants
{

	public static final int AES_IV_LENGTH = 12;

	public class RSAKeySpec
	{
		/**
		 * Integer codes for the PKCS #8 and X.509 key encodings.
		 */
		public static final int PKCS8	= 0;
		public static final int X509	= 1;
	}

	public class Headers
	{
		public static final String WSM_ENCRYPTION_TYPE	= "x-wsm-encrypt-type";

		/**
		 * Distinct int codes 0 to 2, declared beside the encryption-type header name.
		 */
		public static final int API							= 0;
		public static final int CLUSTER						= 1;
		public static final int INTER_DC					= 2;

		public static final String PRD						= "x-wsm-prd";

		public static final String API_NAME					= "x-wsm-apiname";
		public static final String CLIENT_DC				= "x-wsm-client-dc";
		public static final String SERVER_DC				= "x-wsm-server-dc";
		public static final String FUNCTIONALITY			= "x-wsm-functionality";
		public static final String CLIENT_CLUSTER			= "x-wsm-client-cluster";
		public static final String SERVER_CLUSTER			= "x-wsm-server-cluster";

	}

	public class Stats
	{
		public static final String ENCRYPT = "encrypt";
		public static final String DECRYPT = "decrypt";
		public static final String TRANSFORM = "transform";
		public static final String GET_KEYPAIR = "getkeypair";
	}

	public class KeyStoreConstants
	{
		public static final String CLIENT_CLUSTER_KEYS	= "client-cluster-keys";
		public static final String SERVER_CLUSTER_KEYS	= "server-cluster-keys";
		public static final String API_CLUSTER_KEYS		= "api-cluster-keys";
		public static final String CLIENT_IDC_KEYS		= "client-idc-cluster-keys";
		public static final String SERVER_IDC_KEYS		= "server-idc-cluster-keys";
		public static final String API_FUNC_KEYS		= "api-func-keys";
	}

	public static final String SUCCESS_STATUS						= "SUCCESS";
	public static final String FAILURE_STATUS						= "FAILURE";

	public static final String API_ADMIN_PRD						= "api-prd";
	public static final String API_DEFAULT_PRD						= "default";

	public static final String API_FUNC_KEY_PAIR					= "api-key-store";

	public static final String WAT_HEADERS										= "x-wat-header";

	public static final String WAT_EXPIRY_TIME_IN_MILLIS						= "x-wat-expiration-in-millis";

}
