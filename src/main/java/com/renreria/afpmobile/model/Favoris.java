/*
 * Named folder of saved articles, stored as JSON in the settings together with the other folders.
 */
package com.renreria.afpmobile.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A favourites folder: its name and the articles saved in it.
 */
public class Favoris implements Serializable
{
	private static final long	serialVersionUID	= 1L;
	private String name;
	private ArrayList<Article> articles;

	public Favoris(String name, ArrayList<Article> articles)
	{
		this.name = name;
		this.articles = articles;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the live list, so removing from it changes the folder, as removeArticleFromFavorites
	 * does.
	 */
	public ArrayList<Article> getArticles() {
		return articles;
	}
}
