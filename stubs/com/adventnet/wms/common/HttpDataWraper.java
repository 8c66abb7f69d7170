/*
 * Stand-in for the maker's outside HttpDataWraper, which no registry serves: only the members
 * this library calls, handing on to org.json.
 */
package com.adventnet.wms.common;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpDataWraper {

	/** Writes the table as a JSON object; List values become arrays. */
	public static String getString(Hashtable data) {
		return new JSONObject(data).toString();
	}

	/** A JSON object comes back as a Hashtable (its arrays as Lists); any other text as null. */
	public static Object getObject(String data) {
		try {
			return new Hashtable<String, Object>(new JSONObject(data).toMap());
		} catch (JSONException e) {
			return null;
		}
	}
}
