/*
 * Reads whether connecting is allowed, plus a redirect url and an app name, from a flat response.
 * Each element opens a new buffer and each close stores the matching value. Absent tags leave
 * allowed false and the strings null.
 */
package com.m123.chat.android.library.http.saxHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxIsAllowedToConnectHandler extends SaxHandler{
	private 		boolean 	allowed; // whether connecting is allowed
	private			String		url; // redirect url
	private 		String 		appName; // app name
	
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		buffer = new StringBuffer();
	}
	
	@Override
	public void endElement(String namespaceURI, String name, String qName) throws SAXException {
		super.endElement(namespaceURI, name, qName);
		// url and name go through getString, so they are URL-decoded.
		if(name.equalsIgnoreCase(SaxHandler.TAG_ALLOWED))
			allowed = getBool(buffer);
		else if(name.equalsIgnoreCase(SaxHandler.TAG_URL_REDIRECT))
			url = getString(buffer);
		else if(name.equalsIgnoreCase(SaxHandler.TAG_NAME_REDIRECT))
			appName = getString(buffer);
		buffer=null;
	}
	
	public boolean isAllowed() {
		return allowed;
	}
	
	public String getUrl() {
		return url;
	}
	
	public String getAppName() {
		return appName;
	}
}
