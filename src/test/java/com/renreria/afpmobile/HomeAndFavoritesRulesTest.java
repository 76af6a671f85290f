/*
 * Checks at the Utils level, without any screen, how home topic lists and favourite folders are
 * stored and read back. board writes the server's topic flags and then a home list, as a board
 * download does, and home reads a language's preferred topics back in order. The favourites test
 * round-trips folders through putFavoris and getFavoris. It relies on folder zero being present on
 * a fresh store and after an empty list is stored.
 */
package com.renreria.afpmobile;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renreria.afpmobile.model.Article;
import com.renreria.afpmobile.model.Favoris;
import com.renreria.afpmobile.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The storage rules the add-topics and favourites screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class HomeAndFavoritesRulesTest {

	/**
	 * Holds the topic flags per language, written with single quotes, which org.json accepts. In
	 * en, en-a and en-b are preferred while en-c and en-d are not; fr has only fr-a, which is
	 * unpreferred.
	 */
	private static final String SITES = "{'en': [{'uno': 'en-a', 'type': 'allnews', 'preferred': '1'}, {'uno': 'en-b', 'type': 'topic', 'preferred': '1'},"
			+ " {'uno': 'en-c', 'type': 'topic', 'preferred': '0'}, {'uno': 'en-d', 'type': 'topic', 'preferred': '0'}],"
			+ " 'fr': [{'uno': 'fr-a', 'type': 'allnews', 'preferred': '0'}]}";

	/** Stores a board as the home's download does: the server's flags, then its home list. */
	private static void board(String... home) throws Exception {
		// Passes false, as the board's write does; the add-topics pull further down passes true
		// instead and keeps the stored flags.
		Utils.PutAllTopicsAllLanguages(new JSONObject(SITES), false);
		JSONArray topics = new JSONArray();
		for (String uno : home)
			topics.put(new JSONObject().put("uno", uno));
		Utils.PutListOfHomeTopics(topics);
	}

	private static List<String> home(String lang) {
		// Copies the keys so the list keeps the map's order; every home list read here ends with
		// the add entry.
		return new ArrayList<String>(Utils.getPreferredListTopicsByLang(lang).keySet());
	}

	@Test
	public void homeChoicesSurviveBoardDownloads() throws Exception {
		board("en-a", "en-b");
		assertEquals(asList("en-a", "en-b", "add"), home("en"));
		Utils.addTopicToHome(Utils.getHashMapTopicsByLang("en").get("en-c"));
		Utils.removeTopicFromHome(Utils.getHashMapTopicsByLang("en").get("en-b"));
		Utils.addTopicToHome(Utils.getHashMapTopicsByLang("fr").get("fr-a"));
		assertEquals(asList("en-a", "en-c", "add"), home("en"));
		// Added and removed topics take effect per language, and fr-a reaches the fr home even
		// though the server prefers no fr topic.
		assertEquals(asList("fr-a", "add"), home("fr"));

		// the home's download; a topic the server newly puts on the home joins it
		board("en-a", "en-b", "en-d");
		// en-d, new on the server's home list, joins after the user's choices, while en-b, which
		// the user removed, stays out even though the board lists it again.
		assertEquals(asList("en-a", "en-c", "en-d", "add"), home("en"));
		// the add-topics pull keeps the stored flags
		Utils.PutAllTopicsAllLanguages(new JSONObject(SITES), true);
		assertEquals(asList("en-a", "en-c", "en-d", "add"), home("en"));
		assertEquals(asList("fr-a", "add"), home("fr"));
	}

	private static List<String> names(List<Favoris> favoris) {
		List<String> names = new ArrayList<String>();
		for (Favoris f : favoris) {
			// Each folder reads as its name followed by its articles' unos, for example "Trips
			// en01 en02".
			StringBuilder unos = new StringBuilder(f.getName());
			for (Article a : f.getArticles())
				unos.append(' ').append(a.getUno());
			names.add(unos.toString());
		}
		return names;
	}

	@Test
	public void favoriteFoldersAlwaysHaveFolderZero() {
		String main = RuntimeEnvironment.getApplication().getString(R.string.mainfolder);
		assertEquals(asList(main), names(Utils.getFavoris()));

		// Article a carries a Quicklook media whose href "h" must survive the round trip as the
		// image of its first bag item.
		Article a = Utils.getGson().fromJson("{'uno': 'en01', 'title': 'A', 'bagItem': [{'caption': 'c', 'medias': [{'role': 'Quicklook', 'href': 'h'}]}]}", Article.class);
		Article b = Utils.getGson().fromJson("{'uno': 'en02', 'title': 'B'}", Article.class);
		ArrayList<Favoris> favoris = Utils.getFavoris();
		favoris.get(0).getArticles().add(a);
		favoris.add(new Favoris("Trips", new ArrayList<Article>(asList(a, b))));
		Utils.putFavoris(favoris);
		favoris = Utils.getFavoris();
		assertEquals(asList(main + " en01", "Trips en01 en02"), names(favoris));
		assertEquals("h", favoris.get(1).getArticles().get(0).getBagItem().get(0).getImgQuickLook());
		assertTrue(Utils.isArticleInFavorites(a));

		// Removal drops a from every folder that holds it, which here is both folders.
		Utils.removeArticleFromFavorites(favoris, a);
		assertEquals(asList(main, "Trips en02"), names(Utils.getFavoris()));
		assertFalse(Utils.isArticleInFavorites(a));

		// Storing no folders still reads back folder zero, and that folder is empty.
		Utils.putFavoris(new ArrayList<Favoris>());
		assertEquals(asList(main), names(Utils.getFavoris()));
	}
}
