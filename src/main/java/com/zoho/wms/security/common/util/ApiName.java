/*
 * Maps an API name, ignoring case, to its Api constant, whose toString gives the lowercase name;
 * any other name throws WMS_SEC_109 carrying that name.
 */
package com.zoho.wms.security.common.util;

import com.zoho.wms.security.common.exception.WMSSecurityException;

public class ApiName {
	public enum Api {WMSAPI("wmsapi"),PNSAPI("pnsapi");
                
                private String apiName = null;
		private Api(String name) {
			this.apiName = name;
		}
		public String toString() {
			return apiName;
		}
	}

	/**
	 * A null name throws NullPointerException, not the security exception.
	 */
	public static Api getApi(String name) throws WMSSecurityException {
		if(name.equalsIgnoreCase(Api.WMSAPI.toString())) {
			return Api.WMSAPI;
		}
                else if(name.equalsIgnoreCase(Api.PNSAPI.toString())) {
			return Api.PNSAPI;
		}
		throw new WMSSecurityException(WMSSecurityException.ErrorResponse.WMS_SEC_109,"apiName="+name);
	}
}
