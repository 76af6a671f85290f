/*
 * Pairs a name string with a list of FacetFieldChild entries. The two-argument constructor stores
 * the given list itself, so later changes to that list show through getChilds.
 */
package com.renreria.afpmobile.model;

import java.util.ArrayList;

public class FacetField {

    private String name;
    /**
     * Null after the no-argument constructor until setChilds is called.
     */
    private ArrayList<FacetFieldChild> childs;

    public FacetField() {
    }

    public FacetField(String key, ArrayList<FacetFieldChild> filterschild) {
        this.name = key;
        this.childs = filterschild;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<FacetFieldChild> getChilds() {
        return childs;
    }

    public void setChilds(ArrayList<FacetFieldChild> childs) {
        this.childs = childs;
    }
}
