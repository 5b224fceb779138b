/*
 * Reads nothing for itself: each element gets a fresh buffer that is dropped at its end, leaving
 * any handling to the inherited endElement; requests with no result data use it.
 */
package com.m123.chat.android.library.http.saxHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxEmptyHandler extends SaxHandler {

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		buffer = new StringBuffer();
	}
	
	
	@Override
	public void endElement(String namespaceURI, String name, String qName) throws SAXException {
		super.endElement(namespaceURI, name, qName);
		buffer = null;
	}

}
