/*
 * Stand-in for the maker's outside CommonUtil, which no registry serves: only the member this
 * library calls.
 */
package com.adventnet.wms.common;

import java.util.Hashtable;

public class CommonUtil {

	public static boolean isEmpty(Hashtable table) {
		return table == null || table.isEmpty();
	}
}
