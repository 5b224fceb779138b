/*
 * Builds a login profile from an XML response with SAX: a session identifier, the logged-in user,
 * buddy and blacklisted users, their content and dating blocks, and a count of new followers.
 * startElement opens a holder object for each container tag and a fresh text buffer for any other
 * tag. endElement first calls the superclass, then offers the closing tag name to every open
 * holder. It then hangs finished content and dating blocks on the open user and appends closed
 * buddies and blacklist entries to their lists. The getters are meant to be read once parsing
 * ends.
 */
package com.m123.chat.android.library.http.saxHandler;

import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.DatingInformations;
import com.m123.chat.android.library.bean.User;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxLoginProfileHandler extends SaxHandler {

    private User followerUser = null;
    private String sessionIdentifier = null;
    private User user = null;
    /**
     * Both lists gain one entry per closed buddies or blacklist element, in document order, and
     * the getters hand out these same list objects.
     */
    private ArrayList<User> buddyList = new ArrayList<>();
    private User buddyUser = null;
    private ArrayList<User> blackList = new ArrayList<>();
    private User blackUser = null;
    private int nbNewFollowers = 0;
    private Content content = null;
    private DatingInformations datingInformations = null;

    public String getSessionIdentifier() {
        return sessionIdentifier;
    }

    public User getUser() {
        return user;
    }

    public ArrayList<User> getBuddyList() {
        return buddyList;
    }

    public ArrayList<User> getBlackList() {
        return blackList;
    }

    public int getNbNewFollowers() {
        return nbNewFollowers;
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        // Tag names match case-insensitively. Container tags replace their holder but keep the
        // current buffer, so only leaf tags start collecting text.
        if (localName.equalsIgnoreCase("user")) user = new User();
        else if (localName.equalsIgnoreCase("contents") && followerUser == null) content = new Content();
        else if (localName.equalsIgnoreCase("buddies")) buddyUser = new User();
        else if (localName.equalsIgnoreCase("blacklist")) blackUser = new User();
        else if (localName.equalsIgnoreCase("datingInformations") && followerUser == null) datingInformations = new DatingInformations();
        else buffer = new StringBuffer();
    }

    @Override
    public void endElement(String namespaceURI, String name, String qName) throws SAXException {
        super.endElement(namespaceURI, name, qName);

        // Read whichever holders are open, so the counter may sit anywhere in the document.
        if (name.equalsIgnoreCase("newFollowersCounter"))  nbNewFollowers = getInt(buffer);

        // Every closing tag is offered to each open holder; the main user only takes field tags
        // while no buddy or blacklisted user is open, and no user takes the tags of an open
        // dating block, whose sex would overwrite the user's.
        if (user != null && buddyUser == null && blackUser == null && datingInformations == null) setUserAttributes(user, name);
        if (buddyUser != null && datingInformations == null) setUserAttributes(buddyUser, name);
        if (blackUser != null && datingInformations == null) setUserAttributes(blackUser, name);
        if (content != null) setContentAttributes(content, name);
        if (datingInformations != null) setDatingAttributes(datingInformations, name);

        if (name.equalsIgnoreCase("sessionIdentifier")) sessionIdentifier = getString(buffer);
        else if (name.equalsIgnoreCase("contents")) {
            // The closed content goes to an open buddy and to an open blacklisted user; the main
            // user gets it only when neither is open.
            if (user != null && buddyUser == null && blackUser == null) user.setContent(content);
            if (buddyUser != null) buddyUser.setContent(content);
            if (blackUser != null) blackUser.setContent(content);
            content = null;
        }
        // A dating block goes to just one owner, picked in the order buddy, blacklisted user, main
        // user; with none open it is dropped.
        if (name.equalsIgnoreCase("datingInformations")) {
            if (buddyUser != null) buddyUser.setDatingInformations(datingInformations);
            else if (blackUser != null) blackUser.setDatingInformations(datingInformations);
            else if (user != null) user.setDatingInformations(datingInformations);
            datingInformations = null;
        }else if (name.equalsIgnoreCase("buddies")) {
            buddyList.add(buddyUser);
            buddyUser = null;
        } else if (name.equalsIgnoreCase("blacklist")) {
            blackList.add(blackUser);
            blackUser = null;
        }
        // Cleared after every closing tag; the next leaf tag's startElement creates a new one.
        buffer = null;
    }
}
