/*
 * Plain data holder that Gson fills from a server doc by field name; fields missing from the JSON
 * stay null, 0 or 0f.
 */
package com.renreria.afpmobile.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One news doc of the server; field names are the JSON keys Gson reads.
 */
public class Article implements Serializable
{
	private static final long	serialVersionUID	= 1L;
	private String uno;
	private String title;
	private String href;
	private String lang;
	private String published;
	private String timestamp;
	private List<String> news;
	private int nbvotes;
	private float rated;
	private ArrayList<TopicPreview> bagItem;

	public String getUno() {
		return uno;
	}

	public String getTitle() {
		return title;
	}

	public String getHref() {
		return href;
	}

	public String getLang() {
		return lang;
	}

	public String getPublished() {
		return published;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public List<String> getNews() {
		return news;
	}

	public int getNbvotes() {
		return nbvotes;
	}

	public float getRated() {
		return rated;
	}

	public ArrayList<TopicPreview> getBagItem() {
		return bagItem;
	}

	/**
	 * bagItem is the only field with a setter, so the topic previews can be set after Gson builds
	 * the object; the list is kept as given.
	 */
	public void setBagItem(ArrayList<TopicPreview> bagItem) {
		this.bagItem = bagItem;
	}
}
