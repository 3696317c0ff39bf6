/*
 * Plain holder of string fields from a server message reply.
 */
package com.evtavio.mobile.entities;

public class MobileMsgInfo {
	public String code;
	public String UID;
	public String isSuccess;
	// 服务器返回的提示信息
		public String msg;
		public String phone;
		public String sendtime;
	
}
