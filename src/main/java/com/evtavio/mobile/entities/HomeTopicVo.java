/*
 * Gson fills these fields by name from an entry of the home answer's Topics array.
 */
package com.evtavio.mobile.entities;

public class HomeTopicVo {
	public String Picture;
	public String Url;
}
