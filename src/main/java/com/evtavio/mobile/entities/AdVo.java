/*
 * Gson fills these fields by their exact names from an entry of the home answer's Ads array.
 */
package com.evtavio.mobile.entities;

public class AdVo {
	public String Picture;
	public String Url;
}
