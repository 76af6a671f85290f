/*
 * Checks of the Utils rules without any screen: turning facet keys and local times into UTC days,
 * storing a topic's days, articles and filters per day in MMCache, and storing the board's topics
 * and top articles. Each test starts from an emptied MMCache, so every lookup sees only what that
 * test stored. The topic test stores one document and reads it back through the day-based getters.
 */
package com.renreria.afpmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renreria.afpmobile.model.Article;
import com.renreria.afpmobile.model.Facet;
import com.renreria.afpmobile.model.FacetField;
import com.renreria.afpmobile.model.FacetFieldChild;
import com.renreria.afpmobile.utils.Utils;
import com.tellalix.mvolveappcore.MMCache;
import com.tellalix.mvolveappcore.MMJSONDocument;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/** The date, facet and storage rules that the home, topic and search screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {

	@Before
	public void emptyStorage() {
		MMCache.empty();
	}

	@Test
	public void aDayIsTheUtcDateOfAFacetKeyOrOfALocalTime() {
		String key = "2024-03-05T00:00:00Z";
		// A facet key gives the day's bounds without the "Z", from 00:00:00 to 23:59:59.
		assertEquals("2024-03-05T00:00:00", Utils.getDateFirstInterval(key));
		assertEquals("2024-03-05T23:59:59", Utils.getDateSecondInterval(key));
		assertEquals(key, Utils.getDateWithDeca(key));
		assertEquals("Tue 05/03", Utils.formatDateToBeReadeable(key));
		// Only day keys count as dates; facet_dates also holds gap, start and end entries, which
		// are not days.
		assertTrue(Utils.isFacetADate(key));
		for (String other : new String[] {"gap", "start", "end"})
			assertFalse(other, Utils.isFacetADate(other));
		// A null key gives the start of today in UTC.
		assertEquals(LocalDate.now(ZoneOffset.UTC) + "T00:00:00", Utils.getDateFirstInterval(null));

		TimeZone zone = TimeZone.getDefault();
		try {
			// Kiritimati is UTC+14, so 20:00Z on 5 March is 10:00 on 6 March locally. formatDate
			// still gives the UTC day 2024-03-05, while getRightDateFormat shows local time,
			// "10:00:00". Text it cannot parse comes back unchanged.
			TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
			String day = Utils.formatDate(Date.from(Instant.parse("2024-03-05T20:00:00Z")));
			assertEquals(key, day);
			assertEquals("2024-03-05T00:00:00", Utils.getDateFirstInterval(day));
			assertEquals("10:00:00", Utils.getRightDateFormat("2024-03-05T20:00:00Z", "HH:mm:ss"));
			assertEquals("soon", Utils.getRightDateFormat("soon", "HH:mm:ss"));
		} finally {
			// The default zone is restored so other tests do not run in UTC+14.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void aTopicKeepsItsDaysInOrderAndItsArticlesAndFiltersDayByDay() throws Exception {
		// The JSON lists 5 March before 4 March, and its facet_dates also holds gap, start and end
		// entries.
		MMJSONDocument document = new MMJSONDocument("{\"response\": {\"docs\": [{\"uno\": \"a1\", \"title\": \"Rail\", \"published\": \"2024-03-05T10:00:00Z\"}]},"
				+ "\"facet_counts\": {\"facet_fields\": {\"country\": [\"Belgium\", 2, \"Japan\", 1]}, \"facet_dates\": {\"published\": {"
				+ "\"2024-03-05T00:00:00Z\": 2, \"2024-03-04T00:00:00Z\": 0, \"gap\": \"+1DAY\", \"start\": \"2024-03-04T00:00:00Z\", \"end\": \"2024-03-06T00:00:00Z\"}}}}");
		Utils.putFacetsOfTopic("t", document);
		List<String> days = new ArrayList<String>();
		for (Facet f : Utils.getFacetsOfTopic("t"))
			days.add(f.getDate() + " " + f.getCount());
		// The stored days come back in date order, with their counts, and without the gap, start
		// and end entries.
		assertEquals(Arrays.asList("2024-03-04T00:00:00Z 0", "2024-03-05T00:00:00Z 2"), days);
		// A topic's facets count as fresh right after they are stored; a topic that was never
		// stored must be updated.
		assertFalse(Utils.mustUpdateFacet("t"));
		assertTrue(Utils.mustUpdateFacet("u"));

		Utils.putArticlesOfTopic("t", "2024-03-05T00:00:00Z", document);
		Utils.putFiltersOfTopic("t", "2024-03-05T00:00:00Z", document);
		// A time later in the day finds what was stored under that day's key; another day or
		// another topic finds nothing.
		List<Article> articles = Utils.getArticlesOfTopic("t", "2024-03-05T18:30:00Z");
		assertEquals(1, articles.size());
		assertEquals("Rail", articles.get(0).getTitle());
		List<String> values = new ArrayList<String>();
		for (FacetField field : Utils.getFilters("t", "2024-03-05T18:30:00Z"))
			for (FacetFieldChild child : field.getChilds())
				values.add(field.getName() + ":" + child.getField() + " " + child.getNbr());
		assertEquals(Arrays.asList("country:Belgium 2", "country:Japan 1"), values);
		assertTrue(Utils.getArticlesOfTopic("t", "2024-03-04T00:00:00Z").isEmpty());
		assertTrue(Utils.getFilters("t", "2024-03-04T00:00:00Z").isEmpty());
		assertTrue(Utils.getArticlesOfTopic("u", "2024-03-05T00:00:00Z").isEmpty());
	}

	@Test
	public void theBoardIsStoredWithTheHomeTopicsOfEachLanguageThenTheAddTile() throws Exception {
		// Empty storage still gives the add tile, and no articles.
		assertEquals(Arrays.asList("add"), new ArrayList<String>(Utils.getPreferredListTopicsByLang("en").keySet()));
		assertTrue(Utils.getArticlesFromCache().isEmpty());
		JSONObject sites = new JSONObject("{\"en\": [{\"uno\": \"e1\", \"lang\": \"en\", \"preferred\": \"0\"},"
				+ "{\"uno\": \"e2\", \"lang\": \"en\", \"preferred\": \"1\", \"subtopics\": {\"e3\": {\"uno\": \"e3\", \"lang\": \"en\", \"preferred\": \"0\"}}},"
				+ "{\"uno\": \"e4\", \"lang\": \"en\", \"preferred\": \"0\"}], \"fr\": [{\"uno\": \"f1\", \"lang\": \"fr\", \"preferred\": \"1\"}]}");
		Utils.PutAllTopicsAllLanguages(sites, false);
		Utils.PutListOfHomeTopics(new JSONArray("[{\"uno\": \"e4\"}]"));
		// The home holds the topics marked preferred "1" plus those in the home list (e4), in the
		// board's order, with "add" last. The subtopic e3 is left out even though its parent is on
		// the home.
		assertEquals(Arrays.asList("e2", "e4", "add"), new ArrayList<String>(Utils.getPreferredListTopicsByLang("en").keySet()));
		assertEquals(Arrays.asList("f1", "add"), new ArrayList<String>(Utils.getPreferredListTopicsByLang("fr").keySet()));
		// All topics come back flattened in board order, with subtopics right after their parent
		// and every language included.
		assertEquals(Arrays.asList("e1", "e2", "e3", "e4", "f1"), new ArrayList<String>(Utils.getAllTopicsAndSubTopics().keySet()));

		Utils.PutListOfArticles(new JSONArray("[{\"uno\": \"a2\", \"title\": \"Second\"}, {\"uno\": \"a1\", \"title\": \"First\"}]"));
		List<String> top = new ArrayList<String>();
		for (Article a : Utils.getArticlesFromCache())
			top.add(a.getTitle());
		// Articles keep the order of the array they were stored from, not the order of their uno.
		assertEquals(Arrays.asList("Second", "First"), top);
	}
}
