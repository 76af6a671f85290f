/*
 * Serializable topic record of string fields, a count, an optional TopicPreview and a map of
 * nested Topic objects, so topics can form a tree. The no-argument constructor leaves every
 * reference null and count at 0, and all values are filled in through setters. Serializing a topic
 * also serializes its preview and every subtopic in the map.
 */
package com.renreria.afpmobile.model;

import java.io.Serializable;
import java.util.HashMap;

public class Topic implements Serializable
{
	private static final long	serialVersionUID	= 5585563529310024374L;
	private String		name;
	private String		title;
	private String		uno;
	private String		lang;
	private String		preferred;
	private String		type;
	/**
	 * Read and written through getPreview and setPreview, not accessors named after the field.
	 */
	private TopicPreview t_preview;
	private int		 count;
	private String headLine;
	/**
	 * Keyed by String, holding child topics, and null until setSubtopic is called.
	 */
	private HashMap<String, Topic> subtopics;
	
	public Topic()
	{
		
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUno() {
		return uno;
	}

	public void setUno(String uno) {
		this.uno = uno;
	}
	
	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}
	
	public String getPreferred()
	{
		return preferred;
	}
	
	public void setPreferred(String preferred)
	{
		this.preferred = preferred;
	}
	
	
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getHeadLine() {
		return headLine;
	}

	public void setHeadLine(String headLine) {
		this.headLine = headLine;
	}

	public TopicPreview getPreview() {
		return t_preview;
	}

	public void setPreview(TopicPreview preview) {
		this.t_preview = preview;
	}

	/**
	 * Returns the stored map itself, so callers that modify it change this topic's children.
	 */
	public HashMap<String, Topic> getSubtopic() {
		return subtopics;
	}

	public void setSubtopic(HashMap<String, Topic> subtopic) {
		this.subtopics = subtopic;
	}

	@Override
	public String toString() {
		// Subtopics are left out, so printing a topic prints one level only.
		return "Topic [name=" + name + ", title=" + title + ", uno=" + uno + ", lang="
				+ lang + ", preferred=" + preferred + ", type=" + type
				+ ", t_preview=" + t_preview + ", count=" + count
				+ ", headLine=" + headLine + "]";
	}
}
