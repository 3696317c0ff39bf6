/*
 * The member as parsed by getUserInfo and saved as JSON by Preferences.setMemberinfo.
 */
package com.evtavio.mobile.entities;

public class UserInfoVo {
	public String UID;
	public String UserName;
	public String Email;
	public String RealName;
	public String SessionToken;
}
