/*
 * Parses a reply holding one Content: a content element opens it, and closing tags feed
 * setContentAttributes.
 */
package com.m123.chat.android.library.http.saxHandler;

import com.m123.chat.android.library.bean.Content;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxGetContentHandler extends SaxHandler {

	private Content content;

	public SaxGetContentHandler() {
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts)throws SAXException {
		
		if (localName.equalsIgnoreCase("content")) {
			content = new Content();

		} else {
			buffer = new StringBuffer();
		}
	}
	
	
	@Override
	public void endElement(String namespaceURI, String name, String qName)throws SAXException {
		super.endElement(namespaceURI, name, qName);
		// The content is never closed, so tags ending after it still reach the setter; a second
		// content element replaces the first, and getContent returns null if none appears.
		if (content != null) {
			setContentAttributes(content, name);
		}
		
		buffer = null;
	}

	public Content getContent() {
		return content;
	}
}
