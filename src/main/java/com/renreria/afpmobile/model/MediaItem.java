package com.renreria.afpmobile.model;

import java.io.Serializable;

/**
 * One media of a TopicPreview; field names are the JSON keys Gson reads.
 */
public class MediaItem implements Serializable
{
	private static final long	serialVersionUID	= 1L;
	private String role;
	private String href;
	private int width;
	private int height;
	private String type;

	public String getRole() {
		return role;
	}

	public String getHref() {
		return href;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String getType() {
		return type;
	}
}
