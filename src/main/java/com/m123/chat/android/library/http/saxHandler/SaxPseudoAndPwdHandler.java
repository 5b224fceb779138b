/*
 * Picks the pseudo and password texts out of an XML response: each opening tag starts a new
 * buffer, and closing pseudo or password tags, matched case-insensitively, store its text; a
 * missing tag leaves its field null.
 */
package com.m123.chat.android.library.http.saxHandler;

import android.text.TextUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxPseudoAndPwdHandler extends SaxHandler{

    private String pseudo;
    private String password;

    public String getPseudo() {
        return pseudo;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        buffer = new StringBuffer();
    }

    @Override
    public void endElement(String namespaceURI, String name, String qName) throws SAXException {
        super.endElement(namespaceURI, name, qName);
        // Guards against a null or empty element name before comparing it.
        if (!TextUtils.isEmpty(name)) {
            if (name.equalsIgnoreCase("pseudo")) pseudo = getString(buffer);
            else if (name.equalsIgnoreCase("password")) password = getString(buffer);
        }
        buffer = null;
    }
}
