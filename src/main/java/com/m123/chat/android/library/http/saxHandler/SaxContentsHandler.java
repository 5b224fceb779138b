/*
 * Collects Content objects: each contents element opens a new Content, every closing tag inside it
 * goes to setContentAttributes, and the closing contents tag appends it.
 */
package com.m123.chat.android.library.http.saxHandler;

import com.m123.chat.android.library.bean.Content;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxContentsHandler extends SaxHandler {

	/**
	 * Stays empty, not null, when the reply has no contents element.
	 */
	private List<Content> contents = new ArrayList<Content>();

	private Content content;

	public SaxContentsHandler() {
	}

	public List<Content> getContents() {
		return contents;
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {

		if (localName.equalsIgnoreCase("contents")) {
			content = new Content();

		} else {
			buffer = new StringBuffer();
		}
	}

	@Override
	public void endElement(String namespaceURI, String name, String qName) throws SAXException {
		super.endElement(namespaceURI, name, qName);

		// Checked before the closing tag branch, so the contents end tag also reaches the setter
		// before the item is appended.
		if (content != null) {
			setContentAttributes(content, name);
		}

		if (name.equalsIgnoreCase("contents")) {
			contents.add(content);
			content = null;

		} 

		buffer = null;
	}

}
