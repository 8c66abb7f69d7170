/*
 * Pairs one WMSSecureMessage with the list of entity ids allowed to transform it. Both transform
 * methods reject a null id or one absent from the list before delegating to the wrapped message,
 * so the list acts as an access list. toString and the String constructor round-trip the message
 * and list through an HttpDataWraper-encoded Hashtable under the keys wsmsg and eid-list.
 */
package com.zoho.wms.security.common.util;

import com.adventnet.wms.common.HttpDataWraper;
import com.zoho.wms.security.common.exception.WMSSecurityException;
import com.zoho.wms.security.common.exception.WMSSecurityException.ErrorResponse;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

//Object to store a WMSSecureMessage together with its entity ids
public class WMSSecureGroupMsg {
    private WMSSecureMessage wmsSecureMessage = null;
    /**
     * Stays null until an id is added or a list is supplied; while it is null every transform
     * fails with WMS_SEC_208. Duplicate ids are allowed.
     */
    private List<String> entityIDList = null;

    public WMSSecureGroupMsg(WMSSecureMessage wmsSecureMsg) {
        wmsSecureMessage = wmsSecureMsg;
    }

    public WMSSecureGroupMsg(WMSSecureMessage wmsSecureMsg, String entityId) {
        wmsSecureMessage = wmsSecureMsg;
        if (entityIDList == null) {
            entityIDList = new ArrayList<String>();
        }
        entityIDList.add(entityId);
    }

    //constructor used to rebuild WMSSecureGroupMsg object from the string 
    public WMSSecureGroupMsg(String data) {
        // Expects the Hashtable layout written by toString; the message is rebuilt from its own
        // string form and the id list is taken as stored.
        Hashtable hData = (Hashtable) HttpDataWraper.getObject(data);
        wmsSecureMessage = new WMSSecureMessage((String)hData.get("wsmsg"));
        entityIDList = (List<String>)hData.get("eid-list");
    }

    public WMSSecureGroupMsg(WMSSecureMessage wmsSecureMsg, List<String> entityIDList) {
        wmsSecureMessage = wmsSecureMsg;
        // Keeps the caller's list object, so later addEntityID calls change that same list.
        this.entityIDList = entityIDList;
    }

    public void addEntityID(String entityId) {
        if (entityIDList == null) {
            entityIDList = new ArrayList<String>();
        }
        entityIDList.add(entityId);
    }

    public void addEntityID(List<String> entityIdList) {
        // With no list yet, the given list itself is adopted rather than copied; otherwise each id
        // is appended, duplicates included.
        if (entityIDList == null)
            entityIDList = entityIdList;
        else {
            for (String entityId : entityIdList) {
                entityIDList.add(entityId);
            }
        }
    }

    public WMSSecureMessage getWmsSecureMessage() {
        return wmsSecureMessage;
    }

    protected WMSSecureMessage transform(String entityID, PublicKey publicKey) throws WMSSecurityException {
        // Membership is an exact string match through List.contains.
        if (entityID == null) {
            throw new WMSSecurityException(ErrorResponse.WMS_SEC_207);
        }
        if (entityIDList == null || !entityIDList.contains(entityID)) {
            throw new WMSSecurityException(ErrorResponse.WMS_SEC_208);
        }

        return wmsSecureMessage.transform(entityID, publicKey);
    }

    /** Process the WMSSecureMessage Object using given privateKey and converts to WMSSecureMessage Object **/
    protected WMSSecureMessage transform(String entityID, PrivateKey privateKey) throws WMSSecurityException {
        // Same checks as the public-key variant: a null id gives WMS_SEC_207 and an id not in the
        // list gives WMS_SEC_208.
        if (entityID == null) {
            throw new WMSSecurityException(ErrorResponse.WMS_SEC_207);
        }
        if (entityIDList == null || !entityIDList.contains(entityID)) {
            throw new WMSSecurityException(ErrorResponse.WMS_SEC_208);
        }
        return wmsSecureMessage.transform(entityID, privateKey);
    }
    
    //serializes the message and entity ids; the String constructor rebuilds it
    @Override
    public String toString() {
        Hashtable<String, Object> data = new Hashtable<String, Object> ();
        // The message is stored as its string form, which the String constructor passes back to
        // WMSSecureMessage's String constructor.
        data.put("wsmsg",wmsSecureMessage.toString());
        data.put("eid-list", entityIDList);
        return HttpDataWraper.getString(data);
    }

    /**
     * Both lengths come from the wrapped message; CryptoProcessor reads them for its stats
     * records.
     */
    public long getEncPayloadLen() {
        return wmsSecureMessage.getEncPayloadLen();
    }
    
    public long getRawPayloadLen() {
        return wmsSecureMessage.getRawPayloadLen();
    }
}
