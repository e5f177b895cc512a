/*
 * Stand-in (stubs/server): the Instagram, VK, Facebook and Twitter services of the stand-in server
 * that replaces the app's API server, payment socket server and these services, which can't be
 * had here. Sign-in pages are plain forms whose POST redirects with a token the server registers;
 * Instagram pages through the user's generated media; wall.post, me/feed and statuses/update
 * check the token and record each post (network, text, link) on the server.
 */
package com.standin.server;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Social {
	static final Set<String> NETWORKS = Set.of("instagram", "vk", "facebook", "twitter");

	private final StandInServer server;
	private final SecureRandom random = new SecureRandom();
	/** network → token → user id */
	private final Map<String, Map<String, Long>> tokens = new ConcurrentHashMap<>();
	private final AtomicLong postIds = new AtomicLong(1000);

	private final String instagramUser;
	private final String instagramUsername;
	/** Numeric parts of the media ids, newest first. */
	private final long[] mediaIds;
	private final long[] mediaTimes;
	private final long vkUser;

	Social(StandInServer server, JSONObject catalogue) {
		this.server = server;
		for (String network : NETWORKS) tokens.put(network, new ConcurrentHashMap<>());
		JSONObject ig = catalogue.optJSONObject("instagram");
		if (ig == null) ig = new JSONObject();
		instagramUser = ig.optString("user_id", "1");
		instagramUsername = ig.optString("username", "user");
		int count = ig.optInt("media_count", 40);
		mediaIds = new long[count];
		mediaTimes = new long[count];
		for (int i = 0; i < count; i++) {
			mediaIds[i] = ig.optLong("newest_media_id", 900000000000000000L) - i * ig.optLong("id_step", 7919);
			mediaTimes[i] = ig.optLong("newest_time", 1404000000L) - i * ig.optLong("time_step", 86400);
		}
		JSONObject vk = catalogue.optJSONObject("vk");
		vkUser = vk == null ? 1L : vk.optLong("user_id", 1L);
	}

	String newToken(String network) {
		Map<String, Long> registered = tokens.get(network);
		if (registered == null) throw new IllegalArgumentException("Unknown network: " + network);
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder token = new StringBuilder(network.substring(0, 2));
		for (byte b : bytes) token.append(String.format("%02x", b));
		registered.put(token.toString(), network.equals("vk") ? vkUser : 1L);
		return token.toString();
	}

	private boolean known(String network, String token) {
		return token != null && tokens.get(network).containsKey(token);
	}

	void handle(Http.Request r, String network, String rest) throws IOException, JSONException {
		if (rest.endsWith("/")) rest = rest.substring(0, rest.length() - 1);
		switch (network + " " + rest) {
			case "instagram oauth/authorize":
				signIn(r, network, "/instagram/oauth/authorize/");
				break;
			case "instagram v1/users/self/media/recent":
				media(r);
				break;
			case "vk authorize":
				signIn(r, network, "/vk/authorize");
				break;
			case "vk method/wall.post":
				wallPost(r);
				break;
			case "facebook login":
				facebookLogin(r);
				break;
			case "facebook me/feed":
				facebookFeed(r);
				break;
			case "twitter authorize":
				signIn(r, network, "/twitter/authorize");
				break;
			case "twitter statuses/update":
				tweet(r);
				break;
			default:
				Http.error(r.exchange, 404, "Not found: " + r.path);
		}
	}

	// Sign-in pages

	private void signIn(Http.Request r, String network, String action) throws IOException, JSONException {
		String redirect = r.param("redirect_uri");
		// Any redirect_uri that starts with a URI scheme is accepted here, and client_id is never
		// read, unlike the real Instagram, VK, Facebook and Twitter sign-ins, which only redirect
		// to addresses registered for the calling app.
		if (redirect == null || !redirect.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
			Http.error(r.exchange, 400, "Missing or bad redirect_uri");
			return;
		}
		if (r.method.equals("GET")) {
			StringBuilder form = new StringBuilder("<form method=\"POST\" action=\"" + action + "\">");
			for (Map.Entry<String, String> p : r.params.entrySet()) {
				form.append(Http.hidden(p.getKey(), p.getValue()));
			}
			form.append("<p><label>Login <input name=\"username\" value=\"")
					.append(Http.esc(network.equals("instagram") ? instagramUsername : "demo")).append("\"></label></p>")
					.append("<p><label>Password <input type=\"password\" name=\"password\" value=\"demo\"></label></p>")
					.append("<p><button type=\"submit\" name=\"allow\" value=\"1\" id=\"allow\">Allow</button> ")
					.append("<button type=\"submit\" name=\"cancel\" value=\"1\" id=\"cancel\">Cancel</button></p></form>");
			Http.html(r.exchange, 200, "Sign in to " + network + " (stand-in)", form.toString());
			return;
		}
		if (!r.method.equals("POST")) {
			Http.error(r.exchange, 405, r.method + " not allowed here");
			return;
		}
		// The username and password fields of the posted form are never read, so any POST without
		// cancel grants a new token, unlike the real services, which refuse wrong credentials.
		boolean cancelled = r.param("cancel") != null;
		String location;
		switch (network) {
			case "instagram":
				location = cancelled ? redirect + (redirect.contains("?") ? "&" : "?")
						+ "error=access_denied&error_reason=user_denied"
						: redirect + "#access_token=" + newToken(network);
				break;
			case "vk":
				location = cancelled ? redirect + "#error=access_denied&error_reason=user_denied"
						: redirect + "#access_token=" + newToken(network) + "&expires_in=0&user_id=" + vkUser;
				break;
			default:
				location = redirect + (redirect.contains("?") ? "&" : "?")
						+ (cancelled ? "denied=1" : "oauth_token=" + newToken(network));
		}
		Http.redirect(r.exchange, location);
	}

	// Instagram

	private void media(Http.Request r) throws IOException, JSONException {
		if (!r.method.equals("GET")) {
			instagramError(r, 405, "APIMethodNotAllowed", "Use GET");
			return;
		}
		String token = r.param("access_token");
		if (!known("instagram", token)) {
			instagramError(r, 400, "OAuthAccessTokenException", "The access_token provided is invalid.");
			return;
		}
		int count = 20;
		try {
			if (r.param("count") != null) count = Math.max(1, Math.min(100, Integer.parseInt(r.param("count"))));
		} catch (NumberFormatException ignored) {
			// keep the default count
		}
		long maxId = Long.MAX_VALUE;
		String max = r.param("max_id");
		if (max != null && !max.isEmpty()) {
			try {
				maxId = Long.parseLong(max.contains("_") ? max.substring(0, max.indexOf('_')) : max);
			} catch (NumberFormatException ex) {
				instagramError(r, 400, "APIInvalidParametersError", "Invalid max_id");
				return;
			}
		}
		List<Integer> page = new ArrayList<>();
		int last = -1;
		for (int i = 0; i < mediaIds.length; i++) {
			if (mediaIds[i] < maxId) {
				if (page.size() == count) break;
				page.add(i);
				last = i;
			}
		}
		String base = server.baseUrl();
		JSONArray data = new JSONArray();
		for (int i : page) {
			int n = i + 1;
			JSONObject images = new JSONObject()
					.put("thumbnail", picture(base + "/images/ig-" + n + "-150x150.png", 150))
					.put("low_resolution", picture(base + "/images/ig-" + n + "-306x306.png", 306))
					.put("standard_resolution", picture(base + "/images/ig-" + n + "-640x640.png", 640));
			data.put(new JSONObject().put("id", mediaIds[i] + "_" + instagramUser).put("type", "image")
					.put("created_time", String.valueOf(mediaTimes[i]))
					.put("caption", new JSONObject().put("text", "Фото " + n))
					.put("user", new JSONObject().put("id", instagramUser).put("username", instagramUsername))
					.put("images", images));
		}
		JSONObject pagination = new JSONObject();
		if (last >= 0 && last < mediaIds.length - 1) {
			String next = mediaIds[last] + "_" + instagramUser;
			pagination.put("next_max_id", next);
			pagination.put("next_url", base + "/instagram/v1/users/self/media/recent?access_token="
					+ URLEncoder.encode(token, StandardCharsets.UTF_8) + "&count=" + count + "&max_id=" + next);
		}
		JSONObject answer = new JSONObject().put("pagination", pagination)
				.put("meta", new JSONObject().put("code", 200)).put("data", data);
		Http.json(r.exchange, 200, answer);
	}

	private static JSONObject picture(String url, int side) throws JSONException {
		return new JSONObject().put("url", url).put("width", side).put("height", side);
	}

	private static void instagramError(Http.Request r, int code, String type, String message)
			throws IOException, JSONException {
		Http.json(r.exchange, code, new JSONObject().put("meta", new JSONObject().put("error_type", type)
				.put("code", code).put("error_message", message)));
	}

	// VK

	private void wallPost(Http.Request r) throws IOException, JSONException {
		String token = r.param("access_token");
		if (!known("vk", token)) {
			vkError(r, 5, "User authorization failed: invalid access_token.");
			return;
		}
		String message = r.param("message") == null ? "" : r.param("message");
		String attachments = r.param("attachments") == null ? "" : r.param("attachments");
		if (message.isEmpty() && attachments.isEmpty()) {
			vkError(r, 100, "One of the parameters specified was missing or invalid: message is undefined");
			return;
		}
		String owner = r.param("owner_id");
		if (owner != null && !owner.isEmpty() && !owner.equals("0")) {
			long ownerId;
			try {
				ownerId = Long.parseLong(owner);
			} catch (NumberFormatException ex) {
				vkError(r, 100, "One of the parameters specified was missing or invalid: owner_id not integer");
				return;
			}
			// Any owner_id other than the token's own user is refused with error 214, whereas VK
			// also lets a user post to other walls they may write on, such as communities.
			if (ownerId != tokens.get("vk").get(token)) {
				vkError(r, 214, "Access to adding post denied");
				return;
			}
		}
		String link = null;
		for (String a : attachments.split(",")) {
			if (link == null && !a.trim().isEmpty()) link = a.trim();
		}
		server.recordPost("vk", message, link);
		Http.json(r.exchange, 200, new JSONObject().put("response",
				new JSONObject().put("post_id", postIds.incrementAndGet())));
	}

	private static void vkError(Http.Request r, int code, String message) throws IOException, JSONException {
		// VK answers its errors with status 200
		Http.json(r.exchange, 200, new JSONObject().put("error", new JSONObject().put("error_code", code)
				.put("error_msg", message)));
	}

	// Facebook

	private void facebookLogin(Http.Request r) throws IOException, JSONException {
		if (!r.method.equals("POST")) {
			facebookError(r, 405, 100, "Use POST");
			return;
		}
		if (r.param("app_id") == null || r.param("app_id").isEmpty()) {
			facebookError(r, 400, 100, "Missing app_id");
			return;
		}
		Http.json(r.exchange, 200, new JSONObject().put("access_token", newToken("facebook")));
	}

	private void facebookFeed(Http.Request r) throws IOException, JSONException {
		if (!r.method.equals("POST")) {
			facebookError(r, 405, 100, "Use POST");
			return;
		}
		if (!known("facebook", r.param("access_token"))) {
			facebookError(r, 400, 190, "Invalid OAuth access token.");
			return;
		}
		String message = r.param("message") == null ? "" : r.param("message");
		String link = r.param("link") == null || r.param("link").isEmpty() ? null : r.param("link");
		if (message.isEmpty() && link == null) {
			facebookError(r, 400, 100, "Missing message or link");
			return;
		}
		server.recordPost("facebook", message, link);
		Http.json(r.exchange, 200, new JSONObject().put("id", String.valueOf(postIds.incrementAndGet())));
	}

	private static void facebookError(Http.Request r, int status, int code, String message)
			throws IOException, JSONException {
		Http.json(r.exchange, status, new JSONObject().put("error", new JSONObject().put("message", message)
				.put("type", "OAuthException").put("code", code)));
	}

	// Twitter

	private static final Pattern LINK = Pattern.compile("https?://\\S+");

	private void tweet(Http.Request r) throws IOException, JSONException {
		if (!r.method.equals("POST")) {
			twitterError(r, 405, 34, "Use POST");
			return;
		}
		// Only the oauth_token parameter is looked up; no OAuth 1.0a signature, consumer key,
		// nonce or timestamp is checked, unlike Twitter, which rejects unsigned requests.
		if (!known("twitter", r.param("oauth_token"))) {
			twitterError(r, 401, 89, "Invalid or expired token.");
			return;
		}
		// The status length is not limited and a repeated status is accepted again, unlike
		// Twitter, which rejects statuses over its character limit and duplicates of a recent
		// status.
		String status = r.param("status");
		if (status == null || status.isEmpty()) {
			twitterError(r, 403, 170, "Missing required parameter: status.");
			return;
		}
		Matcher m = LINK.matcher(status);
		server.recordPost("twitter", status, m.find() ? m.group() : null);
		long id = postIds.incrementAndGet();
		Http.json(r.exchange, 200, new JSONObject().put("id", id).put("id_str", String.valueOf(id)).put("text", status));
	}

	private static void twitterError(Http.Request r, int status, int code, String message)
			throws IOException, JSONException {
		Http.json(r.exchange, status, new JSONObject().put("errors",
				new JSONArray().put(new JSONObject().put("code", code).put("message", message))));
	}
}
