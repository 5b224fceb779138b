/*
 * Builds one User from a SAX stream, with its dating information and the first of its contents. A
 * contents or datingInformations tag creates its object on open. Leaf tags fill that inner object,
 * or the user when neither is open, and on close the object is attached to the user.
 */
package com.m123.chat.android.library.http.saxHandler;

import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.DatingInformations;
import com.m123.chat.android.library.bean.User;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxGetUserToLiveHandler extends SaxHandler {
	private User user;
	private Content content = null;
	private ArrayList<Content> contents = new ArrayList<Content>();
	private DatingInformations datingInformations = null;
	
	public User getUser() {
		return user;
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		
		if(localName.equalsIgnoreCase(TAG_USER)){
			user = new User();
		}else if(localName.equalsIgnoreCase(TAG_CONTENTS)){
			content = new Content();
			if(contents==null)
				contents = new ArrayList<Content>();
		}else if(localName.equalsIgnoreCase(TAG_USER_DATING_INFORMATIONS)){
			datingInformations = new DatingInformations();
		}else{
			buffer = new StringBuffer(); // we need to know when we are in a tag
		}
	}
	
	@Override
	public void endElement(String namespaceURI, String name, String qName) throws SAXException {
		super.endElement(namespaceURI, name, qName);
		
		// User fields are skipped inside a content or dating block, so that an inner tag such as
		// sex is not taken as the user's.
		if(user!=null && content==null && datingInformations==null)
			setUserAttributes(user,name);
		
		if(content!=null)
			setContentAttributes(content,name);
		
		if(datingInformations!=null)
			setDatingAttributes(datingInformations,name);
		
		if(name.equalsIgnoreCase(TAG_USER_DATING_INFORMATIONS)){
			if(user != null){
				user.setDatingInformations(datingInformations);
			}
			datingInformations = null;
		}
		else if(name.equalsIgnoreCase(TAG_CONTENTS))
		{
			contents.add(content);
			content = null;
		}
		else if(name.equalsIgnoreCase(TAG_USER)){
			// Only the first content is kept; the list is dropped afterwards and rebuilt if
			// another content opens.
			if(contents!=null && contents.size()>0){
				user.setContent(contents.get(0));
				contents = null;
			}
		}
		buffer=null;
	}
}
