/*
 * Holds a country's two-letter code and name; toString gives the name for display.
 */
package com.bribevan.android.util;

public class Country {
	private String iso2 = "";
	private String name = "";

	public Country(String data) {
		// Expects "code|name", e.g. "FR|France"; text after a second '|' is ignored.
		String elements[] = data.split("\\|");
		iso2 = elements[0];
		name = elements[1];
	}
	
	public Country(String isonum, String iso2, String iso3, String name) {
		this.iso2 = iso2;
		this.name = name;
	}
	
	public String getIso2() {
		return iso2;
	}
	
	public String getName() {
		return name;
	}
	
	@Override
	public String toString() {
		return getName();
	}
}
