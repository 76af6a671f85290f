/*
 * Holds a serializable name/value pair with value-based equality. equals delegates to isEqual, and
 * hashCode combines the same two strings, so equal pairs hash alike and can serve as HashSet
 * elements or HashMap keys.
 */
package com.renreria.afpmobile.model;

import java.io.Serializable;

public class FacetFieldSearch implements Serializable
{
	
	private static final long serialVersionUID = -2774789175349128309L;
	private String facetfield_name;
	private String facetfield_value;
	
	public FacetFieldSearch(String name, String value)
	{
		facetfield_name = name;
		facetfield_value = value;
	}

	public String getFacetfield_value() {
		return facetfield_value;
	}
	public void setFacetfield_value(String facetfield_value) {
		this.facetfield_value = facetfield_value;
	}

	public String getFacetfield_name() {
		return facetfield_name;
	}

	public void setFacetfield_name(String facetfield_name) {
		this.facetfield_name = facetfield_name;
	}
	
	
	/**
	 * Matches only when both name and value are equal, case-sensitive. Name and value must be
	 * non-null here, and facet must be non-null.
	 */
	public boolean isEqual(FacetFieldSearch facet)
	{
		if (facetfield_name.equals(facet.getFacetfield_name()) )
		{
			if (facetfield_value.equals(facet.getFacetfield_value()))
			{
				return true;
			}
		}
		
		return false;
	}

	@Override
	public boolean equals(Object o)
	{
		// instanceof is false for null, so equals(null) returns false instead of throwing.
		return o instanceof FacetFieldSearch && isEqual((FacetFieldSearch) o);
	}

	@Override
	public int hashCode()
	{
		// Uses the same two fields as isEqual; with name hash 2 and value hash 5 the result is
		// 2*31+5 = 67, and overflow simply wraps. A null name or value throws here, and changing
		// either through a setter while the object is in a hash collection leaves it under its old
		// hash.
		return facetfield_name.hashCode() * 31 + facetfield_value.hashCode();
	}
}
