/*
 * Pairs a field string with an int nbr, as a Serializable value with a fixed serialVersionUID, so
 * serialized forms stay compatible while the fields are unchanged.
 */
package com.renreria.afpmobile.model;

import java.io.Serializable;

public class FacetFieldChild implements Serializable {
    private static final long serialVersionUID = 3746692438665111755L;
    private String field;
    private int nbr;

    public FacetFieldChild(String field, int nbr) {
        this.field = field;
        this.nbr = nbr;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public int getNbr() {
        return nbr;
    }

    public void setNbr(int nbr) {
        this.nbr = nbr;
    }

    @Override
    public String toString() {
        // For field "en" and nbr 4 this yields "FacetFieldChild [field=en, nbr=4]".
        return "FacetFieldChild [field=" + field + ", nbr=" + nbr + "]";
    }
}
