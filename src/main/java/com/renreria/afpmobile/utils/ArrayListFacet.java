/*
 * List of FacetFieldSearch items whose containsObject matches entries by isEqual instead of
 * equals.
 */
package com.renreria.afpmobile.utils;

import com.renreria.afpmobile.model.FacetFieldSearch;

import java.util.ArrayList;

public class ArrayListFacet extends ArrayList<FacetFieldSearch> {

	private static final long serialVersionUID = -8090253770745096493L;

	public boolean containsObject(FacetFieldSearch o) {
		for (int i = 0; i < size(); i++) {
			// o must be non-null because isEqual is called on it; the first match ends the scan.
			if (o.isEqual(get(i)))
				return true;
		}                                                       
		return false;
	}

}
