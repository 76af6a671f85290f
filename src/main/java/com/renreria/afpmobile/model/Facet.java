package com.renreria.afpmobile.model;

import java.io.Serializable;

/**
 * One day of the published date facet: its key (yyyy-MM-dd'T'HH:mm:ss...) and its doc count.
 */
public class Facet implements Serializable
{
	private static final long	serialVersionUID	= 1L;
	private String date;
	private int count;

	public Facet(String date, int count)
	{
		this.date = date;
		this.count = count;
	}

	public String getDate() {
		return date;
	}

	public int getCount() {
		return count;
	}
}
