/*
 * Parses the raw string returned by a payment call into a status text and two flags. The
 * constructor only stores its inputs. parseResult() must be called before resultStatus, isSignOk
 * or isResultOk are read.
 */
package com.evtavio.mobile.entities;

import android.content.Context;

import com.evtavio.ysc.xionghaidao.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The answer of AliPay.pay(): resultStatus={code};memo={text};result={order and sign}.
 */
public class AlipayResult {

	/**
	 * Captures each name={value} part. The lazy .*? together with the (;|$) guard ends a value at
	 * the first brace that is followed by a semicolon or the end. For example,
	 * resultStatus={9000};memo={} gives 9000 and an empty memo.
	 */
	private static final Pattern PART = Pattern.compile("(resultStatus|memo|result)=\\{(.*?)\\}(;|$)");
	private static final Pattern SIGN = Pattern.compile("(^|&)sign=\"[^\"]+\"");

	private final String rawResult;
	private final Context mContext;
	public String resultStatus;
	public boolean isSignOk;
	public boolean isResultOk;

	public AlipayResult(String rawResult, Context context) {
		this.rawResult = rawResult;
		this.mContext = context;
	}

	public void parseResult() {
		String code = "", memo = "", result = "";
		// A null input parses as empty, which leaves code empty and falls through to the unknown
		// status.
		Matcher m = PART.matcher(rawResult == null ? "" : rawResult);
		while (m.find()) {
			if (m.group(1).equals("resultStatus")) {
				code = m.group(2);
			} else if (m.group(1).equals("memo")) {
				memo = m.group(2);
			} else {
				result = m.group(2);
			}
		}
		// A repeated part overwrites the earlier one, so the last resultStatus decides.
		isResultOk = code.equals("9000");
		// No key ships with the app, so the sign is only checked to be there.
		isSignOk = SIGN.matcher(result).find();
		switch (code) {
		case "9000":
			resultStatus = mContext.getString(R.string.alipay_status_paid);
			break;
		case "8000":
			resultStatus = mContext.getString(R.string.alipay_status_processing);
			break;
		case "4000":
			resultStatus = mContext.getString(R.string.alipay_status_failed);
			break;
		case "6001":
			resultStatus = mContext.getString(R.string.alipay_status_cancelled);
			break;
		case "6002":
			resultStatus = mContext.getString(R.string.alipay_status_network);
			break;
		default:
			// For codes not listed, the memo text is shown if there is one.
			resultStatus = !memo.isEmpty() ? memo
					: mContext.getString(R.string.alipay_status_unknown);
		}
	}
}
