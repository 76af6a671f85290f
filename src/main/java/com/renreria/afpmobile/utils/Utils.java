/*
 * Static helpers shared by the screens. They parse server responses into model lists, store them
 * and read them back, and format and compare dates. They also keep the topic board with the user's
 * home choices layered on top, manage favourites and votes, shorten links and blur bitmaps.
 * getAllTopicsAndSubTopics fills a shared static map, which PutAllTopicsAllLanguages also
 * refreshes.
 */
package com.renreria.afpmobile.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renreria.afpmobile.R;
import com.renreria.afpmobile.fragments.FiltersSearchFragment;
import com.renreria.afpmobile.fragments.HomeFragment;
import com.renreria.afpmobile.fragments.TopicListFragment;
import com.renreria.afpmobile.model.Article;
import com.renreria.afpmobile.model.Facet;
import com.renreria.afpmobile.model.FacetField;
import com.renreria.afpmobile.model.FacetFieldChild;
import com.renreria.afpmobile.model.Favoris;
import com.renreria.afpmobile.model.Topic;
import com.tellalix.mvolveappcore.MMApplication;
import com.tellalix.mvolveappcore.MMCache;
import com.tellalix.mvolveappcore.MMJSONDocument;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;

/**
 * Feed data (topics, top news, facets, articles, filters) is kept as JSON strings in MMCache, under
 * the MD5 of a name; the user's own data (favourites, votes, home choices) as JSON in the settings.
 * A day is the UTC day of a date: the server's facet keys are UTC midnights ("yyyy-MM-ddT00:00:00Z").
 */
public class Utils {

	/**
	 * The pattern has no zone part: a ParsePosition parse stops where the pattern ends, so a
	 * trailing Z or fraction is ignored.
	 */
	private static final String ISO = "yyyy-MM-dd'T'HH:mm:ss";
	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
	private static final Gson gson = new Gson();
	private static final TypeToken<ArrayList<Article>> ARTICLES = new TypeToken<ArrayList<Article>>() {};
	private static final TypeToken<LinkedHashMap<String, ArrayList<Topic>>> SITES = new TypeToken<LinkedHashMap<String, ArrayList<Topic>>>() {};
	private static final TypeToken<HashMap<String, String>> HOME = new TypeToken<HashMap<String, String>>() {};
	/**
	 * Returned by getAllTopicsAndSubTopics and refilled in place, so a reference a caller keeps
	 * changes with it.
	 */
	private static final LinkedHashMap<String, Topic> allTopics = new LinkedHashMap<String, Topic>();

	public interface CallBackFilter {
		void reloadFiltersMenu(FiltersSearchFragment.FilterAdapter adapter);
		void reloadTopicFiltersMenu(TopicListFragment.TopicFilterAdapter adapter);
		void reloadHomeFiltersMenu(HomeFragment.HomeFilterAdapter adapter);
	}

	public static Gson getGson() {
		return gson;
	}

	public static String getDefautLang() {
		return MMApplication.getStringSetting("lang", "en");
	}

	private static void write(String name, String json) {
		String key = getMD5Url(name);
		MMCache.putObjectRemovingBefore(json, key, key);
	}

	private static <T> T read(String name, String empty, TypeToken<T> type) {
		// A miss reads as the empty JSON given ("[]" or "{}"), so callers get an empty list or map
		// rather than null.
		String key = getMD5Url(name), json = (String) MMCache.getObject(key, key);
		return gson.fromJson(json == null ? empty : json, type.getType());
	}

	private static <T> T load(String setting, String empty, TypeToken<T> type) {
		return gson.fromJson(MMApplication.getStringSetting(setting, empty), type.getType());
	}

	private static void save(String setting, Object object) {
		MMApplication.setStringSetting(setting, gson.toJson(object));
	}

	/* Dates */

	private static Date parse(String date) {
		// A SimpleDateFormat keeps parse state, so each call builds its own.
		SimpleDateFormat f = new SimpleDateFormat(ISO, Locale.US);
		// Only a string ending in Z is read as UTC; any other is read in the device zone and can
		// land on a neighbouring UTC day in day().
		if (date.endsWith("Z"))
			f.setTimeZone(UTC);
		// Returns null instead of throwing when the start of the text does not match.
		return f.parse(date, new ParsePosition(0));
	}

	private static String format(Date date, String pattern, TimeZone zone, Locale locale) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, locale);
		f.setTimeZone(zone);
		return f.format(date);
	}

	private static String day(String date) {
		// A null date means now, giving the current UTC day.
		return format(date == null ? new Date() : parse(date), "yyyy-MM-dd", UTC, Locale.US);
	}

	public static String getDateFirstInterval(String date) {
		// Start and end of that UTC day, for a day D: DT00:00:00 and DT23:59:59, with no zone
		// suffix.
		return day(date) + "T00:00:00";
	}

	public static String getDateSecondInterval(String date) {
		return day(date) + "T23:59:59";
	}

	/** The day of that date as the server's facet keys give it. */
	public static String formatDate(Date date) {
		return format(date, "yyyy-MM-dd'T'00:00:00'Z'", UTC, Locale.US);
	}

	public static String getDateWithDeca(String facetDate) {
		// Drops any fraction and writes the instant in UTC with a Z, so a whole-second UTC key
		// comes back unchanged.
		return format(parse(facetDate), ISO, UTC, Locale.US) + "Z";
	}

	public static String formatDateToBeReadeable(String facetDate) {
		// Formatted in UTC so the weekday shown is the key's own day; names follow the device
		// locale.
		return format(parse(facetDate), "EEE dd/MM", UTC, Locale.getDefault());
	}

	public static String getRightDateFormat(String iso, String pattern) {
		try {
			// A null input throws in parse, and an unparsable one makes parse return null and
			// format throw. Both fall back to the raw string, or "" for null.
			return format(parse(iso), pattern, TimeZone.getDefault(), Locale.getDefault());
		} catch (Exception e) {
			return iso == null ? "" : iso;
		}
	}

	public static boolean isFacetADate(String key) {
		// Non-date keys in the published facet are skipped by putFacetsOfTopic.
		return parse(key) != null;
	}

	public static Comparator<Facet> sortFacets = new Comparator<Facet>() {
		@Override
		public int compare(Facet lhs, Facet rhs) {
			// Plain string order, which matches time order because the keys are zero-padded,
			// fixed-width and in one zone.
			return lhs.getDate().compareTo(rhs.getDate());
		}
	};

	/* Facets, articles and filters of a topic */

	public static ArrayList<Facet> putFacetsOfTopic(String uno, MMJSONDocument document) throws JSONException {
		JSONObject dates = document.getJSONObject("facet_counts").getJSONObject("facet_dates").getJSONObject("published");
		ArrayList<Facet> facets = new ArrayList<Facet>();
		for (Iterator<String> it = dates.keys(); it.hasNext();) {
			String key = it.next();
			if (isFacetADate(key))
				facets.add(new Facet(key, dates.getInt(key)));
		}
		Collections.sort(facets, sortFacets);
		write("facets" + uno, gson.toJson(facets));
		// mustUpdateFacet compares the clock against this stored time.
		MMApplication.setLongSetting("facetsTime" + uno, System.currentTimeMillis());
		return facets;
	}

	public static ArrayList<Facet> getFacetsOfTopic(String uno) {
		return read("facets" + uno, "[]", new TypeToken<ArrayList<Facet>>() {});
	}

	public static boolean mustUpdateFacet(String uno) {
		// Stale after 5 * 60 * 1000 = 300000 ms. A topic never fetched reads 0 and is always
		// stale.
		return System.currentTimeMillis() - MMApplication.getLongSetting("facetsTime" + uno, 0) > 5 * 60 * 1000;
	}

	public static ArrayList<Article> putArticlesOfTopic(String uno, String date, MMJSONDocument document) throws JSONException {
		// The raw docs JSON is stored per topic and UTC day, then read back through Gson so the
		// result matches later getArticlesOfTopic calls.
		write("articles" + uno + day(date), document.getJSONObject("response").getJSONArray("docs").toString());
		return getArticlesOfTopic(uno, date);
	}

	public static ArrayList<Article> getArticlesOfTopic(String uno, String date) {
		return read("articles" + uno + day(date), "[]", ARTICLES);
	}

	public static ArrayList<FacetField> putFiltersOfTopic(String uno, String date, MMJSONDocument document) throws JSONException {
		JSONObject fields = document.getJSONObject("facet_counts").getJSONObject("facet_fields");
		ArrayList<FacetField> filters = new ArrayList<FacetField>();
		for (Iterator<String> it = fields.keys(); it.hasNext();) {
			String key = it.next();
			JSONArray values = fields.getJSONArray(key);
			// For example, ["a",5,"b",2] gives a:5 and b:2; a trailing value without a count is
			// dropped by i + 1 < length.
			ArrayList<FacetFieldChild> childs = new ArrayList<FacetFieldChild>();
			// values alternate: value, count
			for (int i = 0; i + 1 < values.length(); i += 2)
				childs.add(new FacetFieldChild(values.getString(i), values.getInt(i + 1)));
			filters.add(new FacetField(key, childs));
		}
		write("filters" + uno + day(date), gson.toJson(filters));
		return filters;
	}

	public static ArrayList<FacetField> getFilters(String uno, String date) {
		return read("filters" + uno + day(date), "[]", new TypeToken<ArrayList<FacetField>>() {});
	}

	public static ArrayList<Article> PutListOfArticles(JSONArray docs) {
		// One entry; each call replaces the previous top news.
		write("topnews", docs.toString());
		return getArticlesFromCache();
	}

	public static ArrayList<Article> getArticlesFromCache() {
		return read("topnews", "[]", ARTICLES);
	}

	/* Topics. A stored topic's preferred flag is the server's home choice; the user's choices
	 * (setting "homeTopics", uno -> "1"/"0") override it when read. */

	private static LinkedHashMap<String, ArrayList<Topic>> getSites() {
		LinkedHashMap<String, ArrayList<Topic>> sites = read("sites", "{}", SITES);
		HashMap<String, String> home = load("homeTopics", "{}", HOME);
		// Overrides reach only the top-level topics of each language list, not subtopics.
		for (ArrayList<Topic> topics : sites.values())
			for (Topic t : topics)
				if (home.containsKey(t.getUno()))
					t.setPreferred(home.get(t.getUno()));
		return sites;
	}

	/**
	 * keepHome true (topics refreshed alone) keeps the home flags already stored; false (the board,
	 * whose home list PutListOfHomeTopics stores next) starts again from the server's flags.
	 */
	public static void PutAllTopicsAllLanguages(JSONObject sites, boolean keepHome) {
		// Read through getSites, so the kept flags already include the user's overrides.
		HashMap<String, String> kept = new HashMap<String, String>();
		if (keepHome)
			for (ArrayList<Topic> topics : getSites().values())
				for (Topic t : topics)
					kept.put(t.getUno(), t.getPreferred());
		LinkedHashMap<String, ArrayList<Topic>> all = gson.fromJson(sites.toString(), SITES.getType());
		for (ArrayList<Topic> topics : all.values())
			for (Topic t : topics)
				t.setPreferred(kept.containsKey(t.getUno()) ? kept.get(t.getUno()) : "1".equals(t.getPreferred()) ? "1" : "0");
		write("sites", gson.toJson(all));
		getAllTopicsAndSubTopics();
	}

	public static void PutListOfHomeTopics(JSONArray topics) {
		HashSet<String> home = new HashSet<String>();
		for (int i = 0; i < topics.length(); i++)
			home.add(topics.optJSONObject(i).optString("uno"));
		// Read raw rather than through getSites, so user overrides are not written into the stored
		// board. Listed topics become "1" and the others keep their flag.
		LinkedHashMap<String, ArrayList<Topic>> all = read("sites", "{}", SITES);
		for (ArrayList<Topic> list : all.values())
			for (Topic t : list)
				if (home.contains(t.getUno()))
					t.setPreferred("1");
		write("sites", gson.toJson(all));
	}

	public static LinkedHashMap<String, Topic> getHashMapTopicsByLang(String lang) {
		LinkedHashMap<String, Topic> map = new LinkedHashMap<String, Topic>();
		// A language absent from the board gives an empty map.
		ArrayList<Topic> topics = getSites().get(lang);
		if (topics != null)
			for (Topic t : topics)
				map.put(t.getUno(), t);
		return map;
	}

	public static LinkedHashMap<String, Topic> getAddTopicsByLang(String lang) {
		return getHashMapTopicsByLang(lang);
	}

	public static LinkedHashMap<String, Topic> getPreferredListTopicsByLang(String lang) {
		LinkedHashMap<String, Topic> map = new LinkedHashMap<String, Topic>();
		for (Topic t : getHashMapTopicsByLang(lang).values())
			if ("1".equals(t.getPreferred()))
				map.put(t.getUno(), t);
		// A placeholder named "add" goes last under key "add", since the linked map keeps
		// insertion order.
		Topic add = new Topic();
		add.setName("add");
		map.put("add", add);
		return map;
	}

	/** One map, filled again from the stored board whenever it is read or the board is stored. */
	public static LinkedHashMap<String, Topic> getAllTopicsAndSubTopics() {
		allTopics.clear();
		for (ArrayList<Topic> topics : getSites().values())
			addWithSubtopics(allTopics, topics);
		return allTopics;
	}

	private static void addWithSubtopics(LinkedHashMap<String, Topic> map, Iterable<Topic> topics) {
		for (Topic t : topics) {
			// A uno seen twice keeps its first position but takes the later Topic, as
			// LinkedHashMap does on a repeated key.
			map.put(t.getUno(), t);
			if (t.getSubtopic() != null)
				addWithSubtopics(map, t.getSubtopic().values());
		}
	}

	private static void setHome(Topic topic, String preferred) {
		// The override goes to the settings and onto the given object; the stored board keeps the
		// server flag.
		HashMap<String, String> home = load("homeTopics", "{}", HOME);
		home.put(topic.getUno(), preferred);
		save("homeTopics", home);
		topic.setPreferred(preferred);
	}

	public static void addTopicToHome(Topic topic) {
		setHome(topic, "1");
	}

	public static void removeTopicFromHome(Topic topic) {
		setHome(topic, "0");
	}

	/* Favourites and votes */

	public static ArrayList<Favoris> getFavoris() {
		ArrayList<Favoris> favoris = load("favoris", "[]", new TypeToken<ArrayList<Favoris>>() {});
		// With no saved folders, a default folder named from R.string.mainfolder is returned; it
		// is saved only once putFavoris runs.
		if (favoris.isEmpty())
			favoris.add(new Favoris(MMApplication.getMMApplicationContext().getString(R.string.mainfolder), new ArrayList<Article>()));
		return favoris;
	}

	public static void putFavoris(ArrayList<Favoris> favoris) {
		save("favoris", favoris);
	}

	public static boolean isArticleInFavorites(Article article) {
		for (Favoris f : getFavoris())
			for (Article a : f.getArticles())
				if (a.getUno().equals(article.getUno()))
					return true;
		return false;
	}

	public static void removeArticleFromFavorites(ArrayList<Favoris> favoris, Article article) {
		// Removes every article with the same uno from every folder, then saves the whole list
		// given.
		for (Favoris f : favoris)
			for (Iterator<Article> it = f.getArticles().iterator(); it.hasNext();)
				if (it.next().getUno().equals(article.getUno()))
					it.remove();
		putFavoris(favoris);
	}

	public static HashMap<String, Float> getVotedArticles() {
		return load("votes", "{}", new TypeToken<HashMap<String, Float>>() {});
	}

	public static void insertVote(String uno, float vote) {
		// Read, change and write back, so a second vote on the same uno replaces the first.
		HashMap<String, Float> votes = getVotedArticles();
		votes.put(uno, vote);
		save("votes", votes);
	}

	/* Other */

	public static String getMD5Url(String url) {
		try {
			// %032x keeps leading zeros, so the key is always 32 hex digits; signum 1 keeps the
			// digest positive.
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"))));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static String urlShorten(String url, Context context) throws IOException {
		// This is a blocking network call, so on Android it must run off the main thread.
		HttpURLConnection c = (HttpURLConnection) new URL("http://api.bitly.com/v3/shorten?longUrl="
				+ URLEncoder.encode(url, "UTF-8") + "&format=txt").openConnection();
		try {
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("shortener answered " + c.getResponseCode());
			// A non-200 answer throws above. The \A delimiter makes next() return the whole body,
			// and an empty body makes it throw NoSuchElementException.
			return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next().trim();
		} finally {
			// Runs on success and on error alike.
			c.disconnect();
		}
	}

	public static int getRightLanguageIcon(String lang) {
		if ("fr".equals(lang))
			return R.drawable.m_francais;
		if ("es".equals(lang))
			return R.drawable.m_espagnole;
		if ("de".equals(lang))
			return R.drawable.m_allemand;
		if ("pt".equals(lang))
			return R.drawable.m_brazil;
		if ("ar".equals(lang))
			return R.drawable.m_arabe;
		// Any other code, null included, gets the English icon.
		return R.drawable.m_anglais;
	}

	/**
	 * Box blur of a copy: a horizontal then a vertical pass over a window of radius pixels.
	 */
	public static Bitmap fastblur(Bitmap sentBitmap, int radius) {
		// Works on a mutable ARGB_8888 copy, so the bitmap passed in is left unchanged.
		Bitmap bitmap = sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pix = new int[w * h];
		bitmap.getPixels(pix, 0, w, 0, 0, w, h);
		// The first pass blurs rows (step 1, rows w apart). The second blurs the columns of that
		// result (step w, columns 1 apart).
		blurLines(pix, w, h, radius, 1, w);
		blurLines(pix, h, w, radius, w, 1);
		bitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return bitmap;
	}

	// lines of len pixels; pixel i of line l is pix[l * lineStep + i * step]
	private static void blurLines(int[] pix, int len, int lines, int r, int step, int lineStep) {
		// Each line is blurred into out and copied back afterwards, so the window always reads
		// that line's unblurred pixels.
		int[] out = new int[len];
		for (int l = 0; l < lines; l++) {
			int base = l * lineStep, n = 0;
			int[] sum = new int[4];
			// The window for pixel 0 covers pixels 0 to r, clipped to the line; n counts the
			// pixels in it.
			for (int k = 0; k <= r && k < len; k++, n++)
				addPixel(sum, pix[base + k * step], 1);
			for (int i = 0; i < len; i++) {
				// Each channel is the integer mean. With len 5 and r 1, out[0] averages p0 and p1
				// (n 2), out[1] p0 to p2 (n 3), and out[4] p3 and p4 (n 2).
				out[i] = sum[0] / n << 24 | sum[1] / n << 16 | sum[2] / n << 8 | sum[3] / n;
				// Add the pixel entering at i + r + 1 and drop the one leaving at i - r, so the
				// next window is i + 1 - r to i + 1 + r.
				if (i + r + 1 < len) {
					addPixel(sum, pix[base + (i + r + 1) * step], 1);
					n++;
				}
				if (i - r >= 0) {
					addPixel(sum, pix[base + (i - r) * step], -1);
					n--;
				}
			}
			for (int i = 0; i < len; i++)
				pix[base + i * step] = out[i];
		}
	}

	private static void addPixel(int[] sum, int p, int sign) {
		// >>> keeps alpha unsigned; with >>, an alpha above 127 would add a negative value.
		sum[0] += sign * (p >>> 24);
		sum[1] += sign * (p >> 16 & 0xff);
		sum[2] += sign * (p >> 8 & 0xff);
		sum[3] += sign * (p & 0xff);
	}
}
