/*
 * Gson fills these fields by name from an entry of the home answer's Navigates array.
 */
package com.evtavio.mobile.entities;

public class NavigateVo {
	public String Picture;
	public String Url;
	public String Name;
}
