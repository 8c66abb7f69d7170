/*
 * Abstract sink for metrics on encrypt and decrypt processing and on errors. Subclasses must
 * record process, error and API-server stats, while the cluster and inter-DC hooks do nothing
 * unless overridden.
 */
package com.zoho.wms.security.common.stats;

import com.zoho.wms.security.common.exception.WMSSecurityException;

public abstract class WMSSecurityStats {

    public abstract void addProcessStats(String remoter_cluster,String method,String algorithm,String status,long payLoadLength,long encPayloadLength,long timeTaken);
    /**
     * Splits the exception into its error code and message and forwards them to the abstract
     * overload; a null exception throws NullPointerException.
     */
    public void addErrorStats(String method,WMSSecurityException exception){
        addErrorStats(method, exception.getErrorCode(), exception.getMessage());
    }
    public abstract void addErrorStats(String method,String errorCode,String msg);
    public abstract void addApiServerProcessStats(String api,String cluster,String dc,String method,String algorithm,String status,long payLoadLength,long encPayloadLength,long timeTaken);
    public void addClusterProcessStats(String remoter_cluster,String method,String algorithm,String status,long payLoadLength,long encPayloadLength,long timeTaken){

    }
    public void addInterDCProcessStats(String remote_dc,String remoter_cluster,String method,String algorithm,String status,long payLoadLength,long encPayloadLength,long timeTaken){

    }
}
