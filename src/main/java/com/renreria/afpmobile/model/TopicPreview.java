/*
 * Holds a topic preview's caption, creator, provider and a list of MediaItem entries. Each image
 * getter scans medias in list order and returns the href of the first item whose role equals a
 * base name or its "@2x" form, and null when none matches. Every lookup needs medias set to a
 * non-null list whose items have non-null roles, or types for getVideo. Serializing a preview also
 * serializes the list, so its elements must be serializable too.
 */
package com.renreria.afpmobile.model;

import java.io.Serializable;
import java.util.ArrayList;

public class TopicPreview implements Serializable
{
	private static final long	serialVersionUID	= 3239228587547618329L;
	private String uno;
	private String caption;
	private String creator;
	private String provider;
	private ArrayList<MediaItem> medias;
	
	private static final String THUMBNAIL = "Thumbnail";
	private static final String THUMBNAIL2x = "Thumbnail@2x";
	
	private static final String HIGHDEF = "HighDef";
	private static final String HIGHDEF2x = "HighDef@2x";
	
	private static final String PREVIEW = "Preview";
	private static final String PREVIEW2x = "Preview@2x";
	
	private static final String QUICKLOOK = "Quicklook";
	private static final String QUICKLOOK2x = "Quicklook@2x";
	
	private static final String LOGO = "Logo";
	
	private static final String VIDEO = "video";
	
	
	public String getUno() {
		return uno;
	}
	public void setUno(String uno) {
		this.uno = uno;
	}
	public String getCaption() {
		return caption;
	}
	public void setCaption(String caption) {
		this.caption = caption;
	}
	public String getCreator() {
		return creator;
	}
	public void setCreator(String creator) {
		this.creator = creator;
	}
	public String getProvider() {
		return provider;
	}
	public void setProvider(String provider) {
		this.provider = provider;
	}
	public ArrayList<MediaItem> getListMedia() {
		return medias;
	}
	public void setListMedia(ArrayList<MediaItem> listMedia) {
		this.medias = listMedia;
	}
	
	public String getImgThumbnail()
	{
		for (MediaItem mm : medias)
		{
			// The first match wins regardless of variant: for roles [Thumbnail@2x, Thumbnail] the
			// @2x href is returned.
			if (mm.getRole().equals(THUMBNAIL) || mm.getRole().equals(THUMBNAIL2x))
			{
				return mm.getHref();
			}
		}
		return null;
	}
	
	public String getImgHighDef()
	{
		for (MediaItem mm : medias)
		{
			if (mm.getRole().equals(HIGHDEF) || mm.getRole().equals(HIGHDEF2x))
			{
				return mm.getHref();
			}
		}
		return null;
	}
	
	public String getImgPreview()
	{
		for (MediaItem mm : medias)
		{
			if (mm.getRole().equals(PREVIEW) || mm.getRole().equals(PREVIEW2x))
			{
				return mm.getHref();
			}
		}
		return null;
	}
	
	public String getImgQuickLook()
	{
		for (MediaItem mm : medias)
		{
			if (mm.getRole().equals(QUICKLOOK) || mm.getRole().equals(QUICKLOOK2x))
			{
				return mm.getHref();
			}
		}
		return null;
	}
	public String getLogoLook()
	{
		for (MediaItem mm : medias)
		{
			// Logo has no "@2x" form, so only an exact "Logo" role matches.
			if (mm.getRole().equals(LOGO))
			{
				return mm.getHref();
			}
		}
		return null;
	}
	
	public int getLogoWidth()
	{
		for (MediaItem mm : medias)
		{
			if (mm.getRole().equals(LOGO))
			{
				return mm.getWidth();
			}
		}
		// Falls back to 70 when no Logo item exists; getLogoHeight scans the list separately but
		// stops on the same first Logo item.
		return 70;
	}
	
	public int getLogoHeight()
	{
		for (MediaItem mm : medias)
		{
			if (mm.getRole().equals(LOGO))
			{
				return mm.getHeight();
			}
		}
		return 70;
	}
	
	public String getVideo()
	{
		for (MediaItem mm : medias)
		{
			// Matches on type, not role, and compares exactly with lower-case "video", so "Video"
			// would not match.
			if (mm.getType().equals(VIDEO))
			{
				return mm.getHref();
			}
		}
		return null;
	}
	
	@Override
	public String toString() {
		// Includes medias, so each item's toString appears in the output.
		return "TopicPreview [uno=" + uno + ", caption=" + caption
				+ ", creator=" + creator + ", provider=" + provider
				+ ", medias=" + medias + "]";
	}
	
}
