/*
 * Parses a send-message reply into a message id and an optional recipient user.
 */
package com.m123.chat.android.library.http.saxHandler;

import com.m123.chat.android.library.bean.User;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxSendMessageHandler extends SaxHandler{
    private long messageId = 0;
    private User user = null;

    public long getMessageId() {
        return messageId;
    }

    public User getUser() {return user;}

    @Override
    public void startElement(String namespaceURI, String localName,String qName, Attributes atts) throws SAXException {
        // The recipient container creates the user but keeps the current buffer; every other tag
        // starts a fresh one.
        if (localName.equalsIgnoreCase("recipient")) user = new User();
        else buffer = new StringBuffer();
    }

    @Override
    public void endElement(String namespaceURI, String name, String qName) throws SAXException {
        super.endElement(namespaceURI, name, qName);
        // Once a recipient has opened, every later closing tag goes to the user, so messageId is
        // captured only if it closes before the recipient element.
        if (user != null) setUserAttributes(user, name);
        else if (name.equalsIgnoreCase("messageId")) messageId = getLong(buffer);
        buffer = null;
    }
}
