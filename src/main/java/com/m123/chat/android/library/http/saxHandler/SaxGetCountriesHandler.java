/*
 * Collects Country objects: each countries element opens one, closing tags inside it feed
 * setCountryAttributes, and the closing countries tag appends it to the list.
 */
package com.m123.chat.android.library.http.saxHandler;

import com.m123.chat.android.library.bean.Country;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxGetCountriesHandler extends SaxHandler {

	/**
	 * Returned as is by getCountries, and empty when the reply holds no countries element.
	 */
	private ArrayList<Country> countries = new ArrayList<Country>();

	private Country country = null;

	public SaxGetCountriesHandler() { }

	

	public ArrayList<Country> getCountries() {
		return countries;
	}
	

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts)throws SAXException {

		if (localName.equalsIgnoreCase("countries")) {
			country = new Country();

		} else {
			buffer = new StringBuffer();
		}
	}
	
	
	@Override
	public void endElement(String namespaceURI, String name, String qName)throws SAXException {
		super.endElement(namespaceURI, name, qName);
		
		// Runs before the append below, so the countries end tag also passes through the setter.
		if (country != null) {
			setCountryAttributes(country, name);
		}
		
		if (name.equalsIgnoreCase("countries")) {
			countries.add(country);
			country = null;
		}

		buffer = null;		
	}
	
	
	
}
