/*
 * Stand-in (stubs/server) for the app's API server, the payment socket server and the
 * Instagram/VK/Facebook/Twitter services, which can't be had here. One small JDK-only program
 * (com.sun.net.httpserver, ServerSocket, ImageIO; org.json for JSON) serving, from the data file
 * stubs/server/catalogue.json:
 *   HTTP  /api/...       the app's API (country, info, order, order/{id}/image, order/{id}/cancel,
 *                        post/{id}, coupon), checked against the posted country's catalogue
 *         /pay/{id}      the payment page (GET shows a form, POST pays the order)
 *         /images/...    generated solid-colour PNGs
 *         /instagram/, /vk/, /facebook/, /twitter/   the sign-in and post stand-ins (Social)
 *   TCP   payment socket: one JSON object per line, {"order_id":N}; 0 is a ping, else a watch
 *         answered "wait" at once and "continue" once the order is paid.
 * Start: mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.standin.server.StandInServer
 * (optional -Dexec.args="HTTP_PORT SOCKET_PORT"); tests use new StandInServer(h, s).start()/stop().
 * The data file is read by path: the system property standin.catalogue if set, else
 * stubs/server/catalogue.json below the working directory (or below the project holding these
 * classes' target/test-classes).
 */
package com.standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {
	public static final int DEFAULT_HTTP_PORT = 18080;
	public static final int DEFAULT_SOCKET_PORT = 18081;

	/** An order the app posted, as stored by the server. */
	public static final class StoredOrder {
		public final int id;
		public final int countryId;
		public final int payment;
		/** The posted params, unchanged. */
		public final Map<String, String> params;
		private boolean paid;
		private boolean cancelled;
		private final List<File> files = new ArrayList<>();
		private final List<Integer> counts = new ArrayList<>();

		StoredOrder(int id, int countryId, int payment, Map<String, String> params) {
			this.id = id;
			this.countryId = countryId;
			this.payment = payment;
			this.params = Collections.unmodifiableMap(new LinkedHashMap<>(params));
		}

		public synchronized boolean isPaid() {
			return paid;
		}

		public synchronized boolean isCancelled() {
			return cancelled;
		}

		/** Uploaded files, in the order they came. */
		public synchronized List<File> files() {
			return new ArrayList<>(files);
		}

		/** The count sent with each uploaded file. */
		public synchronized List<Integer> counts() {
			return new ArrayList<>(counts);
		}

		public synchronized int uploadedCount() {
			return files.size();
		}

		public boolean isCard() {
			return payment != 2;
		}

		@Override
		public synchronized String toString() {
			return "Order " + id + " (country " + countryId + ", payment " + payment
					+ (paid ? ", paid" : "") + (cancelled ? ", cancelled" : "") + ", files " + files.size() + ")";
		}
	}

	/** A post made through one of the share stand-ins. */
	public static final class SharePost {
		public final String network;
		public final String text;
		public final String link;

		SharePost(String network, String text, String link) {
			this.network = network;
			this.text = text;
			this.link = link;
		}

		@Override
		public String toString() {
			return network + ": " + text + (link == null ? "" : " " + link);
		}
	}

	static {
		System.setProperty("java.awt.headless", "true");
	}

	private final int requestedHttpPort;
	private final int requestedSocketPort;
	private final JSONObject catalogue;
	private final Social social;
	private final Map<Integer, StoredOrder> orders = new LinkedHashMap<>();
	private int lastOrderId = 0;
	private final List<SharePost> posts = Collections.synchronizedList(new ArrayList<SharePost>());
	private final Map<String, byte[]> images = new ConcurrentHashMap<>();
	private final Set<Socket> openSockets = ConcurrentHashMap.newKeySet();

	private HttpServer http;
	private ExecutorService pool;
	private ServerSocket socketServer;
	private Path uploadDir;
	private volatile boolean running;

	public StandInServer(int httpPort, int socketPort) {
		this.requestedHttpPort = httpPort;
		this.requestedSocketPort = socketPort;
		try {
			this.catalogue = new JSONObject(new String(Files.readAllBytes(findCatalogue()), StandardCharsets.UTF_8));
		} catch (IOException | JSONException ex) {
			throw new IllegalStateException("Can not read the stand-in catalogue", ex);
		}
		this.social = new Social(this, catalogue);
	}

	private static Path findCatalogue() throws IOException {
		List<Path> candidates = new ArrayList<>();
		String property = System.getProperty("standin.catalogue");
		if (property != null) candidates.add(Paths.get(property));
		candidates.add(Paths.get("stubs", "server", "catalogue.json"));
		try {
			// target/test-classes -> project root
			Path classes = Paths.get(StandInServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			if (classes.getParent() != null && classes.getParent().getParent() != null) {
				candidates.add(classes.getParent().getParent().resolve(Paths.get("stubs", "server", "catalogue.json")));
			}
		} catch (Exception ignored) {
			// no code source: only the working directory is tried
		}
		for (Path p : candidates) {
			if (Files.isRegularFile(p)) return p;
		}
		throw new IOException("catalogue.json not found; tried " + candidates);
	}

	// Life cycle

	public synchronized void start() throws IOException {
		if (running) return;
		InetAddress loopback = InetAddress.getLoopbackAddress();
		uploadDir = Files.createTempDirectory("standin-uploads");
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "standin-http");
			t.setDaemon(true);
			return t;
		});
		http = HttpServer.create(new InetSocketAddress(loopback, requestedHttpPort), 50);
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		socketServer = new ServerSocket();
		socketServer.setReuseAddress(true);
		try {
			socketServer.bind(new InetSocketAddress(loopback, requestedSocketPort));
		} catch (IOException ex) {
			http.stop(0);
			pool.shutdownNow();
			throw ex;
		}
		running = true;
		http.start();
		Thread acceptor = new Thread(this::acceptLoop, "standin-socket-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public synchronized void stop() {
		if (!running) return;
		running = false;
		try {
			socketServer.close();
		} catch (IOException ignored) {
			// closing anyway
		}
		for (Socket s : openSockets) {
			try {
				s.close();
			} catch (IOException ignored) {
				// closing anyway
			}
		}
		http.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_HTTP_PORT;
		int socketPort = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_SOCKET_PORT;
		StandInServer server = new StandInServer(httpPort, socketPort);
		server.start();
		System.out.println("Stand-in server: HTTP " + server.baseUrl() + "/ (API " + server.baseUrl() + "/api/),"
				+ " payment socket localhost:" + server.socketPort() + ", uploads in " + server.uploadDir);
		System.out.println("Runs until killed.");
		Thread.currentThread().join();
	}

	// Accessors for tests

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public int socketPort() {
		return socketServer.getLocalPort();
	}

	/** http://localhost:PORT, the prefix of every URL the server hands out. */
	public String baseUrl() {
		return "http://localhost:" + httpPort();
	}

	/** The live data: changes made to it show in the next answers (lock on it while changing). */
	public JSONObject catalogue() {
		return catalogue;
	}

	/** The live "info" object of a country (e.g. countryInfo(1).getJSONObject("application")), or null. */
	public JSONObject countryInfo(int countryId) {
		JSONObject country = country(countryId);
		return country == null ? null : country.optJSONObject("info");
	}

	public List<StoredOrder> orders() {
		synchronized (orders) {
			return new ArrayList<>(orders.values());
		}
	}

	public StoredOrder order(int id) {
		synchronized (orders) {
			return orders.get(id);
		}
	}

	public List<SharePost> posts() {
		synchronized (posts) {
			return new ArrayList<>(posts);
		}
	}

	/** What the payment page's Pay does: a known, open card order becomes paid. */
	public boolean markPaid(int orderId) {
		StoredOrder order = order(orderId);
		if (order == null || !order.isCard()) return false;
		synchronized (order) {
			if (order.cancelled) return false;
			order.paid = true;
			return true;
		}
	}

	/** Registers and returns a new access token of "instagram", "vk", "facebook" or "twitter". */
	public String newToken(String network) {
		return social.newToken(network);
	}

	void recordPost(String network, String text, String link) {
		posts.add(new SharePost(network, text, link));
	}

	// HTTP routing

	private void handle(HttpExchange ex) throws IOException {
		try {
			Http.Request r = new Http.Request(ex);
			String path = r.path;
			if (path.startsWith("/api/pay/")) {
				payPage(r, path.substring("/api/pay/".length()));
			} else if (path.startsWith("/api/")) {
				if (!authorized(r)) {
					Http.error(ex, 401, "Unauthorized: X-REST-USERNAME and X-REST-PASSWORD do not match");
				} else {
					api(r, path.substring("/api/".length()));
				}
			} else if (path.startsWith("/pay/")) {
				payPage(r, path.substring("/pay/".length()));
			} else if (path.startsWith("/images/")) {
				image(r, path.substring("/images/".length()));
			} else if (path.equals("/faq") || path.equals("/faq/")) {
				Http.html(ex, 200, "FAQ", "<p>Как заказать печать? Выберите фото, размер и бумагу, затем доставку и оплату.</p>"
						+ "<p>Сколько ждать? Печать занимает один рабочий день.</p>");
			} else if (path.startsWith("/share/")) {
				Http.html(ex, 200, "AlneNia", "<p>Печать фотографий из Instagram и галереи телефона.</p>");
			} else if (path.equals("/")) {
				Http.html(ex, 200, "AlneNia stand-in server", "<p>API at /api/, payment pages at /pay/{id}.</p>");
			} else {
				String[] parts = path.split("/", 3);
				if (parts.length >= 2 && Social.NETWORKS.contains(parts[1])) {
					social.handle(r, parts[1], parts.length > 2 ? parts[2] : "");
				} else {
					Http.error(ex, 404, "Not found: " + path);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				Http.error(ex, 500, "Internal error in the stand-in server");
			} catch (IOException ignored) {
				// the answer may have been sent already
			}
		}
	}

	private boolean authorized(Http.Request r) {
		JSONObject rest = catalogue.optJSONObject("rest");
		if (rest == null) return true;
		return rest.optString("username").equals(r.header("X-REST-USERNAME"))
				&& rest.optString("password").equals(r.header("X-REST-PASSWORD"));
	}

	private static final Pattern ORDER_PATH = Pattern.compile("^order/(\\d+)/(image|cancel)/?$");
	private static final Pattern POST_PATH = Pattern.compile("^post/(\\d+)/?$");

	private void api(Http.Request r, String rest) throws IOException, JSONException {
		if (rest.endsWith("/") && !rest.isEmpty()) rest = rest.substring(0, rest.length() - 1);
		Matcher m;
		if (rest.equals("country")) {
			if (method(r, "GET")) countryAnswer(r);
		} else if (rest.equals("info")) {
			if (method(r, "POST")) info(r);
		} else if (rest.equals("order")) {
			if (method(r, "POST")) newOrder(r);
		} else if ((m = ORDER_PATH.matcher(rest)).matches()) {
			if (method(r, "POST")) {
				int id = Integer.parseInt(m.group(1));
				if (m.group(2).equals("image")) upload(r, id);
				else cancel(r, id);
			}
		} else if ((m = POST_PATH.matcher(rest)).matches()) {
			if (method(r, "GET")) post(r, Integer.parseInt(m.group(1)));
		} else if (rest.equals("coupon")) {
			if (method(r, "GET")) coupon(r);
		} else {
			Http.error(r.exchange, 404, "Unknown API call: " + rest);
		}
	}

	private static boolean method(Http.Request r, String wanted) throws IOException {
		if (r.method.equals(wanted)) return true;
		r.exchange.getResponseHeaders().set("Allow", wanted);
		Http.error(r.exchange, 405, r.method + " not allowed here, use " + wanted);
		return false;
	}

	private static JSONObject ok(Object data) throws JSONException {
		JSONObject answer = new JSONObject();
		answer.put("success", true);
		if (data != null) answer.put("data", data);
		return answer;
	}

	// Catalogue look-ups

	private JSONObject country(int id) {
		synchronized (catalogue) {
			JSONArray list = catalogue.optJSONArray("countries");
			return list == null ? null : byId(list, id);
		}
	}

	private static JSONObject byId(JSONArray array, int id) {
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			if (item != null && item.optInt("id", Integer.MIN_VALUE) == id) return item;
		}
		return null;
	}

	private JSONArray countryList() throws JSONException {
		JSONArray list = new JSONArray();
		JSONArray countries = catalogue.getJSONArray("countries");
		for (int i = 0; i < countries.length(); i++) {
			JSONObject c = countries.getJSONObject(i);
			list.put(new JSONObject().put("id", c.getInt("id")).put("name", c.getString("name"))
					.put("currency", c.getString("currency")));
		}
		return list;
	}

	private static final Set<String> URL_KEYS = Set.of("icon", "icon_retina", "image", "url", "small", "medium",
			"large", "faq_url");

	/** A deep copy in which every relative URL ("/...") under a URL key gets this server's address. */
	private Object absolute(Object value, String key) throws JSONException {
		if (value instanceof JSONObject) {
			JSONObject source = (JSONObject) value;
			JSONObject copy = new JSONObject();
			Iterator<String> keys = source.keys();
			while (keys.hasNext()) {
				String k = keys.next();
				copy.put(k, absolute(source.get(k), k));
			}
			return copy;
		}
		if (value instanceof JSONArray) {
			JSONArray source = (JSONArray) value;
			JSONArray copy = new JSONArray();
			for (int i = 0; i < source.length(); i++) {
				copy.put(absolute(source.get(i), key));
			}
			return copy;
		}
		if (value instanceof String && URL_KEYS.contains(key) && ((String) value).startsWith("/")) {
			return baseUrl() + value;
		}
		return value;
	}

	private static int countryIdParam(Http.Request r) {
		try {
			return Integer.parseInt(r.param("country_id"));
		} catch (RuntimeException ex) {
			return -1;
		}
	}

	// The app's API

	private void countryAnswer(Http.Request r) throws IOException, JSONException {
		String iso = r.param("country");
		JSONObject data = new JSONObject();
		synchronized (catalogue) {
			data.put("list", countryList());
			Object current = JSONObject.NULL;
			JSONArray countries = catalogue.getJSONArray("countries");
			for (int i = 0; i < countries.length(); i++) {
				JSONObject c = countries.getJSONObject(i);
				if (iso != null && iso.equalsIgnoreCase(c.optString("iso"))) current = c.getInt("id");
			}
			data.put("current", current);
		}
		Http.json(r.exchange, 200, ok(data));
	}

	private void info(Http.Request r) throws IOException, JSONException {
		int countryId = countryIdParam(r);
		JSONObject data;
		synchronized (catalogue) {
			JSONObject info = countryInfo(countryId);
			if (info == null) {
				Http.error(r.exchange, 400, "Unknown country_id: " + r.param("country_id"));
				return;
			}
			data = (JSONObject) absolute(info, null);
			data.put("countries", new JSONObject().put("list", countryList()).put("current", countryId));
		}
		Http.json(r.exchange, 200, ok(data));
	}

	private void newOrder(Http.Request r) throws IOException, JSONException {
		int countryId = countryIdParam(r);
		int payment;
		synchronized (catalogue) {
			JSONObject info = countryInfo(countryId);
			if (info == null) {
				Http.error(r.exchange, 400, "Unknown country_id: " + r.param("country_id"));
				return;
			}
			try {
				check(r.params, info, countryId);
				payment = Integer.parseInt(r.param("payment"));
			} catch (IllegalArgumentException ex) {
				Http.error(r.exchange, 400, ex.getMessage());
				return;
			}
		}
		StoredOrder order;
		synchronized (orders) {
			order = new StoredOrder(++lastOrderId, countryId, payment, r.params);
			orders.put(order.id, order);
		}
		JSONObject item = new JSONObject().put("id", order.id).put("payment_status", 2);
		if (order.isCard()) item.put("payment_url", baseUrl() + "/pay/" + order.id);
		Http.json(r.exchange, 200, ok(new JSONObject().put("order", new JSONArray().put(item))));
	}

	private static final Pattern INDEXED = Pattern.compile("^(images|products)\\[(\\d+)\\]\\[(\\w+)\\]$");

	/** Checks the order params against the country's catalogue. */
	private void check(Map<String, String> p, JSONObject info, int countryId) throws JSONException {
		String source = required(p, "source");
		boolean instagram = source.equals("instagram");
		if (!instagram && !source.equals("gallery")) throw bad("Unknown source: " + source);

		int sizeId = number(p, "size");
		JSONObject size = null;
		JSONObject types = info.getJSONObject("sizes");
		Iterator<String> keys = types.keys();
		while (keys.hasNext() && size == null) {
			size = byId(types.getJSONObject(keys.next()).getJSONArray("designs"), sizeId);
		}
		if (size == null || size.optBoolean("deleted")) throw bad("Unknown size: " + sizeId);
		if (!size.optBoolean(instagram ? "fits_instagram" : "fits_gallery")) {
			throw bad("Size " + sizeId + " is not offered for " + source + " photos");
		}

		int paperId = number(p, "paper");
		JSONObject paper = byId(info.getJSONArray("paper_types"), paperId);
		if (paper == null || paper.optBoolean("deleted")) throw bad("Unknown paper: " + paperId);
		boolean priced = false;
		JSONArray costs = info.getJSONArray("image_cost");
		for (int i = 0; i < costs.length(); i++) {
			JSONObject c = costs.getJSONObject(i);
			priced |= c.getInt("paper_id") == paperId && c.getInt("size_id") == sizeId;
		}
		if (!priced) throw bad("Paper " + paperId + " is not printed in size " + sizeId);

		int cityId = number(p, "city");
		JSONObject city = byId(info.getJSONArray("cities"), cityId);
		if (city == null || city.optBoolean("deleted")) throw bad("Unknown city: " + cityId);

		int delivery = number(p, "delivery");
		JSONObject deliveryType = byId(info.getJSONArray("delivery_types"), delivery);
		if (deliveryType == null || deliveryType.optBoolean("deleted") || (delivery != 1 && delivery != 2)) {
			throw bad("Unknown delivery: " + delivery);
		}
		if (!city.optBoolean(delivery == 1 ? "courier_delivery" : "pickup_delivery")) {
			throw bad((delivery == 1 ? "Courier delivery" : "Pickup") + " is not available in " + city.getString("title"));
		}

		int payment = number(p, "payment");
		JSONObject paymentType = byId(info.getJSONArray("payment_types"), payment);
		if (paymentType == null || paymentType.optBoolean("deleted")) throw bad("Unknown payment: " + payment);
		if (!city.optBoolean(payment == 2 ? "cash_payment" : "epay_payment")) {
			throw bad((payment == 2 ? "Cash" : "Card") + " payment is not available in " + city.getString("title"));
		}

		required(p, "name");
		required(p, "phone");
		if (!required(p, "email").contains("@")) throw bad("Bad email: " + p.get("email"));
		if (delivery == 1) required(p, "address");

		String coupon = p.get("coupon") == null ? "" : p.get("coupon").trim();
		if (!coupon.isEmpty() && findCoupon(coupon, countryId) == null) throw bad("Unknown coupon: " + coupon);
		float discount = 0;
		if (p.get("discount") != null && !p.get("discount").trim().isEmpty()) {
			try {
				discount = Float.parseFloat(p.get("discount").trim());
			} catch (NumberFormatException ex) {
				throw bad("Bad discount: " + p.get("discount"));
			}
			if (discount < 0 || discount > 100) throw bad("Bad discount: " + p.get("discount"));
		}

		Map<Integer, Map<String, String>> images = new TreeMap<>();
		Map<Integer, Map<String, String>> products = new TreeMap<>();
		for (Map.Entry<String, String> e : p.entrySet()) {
			Matcher m = INDEXED.matcher(e.getKey());
			if (m.matches()) {
				(m.group(1).equals("images") ? images : products)
						.computeIfAbsent(Integer.parseInt(m.group(2)), k -> new LinkedHashMap<>())
						.put(m.group(3), e.getValue() == null ? "" : e.getValue().trim());
			}
		}
		if (images.isEmpty()) throw bad("No images in the order");
		for (Map.Entry<Integer, Map<String, String>> e : images.entrySet()) {
			Map<String, String> image = e.getValue();
			String name = "images[" + e.getKey() + "]";
			if (image.getOrDefault("media_id", "").isEmpty()) throw bad("No media_id in " + name);
			int count = number(image, "count", name + "[count]");
			if (count < 1) throw bad("Bad count in " + name + ": " + count);
			if (instagram && !image.getOrDefault("url", "").startsWith("http")) throw bad("No url in " + name);
		}
		for (Map.Entry<Integer, Map<String, String>> e : products.entrySet()) {
			String name = "products[" + e.getKey() + "]";
			int id = number(e.getValue(), "id", name + "[id]");
			int count = number(e.getValue(), "count", name + "[count]");
			JSONObject product = byId(info.getJSONArray("additional_articles"), id);
			if (product == null || product.optBoolean("deleted")) throw bad("Unknown product: " + id);
			int max = product.getInt("max_order_count");
			if (max <= 0) throw bad("Product " + id + " can not be ordered now");
			if (count < 1 || count > max) throw bad("Bad count of product " + id + ": " + count + " (1.." + max + ")");
		}
	}

	private static IllegalArgumentException bad(String message) {
		return new IllegalArgumentException(message);
	}

	private static String required(Map<String, String> p, String name) {
		String value = p.get(name);
		if (value == null || value.trim().isEmpty()) throw bad("Missing " + name);
		return value.trim();
	}

	private static int number(Map<String, String> p, String name) {
		return number(p, name, name);
	}

	private static int number(Map<String, String> p, String key, String name) {
		String value = required(p, key);
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException ex) {
			throw bad("Bad " + name + ": " + value);
		}
	}

	private void upload(Http.Request r, int id) throws IOException {
		StoredOrder order = order(id);
		if (order == null) {
			Http.error(r.exchange, 404, "Unknown order: " + id);
			return;
		}
		Http.Part file = null;
		for (Http.Part part : r.files) {
			if (part.name.equals("file")) file = part;
		}
		if (file == null || file.data.length == 0) {
			Http.error(r.exchange, 400, "Missing file");
			return;
		}
		int count;
		try {
			count = Integer.parseInt(r.param("count"));
		} catch (RuntimeException ex) {
			count = 0;
		}
		if (count < 1) {
			Http.error(r.exchange, 400, "Bad count: " + r.param("count"));
			return;
		}
		String cropped = r.param("cropped") == null ? "0" : r.param("cropped");
		if (!cropped.equals("0") && !cropped.equals("1")) {
			Http.error(r.exchange, 400, "Bad cropped: " + cropped);
			return;
		}
		synchronized (order) {
			if (order.cancelled) {
				Http.error(r.exchange, 409, "Order " + id + " is cancelled");
				return;
			}
			Path dir = uploadDir.resolve("order-" + id);
			Files.createDirectories(dir);
			String name = (order.files.size() + 1) + "-" + (cropped.equals("1") ? "cropped-" : "")
					+ (file.filename.isEmpty() ? "image" : Paths.get(file.filename.replace('\\', '/')).getFileName()
							.toString().replaceAll("[^A-Za-z0-9._-]", "_"));
			Path target = dir.resolve(name);
			Files.write(target, file.data);
			order.files.add(target.toFile());
			order.counts.add(count);
		}
		try {
			Http.json(r.exchange, 200, ok(null));
		} catch (JSONException ex) {
			throw new IOException(ex);
		}
	}

	private void cancel(Http.Request r, int id) throws IOException, JSONException {
		StoredOrder order = order(id);
		if (order == null) {
			Http.error(r.exchange, 404, "Unknown order: " + id);
			return;
		}
		synchronized (order) {
			if (order.paid) {
				Http.error(r.exchange, 409, "Order " + id + " is paid already");
				return;
			}
			order.cancelled = true;
		}
		Http.json(r.exchange, 200, ok(null));
	}

	private void post(Http.Request r, int id) throws IOException, JSONException {
		JSONObject found = null;
		synchronized (catalogue) {
			JSONArray countries = catalogue.getJSONArray("countries");
			for (int i = 0; i < countries.length() && found == null; i++) {
				JSONArray news = countries.getJSONObject(i).getJSONObject("info").optJSONArray("news");
				if (news != null) found = byId(news, id);
			}
			if (found != null) found = (JSONObject) absolute(found, null);
		}
		if (found == null) {
			Http.error(r.exchange, 404, "Unknown post: " + id);
			return;
		}
		Http.json(r.exchange, 200, ok(new JSONObject().put("post", found)));
	}

	/** The coupon with this code (any case) valid in the country (any country when countryId < 0). */
	private JSONObject findCoupon(String code, int countryId) {
		synchronized (catalogue) {
			JSONArray coupons = catalogue.optJSONArray("coupons");
			for (int i = 0; coupons != null && i < coupons.length(); i++) {
				JSONObject c = coupons.optJSONObject(i);
				if (c == null || !c.optString("code").equalsIgnoreCase(code.trim())) continue;
				JSONArray countries = c.optJSONArray("countries");
				if (countries == null || countryId < 0) return c;
				for (int j = 0; j < countries.length(); j++) {
					if (countries.optInt(j) == countryId) return c;
				}
			}
		}
		return null;
	}

	private void coupon(Http.Request r) throws IOException, JSONException {
		String code = r.param("code");
		JSONObject c = code == null || code.isEmpty() ? null : findCoupon(code, countryIdParam(r));
		if (c == null) {
			Http.error(r.exchange, 404, "Unknown coupon");
			return;
		}
		JSONObject coupon = new JSONObject().put("code", c.getString("code")).put("discount", c.getInt("discount"))
				.put("is_full", c.getBoolean("is_full"));
		Http.json(r.exchange, 200, ok(new JSONObject().put("coupon", coupon)));
	}

	// Payment page

	private void payPage(Http.Request r, String rest) throws IOException {
		if (rest.endsWith("/")) rest = rest.substring(0, rest.length() - 1);
		StoredOrder order = null;
		try {
			order = order(Integer.parseInt(rest));
		} catch (NumberFormatException ignored) {
			// not a number: unknown order
		}
		if (order == null) {
			Http.error(r.exchange, 404, "Unknown order: " + rest);
			return;
		}
		String title = "Оплата заказа №" + order.id;
		if (!order.isCard()) {
			Http.html(r.exchange, 409, title, "<p>Этот заказ оплачивается наличными.</p>");
		} else if (order.isCancelled()) {
			Http.html(r.exchange, 409, title, "<p id=\"status\">Заказ отменён.</p>");
		} else if (r.method.equals("POST")) {
			markPaid(order.id);
			Http.html(r.exchange, 200, title, "<p id=\"status\">Оплата принята.</p><p>Вернитесь в приложение.</p>");
		} else if (order.isPaid()) {
			Http.html(r.exchange, 200, title, "<p id=\"status\">Заказ уже оплачен.</p>");
		} else {
			Http.html(r.exchange, 200, title, "<form method=\"POST\" action=\"/pay/" + order.id + "\">"
					+ "<p><label>Номер карты <input name=\"card\" value=\"4000 0000 0000 0002\"></label></p>"
					+ "<p><button type=\"submit\" id=\"pay\">Оплатить</button></p></form>");
		}
	}

	// Images

	private void image(Http.Request r, String name) throws IOException {
		if (!name.endsWith(".png") || name.contains("/") || name.length() > 120) {
			Http.error(r.exchange, 404, "No such image: " + name);
			return;
		}
		byte[] png = images.get(name);
		if (png == null) {
			png = Http.png(name.substring(0, name.length() - 4));
			images.put(name, png);
		}
		Http.send(r.exchange, 200, "image/png", png);
	}

	// Payment socket

	private void acceptLoop() {
		while (running) {
			try {
				Socket s = socketServer.accept();
				openSockets.add(s);
				Thread t = new Thread(() -> serveSocket(s), "standin-socket");
				t.setDaemon(true);
				t.start();
			} catch (IOException ex) {
				if (running) ex.printStackTrace();
			}
		}
	}

	private void serveSocket(Socket s) {
		try {
			InputStream in = new java.io.BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			String line = readJsonLine(in);
			if (line == null) return;
			JSONObject request;
			int orderId;
			try {
				request = new JSONObject(line);
				Object value = request.get("order_id");
				orderId = value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
			} catch (JSONException | NumberFormatException ex) {
				write(out, new JSONObject().put("success", false).put("message", "Malformed request"));
				return;
			}
			if (orderId == 0) {
				write(out, new JSONObject().put("success", true).put("message", "pong"));
				return;
			}
			StoredOrder order = order(orderId);
			if (order == null) {
				write(out, new JSONObject().put("success", false).put("message", "Unknown order"));
				return;
			}
			write(out, new JSONObject().put("success", true).put("action", "wait")
					.put("message", "Waiting for the payment of order " + orderId));
			long waitSent = System.currentTimeMillis();
			s.setSoTimeout(100);
			while (running) {
				if (order.isPaid()) {
					// keep the two answers apart, so a reader that parses one read as one object sees both
					long gap = 300 - (System.currentTimeMillis() - waitSent);
					if (gap > 0) Thread.sleep(gap);
					write(out, new JSONObject().put("success", true).put("action", "continue"));
					return;
				}
				if (order.isCancelled()) {
					write(out, new JSONObject().put("success", false).put("message", "Order cancelled"));
					return;
				}
				try {
					if (in.read() < 0) return; // the client went away
				} catch (SocketTimeoutException ignored) {
					// nothing from the client: look at the order again
				}
			}
		} catch (IOException | JSONException | InterruptedException ex) {
			// connection closed or server stopping
		} finally {
			closeGently(s);
			try {
				s.close();
			} catch (IOException ignored) {
				// closed anyway
			}
			openSockets.remove(s);
		}
	}

	/** Closes gently: our side first, then whatever the client still sends, so no reset hides the answer. */
	private static void closeGently(Socket s) {
		try {
			s.shutdownOutput();
			s.setSoTimeout(200);
			InputStream in = s.getInputStream();
			byte[] buf = new byte[256];
			while (in.read(buf) >= 0) {
				// drain
			}
		} catch (IOException ignored) {
			// closing anyway
		}
	}

	/** Reads one request: up to a newline, or up to the end of one complete JSON object. */
	private static String readJsonLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		int depth = 0;
		boolean inString = false;
		boolean escaped = false;
		boolean started = false;
		int c;
		while ((c = in.read()) >= 0) {
			if (c == '\n') break;
			bytes.write(c);
			if (bytes.size() > 65536) break;
			if (inString) {
				if (escaped) escaped = false;
				else if (c == '\\') escaped = true;
				else if (c == '"') inString = false;
			} else if (c == '"') {
				inString = true;
			} else if (c == '{') {
				depth++;
				started = true;
			} else if (c == '}') {
				depth--;
				if (started && depth == 0) {
					// a whole object: take the line end too, if it follows at once
					if (in.available() > 0) {
						in.mark(2);
						int next = in.read();
						if (next == '\r' && in.available() > 0) next = in.read();
						if (next != '\n') in.reset();
					}
					break;
				}
			}
		}
		if (c < 0 && bytes.size() == 0) return null;
		sb.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
		return sb.toString().trim();
	}

	private static void write(OutputStream out, JSONObject message) throws IOException {
		out.write((message.toString() + "\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}
}
