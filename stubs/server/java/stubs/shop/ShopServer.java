/*
 * Stand-in for the shop server (AppShop) that the app talks to, which can't be had here.
 * A small working replacement: the catalogue comes from /shop-data.json on the class path,
 * members, third-party bindings, sessions and issued codes live in memory until stop().
 * API: /AppShop/AppShopHandler.ashx?action=NAME; every answer is HTTP 200 JSON, either
 * {"Result": ...} or {"ErrorCode": n, "Message": "..."}. Pictures under /Storage/*.png are
 * generated placeholders; other /AppShop/*.aspx paths answer a minimal HTML page.
 */
package stubs.shop;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.imageio.ImageIO;

public class ShopServer {

	/** The shape of shop-data.json; members are kept in this shape at run time too. */
	static class Catalogue {
		List<Category> Categories;
		List<Product> Products;
		Home Home;
		List<Member> Members;
	}

	static class Category {
		String Cid, Name, Desc;
		List<Category> Children = new ArrayList<>();
	}

	static class Product {
		int ProductId, CategoryId, VisitCount, SaleCount;
		String Name, Price, AddedDate, Picture, Url;
	}

	static class Home {
		List<Map<String, String>> Ads, Navigates, Topics;
		List<Integer> Items;
	}

	static class Member {
		String UID, UserName, Password, Email, RealName;
		String GradeId = "1", Points = "0", Balance = "0.00", WaitPayCount = "0", WaitFinishCount = "0", couponsCount = "0";
		String picture = "/Storage/avatar.png";
	}

	/** An answer in the error envelope. */
	static class ApiError extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;

		ApiError(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	private final HttpServer mServer;
	private final ExecutorService mExecutor;
	private final String mBaseUrl;
	private final Catalogue mData;
	private final SecureRandom mRandom = new SecureRandom();
	private final List<Member> mMembers = new ArrayList<>();
	private final Map<String, Member> mBindings = new HashMap<>();
	private final Map<String, Member> mSessions = new HashMap<>();
	private final Set<String> mSecurityCodes = new LinkedHashSet<>();
	private final Map<String, String> mSmsCodes = new HashMap<>();
	private int mNextUid;

	private ShopServer(int port) throws IOException {
		try (InputStream in = ShopServer.class.getResourceAsStream("/shop-data.json")) {
			if (in == null) {
				throw new IOException("/shop-data.json 不在类路径上");
			}
			mData = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Catalogue.class);
		}
		mMembers.addAll(mData.Members);
		for (Member m : mMembers) {
			mNextUid = Math.max(mNextUid, Integer.parseInt(m.UID));
		}
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mExecutor = Executors.newFixedThreadPool(4);
		mServer.setExecutor(mExecutor);
		mServer.createContext("/", this::handle);
		mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
		mServer.start();
	}

	/** Starts a server on 127.0.0.1; port 0 picks any free port. */
	public static ShopServer start(int port) {
		try {
			return new ShopServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** "http://127.0.0.1:PORT", without a trailing slash. */
	public String getBaseUrl() {
		return mBaseUrl;
	}

	/** The last SMS code sent to phone, as its owner reads it; null if none was sent. */
	public synchronized String smsCodeSentTo(String phone) {
		return mSmsCodes.get(phone);
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	private void handle(HttpExchange ex) throws IOException {
		try (ex) {
			String path = ex.getRequestURI().getPath();
			boolean get = ex.getRequestMethod().equals("GET");
			if (path.equals("/AppShop/AppShopHandler.ashx")) {
				Map<String, String> params = new HashMap<>();
				parseForm(ex.getRequestURI().getRawQuery(), params);
				parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
				JsonObject answer;
				try {
					answer = obj("Result", api(params));
				} catch (ApiError e) {
					answer = obj("ErrorCode", e.code, "Message", e.getMessage());
				}
				send(ex, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
			} else if (get && path.startsWith("/Storage/") && path.endsWith(".png")) {
				send(ex, 200, "image/png", placeholderPng(path));
			} else if (get && path.startsWith("/AppShop/") && path.endsWith(".aspx")) {
				String name = path.substring(path.lastIndexOf('/') + 1, path.length() - 5).replaceAll("[<>&\"]", "");
				String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + name
						+ "</title></head>\n<body><h1>" + name + "</h1><p>商城页面（替身服务器）</p></body></html>\n";
				send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 404, "text/plain; charset=utf-8", "Not Found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
	}

	private static void parseForm(String text, Map<String, String> into) {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			if (!key.isEmpty()) {
				into.put(key, value);
			}
		}
	}

	/** A light solid colour picked from the path's hash. */
	private static byte[] placeholderPng(String path) throws IOException {
		int h = path.hashCode();
		int rgb = (160 + (h & 0xff) % 96) << 16 | (160 + (h >> 8 & 0xff) % 96) << 8 | (160 + (h >> 16 & 0xff) % 96);
		BufferedImage image = new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB);
		Arrays.fill(((DataBufferInt) image.getRaster().getDataBuffer()).getData(), rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private synchronized JsonElement api(Map<String, String> p) {
		String action = p.getOrDefault("action", "");
		switch (action) {
			case "getDefaultData": return defaultData();
			case "getAllCategories": return categories(mData.Categories);
			case "getProducts": return products(p);
			case "login": return login(p);
			case "regiester": return register(p);
			case "GetSecurityCheckCode": return securityCheckCode();
			case "SendValidateCode": return sendValidateCode(p);
			case "getMember": return member(p);
			default: throw new ApiError(100, "未知的操作：" + action);
		}
	}

	private String abs(String path) {
		return path != null && path.startsWith("/") ? mBaseUrl + path : path;
	}

	private JsonArray links(List<Map<String, String>> entries) {
		JsonArray array = new JsonArray();
		for (Map<String, String> entry : entries) {
			JsonObject o = new JsonObject();
			entry.forEach((key, value) -> o.addProperty(key, key.equals("Picture") || key.equals("Url") ? abs(value) : value));
			array.add(o);
		}
		return array;
	}

	/** A JSON object from key, value pairs (values: JsonElement, Number, Boolean or text). */
	private static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			String key = (String) kv[i];
			Object value = kv[i + 1];
			if (value instanceof JsonElement e) {
				o.add(key, e);
			} else if (value instanceof Number n) {
				o.addProperty(key, n);
			} else if (value instanceof Boolean b) {
				o.addProperty(key, b);
			} else {
				o.addProperty(key, value == null ? null : value.toString());
			}
		}
		return o;
	}

	private JsonObject product(Product pr) {
		return obj("ProductId", pr.ProductId, "Name", pr.Name, "Price", pr.Price, "SaleCount", pr.SaleCount,
				"VisitCount", pr.VisitCount, "AddedDate", pr.AddedDate, "Picture", abs(pr.Picture), "Url", abs(pr.Url),
				"CategoryId", pr.CategoryId);
	}

	private JsonObject defaultData() {
		JsonArray items = new JsonArray();
		for (int id : mData.Home.Items) {
			mData.Products.stream().filter(pr -> pr.ProductId == id).findFirst().ifPresent(pr -> items.add(product(pr)));
		}
		return obj("Ads", links(mData.Home.Ads), "Navigates", links(mData.Home.Navigates),
				"Topics", links(mData.Home.Topics), "Items", items);
	}

	private JsonArray categories(List<Category> list) {
		JsonArray array = new JsonArray();
		for (Category c : list) {
			array.add(obj("Cid", c.Cid, "Name", c.Name, "Desc", c.Desc, "Picture", abs("/Storage/c/" + c.Cid + ".png"),
					"HasChildren", !c.Children.isEmpty(), "subCategories", categories(c.Children)));
		}
		return array;
	}

	/** Collects the ids of the category cid and its descendants (found anywhere in list). */
	private static void subtree(List<Category> list, String cid, boolean inside, Set<String> into) {
		for (Category c : list) {
			boolean in = inside || c.Cid.equals(cid);
			if (in) {
				into.add(c.Cid);
			}
			subtree(c.Children, cid, in, into);
		}
	}

	private static int intParam(Map<String, String> p, String name, int fallback) {
		try {
			int value = Integer.parseInt(p.getOrDefault(name, "").trim());
			return value > 0 ? value : fallback;
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private JsonObject products(Map<String, String> p) {
		String cid = p.getOrDefault("cId", "").trim();
		String keyword = p.getOrDefault("keyword", "").trim().toLowerCase(Locale.ROOT);
		Set<String> cids = new HashSet<>();
		subtree(mData.Categories, cid, false, cids);
		List<Product> found = mData.Products.stream()
				.filter(pr -> (cid.isEmpty() || cids.contains(String.valueOf(pr.CategoryId))) && pr.Name.toLowerCase(Locale.ROOT).contains(keyword))
				.collect(Collectors.toCollection(ArrayList::new));
		Comparator<Product> order = switch (p.getOrDefault("sortBy", "")) {
			case "SalePrice" -> Comparator.comparing(pr -> new BigDecimal(pr.Price));
			case "AddedDate" -> Comparator.comparing(pr -> pr.AddedDate);
			case "VistiCounts" -> Comparator.comparingInt(pr -> pr.VisitCount);
			case "ShowSaleCounts" -> Comparator.comparingInt(pr -> pr.SaleCount);
			default -> null;
		};
		if (order != null) {
			found.sort("asc".equalsIgnoreCase(p.get("sortOrder")) ? order : order.reversed());
		}
		int pageSize = intParam(p, "pageSize", 10);
		int pageIndex = intParam(p, "pageIndex", 1);
		JsonArray page = new JsonArray();
		found.stream().skip((long) (pageIndex - 1) * pageSize).limit(pageSize).forEach(pr -> page.add(product(pr)));
		return obj("Data", page, "TotalCount", found.size(), "CurrentCount", page.size());
	}

	private static String need(Map<String, String> p, String name) {
		if (!has(p, name)) {
			throw new ApiError(103, "缺少参数：" + name);
		}
		return p.get(name).trim();
	}

	private static boolean has(Map<String, String> p, String name) {
		String value = p.get(name);
		return value != null && !value.trim().isEmpty();
	}

	private Member byName(String userName) {
		return mMembers.stream().filter(m -> m.UserName.equalsIgnoreCase(userName)).findFirst().orElse(null);
	}

	private static String bindingKey(Map<String, String> p) {
		return p.get("oauthType").trim() + "\n" + p.get("oauthOpenId").trim();
	}

	private String randomCode(String chars, int length) {
		return mRandom.ints(length, 0, chars.length()).mapToObj(i -> String.valueOf(chars.charAt(i))).collect(Collectors.joining());
	}

	/** Opens a new session for m and answers it as login does. */
	private JsonObject signIn(Member m) {
		String token = randomCode("0123456789abcdef", 32);
		mSessions.put(token, m);
		return obj("UID", m.UID, "UserName", m.UserName, "Email", m.Email, "RealName", m.RealName, "SessionToken", token);
	}

	private JsonObject login(Map<String, String> p) {
		boolean oauth = has(p, "oauthType") && has(p, "oauthOpenId");
		if (oauth && !has(p, "userName")) {
			Member bound = mBindings.get(bindingKey(p));
			if (bound == null) {
				throw new ApiError(104, "该第三方账号尚未绑定会员");
			}
			return signIn(bound);
		}
		String userName = need(p, "userName");
		String password = need(p, "password");
		Member m = byName(userName);
		if (m == null || !password.equals(m.Password)) {
			throw new ApiError(101, "用户名或密码错误");
		}
		if (oauth) {
			mBindings.put(bindingKey(p), m);
		}
		return signIn(m);
	}

	private Member newMember(String userName, String email, String password) {
		Member m = new Member();
		m.UID = String.valueOf(++mNextUid);
		m.UserName = userName;
		m.RealName = userName;
		m.Email = email;
		m.Password = password;
		mMembers.add(m);
		return m;
	}

	private JsonObject register(Map<String, String> p) {
		if (!has(p, "userName") && has(p, "oauthType") && has(p, "oauthOpenId")) {
			String key = bindingKey(p);
			Member m = mBindings.get(key);
			if (m == null) {
				String nick = has(p, "oauthNickName") ? p.get("oauthNickName").trim() : "用户";
				String name = nick;
				for (int i = 2; byName(name) != null; i++) {
					name = nick + i;
				}
				m = newMember(name, "", null);
				mBindings.put(key, m);
			}
			return signIn(m);
		}
		String userName = need(p, "userName");
		String email = need(p, "email");
		String password = need(p, "password");
		if (byName(userName) != null) {
			throw new ApiError(102, "用户名已被注册");
		}
		// A phone number as user name needs the SMS code sent to that phone.
		if (userName.matches("[0-9]{11}") && !p.getOrDefault("validateCode", "").trim().equals(mSmsCodes.get(userName))) {
			throw new ApiError(103, "验证码不正确。");
		}
		return signIn(newMember(userName, email, password));
	}

	private JsonObject securityCheckCode() {
		String code = randomCode("ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789", 16);
		mSecurityCodes.add(code);
		return obj("IsValidate", "true", "UID", "", "SecurityCheckCode", code);
	}

	/** Base64 of DES/CBC/PKCS5Padding with key and IV = key's UTF-8 bytes, as the app encrypts. */
	static String des(String text, String key) throws GeneralSecurityException {
		byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(keyBytes)),
				new IvParameterSpec(keyBytes, 0, 8));
		return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	/** The sign the app sends: lowercase hex MD5 of DES(phone) + DES(code), keyed by the code's first 8 chars. */
	static String sign(String phone, String code) {
		try {
			String key = code.substring(0, 8);
			byte[] digest = MessageDigest.getInstance("MD5").digest((des(phone, key) + des(code, key)).getBytes(StandardCharsets.UTF_8));
			return HexFormat.of().formatHex(digest);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private JsonObject sendValidateCode(Map<String, String> p) {
		String phone = need(p, "PhoneNumber");
		String given = p.getOrDefault("Sign", "").trim();
		if (!mSecurityCodes.stream().anyMatch(code -> given.equals(sign(phone, code)))) {
			return obj("isSuccess", "false", "msg", "签名错误");
		}
		// No text message goes out here: the six-digit code is only kept in memory, where register
		// checks it and smsCodeSentTo reads it, unlike the shop server this imitates, which sends
		// the code to the phone by SMS.
		String sms = String.format("%06d", mRandom.nextInt(1000000));
		mSmsCodes.put(phone, sms);
		return obj("isSuccess", "true", "phone", phone,
				"sendtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), "msg", "验证码已发送");
	}

	private JsonObject member(Map<String, String> p) {
		Member m = mSessions.get(p.getOrDefault("sessionid", ""));
		if (m == null) {
			throw new ApiError(107, "登录已失效，请重新登录");
		}
		return obj("UID", m.UID, "RealName", m.RealName, "GradeId", m.GradeId, "Points", m.Points, "Balance", m.Balance,
				"WaitPayCount", m.WaitPayCount, "WaitFinishCount", m.WaitFinishCount, "couponsCount", m.couponsCount,
				"picture", m.picture);
	}
}
