package com.evtavio.mobile.exceptions;

/**
 * An error answer of the shop server: its ErrorCode and Message.
 */
public class HiDataException extends Exception {

	private static final long serialVersionUID = 1L;

	public int ErrorCode;
	public String Message;

	public HiDataException(int errorCode, String message) {
		super(message);
		this.ErrorCode = errorCode;
		this.Message = message;
	}
}
