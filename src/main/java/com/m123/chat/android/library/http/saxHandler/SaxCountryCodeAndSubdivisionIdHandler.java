/*
 * Pulls two strings out of a reply: the text of the countryCode and subdivisionId elements, read
 * through getString; other elements are ignored.
 */
package com.m123.chat.android.library.http.saxHandler;

import android.text.TextUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxCountryCodeAndSubdivisionIdHandler extends SaxHandler {
	/**
	 * Both stay null when their element is missing; a repeated element overwrites the earlier
	 * value.
	 */
	private String countryCode;
	private String subdivisionId;


	public SaxCountryCodeAndSubdivisionIdHandler() {
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
		// Every element, container or not, gets a fresh buffer here.
		buffer = new StringBuffer();
	}

	@Override
	public void endElement(String namespaceURI, String name, String qName) throws SAXException {
		super.endElement(namespaceURI, name, qName);

		if (!TextUtils.isEmpty(name)) {
			if (name.equalsIgnoreCase("countryCode")) {
				countryCode = getString(buffer);
			}
			else if (name.equalsIgnoreCase("subdivisionId")) {
				subdivisionId = getString(buffer);
			}
		}

		buffer = null;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getSubdivisionId() {
		return subdivisionId;
	}
}
