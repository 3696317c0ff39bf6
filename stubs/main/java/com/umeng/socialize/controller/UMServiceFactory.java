/** Stand-in for the Umeng social SDK's service factory, plus the stand-in accounts a test may set. */
package com.umeng.socialize.controller;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class UMServiceFactory {
	private static final Map<String, UMSocialService> SERVICES = new ConcurrentHashMap<>();
	private static final Map<SHARE_MEDIA, String[]> ACCOUNTS = new ConcurrentHashMap<>();

	private UMServiceFactory() {
	}

	/** One service per descriptor: the same name gives the same instance. */
	public static UMSocialService getUMSocialService(String descriptor) {
		return SERVICES.computeIfAbsent(descriptor, d -> new UMSocialService());
	}

	/** Sets the account that sign-in through this platform completes for. */
	public static void setAccount(SHARE_MEDIA platform, String uid, String nickName, String avatarUrl) {
		ACCOUNTS.put(platform, new String[] { uid, nickName, avatarUrl });
	}

	/** Back to the default accounts and fresh services (no kept shares). */
	public static void reset() {
		SERVICES.clear();
		ACCOUNTS.clear();
	}

	/** {uid, nickName, avatarUrl} of the platform's stand-in account. */
	static String[] account(SHARE_MEDIA platform) {
		String name = platform.name().toLowerCase();
		return ACCOUNTS.getOrDefault(platform, new String[] { "standin-" + name + "-uid",
				"Stand-in " + name + " user", "http://127.0.0.1/standin/" + name + ".png" });
	}
}
