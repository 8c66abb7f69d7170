/*
 * Declares an empty public class with no fields or methods.
 */
package com.zoho.wms.security.common.util.accesstoken;

public class WATBuilder
{
}
