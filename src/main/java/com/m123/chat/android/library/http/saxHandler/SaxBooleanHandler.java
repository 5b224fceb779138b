/*
 * Reads one boolean from a reply: the text of any isBuddyOrBlocked, valid, censored or blocked
 * element goes through getBool into value.
 */
package com.m123.chat.android.library.http.saxHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxBooleanHandler extends SaxHandler {
	
	
	/**
	 * Stays false when none of the four tags appears; if several appear, the last one closed wins.
	 */
	private boolean value = false;


	public boolean isValue() {
		return value;
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		buffer = new StringBuffer();
	}
	
	
	@Override
	public void endElement(String namespaceURI, String name, String qName) throws SAXException {
		super.endElement(namespaceURI, name, qName);
		
		if(name.equalsIgnoreCase("isBuddyOrBlocked") ||
					name.equalsIgnoreCase("valid") ||
					name.equalsIgnoreCase("censored") ||
					name.equalsIgnoreCase("blocked") ){
			value = getBool(buffer);
		}
		
		buffer = null;

	}

}
