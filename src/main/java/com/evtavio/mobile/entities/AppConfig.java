/*
 * Builds server addresses by appending fixed paths to the public field RestfulServer; the other
 * public fields are filled in by callers and are not read by any method here. The /API getters
 * return plain handler addresses. The /AppShop getters also add the current access token from
 * Preferences as the SessionId query parameter, and read it afresh on each call. RestfulServer
 * must be set before any getter runs, or every result starts with "null".
 */
package com.evtavio.mobile.entities;

import com.evtavio.mobile.app.Preferences;

public class AppConfig {
	public String AppName;
	public String AppVersion;
	public String ReleaseDate;
	public String RestfulServer;
	public String RestfuAppKey;
	
	public String getAppInformationUrl() {
		// Each path begins with a slash, so RestfulServer should not end with one, or the result
		// will have a double slash before API.
		return RestfulServer+"/API/SiteHandler.ashx";
	}
	
	public String getHomeDataUrl() {
		return RestfulServer+"/API/DefaultJson.ashx";
	}
	
	public String getUserInfoUrl() {
		return RestfulServer+"/API/userHandler.ashx";
	}

	public String getCategoriesUrl() {
		return RestfulServer+"/API/CategoryHandler.ashx";
	}

	public String getProducts() {
		return RestfulServer+"/API/ProductsJson.ashx";
	}

	public String getUserHandler() {
		return RestfulServer+"/API/UserHandler.ashx";
	}

	public String getUserProfile() {
		// A string built before a login or logout still holds the old token, so call the getter
		// again rather than keeping its result.
		return RestfulServer+"/AppShop/UserInfo.aspx?edit=true&SessionId="+Preferences.getAccessToken();
	}
    //购物车
	public String getUserCert() {
		return RestfulServer+"/AppShop/ShoppingCart.aspx?SessionId="+Preferences.getAccessToken();
	}
    //我的收藏
	public String getUserFavorites() {
		return RestfulServer+"/AppShop/MyFavorites.aspx?SessionId="+Preferences.getAccessToken();
	}
	 //我的地址
	public String getUserAddress() {
		return RestfulServer+"/AppShop/EditShippingAddress.aspx?SessionId="+Preferences.getAccessToken();
	}
	 //我的订单
	public String getUserOrderWaitPay() {
		// These three MemberOrders pages differ only by the status filter: 1 here, 3 in
		// getUserOrderWaitReceive and none in getUserOrderAll.
		return RestfulServer+"/AppShop/MemberOrders.aspx?status=1&SessionId="+Preferences.getAccessToken();
	}
	public String getUserOrderWaitReceive() {
		return RestfulServer+"/AppShop/MemberOrders.aspx?status=3&SessionId="+Preferences.getAccessToken();
	}
	
	
	public String getUserOrderAll() {
		return RestfulServer+"/AppShop/MemberOrders.aspx?SessionId="+Preferences.getAccessToken();
	}

    //我的优惠券
	public String getUserCoupons() {
		return RestfulServer+"/AppShop/MemberCoupons.aspx?SessionId="+Preferences.getAccessToken();
	}
	//我的咨询
	public String getUserConsultations() {
		return RestfulServer+"/AppShop/MyConsultations.aspx?SessionId="+Preferences.getAccessToken();
	}
}
