package com.tellalix.mvolveappcore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One parsed XML element: its name, attributes, child elements and trimmed text. A parser's root
 * (and a document) is a nameless element whose only child is the top XML element.
 */
public class MMXMLElement implements Serializable {

	private static final long serialVersionUID = 2184640093561262411L;

	String _name;
	HashMap<String, String> _attributes = new HashMap<String, String>();
	MMXMLElements _elements = new MMXMLElements();
	/** Text directly inside the element, trimmed once the element is parsed. */
	public String _foundCharacters = "";

	MMXMLElement(String name) {
		_name = name;
	}

	public String getName() {
		return _name;
	}

	public String getFoundCharacters() {
		return _foundCharacters;
	}

	public Map<String, String> getAttributes() {
		return _attributes;
	}

	public int getElementsCount() {
		return _elements.size();
	}

	public MMXMLElement getElement(int index) {
		return _elements.get(index);
	}

	/**
	 * The first direct child with that name, or null.
	 */
	public MMXMLElement getElementForKey(String key) {
		for (MMXMLElement element : _elements) {
			if (element._name.equals(key))
				return element;
		}
		return null;
	}

	/**
	 * For "a/b", child a then its child b. Null as soon as a step is missing.
	 */
	public MMXMLElement getElementForKeyPath(String keyPath) {
		MMXMLElement element = this;
		for (String key : MMString.split(keyPath, "/")) {
			element = element.getElementForKey(key);
			if (element == null)
				break;
		}
		return element;
	}

	/**
	 * Every direct child with that name, in document order.
	 */
	public MMXMLElements getElementsForKey(String key) {
		MMXMLElements elements = new MMXMLElements();
		for (MMXMLElement element : _elements) {
			if (element._name.equals(key))
				elements.add(element);
		}
		return elements;
	}

	public static class MMXMLElements extends ArrayList<MMXMLElement> {
		private static final long serialVersionUID = -5262717480139476806L;
	}
}
