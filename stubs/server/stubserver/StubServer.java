/*
 * Stands in for the outside hosts the app talks to: the news server (www.newsfeed.example), the About and
 * Terms pages (pages.hybrid.example, content.example) and the link shortener (api.bitly.com, bit.ly).
 * Every answer is computed from stubs/data and the request; stubs/hosts maps the names to this machine.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StubServer implements HttpHandler {
	private static final String NEWS_HOST = "www.newsfeed.example";
	private static final String NEWS = "http://" + NEWS_HOST;
	private static final long HOUR = 3600000L, DAY = 24 * HOUR;
	private static final String[] FACETS = {"topic", "iptc", "country"};
	private static final Pattern DATE_MATH = Pattern.compile("([/+-])(\\d*)(DAY|HOUR)S?");
	private static HttpServer server;

	private final File data = new File("stubs/data");
	private final Gson gson = new Gson();
	private final JsonObject sites;
	private final List<JsonObject> topics = new ArrayList<>();
	private final Map<String, String> parents = new HashMap<>(), langs = new HashMap<>(), allnews = new HashMap<>();
	private final List<JsonObject> articles = new ArrayList<>();
	private final Map<String, JsonObject> byUno = new HashMap<>();
	private final Map<String, int[]> images = new HashMap<>();
	private final Map<String, String> codes = new HashMap<>(), longUrls = new HashMap<>();

	/** Starts the server on port 80; does nothing when it already runs. */
	public static synchronized void start() throws IOException {
		start(80);
	}

	public static synchronized void start(int port) throws IOException {
		if (server != null)
			return;
		System.setProperty("java.awt.headless", "true");
		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.createContext("/", new StubServer(System.currentTimeMillis()));
		s.start();
		server = s;
	}

	public static synchronized void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
	}

	private StubServer(long now) throws IOException {
		sites = read("topics.json").getAsJsonObject();
		for (Map.Entry<String, JsonElement> e : sites.entrySet())
			for (JsonElement t : e.getValue().getAsJsonArray())
				topic(t.getAsJsonObject(), e.getKey(), null);
		for (JsonElement e : read("articles.json").getAsJsonArray()) {
			JsonObject a = e.getAsJsonObject();
			String uno = a.get("uno").getAsString();
			String published = iso(now - (long) (a.remove("age").getAsDouble() * HOUR));
			JsonArray topic = new JsonArray();
			for (String t = a.get("topic").getAsString(); t != null; t = parents.get(t))
				topic.add(t);
			String lang = langs.get(topic.get(0).getAsString());
			if (!topic.contains(new JsonPrimitive(allnews.get(lang))))
				topic.add(allnews.get(lang));
			a.add("topic", topic);
			a.addProperty("lang", lang);
			a.addProperty("href", NEWS + "/news/" + uno + ".html");
			a.addProperty("published", published);
			a.addProperty("timestamp", published);
			if (!a.has("nbvotes")) {
				a.addProperty("nbvotes", 0);
				a.addProperty("rated", 0f);
			}
			int i = 0;
			for (JsonElement b : a.getAsJsonArray("bagItem"))
				preview(b.getAsJsonObject(), uno + "-" + ++i, false);
			articles.add(a);
			byUno.put(uno, a);
		}
		Collections.sort(articles, (x, y) -> Long.compare(time(y), time(x)));
		for (JsonObject t : topics) {
			int n = 0;
			for (JsonObject a : articles)
				if (a.getAsJsonArray("topic").contains(t.get("uno")) && n++ == 0)
					t.addProperty("headLine", a.get("title").getAsString());
			t.addProperty("count", n);
		}
	}

	private void topic(JsonObject t, String lang, String parent) {
		String uno = t.get("uno").getAsString();
		t.addProperty("lang", lang);
		topics.add(t);
		langs.put(uno, lang);
		if (parent != null)
			parents.put(uno, parent);
		if (t.get("type").getAsString().equals("allnews"))
			allnews.put(lang, uno);
		if (t.has("t_preview"))
			preview(t.getAsJsonObject("t_preview"), uno + "-p", true);
		if (t.has("subtopics")) {
			JsonObject map = new JsonObject();
			for (JsonElement s : t.getAsJsonArray("subtopics")) {
				topic(s.getAsJsonObject(), lang, uno);
				map.add(s.getAsJsonObject().get("uno").getAsString(), s);
			}
			t.add("subtopics", map);
		}
	}

	private void preview(JsonObject p, String uno, boolean ofTopic) {
		JsonArray medias = new JsonArray();
		p.addProperty("uno", uno);
		p.addProperty("provider", NEWS_HOST);
		if (ofTopic) {
			media(medias, "Quicklook", uno + ".jpg", 240, 150);
			media(medias, "Logo", uno + ".png", 70, 70);
		} else {
			media(medias, "HighDef", uno + ".jpg", 640, 400);
			media(medias, "Quicklook", uno + "-q.jpg", 240, 150);
		}
		p.add("medias", medias);
	}

	private void media(JsonArray medias, String role, String file, int width, int height) {
		JsonObject m = new JsonObject();
		m.addProperty("role", role);
		m.addProperty("href", NEWS + "/img/" + file);
		m.addProperty("width", width);
		m.addProperty("height", height);
		m.addProperty("type", "photo");
		medias.add(m);
		images.put("/img/" + file, new int[] {width, height});
	}

	@Override
	public synchronized void handle(HttpExchange x) throws IOException {
		String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d*$", "").toLowerCase(Locale.ROOT);
		String path = x.getRequestURI().getPath().replaceAll("/+", "/");
		boolean news = host.equals(NEWS_HOST);
		try {
			Map<String, List<String>> q = query(x.getRequestURI().getRawQuery());
			String uno = path.replaceFirst("^/news/(.*)\\.html$", "$1");
			File page = new File(data, "pages/" + host + path + ".html");
			if (news && path.equals("/appv3/buildboard.json"))
				send(x, 200, "application/json", gson.toJson(buildboard(param(q, "lang"))));
			else if (news && path.equals("/appv3/topic2.json"))
				send(x, 200, "application/json", gson.toJson(select(q)));
			else if (news && path.equals("/appv3/Rating.ashx"))
				send(x, 200, "text/xml", "<RatingResult><Rate result=\"" + (rate(q) ? 1 : 0) + "\"/></RatingResult>");
			else if (news && byUno.containsKey(uno))
				send(x, 200, "text/html", articlePage(byUno.get(uno), param(q, "fontSize")));
			else if (news && images.containsKey(path))
				send(x, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", image(path, images.get(path)));
			else if (host.equals("api.bitly.com") && path.equals("/v3/shorten"))
				send(x, 200, "text/plain", shorten(param(q, "longUrl")));
			else if (host.equals("bit.ly") && longUrls.containsKey(path.substring(1))) {
				x.getResponseHeaders().set("Location", longUrls.get(path.substring(1)));
				send(x, 301, "text/plain", "");
			} else if (page.isFile())
				send(x, 200, "text/html; charset=utf-8", Files.readAllBytes(page.toPath()));
			else
				fail(x, news, 404, "Not found: " + path);
		} catch (Exception e) {
			fail(x, news, 500, e.toString());
		}
	}

	private JsonObject buildboard(String lang) {
		Map<String, List<String>> q = new HashMap<>();
		q.put("lang", Collections.singletonList(lang));
		JsonObject board = new JsonObject(), topnews = new JsonObject();
		JsonArray home = new JsonArray();
		topnews.add("response", select(q).get("response"));
		if (lang != null && sites.has(lang))
			for (JsonElement t : sites.getAsJsonArray(lang))
				if (t.getAsJsonObject().get("preferred").getAsString().equals("1"))
					home.add(t);
		board.add("sites", sites);
		board.add("topnews", topnews);
		board.add("topics", home);
		return board;
	}

	/** A Solr-like select over the articles: fq filters, topic and lang, rows, field and day facets. */
	private JsonObject select(Map<String, List<String>> q) {
		List<String[]> filters = new ArrayList<>();
		// Each fq is only split on " AND " into field:value clauses, with outer parentheses and
		// quotes dropped; Solr parses the full query syntax, so OR, NOT and wildcards in fields
		// other than published are not understood here.
		for (String fq : q.getOrDefault("fq", Collections.<String>emptyList()))
			for (String clause : fq.split(" AND ")) {
				String c = unwrap(clause.trim());
				int i = c.indexOf(':');
				filters.add(new String[] {c.substring(0, i), unwrap(c.substring(i + 1).trim()).replaceAll("^\"(.*)\"$", "$1")});
			}
		for (String k : new String[] {"topic", "lang"})
			if (q.containsKey(k))
				filters.add(new String[] {k, param(q, k)});
		List<JsonObject> hits = new ArrayList<>(), week = new ArrayList<>();
		for (JsonObject a : articles) {
			boolean others = true, day = true;
			for (String[] f : filters)
				if (f[0].equals("published"))
					day &= match(a, f);
				else
					others &= match(a, f);
			if (others)
				week.add(a);
			if (others && day)
				hits.add(a);
		}
		JsonObject result = new JsonObject(), response = new JsonObject(), counts = new JsonObject();
		JsonObject fields = new JsonObject(), dates = new JsonObject(), published = new JsonObject();
		JsonArray docs = new JsonArray();
		// rows defaults to 10 as in Solr, but start is never read: every answer begins at the
		// first hit and reports start 0, whereas Solr skips that many hits.
		int rows = q.containsKey("rows") ? Integer.parseInt(param(q, "rows")) : 10;
		for (JsonObject a : hits.subList(0, Math.min(rows, hits.size())))
			docs.add(a.deepCopy());
		response.addProperty("numFound", hits.size());
		response.addProperty("start", 0);
		response.add("docs", docs);
		// The topic, iptc and country facets are counted on every request, whether or not any
		// facet parameters are given, and with no limit on the number of values; Solr facets only
		// when asked, by default up to 100 values per field.
		for (String name : FACETS) {
			Map<String, Integer> n = new HashMap<>();
			for (JsonObject a : hits)
				for (String v : values(a.get(name)))
					n.merge(v, 1, Integer::sum);
			List<Map.Entry<String, Integer>> sorted = new ArrayList<>(n.entrySet());
			Collections.sort(sorted, (x, y) -> x.getValue().equals(y.getValue()) ? x.getKey().compareTo(y.getKey()) : y.getValue() - x.getValue());
			JsonArray values = new JsonArray();
			for (Map.Entry<String, Integer> e : sorted) {
				values.add(e.getKey());
				values.add(e.getValue());
			}
			fields.add(name, values);
		}
		long now = System.currentTimeMillis(), today = now - now % DAY;
		// The day facet always covers today and the six days before it, whatever start, end and
		// gap the request names, and its counts leave out any published filter; Solr follows those
		// parameters and counts over the fully filtered hits unless a filter is tagged and
		// excluded.
		for (long d = today - 6 * DAY; d <= today; d += DAY) {
			int n = 0;
			for (JsonObject a : week)
				if (time(a) >= d && time(a) < d + DAY)
					n++;
			published.addProperty(iso(d), n);
		}
		published.addProperty("gap", "+1DAY");
		published.addProperty("start", iso(today - 6 * DAY));
		published.addProperty("end", iso(today + DAY));
		dates.add("published", published);
		counts.add("facet_fields", fields);
		counts.add("facet_dates", dates);
		// The answer has no responseHeader, which Solr puts ahead of response.
		result.add("response", response);
		result.add("facet_counts", counts);
		return result;
	}

	private boolean match(JsonObject a, String[] filter) {
		if (filter[0].equals("published")) {
			String[] range = filter[1].replaceAll("^\\[|\\]$", "").split(" TO ");
			return time(a) >= date(range[0], Long.MIN_VALUE) && time(a) <= date(range[1], Long.MAX_VALUE);
		}
		List<String> values = values(a.get(filter[0]));
		if (!filter[0].equals("news"))
			return values.contains(filter[1]);
		values.add(a.get("title").getAsString());
		for (String v : values)
			if (v.toLowerCase(Locale.ROOT).contains(filter[1].toLowerCase(Locale.ROOT)))
				return true;
		return false;
	}

	/** An ISO date ending in Z, "*", or Solr date math on NOW such as NOW/DAY-1DAY. */
	private static long date(String s, long open) {
		if (s.equals("*"))
			return open;
		if (!s.startsWith("NOW"))
			return Instant.parse(s).toEpochMilli();
		long t = System.currentTimeMillis();
		Matcher m = DATE_MATH.matcher(s);
		while (m.find()) {
			long unit = m.group(3).equals("DAY") ? DAY : HOUR;
			if (m.group(1).equals("/"))
				t -= t % unit;
			else
				t += (m.group(1).equals("+") ? 1 : -1) * Long.parseLong(m.group(2)) * unit;
		}
		return t;
	}

	private boolean rate(Map<String, List<String>> q) {
		JsonObject a = byUno.get(param(q, "id"));
		float r;
		try {
			r = Float.parseFloat(param(q, "rate"));
		} catch (RuntimeException e) {
			return false;
		}
		if (a == null || !(r >= 0 && r <= 5))
			return false;
		if (q.containsKey("item")) {
			boolean found = false;
			for (JsonElement b : a.getAsJsonArray("bagItem"))
				found |= b.getAsJsonObject().get("uno").getAsString().equals(param(q, "item"));
			if (!found)
				return false;
		}
		int n = a.get("nbvotes").getAsInt();
		a.addProperty("rated", (a.get("rated").getAsFloat() * n + r) / (n + 1));
		a.addProperty("nbvotes", n + 1);
		return true;
	}

	private static String articlePage(JsonObject a, String fontSize) {
		StringBuilder h = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width\"><title>");
		h.append(esc(a.get("title").getAsString())).append("</title></head>\n<body style=\"font-family:sans-serif");
		if (fontSize != null)
			h.append(";font-size:").append(fontSize).append("px");
		h.append("\">\n<h1>").append(esc(a.get("title").getAsString())).append("</h1>\n<p><small>")
				.append(a.get("published").getAsString()).append("</small></p>\n");
		for (JsonElement e : a.getAsJsonArray("bagItem")) {
			JsonObject b = e.getAsJsonObject();
			JsonArray m = b.getAsJsonArray("medias");
			h.append("<p><a href=\"").append(m.get(0).getAsJsonObject().get("href").getAsString()).append("\"><img src=\"")
					.append(m.get(1).getAsJsonObject().get("href").getAsString()).append("\" style=\"max-width:100%\"></a><br><small>")
					.append(esc(b.get("caption").getAsString() + " - " + b.get("creator").getAsString())).append("</small></p>\n");
		}
		for (JsonElement p : a.getAsJsonArray("news"))
			h.append("<p>").append(esc(p.getAsString())).append("</p>\n");
		return h.append("</body></html>\n").toString();
	}

	/** A plain image of the given size, in one colour derived from its name. */
	private static byte[] image(String path, int[] size) throws IOException {
		BufferedImage img = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(path.replaceAll("(-q)?\\.\\w+$", "").hashCode() & 0xffffff));
		g.fillRect(0, 0, size[0], size[1]);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, path.endsWith(".png") ? "png" : "jpeg", out);
		return out.toByteArray();
	}

	/**
	 * Only longUrl is read here: bitly's v3 shorten needs credentials and answers in JSON unless
	 * format=txt is asked for, whereas this stub takes no credentials and always answers with the
	 * plain short URL.
	 */
	private String shorten(String longUrl) throws URISyntaxException {
		if (new URI(longUrl).getHost() == null)
			throw new URISyntaxException(longUrl, "no host");
		String code = codes.get(longUrl);
		if (code == null) {
			code = Integer.toString(36 * 36 * 36 + codes.size(), 36);
			codes.put(longUrl, code);
			longUrls.put(code, longUrl);
		}
		return "http://bit.ly/" + code;
	}

	private JsonElement read(String name) throws IOException {
		return JsonParser.parseString(new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8));
	}

	private static Map<String, List<String>> query(String raw) throws UnsupportedEncodingException {
		Map<String, List<String>> q = new HashMap<>();
		if (raw != null)
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				if (!kv.isEmpty())
					q.computeIfAbsent(i < 0 ? kv : kv.substring(0, i), k -> new ArrayList<>())
							.add(i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
		return q;
	}

	private static String param(Map<String, List<String>> q, String name) {
		return q.containsKey(name) ? q.get(name).get(0) : null;
	}

	private static List<String> values(JsonElement v) {
		List<String> l = new ArrayList<>();
		if (v != null && v.isJsonArray())
			for (JsonElement e : v.getAsJsonArray())
				l.add(e.getAsString());
		else if (v != null)
			l.add(v.getAsString());
		return l;
	}

	private static String unwrap(String s) {
		while (s.startsWith("(") && s.endsWith(")"))
			s = s.substring(1, s.length() - 1).trim();
		return s;
	}

	private static long time(JsonObject a) {
		return Instant.parse(a.get("published").getAsString()).toEpochMilli();
	}

	private static String iso(long millis) {
		return Instant.ofEpochSecond(millis / 1000).toString();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private void fail(HttpExchange x, boolean news, int code, String message) throws IOException {
		if (news) {
			JsonObject error = new JsonObject();
			error.addProperty("error", message);
			send(x, code, "application/json", gson.toJson(error));
		} else
			send(x, code, "text/plain", message);
	}

	private static void send(HttpExchange x, int code, String type, String body) throws IOException {
		send(x, code, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
		if (body.length > 0)
			x.getResponseBody().write(body);
		x.close();
	}
}
