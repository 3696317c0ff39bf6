/*
 * Turns the JSON text of server answers into entity objects with Gson. Every public method goes
 * through getResult(), which unwraps the envelope's Result or throws HiDataException for a nonzero
 * ErrorCode. parse() maps the whole Result to the requested type. getHomeList() maps one named
 * array inside the Result object of the home answer.
 */
package com.evtavio.mobile.data;

import com.evtavio.mobile.entities.AdVo;
import com.evtavio.mobile.entities.CategoryVo;
import com.evtavio.mobile.entities.HomeTopicVo;
import com.evtavio.mobile.entities.ListResultVo;
import com.evtavio.mobile.entities.MobileMsgInfo;
import com.evtavio.mobile.entities.NavigateVo;
import com.evtavio.mobile.entities.ProductVo;
import com.evtavio.mobile.entities.UserInfoExtraVo;
import com.evtavio.mobile.entities.UserInfoVo;
import com.evtavio.mobile.entities.ValidateInfo;
import com.evtavio.mobile.exceptions.HiDataException;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Maps the shop server's answers onto the entities. Every answer is one envelope:
 * {"Result": ...} or, for an error, {"ErrorCode": n, "Message": "..."}.
 */
public class DataParser {

	/**
	 * One shared Gson serves every method; it holds no per-call state.
	 */
	private static final Gson gson = new Gson();

	/**
	 * The text must be a JSON object. Otherwise JsonParser or getAsJsonObject throws an unchecked
	 * exception, not HiDataException.
	 */
	private static JsonElement getResult(String data) throws HiDataException {
		JsonObject root = JsonParser.parseString(data).getAsJsonObject();
		// An ErrorCode of 0, or none at all, counts as success. For example,
		// {"ErrorCode":3,"Message":"x"} throws HiDataException(3, "x"), and a missing Message
		// becomes an empty string.
		if (root.has("ErrorCode") && root.get("ErrorCode").getAsInt() != 0) {
			throw new HiDataException(root.get("ErrorCode").getAsInt(),
					root.has("Message") ? root.get("Message").getAsString() : "");
		}
		// Returns null when Result is absent; Gson then maps that null to a null entity or list.
		return root.get("Result");
	}

	/**
	 * The TypeToken types keep the generic element type that a plain Class loses, so lists come
	 * back holding entities and not Gson's default maps.
	 */
	private static <T> T parse(String data, Type type) throws HiDataException {
		return gson.fromJson(getResult(data), type);
	}

	private static <T> List<T> getHomeList(String data, String name, Type type)
			throws HiDataException {
		// Result must be an object here. A missing name gives null, not an empty list.
		return gson.fromJson(getResult(data).getAsJsonObject().get(name), type);
	}

	public static List<AdVo> getHomeAds(String data) throws HiDataException {
		// Reads the Ads array of the home answer. The three getters below do the same with the
		// keys Navigates, Topics and Items.
		return getHomeList(data, "Ads", new TypeToken<List<AdVo>>() {}.getType());
	}

	public static List<NavigateVo> getHomeNavigate(String data) throws HiDataException {
		return getHomeList(data, "Navigates", new TypeToken<List<NavigateVo>>() {}.getType());
	}

	public static List<HomeTopicVo> getHomeTopic(String data) throws HiDataException {
		return getHomeList(data, "Topics", new TypeToken<List<HomeTopicVo>>() {}.getType());
	}

	public static List<ProductVo> getHomeItems(String data) throws HiDataException {
		return getHomeList(data, "Items", new TypeToken<List<ProductVo>>() {}.getType());
	}

	public static List<CategoryVo> getCategories(String data) throws HiDataException {
		// Here Result itself is the array of categories, each possibly carrying its nested
		// subCategories.
		return parse(data, new TypeToken<List<CategoryVo>>() {}.getType());
	}

	/**
	 * Reads one page of products together with its counts.
	 */
	public static ListResultVo<ProductVo> getProducts(String data) throws HiDataException {
		return parse(data, new TypeToken<ListResultVo<ProductVo>>() {}.getType());
	}

	public static UserInfoVo getUserInfo(String data) throws HiDataException {
		return parse(data, UserInfoVo.class);
	}

	public static UserInfoExtraVo getUserInfoExtra(String data) throws HiDataException {
		return parse(data, UserInfoExtraVo.class);
	}

	public static ValidateInfo getUserValidateInfo(String data) throws HiDataException {
		return parse(data, ValidateInfo.class);
	}

	public static MobileMsgInfo getMobileMsgInfo(String data) throws HiDataException {
		return parse(data, MobileMsgInfo.class);
	}
}
