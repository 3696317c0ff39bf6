/*
 * Plain holder of a validation flag, user id and check code.
 */
package com.evtavio.mobile.entities;

public class ValidateInfo {
	public String IsValidate;
	public String UID;//用户的id
	
	public String SecurityCheckCode;
}
