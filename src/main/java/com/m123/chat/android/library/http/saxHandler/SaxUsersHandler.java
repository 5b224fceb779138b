/*
 * Turns an XML list of users into User objects, one per users element, returned by getUsers in
 * document order. Opening users, contents and datingInformations create holders, and any other tag
 * gets a fresh buffer. On each closing tag, field tags go to the open content or dating block if
 * there is one, otherwise to the user. Closed contents are gathered in a list, and when the user
 * closes it keeps only the first of them.
 */
package com.m123.chat.android.library.http.saxHandler;

import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.DatingInformations;
import com.m123.chat.android.library.bean.User;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxUsersHandler extends SaxHandler{

    private ArrayList<User> users = new ArrayList<>();
    private User user = null;
    private Content content = null;
    private ArrayList<Content> contents = new ArrayList<>();
    private DatingInformations datingInformations = null;

    @Override
    public void startElement(String namespaceURI, String localName,String qName, Attributes atts) throws SAXException {
        if (localName.equalsIgnoreCase("users")) user = new User();
        else if (localName.equalsIgnoreCase("contents")) {
            content = new Content();
            // The list is set to null once a user takes its first content, so it is rebuilt for
            // the next user's contents.
            if (contents == null) contents = new ArrayList<>();
        }
        else if (localName.equalsIgnoreCase("datingInformations")) datingInformations = new DatingInformations();
        else buffer = new StringBuffer();
    }

    @Override
    public void endElement(String namespaceURI, String name, String qName) throws SAXException {
        super.endElement(namespaceURI, name, qName);
        if (user != null && content == null && datingInformations == null) setUserAttributes(user, name);
        if (content != null) setContentAttributes(content, name);
        if (datingInformations != null) setDatingAttributes(datingInformations, name);
        if (name.equalsIgnoreCase("datingInformations")) {
            if (user != null) user.setDatingInformations(datingInformations);
            datingInformations = null;
        }else if (name.equalsIgnoreCase("contents")) {
            contents.add(content);
            content = null;
        } else if (name.equalsIgnoreCase("users")) {
            // A user with no collected contents leaves the empty list in place, and contents
            // closed outside any users element carry over to the next user, who takes the first.
            if (contents != null && contents.size() > 0) {
                user.setContent(contents.get(0));
                contents = null;
            }
            users.add(user);
            user = null;
        }
        buffer = null;
    }

    public ArrayList<User> getUsers() {
        return users;
    }
}
