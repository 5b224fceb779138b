/*
 * Reads a single long from XML: each opening tag starts a fresh buffer, and each closing
 * volatileId tag (case-insensitive) parses it into value, so the last one wins; value stays 0 if
 * the tag never appears.
 */
package com.m123.chat.android.library.http.saxHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxLongHandler extends SaxHandler {

    private long value = 0;

    public long getValue() {
        return value;
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        buffer = new StringBuffer();
    }

    @Override
    public void endElement(String namespaceURI, String name, String qName) throws SAXException {
        super.endElement(namespaceURI, name, qName);
        if (name.equalsIgnoreCase("volatileId")) value = getLong(buffer);
        buffer = null;
    }
}
