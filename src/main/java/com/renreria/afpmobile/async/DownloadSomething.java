/*
 * Builds request URLs for the feed server and starts requests through MMJSONDocument for JSON
 * reads and MMXMLDocument for vote submissions. The delegate passed in receives each response, so
 * no method here returns data or keeps state. getBaseUrlFilter and getUrlFilter only build and
 * return search URLs for the caller to use. Every URL appends the time-zone parameter, and most
 * append a published-date filter.
 */
package com.renreria.afpmobile.async;

import android.net.Uri;
import android.util.Log;

import com.renreria.afpmobile.utils.Utils;
import com.tellalix.mvolveappcore.MMJSONDocument;
import com.tellalix.mvolveappcore.MMJSONDocument.MMJSONDocumentDelegate;
import com.tellalix.mvolveappcore.MMXMLDocument;
import com.tellalix.mvolveappcore.MMXMLDocument.MMXMLDocumentDelegate;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.TimeZone;

public class DownloadSomething {
	private static final String BASE_URL = "http://www.newsfeed.example/appv3/";
	private static final String BUILDBOARD = BASE_URL+"/buildboard.json";
	private static final String BUILDBOARD_LANG = BASE_URL+"/buildboard.json?lang=";
	private static final String TOPIC_ARTICLES_BY_DATE = BASE_URL+"/topic2.json?";
	private static final String SEARCH = BASE_URL+"/topic2.json?wt=json";
	private static final String nRows = "300";
	/**
	 * Computed once when the class loads, so a later change of the default time zone is not
	 * reflected.
	 */
	private static final String TZ = "&TZ="+TimeZone.getDefault().getID();
	/**
	 * "uno", "vote" and "lg" are placeholders swapped in by String.replace, which replaces every
	 * occurrence.
	 */
	private static final String SEND_VOTE = BASE_URL+"/Rating.ashx?id=uno&rate=vote&type=0&lang=lg";
	private static final String SEND_ARTICLE_VOTE = BASE_URL+"/Rating.ashx?id=uno&item=itemid&rate=vote&type=1&lang=lg";
	
	
	public interface Callback {
		void downloadFailed(String message);
		void downloadSuccess(String result);
	}
 

	public static void getBuildBoardWithLang(String lang, MMJSONDocumentDelegate mmdocumentdelegate) {
		// The language is appended without encoding.
		String url = BUILDBOARD_LANG+lang+TZ;
		Log.d("urlTrace", url);
		MMJSONDocument.createMMJSONDocument(url, mmdocumentdelegate);
	}
 
	
	/**
	 * Requests articles published from the start of the previous day until now, capped at 200
	 * rows. %5B and %5D are the URL-encoded square brackets of the range.
	 */
	public static void getNowArticlesOfTopic( String topic, String date, MMJSONDocumentDelegate mmdocumentdelegate) {
		String url = TOPIC_ARTICLES_BY_DATE;
		url+="&fq=topic:"+topic;
		url+=TZ;
		url+="&fq=published:%5BNOW/DAY-1DAY+TO+NOW%5D";
		url += "&rows=200";
		Log.d("urlTrace", url);
		MMJSONDocument.createMMJSONDocument(url, mmdocumentdelegate);
	}
	
	public static void getArticlesOfTopic( String topic, String date, MMJSONDocumentDelegate mmdocumentdelegate) {
		String url = TOPIC_ARTICLES_BY_DATE;
		url+="&fq=topic:"+topic;
		url+=TZ;
		// The range bounds come from the Utils date helpers and are each suffixed with Z.
		url+="&fq=published:%5B"+Utils.getDateFirstInterval(date)+"Z%20TO%20"+Utils.getDateSecondInterval(date)+"Z%5D";
		url += "&rows="+nRows;
		Log.d("urlTrace", url);
		MMJSONDocument.createMMJSONDocument(url, mmdocumentdelegate);
	}
	
	public static void getFacetsOfTopic( String topic, MMJSONDocumentDelegate mmdocumentdelegate) {
		String url = TOPIC_ARTICLES_BY_DATE;
		// The base URL already ends with "?", so this parameter has no leading "&", unlike the
		// other topic requests.
		url+="fq=topic:"+topic;
		url+=TZ;
		// Zero rows means the response carries no article entries.
		url+="&rows=0";
		url+="&fq=published:%5BNOW/DAY-1DAY+TO+NOW%5D";
		Log.d("urlTrace", url);
		MMJSONDocument.createMMJSONDocument(url, mmdocumentdelegate);
	}

	
	public static void sendVote( String id, int num, float vote, String lang, MMXMLDocumentDelegate mmdocumentdelegate){
		String url =  SEND_VOTE;
		url = url.replace("uno", id);
		// The float becomes its Java text form, for example 4.0f gives "4.0".
		url = url.replace("vote", vote+"");
		url = url.replace("lg", lang);
		Log.d("urlTrace", url);
		MMXMLDocument.createMMXMLDocument(url, mmdocumentdelegate);
	}
	
	public static void sendArticleVote( String id, String itemid, float vote, String lang, MMXMLDocumentDelegate mmdocumentdelegate){
		String url =  SEND_ARTICLE_VOTE;
		url = url.replace("uno", id);
		url = url.replace("itemid", itemid);
		// "itemid" is replaced before "vote" and "lg", and each replacement also acts on any text
		// inserted earlier.
		url = url.replace("vote", vote+"");
		url = url.replace("lg", lang);
		Log.d("urlTrace", url);
		MMXMLDocument.createMMXMLDocument(url, mmdocumentdelegate);
	}

	/**
	 * Only builds the URL. The topic parameter is left out when topic is null.
	 */
	public static String getBaseUrlFilter(String date, String topic){
		String url = SEARCH;
		url += TZ;
		url += "&rows="+nRows;
		url += "&lang="+Utils.getDefautLang();

		if( topic != null )
			url += "&topic="+topic;
		url += "&fq=published:(["+Utils.getDateFirstInterval(date)+"Z%20TO%20"+Utils.getDateSecondInterval(date)+"Z])";
		Log.d("urlTrace", url);

		return url;
	}

	public static String getUrlFilter(String topic,String filterType, String value, String date, boolean isFromTopicOrTraduction) {
		String url = SEARCH;
		url += TZ;
		url += "&rows="+nRows;
		url += "&lang="+Utils.getDefautLang();
		if( topic != null )
			url += "&topic="+topic;
		// One fq holds the date range and the field filter joined by AND, with the value
		// form-encoded (spaces become +). UTF-8 is always supported in Java, so the catch branch
		// does not run in practice.
		if( isFromTopicOrTraduction ){
			url += "&fq=published:(["+Utils.getDateFirstInterval(date)+"Z%20TO%20"+Utils.getDateSecondInterval(date)+"Z])";
			try {
				url += "%20AND%20("+filterType+":(%22"+ URLEncoder.encode(value,"utf-8")+"%22))";
			} catch (UnsupportedEncodingException e) {
				url += "%20AND%20("+filterType+":(%22"+value+"%22))";
			}
		}else {
			// Without the date range, the value is encoded with Uri.encode, where spaces become
			// %20.
			url += "&fq=(" + filterType + ":(%22" + Uri.encode(value) + "%22))";
			Log.d("urlTrace", url);
		}

		return url;
	}
}
