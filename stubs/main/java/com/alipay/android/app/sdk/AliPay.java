/** Stand-in for the Alipay SDK's pay entry: answers unpaid unless a test set the next answer. */
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

import java.util.concurrent.atomic.AtomicReference;

public class AliPay {
	/** The user left the payment (6001). */
	private static final String UNPAID = "resultStatus={6001};memo={操作已经取消。};result={}";

	private static final AtomicReference<String> NEXT = new AtomicReference<>();

	public AliPay(Activity activity, Handler handler) {
	}

	/** For a test: the answer of the next pay() only; after it the answer is unpaid again. */
	public static void setNextResult(String result) {
		NEXT.set(result);
	}

	public String pay(String orderInfo) {
		String result = NEXT.getAndSet(null);
		return result != null ? result : UNPAID;
	}
}
