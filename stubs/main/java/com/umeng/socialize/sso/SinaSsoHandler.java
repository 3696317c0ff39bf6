/** Stand-in for the Umeng social SDK's Weibo SSO handler. */
package com.umeng.socialize.sso;

public class SinaSsoHandler extends UMSsoHandler {
	public SinaSsoHandler() {
		super(5701);
	}
}
