/*
 * Holds one lateral menu entry as plain data: a display name, an ordre int, a drawable int, a
 * fragment name, and whether the entry is a language item along with its valueLang. It has only a
 * full constructor, getters and setters, and a toString that prints all six fields.
 */
package com.renreria.afpmobile.model;

public class MenuLateral {

	private String		name;
	private int		ordre;
	private int			drawable;
	private String		fragmentName;
	/**
	 * Exposed as isItemLang() and setItemLang(), following bean naming for booleans, which drops
	 * the "is" from the setter.
	 */
	private boolean		isItemLang;
	private String valueLang;

	public MenuLateral(String name, int ordre, int drawable, String fragmentName, boolean isItemLang , String valueLang) {
		this.name = name;
		this.ordre = ordre;
		this.drawable = drawable;
		this.fragmentName = fragmentName;
		this.isItemLang = isItemLang;
		this.valueLang = valueLang;
	}
	
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getOrdre() {
		return ordre;
	}

	public void setOrdre(int ordre) {
		this.ordre = ordre;
	}

	public int getDrawable() {
		return drawable;
	}

	public void setDrawable(int drawable) {
		this.drawable = drawable;
	}

	public String getFragmentName() {
		return fragmentName;
	}

	public void setFragmentName(String fragmentName) {
		this.fragmentName = fragmentName;
	}

	public boolean isItemLang() {
		return isItemLang;
	}

	public void setItemLang(boolean isItemLang) {
		this.isItemLang = isItemLang;
	}

	public String getValueLang() {
		return valueLang;
	}
	
	public void setValueLang(String valueLang) {
		this.valueLang = valueLang;
	}

	@Override
	public String toString() {
		return "MenuLateral [name=" + name + ", ordre=" + ordre
				+ ", drawable=" + drawable + ", fragmentName=" + fragmentName+ ", isItemLang=" + isItemLang+ ", valueLang=" + valueLang + "]";
	}
	
}
