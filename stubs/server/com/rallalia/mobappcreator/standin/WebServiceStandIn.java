/*
 * Stand-in for the app builder's web service (and the outside hosts the app calls): answers from the
 * sample app in stubs/server/data and src/main/assets/appConfig.json.
 *
 * The app sends every request here (system property mobappcreator.server = url()) keeping the original
 * path and query, so requests are told apart by path, and under /api/v3/ by the parameter m.
 * Any other path is answered with the data file named by its last segment (images, audio, pages).
 * Paths are relative to the working directory, the project root.
 */
package com.rallalia.mobappcreator.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class WebServiceStandIn {
	static final String DATA = "stubs/server/data/";
	static final String CONFIG = "src/main/assets/appConfig.json";

	private final HttpServer server;
	private final List<Map<String, String>> events = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private volatile String config;
	private List<Object> users;

	private WebServiceStandIn(HttpServer server) throws IOException {
		this.server = server;
		setConfig(new String(Files.readAllBytes(new File(CONFIG).toPath()), StandardCharsets.UTF_8));
	}

	public static WebServiceStandIn start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		final WebServiceStandIn s = new WebServiceStandIn(server);
		server.createContext("/", ex -> s.handle(ex));
		server.start();
		return s;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String url() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		server.stop(0);
	}

	// The query params of every eventRegister hit, oldest first.
	public List<Map<String, String>> events() {
		synchronized (events) {
			return new ArrayList<Map<String, String>>(events);
		}
	}

	// The getConfig body served now; a test changes it with setConfig (e.g. a new lastUpdate).
	public String config() {
		return config;
	}

	public void setConfig(String json) {
		Json.parse(json);
		config = json;
	}

	private static class Reply {
		final int code;
		final String type;
		final byte[] body;

		Reply(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}

		Reply(int code, String type, String body) {
			this(code, type, body.getBytes(StandardCharsets.UTF_8));
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		Reply r;
		try {
			// the params of the query and of a form-encoded POST body (the login module's forms post theirs)
			Map<String, String> p = params(ex.getRequestURI().getRawQuery());
			p.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			r = answer(ex.getRequestURI().getPath(), p);
		} catch (Exception e) {
			r = new Reply(500, "text/plain", String.valueOf(e));
		}
		ex.getResponseHeaders().set("Content-Type", r.type);
		ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
		if (r.body.length > 0)
			ex.getResponseBody().write(r.body);
		ex.close();
	}

	private Reply answer(String path, Map<String, String> p) throws IOException {
		if (path.equals("/api/v3/") || path.equals("/api/v3"))
			return api(p);
		if (path.equals("/maps/api/staticmap"))
			return staticMap(p);
		return file(path.substring(path.lastIndexOf('/') + 1));
	}

	private Reply api(Map<String, String> p) throws IOException {
		String m = str(p.get("m"));
		switch (m) {
		case "getConfig":
			return getConfig(p);
		case "eventRegister":
			events.add(p);
			return new Reply(200, "text/plain", "");
		case "getFile":
			return file(p.containsKey("image") ? p.get("image") : p.get("audio"));
		case "getFeed":
			return getFeed(p);
		case "getCategories":
			return getCategories(p);
		case "getContent":
			return getContent(p);
		case "getMLCats":
			return getMLCats(p);
		case "getMLItems":
			return getMLItems(p);
		case "getMLDescription":
			return getMLDescription(p);
		case "getTweets":
			return getTweets(p);
		case "getTemplates":
			return json(Json.write(Json.parse(read("templates.json"))));
		case "loginModule_login":
		case "loginModule_register":
		case "loginModule_registerPhone":
			return login(m, p);
		default:
			return new Reply(404, "application/json", error("Unknown method", m));
		}
	}

	// Unchanged config (same lastUpdate as the client's): appUpdated "1"; otherwise the whole config.
	// A template's token (templates.json, the viewer's pick) gets the sample config as that template's.
	private Reply getConfig(Map<String, String> p) throws IOException {
		String served = config;
		for (Object t : list(map(Json.parse(read("templates.json"))).get("templates")))
			if (str(map(t).get("token")).equals(p.get("token"))) {
				Map<String, Object> ws = map(Json.parse(served));
				map(ws.get("config")).put("token", p.get("token"));
				served = Json.write(ws);
			}
		String lastUpdate = str(map(map(Json.parse(served)).get("config")).get("lastUpdate"));
		if (lastUpdate.equals(p.get("lastUpdate")))
			return json("{\"config\":{\"appUpdated\":\"1\"}}");
		return json(served);
	}

	// RSS of a section's items (by secID, catID with its subcategories), maxRows at a time from count.
	private Reply getFeed(Map<String, String> p) throws IOException {
		Map<String, Object> ws = map(Json.parse(config));
		Map<String, Object> conf = map(ws.get("config"));
		String secID = str(p.get("secID"));
		Map<String, Object> section = section(ws, secID);
		List<Object> items = list(map(Json.parse(read("items.json"))).get(secID));
		String cat = str(p.get("catID"));
		if (!cat.isEmpty() && !cat.equals("null")) {
			Set<String> cats = subtree(list(map(Json.parse(read("categories.json"))).get(secID)), "id", cat);
			List<Object> inCat = new ArrayList<Object>();
			for (Object o : items)
				if (cats.contains(str(map(o).get("cat"))))
					inCat.add(o);
			items = inCat;
		}
		int from = p.get("more") != null && p.get("more").equals("1") ? Math.max(0, num(p.get("count"), 0)) : 0;
		int to = Math.min(items.size(), from + num(str(section.get("maxRows")), 30));
		StringBuilder b = new StringBuilder();
		for (int k = from; k < to; k++) {
			Map<String, Object> it = item(conf, section, secID, map(items.get(k)), p);
			b.append("<item>").append(el("title", it.get("title"))).append(el("description", it.get("description")))
				.append(el("pubDate", it.get("date"))).append(el("guid", it.get("id")))
				.append(media("thumbnail", image(conf, str(map(items.get(k)).get("image")), num(p.get("thumbWidth"), 120))))
				.append(media("content", str(it.get("image"))));
			for (String key : new String[] {"media", "lat", "lng", "address", "distance"})
				if (!str(it.get(key)).isEmpty())
					b.append(el(key, it.get(key)));
			b.append(el("extras", it.get("extras"))).append("</item>\n");
		}
		return rss(b);
	}

	// RSS of the categories under catID (top level when none): guid = id, link = has more categories.
	private Reply getCategories(Map<String, String> p) throws IOException {
		Map<String, Object> conf = map(map(Json.parse(config)).get("config"));
		List<Object> cats = list(map(Json.parse(read("categories.json"))).get(str(p.get("secID"))));
		String parent = str(p.get("catID")).equals("null") ? "" : str(p.get("catID"));
		StringBuilder b = new StringBuilder();
		for (Object o : cats) {
			Map<String, Object> c = map(o);
			if (!str(c.get("parent")).equals(parent))
				continue;
			String img = str(c.get("image"));
			b.append("<item>").append(el("title", c.get("title"))).append(el("description", c.get("description")))
				.append(el("guid", c.get("id"))).append(el("link", subtree(cats, "id", str(c.get("id"))).size() > 1 ? "1" : "0"))
				.append(media("thumbnail", image(conf, img, num(p.get("thumbWidth"), 120))))
				.append(media("content", image(conf, img, num(p.get("imageWidth"), 640)))).append("</item>\n");
		}
		return rss(b);
	}

	// {"section":…,"item":…} for contentID; an error object with a "config" key when there is none.
	private Reply getContent(Map<String, String> p) throws IOException {
		Map<String, Object> ws = map(Json.parse(config));
		String id = str(p.get("contentID"));
		for (Map.Entry<String, Object> e : map(Json.parse(read("items.json"))).entrySet()) {
			Map<String, Object> section = section(ws, e.getKey());
			for (Object o : list(e.getValue()))
				if (str(map(o).get("id")).equals(id) && !section.isEmpty())
					return json(Json.write(obj("section", section, "item", item(map(ws.get("config")), section, e.getKey(), map(o), p))));
		}
		return json(error("Content not found", "contentID=" + id));
	}

	// One item as the app's JSONItem has it; the feed writes the same values as RSS.
	private Map<String, Object> item(Map<String, Object> conf, Map<String, Object> section, String secID, Map<String, Object> it, Map<String, String> p) {
		String img = str(it.get("image"));
		String extras = str(it.get("showTime")).equals("1") ? "-showTime-" : "";
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		if (str(section.get("subtype")).equals("event") && str(it.get("date")).compareTo(now) < 0)
			extras = (extras + " -expired-").trim();
		Map<String, Object> r = obj("id", str(it.get("id")), "sectionID", secID, "title", str(it.get("title")),
			"description", str(it.get("description")),
			"image", str(section.get("type")).equals("PhotoViewController") ? img : image(conf, img, num(p.get("imageWidth"), 640)),
			"date", str(it.get("date")), "extras", extras, "media", str(it.get("media")),
			"lat", str(it.get("lat")), "lng", str(it.get("lng")), "address", str(it.get("address")));
		double lat = dbl(p.get("lat")), lng = dbl(p.containsKey("lng") ? p.get("lng") : p.get("lon"));
		if ((lat != 0 || lng != 0) && !str(it.get("lat")).isEmpty()) {
			double dLat = Math.toRadians(dbl(str(it.get("lat"))) - lat), dLng = Math.toRadians(dbl(str(it.get("lng"))) - lng);
			double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(dbl(str(it.get("lat"))))) * Math.pow(Math.sin(dLng / 2), 2);
			r.put("distance", String.format(Locale.US, "%.3f", 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))));
		}
		return r;
	}

	private Reply getMLCats(Map<String, String> p) throws IOException {
		String parent = str(p.get("MLID"));
		List<Object> out = new ArrayList<Object>();
		for (Object o : list(map(Json.parse(read("ml.json"))).get("cats")))
			if (str(map(o).get("parent")).equals(parent))
				out.add(obj("name", str(map(o).get("name")), "MLID", str(map(o).get("MLID"))));
		return json(Json.write(out));
	}

	// Items of the category MLID and its subcategories (all when empty) whose title has every search word (an item without pictures has none: null).
	private Reply getMLItems(Map<String, String> p) throws IOException {
		Map<String, Object> conf = map(map(Json.parse(config)).get("config"));
		Map<String, Object> ml = map(Json.parse(read("ml.json")));
		String cat = str(p.get("MLID"));
		Set<String> cats = subtree(list(ml.get("cats")), "MLID", cat);
		List<Object> out = new ArrayList<Object>();
		for (Object o : list(ml.get("items"))) {
			Map<String, Object> it = map(o);
			if ((cat.isEmpty() || cats.contains(str(it.get("cat")))) && containsAll(str(it.get("title")), str(p.get("searchString")))) {
				List<Object> pictures = new ArrayList<Object>();
				for (Object name : list(it.get("pictures")))
					pictures.add(image(conf, str(name), 640));
				double price = dbl(str(it.get("price")));
				int installments = num(str(it.get("installments")), 0);
				out.add(obj("MLID", str(it.get("MLID")), "id", str(it.get("id")), "title", str(it.get("title")),
					"price", money(price), "quantity", str(it.get("quantity")),
					"installments", installments > 0 ? installments + "x " + money(price / installments) : "",
					"item_condition", str(it.get("item_condition")),
					"thumbnail", pictures.isEmpty() ? "" : image(conf, str(list(it.get("pictures")).get(0)), 120), "pictures", pictures.isEmpty() ? null : pictures));
			}
		}
		return json(Json.write(out));
	}

	private Reply getMLDescription(Map<String, String> p) throws IOException {
		Map<String, Object> it = mlItem("id", str(p.get("id")));
		if (it == null)
			return new Reply(404, "text/html; charset=utf-8", "<html><body><p>Item not found</p></body></html>");
		return new Reply(200, "text/html; charset=utf-8", "<html><head><meta charset=\"utf-8\"></head><body><h1>"
			+ xml(str(it.get("title"))) + "</h1>" + str(it.get("description")) + "</body></html>");
	}

	private Map<String, Object> mlItem(String key, String value) throws IOException {
		for (Object o : list(map(Json.parse(read("ml.json"))).get("items")))
			if (str(map(o).get(key)).equals(value))
				return map(o);
		return null;
	}

	// A Twitter search answered as Twitter does: the statuses whose text or author has every word of q, at most count
	// (Twitter's default 15 when count is missing or not above 0).
	private Reply getTweets(Map<String, String> p) throws IOException {
		// A count above 100 is served in full here, while Twitter's search returns at most 100
		// statuses per request.
		int count = num(p.get("count"), 15);
		if (count <= 0)
			count = 15;
		List<Object> out = new ArrayList<Object>();
		for (Object o : list(Json.parse(read("tweets.json")))) {
			String text = str(map(o).get("text")) + " @" + str(map(map(o).get("user")).get("screen_name"));
			if (out.size() < count && containsAll(text, str(p.get("q"))))
				out.add(o);
		}
		// The reply carries only statuses, without the search_metadata object that Twitter's
		// search returns beside them.
		return json(Json.write(obj("statuses", out)));
	}

	// Google static maps: a plain picture of the asked size, with a dot when markers are asked for.
	private Reply staticMap(Map<String, String> p) throws IOException {
		String[] size = str(p.get("size")).split("x");
		int w = Math.min(2048, Math.max(1, num(size[0], 320)));
		int h = Math.min(2048, Math.max(1, size.length > 1 ? num(size[1], 130) : 130));
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0xE8E4D8));
		g.fillRect(0, 0, w, h);
		if (p.containsKey("markers")) {
			g.setColor(Color.RED);
			// The dot always sits at the image centre, whatever locations markers lists, and
			// center and zoom are not read. Google's service instead draws a real map and places
			// each marker at its own location.
			g.fillOval(w / 2 - 6, h / 2 - 6, 12, 12);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return new Reply(200, "image/png", out.toByteArray());
	}

	// Login module accounts live in memory, starting from users.json.
	private synchronized Reply login(String m, Map<String, String> p) throws IOException {
		if (users == null)
			users = list(Json.parse(read("users.json")));
		String email = str(p.get("email")).trim();
		String password = str(p.get("password"));
		Map<String, Object> user = null;
		for (Object o : users)
			if (str(map(o).get("email")).equalsIgnoreCase(email))
				user = map(o);
		if (m.equals("loginModule_register")) {
			if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || password.length() < 4)
				return status("err", "Enter a valid e-mail and a password of at least 4 characters");
			if (user != null)
				return status("err", "This e-mail is already registered");
			users.add(obj("name", str(p.get("name")), "email", email, "password", password, "phone", ""));
			return status("ok", null);
		}
		if (user == null || !str(user.get("password")).equals(password))
			return status("err", "Wrong e-mail or password");
		if (m.equals("loginModule_registerPhone")) {
			if (!str(p.get("phone")).matches("[0-9]{7,19}"))
				return status("err", "Invalid phone number");
			user.put("phone", p.get("phone"));
		}
		return status("ok", null);
	}

	private static Reply status(String status, String description) {
		Map<String, Object> r = obj("status", status);
		if (description != null)
			r.put("description", description);
		return json(Json.write(r));
	}

	// A data file by name (getFile, image and page URLs); a folder is sent zipped when <folder>.zip is asked for.
	private Reply file(String name) throws IOException {
		if (name == null || name.isEmpty() || name.startsWith(".") || name.contains("/") || name.contains("\\"))
			return new Reply(404, "text/plain", "no file");
		File f = new File(DATA + "files/" + name);
		if (f.isFile())
			return new Reply(200, type(name), Files.readAllBytes(f.toPath()));
		File dir = new File(DATA + "files/" + name.replaceAll("\\.zip$", ""));
		if (name.endsWith(".zip") && dir.isDirectory()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(out);
			zip(zip, dir, "");
			zip.close();
			return new Reply(200, "application/zip", out.toByteArray());
		}
		return new Reply(404, "text/plain", "no file " + name);
	}

	private static void zip(ZipOutputStream zip, File dir, String prefix) throws IOException {
		File[] files = dir.listFiles();
		Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory()) {
				zip(zip, f, prefix + f.getName() + "/");
			} else {
				zip.putNextEntry(new ZipEntry(prefix + f.getName()));
				zip.write(Files.readAllBytes(f.toPath()));
				zip.closeEntry();
			}
		}
	}

	private static String type(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
		if (ext.equals("png"))
			return "image/png";
		if (ext.equals("jpg") || ext.equals("jpeg"))
			return "image/jpeg";
		if (ext.equals("wav"))
			return "audio/wav";
		if (ext.equals("mp3"))
			return "audio/mpeg";
		if (ext.equals("html"))
			return "text/html; charset=utf-8";
		return "application/octet-stream";
	}

	// The section with this sectionID among sections, sections_startup and sections_off (empty if none).
	private static Map<String, Object> section(Map<String, Object> ws, String id) {
		for (String key : new String[] {"sections", "sections_startup", "sections_off"})
			for (Object o : list(ws.get(key)))
				if (str(map(o).get("sectionID")).equals(id))
					return map(o);
		return new LinkedHashMap<String, Object>();
	}

	// The ids of a category and of all categories below it.
	private static Set<String> subtree(List<Object> cats, String key, String root) {
		Set<String> ids = new HashSet<String>(Collections.singleton(root));
		for (int n = 0; n != ids.size(); ) {
			n = ids.size();
			for (Object c : cats)
				if (ids.contains(str(map(c).get("parent"))))
					ids.add(str(map(c).get(key)));
		}
		return ids;
	}

	private static String image(Map<String, Object> conf, String name, int width) {
		if (name.isEmpty())
			return "";
		return str(conf.get("imageRender")) + "w" + width + "/" + str(conf.get("userID")) + "/" + str(conf.get("appID")) + "/" + name;
	}

	private static boolean containsAll(String text, String words) {
		for (String w : words.toLowerCase(Locale.US).trim().split("\\s+"))
			if (!text.toLowerCase(Locale.US).contains(w))
				return false;
		return true;
	}

	private static String money(double amount) {
		return String.format(Locale.US, "$ %.2f", amount);
	}

	private static Reply rss(CharSequence items) {
		return new Reply(200, "application/rss+xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel>\n" + items + "</channel></rss>\n");
	}

	private static String el(String name, Object value) {
		return "<" + name + ">" + xml(str(value)) + "</" + name + ">";
	}

	private static String media(String name, String url) {
		return "<media:" + name + " url=\"" + xml(url) + "\"/>";
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static Reply json(String body) {
		return new Reply(200, "application/json; charset=utf-8", body);
	}

	private static String error(String message, String detail) {
		return Json.write(obj("config", obj("message", message, "detail", detail)));
	}

	private static Map<String, Object> obj(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int k = 0; k < keysAndValues.length; k += 2)
			m.put((String) keysAndValues[k], keysAndValues[k + 1]);
		return m;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Object o) {
		return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<String, Object>();
	}

	@SuppressWarnings("unchecked")
	private static List<Object> list(Object o) {
		return o instanceof List ? (List<Object>) o : new ArrayList<Object>();
	}

	private static String str(Object o) {
		if (o == null)
			return "";
		return o instanceof BigDecimal ? ((BigDecimal) o).toPlainString() : o.toString();
	}

	private static int num(String s, int fallback) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	private static double dbl(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(DATA + name).toPath()), StandardCharsets.UTF_8);
	}

	private static Map<String, String> params(String query) throws IOException {
		Map<String, String> p = new LinkedHashMap<String, String>();
		if (query == null)
			return p;
		for (String pair : query.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			p.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return p;
	}
}
