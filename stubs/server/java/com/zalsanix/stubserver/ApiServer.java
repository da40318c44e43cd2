/*
 * Stand-in for the remote brand API of the app (offers, store locations, categories, guides,
 * news/events, featured slides, banners, preset locations, promo init, saved stores, ratings,
 * shares, device registration and tracking). A plain JDK HTTP server on 127.0.0.1 that computes
 * every answer from stubs/server/data.json (read from the working directory, the project root)
 * and the request: JSON for .json paths, the same records as XML (<response> rule) for .xml paths.
 * It asks for no authentication. Run: java com.zalsanix.stubserver.ApiServer [port] (default 8089).
 */
package com.zalsanix.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Loads the data file once when built, indexes categories, locations and offers by id, and gives
 * offers and news events absolute _start and _end times counted from load time, rounded down to
 * the whole second. Each request is counted by path, and a POST's body is kept. Image and
 * /viewoffer paths are answered directly. Paths ending in .json or .xml under /api/brand/, or
 * /preset_locations, go to get or post while holding the server's lock. A returned map is written
 * as JSON or through Json.xml, and a returned String is sent as XML unchanged. The synchronized
 * accessors read back what the app sent.
 */
@SuppressWarnings("unchecked")
public class ApiServer {

	static final String DATA_FILE = "stubs/server/data.json";
	static final String IMAGES_DIR = "stubs/server/images";
	static final String TZ = "America/Los_Angeles";
	static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());
	static final long HOUR = 3600000L, DAY = 24 * HOUR;

	private final HttpServer http;
	private final ExecutorService executor;
	private final long loadedAt = System.currentTimeMillis() / 1000 * 1000;
	private final Map<String, Object> data;
	private final Map<Integer, Map<String, Object>> catById = new LinkedHashMap<>(), locById = new LinkedHashMap<>(),
			offerById = new LinkedHashMap<>();

	// What the app sent (guarded by this)
	private final Map<String, Integer> counts = new HashMap<>();
	private final Map<String, List<String>> bodies = new HashMap<>();
	private final Map<String, List<String>> saved = new HashMap<>();
	private final Map<Integer, Double> ratings = new HashMap<>();
	private final Map<String, String> devices = new LinkedHashMap<>();
	private final List<String> deviceIds = new ArrayList<>();

	private ApiServer(int port) throws IOException {
		data = (Map<String, Object>) Json.parse(Files.readString(Paths.get(DATA_FILE)));
		for (Map<String, Object> c : list("categories")) catById.put(intOf(c.get("id"), 0), c);
		for (Map<String, Object> l : list("locations")) locById.put(intOf(l.get("id"), 0), l);
		for (Map<String, Object> o : list("offers")) {
			offerById.put(intOf(o.get("id"), 0), o);
			o.put("_start", loadedAt - intOf(o.get("starts_days_ago"), 0) * DAY);
			o.put("_end", loadedAt + (o.containsKey("ends_in_hours") ? intOf(o.get("ends_in_hours"), 0) * HOUR
					: intOf(o.get("ends_in_days"), 0) * DAY));
		}
		for (Map<String, Object> e : list("news_events")) {
			e.put("_start", loadedAt + intOf(e.get("starts_in_days"), 0) * DAY);
			e.put("_end", loadedAt + intOf(e.get("ends_in_days"), 0) * DAY);
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "api-stand-in");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(executor);
		http.createContext("/", this::handle);
	}

	/** Binds 127.0.0.1:port (0 = any free port), loads the data file and starts serving. */
	public static ApiServer start(int port) throws IOException {
		ApiServer server = new ApiServer(port);
		server.http.start();
		return server;
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("API stand-in serving on " + server.baseUrl());
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + port();
	}

	/** Number of requests received on a path (without query), e.g. "/api/brand/location_clicks.xml". */
	public synchronized int requestCount(String path) {
		return counts.getOrDefault(path, 0);
	}

	/** Bodies posted to a path, oldest first. */
	public synchronized List<String> postedBodies(String path) {
		return new ArrayList<>(bodies.getOrDefault(path, List.of()));
	}

	/** device_token values registered with receive_alerts on (unregister removes them). */
	public synchronized Set<String> registeredDevices() {
		return new LinkedHashSet<>(devices.keySet());
	}

	/** Notification token registered for a device_token, or null. */
	public synchronized String notificationToken(String deviceToken) {
		return devices.get(deviceToken);
	}

	public synchronized List<String> savedLocationIds(String uid) {
		return new ArrayList<>(saved.getOrDefault(uid, List.of()));
	}

	/** Sum of the rating values posted for an offer. */
	public synchronized double ratingOf(int offerId) {
		return ratings.getOrDefault(offerId, 0.0);
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			boolean post = "POST".equals(ex.getRequestMethod());
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			synchronized (this) {
				counts.merge(path, 1, Integer::sum);
				if (post) bodies.computeIfAbsent(path, k -> new ArrayList<>()).add(body);
			}
			if (path.matches("/images/[A-Za-z0-9_-]+\\.png") && Files.isRegularFile(Paths.get(IMAGES_DIR, path.substring(8)))) {
				send(ex, 200, "image/png", Files.readAllBytes(Paths.get(IMAGES_DIR, path.substring(8))));
				return;
			}
			if (path.matches("/viewoffer/\\d+")) {
				String html = offerPage(offerById.get(intOf(path.substring(11), 0)), q.getOrDefault("cid", ""));
				send(ex, html == null ? 404 : 200, "text/html; charset=utf-8", bytes(html == null ? "<html><body>No such offer</body></html>" : html));
				return;
			}
			boolean json = path.endsWith(".json");
			Object answer = null;
			if (json || path.endsWith(".xml")) {
				String name = path.substring(0, path.lastIndexOf('.'));
				name = name.startsWith("/api/brand/") ? name.substring(11) : name.equals("/preset_locations") ? "preset_locations" : "";
				synchronized (this) {
					answer = post ? post(name, q, body) : get(name, q);
				}
			}
			if (answer == null) send(ex, 404, "text/plain", bytes("Not found: " + path));
			else if (answer instanceof String) send(ex, 200, "text/xml; charset=utf-8", bytes((String) answer));
			else if (json) send(ex, 200, "application/json; charset=utf-8", bytes(Json.write(answer)));
			else send(ex, 200, "text/xml; charset=utf-8", bytes(Json.xml((Map<String, Object>) answer)));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", bytes(String.valueOf(e)));
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw == null) return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				v = URLDecoder.decode(v, StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				// keep the raw text (e.g. a stray %)
			}
			q.put(k, v);
		}
		return q;
	}

	// ---------------------------------------------------------------- GET feeds

	private Object get(String name, Map<String, String> q) {
		String[] seg = name.split("/");
		String sub = seg.length > 1 ? seg[1] : null;
		switch (seg[0]) {
		case "init":
			Map<String, Object> promo = list("promos").stream()
					.filter(p -> String.valueOf(p.get("code")).equalsIgnoreCase(q.getOrDefault("redirect_campaign_code", "")))
					.findFirst().orElse(null);
			return root("init", promo == null ? new LinkedHashMap<>() : map("promo", map("id", promo.get("id"), "server_host", promo.get("server_host"))));
		case "categories":
			return root("categories", categoryTree(0));
		case "offer_coupons":
			List<Map<String, Object>> offers = offerById.values().stream().filter(this::active).collect(Collectors.toList());
			if (sub == null) return paged("offers", render(byIds(offers, q.getOrDefault("ids", "")), o -> offer(o, q)), q);
			switch (sub) {
			case "around":
				offers = offers.stream().filter(o -> matches(o, q.get("keyword"))).collect(Collectors.toList());
				return paged("offers", render(near(offers, q, o -> place(o), true), o -> offer(o, q)), q);
			case "top":
				offers.sort(Comparator.comparingDouble((Map<String, Object> o) -> -ratings.getOrDefault(id(o), 0.0)).thenComparingInt(ApiServer::id));
				return paged("offers", render(offers, o -> offer(o, q)), q);
			case "time_limited":
				offers = offers.stream().filter(o -> Boolean.TRUE.equals(o.get("one_day")))
						.sorted(Comparator.comparingLong(o -> (Long) o.get("_end"))).collect(Collectors.toList());
				return paged("offers", render(offers, o -> offer(o, q)), q);
			default:
				List<Map<String, Object>> one = byIds(offers, sub);
				return one.isEmpty() ? root("offers", List.of()) : root("offer", offer(one.get(0), q));
			}
		case "location_stores":
			List<Map<String, Object>> locs = new ArrayList<>(locById.values());
			if ("around".equals(sub)) return paged("locations", render(near(locs, q, l -> l, true), l -> location(l, q)), q);
			if (sub != null) {
				List<Map<String, Object>> one = byIds(locs, sub);
				return one.isEmpty() ? root("locations", List.of()) : root("location", location(one.get(0), q));
			}
			if (q.containsKey("ids")) return paged("locations", render(byIds(locs, q.get("ids")), l -> location(l, q)), q);
			String group = q.getOrDefault("group", ""), cat = q.getOrDefault("category_id", "");
			Set<String> cats = cat.isEmpty() ? null : descendants(intOf(cat, 0));
			locs.removeIf(l -> !group.isEmpty() && !group.equals(l.get("group"))
					|| cats != null && Arrays.stream(String.valueOf(l.get("category_list")).split(",")).map(String::trim).noneMatch(cats::contains));
			return paged("locations", render(near(locs, q, l -> l, true), l -> location(l, q)), q);
		case "location_guides":
			return paged("locations", render(near(list("guides"), q, g -> g, true), g -> guide(g, q)), q);
		case "news_events":
			List<Map<String, Object>> events = list("news_events").stream().filter(e -> (Long) e.get("_end") > System.currentTimeMillis())
					.sorted(Comparator.comparingLong(e -> (Long) e.get("_start"))).collect(Collectors.toList());
			return root("offers", render(events, e -> event(e, q)));
		case "offer_slides":
			return root("offer_slides", render(list("offer_slides"), s -> map("photo_url", abs(s.get("photo_url")), "url", abs(s.get("url")))));
		case "offer_banners":
			String target = q.getOrDefault("target", "");
			List<Map<String, Object>> banners = list("offer_banners").stream()
					.filter(b -> target.isEmpty() || target.equals(String.valueOf(b.get("target")))).collect(Collectors.toList());
			return root("offer_banners", render(banners, b -> {
				Map<String, Object> r = map("id", b.get("id"), "image_url", abs(b.get("image_url")), "url", abs(b.get("url")));
				if (b.get("store_location_id") != null) r.put("store_location_id", String.valueOf(b.get("store_location_id")));
				return r;
			}));
		case "preset_locations":
			return root("states", data.get("states"));
		case "saved_locations":
			return savedFeed(q.getOrDefault("uid", ""), q);
		default:
			return null;
		}
	}

	// ---------------------------------------------------------------- POSTs (XML bodies)

	private Object post(String name, Map<String, String> q, String body) {
		switch (name) {
		case "saved_locations":
			String uid = tag(body, "udid").isEmpty() ? q.getOrDefault("uid", "") : tag(body, "udid");
			List<String> ids = new ArrayList<>();
			for (String id : tag(body, "location_ids").split(","))
				if (id.trim().matches("\\d+")) ids.add(id.trim());
			saved.put(uid, ids);
			return savedFeed(uid, q);
		case "ratings":
			int offerId = intOf(tag(body, "offer_id"), -1);
			ratings.merge(offerId, dblOf(tag(body, "value"), 0), Double::sum);
			return root("rating", map("offer_id", offerId, "value", dblOf(tag(body, "value"), 0), "total", ratings.get(offerId)));
		case "offer_shares":
			String url = baseUrl() + "/viewoffer/" + intOf(tag(body, "offer_id"), -1) + "?cid=" + tag(body, "campaign_id").trim();
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<offer_share><offer_id>" + intOf(tag(body, "offer_id"), -1)
					+ "</offer_id><share_type>" + Json.escape(tag(body, "share_type")) + "</share_type><mini_offer_url>"
					+ Json.escape(url) + "</mini_offer_url></offer_share>\n";
		case "offer_share_emails":
			String html = offerPage(offerById.get(intOf(tag(body, "offer_id"), -1)), tag(body, "campaign_id").trim());
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<offer_share_email><body>"
					+ (html == null ? "" : "<![CDATA[" + html + "]]>") + "</body></offer_share_email>\n";
		case "devices/register":
			String device = q.getOrDefault("device_token", "");
			boolean on = !"0".equals(tag(body, "receive_alerts").trim());
			if (on) devices.put(device, tag(body, "notification_token"));
			else devices.remove(device);
			if (!deviceIds.contains(device)) deviceIds.add(device);
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<device><id>" + (deviceIds.indexOf(device) + 1)
					+ "</id><device_token>" + Json.escape(device) + "</device_token><receive_alerts>" + (on ? 1 : 0) + "</receive_alerts></device>\n";
		case "location_views/bulk_create":
		case "offer_views/bulk_create":
		case "location_clicks":
		case "offer_clicks":
		case "phone_calls":
			// Counted in handle(); the app ignores the answer.
			return root("created", "true");
		default:
			return null;
		}
	}

	private static String tag(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
		if (!m.find()) return "";
		return m.group(1).trim().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	// ---------------------------------------------------------------- records

	private Map<String, Object> offer(Map<String, Object> o, Map<String, String> q) {
		Map<String, Object> loc = place(o), cat = catById.get(intOf(o.get("category_id"), 0));
		long start = (Long) o.get("_start"), end = (Long) o.get("_end");
		boolean timed = Boolean.TRUE.equals(o.get("one_day"));
		String image = String.valueOf(o.getOrDefault("image_url", "/images/offer.png"));
		Map<String, Object> r = map("id", o.get("id"), "location_id", o.get("location_id"), "location_name", loc.get("name"),
				"tz_value", TZ, "lat", loc.get("lat"), "lng", loc.get("lng"));
		distance(r, loc, q);
		copy(o, r, "headline", "subheading", "details");
		r.put("active_start_date", DATE.format(Instant.ofEpochMilli(start)));
		r.put("active_end_date", DATE.format(Instant.ofEpochMilli(end)));
		copy(o, r, "offercode");
		r.put("image_url", image);
		r.put("click_price", o.getOrDefault("click_price", "0.00"));
		r.put("updated_at", DATE.format(Instant.ofEpochMilli(start)));
		r.put("imgs", List.of(image));
		r.put("one_day", String.valueOf(timed));
		if (timed) {
			long left = Math.max(0, end - System.currentTimeMillis()) / 1000;
			r.put("time_left", String.format("%d:%02d:%02d", left / 3600, left / 60 % 60, left % 60));
		}
		r.put("redeem_count", o.getOrDefault("redeem_count", 0L));
		copy(o, r, "redeem_max", "price", "discount", "category_id");
		if (cat != null) r.put("offer_categories", List.of(map("id", cat.get("id"), "name", cat.get("name"))));
		return r;
	}

	private Map<String, Object> location(Map<String, Object> l, Map<String, String> q) {
		Map<String, Object> r = new LinkedHashMap<>();
		copy(l, r, "id", "name", "description", "formatted_phone_number", "lat", "lng", "address1", "address2", "city", "state", "zip");
		r.put("country", l.getOrDefault("country", "US"));
		copy(l, r, "group", "category_list", "hours_of_operation", "payment_types");
		String photo = String.valueOf(l.getOrDefault("photo_url", "/images/store.png"));
		r.put("icon_url", l.getOrDefault("icon_url", "/images/store.png"));
		r.put("photo_url", photo);
		r.put("imgs", List.of(photo));
		r.put("click_price", l.getOrDefault("click_price", "0.15"));
		if (l.get("url") != null) r.put("url", abs(l.get("url")));
		r.put("updated_at", DATE.format(Instant.ofEpochMilli(loadedAt)));
		distance(r, l, q);
		r.put("offers", render(offerById.values().stream().filter(o -> active(o) && id(l) == intOf(o.get("location_id"), -1))
				.collect(Collectors.toList()), o -> offer(o, q)));
		return r;
	}

	private Map<String, Object> guide(Map<String, Object> g, Map<String, String> q) {
		Map<String, Object> r = new LinkedHashMap<>();
		copy(g, r, "id", "name", "address1", "city", "state", "zip");
		r.put("icon_url", g.getOrDefault("icon_url", "/images/store.png"));
		copy(g, r, "lat", "lng", "description", "phone");
		if (g.get("url") != null) r.put("url", abs(g.get("url")));
		distance(r, g, q);
		return r;
	}

	private Map<String, Object> event(Map<String, Object> e, Map<String, String> q) {
		Map<String, Object> r = new LinkedHashMap<>();
		copy(e, r, "id", "headline", "subheading", "details");
		r.put("url", abs(e.getOrDefault("url", "")));
		r.put("active_start_date", DATE.format(Instant.ofEpochMilli((Long) e.get("_start"))));
		r.put("active_end_date", DATE.format(Instant.ofEpochMilli((Long) e.get("_end"))));
		r.put("image_url", e.getOrDefault("image_url", "/images/offer.png"));
		r.put("click_price", e.getOrDefault("click_price", "0.00"));
		copy(e, r, "offer_code");
		r.put("updated_at", DATE.format(Instant.ofEpochMilli(loadedAt)));
		List<Object> locs = new ArrayList<>();
		for (Object id : (List<Object>) e.getOrDefault("location_ids", List.of())) {
			Map<String, Object> l = locById.get(intOf(id, -1));
			if (l == null) continue;
			Map<String, Object> m = map("location_id", l.get("id"));
			copy(l, m, "name", "address1", "address2", "city", "state", "zip");
			m.put("country", l.getOrDefault("country", "US"));
			copy(l, m, "formatted_phone_number");
			m.put("tz_value", TZ);
			copy(l, m, "lat", "lng");
			distance(m, l, q);
			locs.add(m);
		}
		r.put("locations", locs);
		return r;
	}

	private Map<String, Object> savedFeed(String uid, Map<String, String> q) {
		return root("locations", render(byIds(new ArrayList<>(locById.values()), String.join(",", saved.getOrDefault(uid, List.of()))), l -> location(l, q)));
	}

	private List<Object> categoryTree(int parent) {
		return catById.values().stream().filter(c -> intOf(c.get("parent_id"), 0) == parent)
				.sorted(Comparator.comparingInt((Map<String, Object> c) -> intOf(c.get("display_order"), 0)).thenComparingInt(ApiServer::id))
				.map(c -> (Object) map("id", c.get("id"), "name", c.get("name"), "parent_id", c.get("parent_id"), "display_order", c.get("display_order"),
						"category_icon_url", c.get("category_icon_url"), "children", categoryTree(id(c))))
				.collect(Collectors.toList());
	}

	/** The id and the ids of all categories below it, as strings. */
	private Set<String> descendants(int id) {
		Set<String> out = new HashSet<>(Set.of(String.valueOf(id)));
		for (Map<String, Object> c : catById.values())
			if (intOf(c.get("parent_id"), 0) == id && id != 0) out.addAll(descendants(id(c)));
		return out;
	}

	private String offerPage(Map<String, Object> o, String cid) {
		if (o == null) return null;
		Map<String, Object> loc = place(o);
		return "<html><head><title>" + Json.escape(String.valueOf(o.get("headline"))) + "</title></head><body>"
				+ "<h1>" + Json.escape(String.valueOf(o.get("headline"))) + "</h1>"
				+ "<h2>" + Json.escape(String.valueOf(o.get("subheading"))) + "</h2>"
				+ "<img src=\"" + baseUrl() + o.getOrDefault("image_url", "/images/offer.png") + "\"/>"
				+ "<p>" + Json.escape(String.valueOf(o.get("details"))) + "</p>"
				+ "<p>At " + Json.escape(loc.get("name") + ", " + loc.get("address1") + ", " + loc.get("city")) + "</p>"
				+ "<p>Offer code: " + Json.escape(String.valueOf(o.get("offercode"))) + "</p>"
				+ "<p>Valid until " + DATE.format(Instant.ofEpochMilli((Long) o.get("_end"))) + "</p>"
				+ "<p><a href=\"" + baseUrl() + "/viewoffer/" + o.get("id") + "?cid=" + Json.escape(cid) + "\">View this offer</a></p>"
				+ "</body></html>";
	}

	// ---------------------------------------------------------------- filtering, geo, paging

	private boolean active(Map<String, Object> o) {
		long now = System.currentTimeMillis();
		return (Long) o.get("_start") <= now && now < (Long) o.get("_end");
	}

	private Map<String, Object> place(Map<String, Object> offer) {
		return locById.getOrDefault(intOf(offer.get("location_id"), -1), Map.of());
	}

	private boolean matches(Map<String, Object> o, String keyword) {
		String text = (o.get("headline") + " " + o.get("subheading") + " " + o.get("details") + " " + place(o).get("name")).toLowerCase();
		return keyword == null || Arrays.stream(keyword.trim().toLowerCase().split("\\s+")).allMatch(text::contains);
	}

	/** Records in the order of the comma-separated ids; unknown ids are skipped. */
	private static List<Map<String, Object>> byIds(List<Map<String, Object>> recs, String ids) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (String id : ids.split(","))
			for (Map<String, Object> r : recs)
				if (id.trim().equals(String.valueOf(r.get("id")))) out.add(r);
		return out;
	}

	/**
	 * In area mode (non-empty area) keeps records whose place is in one of the area's cities;
	 * otherwise keeps those within radius (units mi or km) of lat/lng. Sorted nearest first.
	 */
	private List<Map<String, Object>> near(List<Map<String, Object>> recs, Map<String, String> q,
			Function<Map<String, Object>, Map<String, Object>> placeOf, boolean useRadius) {
		String area = q.getOrDefault("area", "");
		Set<String> cities = area.isEmpty() ? null : citiesOf(area);
		double radius = dblOf(q.get("radius"), -1);
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> r : recs) {
			Double d = dist(placeOf.apply(r), q);
			if (cities != null ? !cities.contains(String.valueOf(placeOf.apply(r).get("city")))
					: useRadius && radius > 0 && d != null && d > radius) continue;
			out.add(r);
		}
		out.sort(Comparator.comparingDouble(r -> {
			Double d = dist(placeOf.apply(r), q);
			return d == null ? Double.MAX_VALUE : d;
		}));
		return out;
	}

	private Set<String> citiesOf(String area) {
		Set<String> out = new HashSet<>();
		for (Map<String, Object> state : list("states"))
			for (Map<String, Object> a : (List<Map<String, Object>>) state.get("areas")) {
				List<String> cities = (List<String>) a.get("cities");
				if (area.equalsIgnoreCase(String.valueOf(a.get("name"))) || area.equalsIgnoreCase(String.valueOf(state.get("name")))) out.addAll(cities);
				for (String c : cities) if (c.equalsIgnoreCase(area)) out.add(c);
			}
		return out;
	}

	/** Great-circle distance from the request's lat/lng in its units (km, else miles), or null. */
	private static Double dist(Map<String, Object> place, Map<String, String> q) {
		double lat = dblOf(q.get("lat"), Double.NaN), lng = dblOf(q.get("lng"), Double.NaN);
		if (Double.isNaN(lat) || Double.isNaN(lng) || place.get("lat") == null) return null;
		double pLat = Math.toRadians(dblOf(place.get("lat"), 0)), pLng = Math.toRadians(dblOf(place.get("lng"), 0));
		double dLat = pLat - Math.toRadians(lat), dLng = pLng - Math.toRadians(lng);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(pLat) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * Math.asin(Math.sqrt(a)) * ("km".equals(q.get("units")) ? 6371.0 : 3958.8);
	}

	private static void distance(Map<String, Object> r, Map<String, Object> place, Map<String, String> q) {
		Double d = dist(place, q);
		if (d != null) r.put("distance", String.format("%.2f", d));
	}

	/** Page is 1-based, per_page defaults to 10, page 0 (or none) = all. */
	private static Map<String, Object> paged(String key, List<Object> items, Map<String, String> q) {
		int page = intOf(q.get("page"), 0), per = intOf(q.get("per_page"), 10);
		if (per <= 0) per = 10;
		List<Object> part = items;
		if (page > 0) {
			int from = Math.min((page - 1) * per, items.size());
			part = items.subList(from, Math.min(from + per, items.size()));
		}
		Map<String, Object> root = root(key, new ArrayList<>(part));
		root.put("pagination", map("total_entries", items.size(), "total_pages", page > 0 ? (items.size() + per - 1) / per : 1,
				"current_page", page, "per_page", page > 0 ? per : items.size()));
		return root;
	}

	// ---------------------------------------------------------------- small helpers

	private List<Map<String, Object>> list(String key) {
		return (List<Map<String, Object>>) data.getOrDefault(key, List.of());
	}

	private String abs(Object url) {
		String u = url == null ? "" : url.toString();
		return u.startsWith("/") ? baseUrl() + u : u;
	}

	private static List<Object> render(List<Map<String, Object>> recs, Function<Map<String, Object>, Object> f) {
		return recs.stream().map(f).collect(Collectors.toList());
	}

	private static void copy(Map<String, Object> from, Map<String, Object> to, String... keys) {
		for (String k : keys) if (from.get(k) != null) to.put(k, from.get(k));
	}

	private static Map<String, Object> root(String key, Object value) {
		return map(key, value);
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private static int id(Map<String, Object> r) {
		return intOf(r.get("id"), 0);
	}

	private static int intOf(Object v, int def) {
		if (v instanceof Number) return ((Number) v).intValue();
		try {
			return Integer.parseInt(String.valueOf(v).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static double dblOf(Object v, double def) {
		if (v instanceof Number) return ((Number) v).doubleValue();
		try {
			return Double.parseDouble(String.valueOf(v).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
