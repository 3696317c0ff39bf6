/*
 * Exercises HttpUtil and DataParser against the shop server. The call helper runs one request with
 * a listener that records each callback as a line of text. It then runs the main looper until a
 * new line appears and returns that line, so each test can assert on the request code, the thread
 * the success arrived on, and the body or error. The cases cover a plain GET, HTTP and connection
 * errors, reuse of answers by a cache time in seconds, a UTF-8 POST, and a server error turned
 * into an exception.
 */
package com.evtavio.mobile;

import static org.junit.Assert.*;

import android.os.Looper;

import com.evtavio.mobile.data.DataParser;
import com.evtavio.mobile.entities.UserInfoVo;
import com.evtavio.mobile.exceptions.HiDataException;
import com.evtavio.mobile.utils.HttpUtil;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class DataLayerTest extends AppTestCase {

	private final List<String> got = new ArrayList<>();

	private String api(String action) {
		return server.getBaseUrl() + "/AppShop/AppShopHandler.ashx?action=" + action;
	}

	/** Runs a request and answers its first callback as "code main|other body" or "code error n msg". */
	private String call(java.util.function.Consumer<HttpUtil> request) {
		// Lines recorded before this request are skipped, so the answer is this request's first
		// callback.
		int n = got.size();
		request.accept(new HttpUtil(app, new HttpUtil.HttpEventListener() {
			public void OnSuccess(int code, String data) {
				got.add(code + (Looper.myLooper() == Looper.getMainLooper() ? " main " : " other ") + data);
			}

			public void OnTimeOut(int code) {
				got.add(code + " timeout");
			}

			public void OnError(int code, int error, String msg) {
				got.add(code + " error " + error + " " + msg);
			}
		}));
		waitFor(() -> got.size() > n);
		return got.get(n);
	}

	private static String body(String answer) {
		// Cuts the "code main " prefix at the first brace, which works only for bodies that are
		// JSON objects.
		return answer.substring(answer.indexOf('{'));
	}

	@Test
	public void getAnswersBodyOnMainThread() throws Exception {
		String r = call(h -> h.get(api("getAllCategories"), 5, -1));
		assertTrue(r, r.startsWith("5 main "));
		assertFalse(DataParser.getCategories(body(r)).isEmpty());
	}

	@Test
	public void httpErrorAndRefusedConnectionReachOnError() {
		String r = call(h -> h.get(server.getBaseUrl() + "/none", 2, -1));
		assertTrue(r, r.startsWith("2 error 404 "));
		server.stop();
		r = call(h -> h.get(api("getAllCategories"), 3, -1));
		assertTrue(r, r.startsWith("3 error "));
	}

	@Test
	public void positiveCacheSecondsReuseAnswerForThatLong() {
		// each fresh answer carries a new random code
		String url = api("GetSecurityCheckCode");
		String first = call(h -> h.get(url, 1, 60));
		assertEquals(first, call(h -> h.get(url, 1, 60)));
		// A cache time of -1 bypasses the cache, and after 1.1 s a one-second cache time no longer
		// reuses the first code.
		assertNotEquals(first, call(h -> h.get(url, 1, -1)));
		long end = System.currentTimeMillis() + 1100;
		waitFor(() -> System.currentTimeMillis() > end);
		assertNotEquals(first, call(h -> h.get(url, 1, 1)));
	}

	@Test
	public void postSendsUtf8Form() throws Exception {
		List<org.apache.http.NameValuePair> form = new ArrayList<>();
		form.add(new BasicNameValuePair("userName", "李四&=+?"));
		form.add(new BasicNameValuePair("email", "li@example.com"));
		form.add(new BasicNameValuePair("password", "一二三"));
		UserInfoVo user = DataParser.getUserInfo(body(call(h -> h.post(api("regiester"), 4, form))));
		assertEquals("李四&=+?", user.UserName);
	}

	@Test
	public void errorAnswerThrowsServerCodeAndMessage() throws Exception {
		String answer = post("getMember", "sessionid=unknown");
		HiDataException e = assertThrows(HiDataException.class, () -> DataParser.getUserInfoExtra(answer));
		assertEquals(107, e.ErrorCode);
		assertEquals("登录已失效，请重新登录", e.Message);
	}
}
