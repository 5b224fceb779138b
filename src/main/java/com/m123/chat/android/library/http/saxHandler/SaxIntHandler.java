/*
 * Reads one integer from a response: the value of the last count, state or counter element to
 * close, or 0 if none appears. Every element opens a fresh buffer, so only leaf text is captured.
 */
package com.m123.chat.android.library.http.saxHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxIntHandler extends SaxHandler{
	private int value;
	
	public int getValue() {
		return value;
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		buffer = new StringBuffer();
		}
	
	@Override
	public void endElement(String namespaceURI, String name, String qName) throws SAXException {
		super.endElement(namespaceURI, name, qName);
		if(name.equalsIgnoreCase(SaxHandler.TAG_ACTIVATION_COUNT) || name.equalsIgnoreCase(SaxHandler.TAG_USER_STATE) || name.equalsIgnoreCase(SaxHandler.TAG_COUNTER))
			value = getInt(buffer);
		buffer=null;
	}

}
