package com.velmemex.as400.connector.core.enums;

/**
 * This enumeration determines the key comparison used to read a keyed data queue
 *
 *
 */
public enum SearchType {

	EQ("EQ"),

	NE("NE"),

	LT("LT"),

	LE("LE"),

	GT("GT"),

	GE("GE");

	private final String searchCode;

	SearchType(String searchCode) {
		this.searchCode = searchCode;
	}

	public String getSearchCode() {
		return searchCode;
	}
}
