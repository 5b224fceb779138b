/*
 * Turns a dialogs reply into a list of Dialog objects, each with its messages and the other user.
 * Start tags open the matching object, and every closing tag is offered to each open object's
 * setter. The closing tag of a block then attaches that object to its parent. The contents list is
 * shared: it gathers Content items for the current message, and when otheruser closes, its first
 * item becomes the user's content before the list is reset.
 */
package com.m123.chat.android.library.http.saxHandler;

import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.DatingInformations;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.Message;
import com.m123.chat.android.library.bean.User;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxDialogsHandler extends SaxHandler {

	private ArrayList<Dialog> dialogs = new ArrayList<Dialog>();

	private User user = null;

	private Content content = null;
	/**
	 * Replaced after each messages and otheruser end, so items never carry from one block into the
	 * next.
	 */
	private List<Content> contents = new ArrayList<Content>();

	private Message message = null;
	private List<Message> messages = new ArrayList<Message>();

	private Dialog dialog = null;
	
	//dating
	private DatingInformations datingInformations = null;

	public SaxDialogsHandler() {

	}

	public ArrayList<Dialog> getDialogs() {
		return dialogs;
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {

		if (localName.equalsIgnoreCase("dialogs")) {
			dialog = new Dialog();

		} else if (localName.equalsIgnoreCase("messages")) {
			message = new Message();

		} else if (localName.equalsIgnoreCase("otheruser")) {
			user = new User();

		} else if (localName.equalsIgnoreCase("contents")) {
			content = new Content();
		
		} else if (localName.equalsIgnoreCase("datingInformations")) {
			datingInformations = new DatingInformations();
		} 
		else {
			buffer = new StringBuffer();
		}
	}

	@Override
	public void endElement(String namespaceURI, String name, String qName) throws SAXException {
		super.endElement(namespaceURI, name, qName);

		// While a content or dating block is open, its child tags belong to it and must not
		// overwrite user or message fields.
		if (user != null && content == null && datingInformations == null) {
			setUserAttributes(user, name);
		}

		if (content != null) {
			setContentAttributes(content, name);
		}

		if (message != null && content == null) {
			setMessageAttributes(message, name);
		}
		
		if ( datingInformations != null) {
			setDatingAttributes(datingInformations, name);
		}

		if (name.equalsIgnoreCase("dialogs")) {
			// Example: a dialog with two messages receives a list of both, and a fresh list is
			// then made so the next dialog starts empty.
			dialog.setMessages(messages);
			dialog.setOtherUser(user);

			dialogs.add(dialog);
			dialog = null;
			messages = new ArrayList<Message>();
			user = null;
		}

		if (name.equalsIgnoreCase("messages")) {
			// The message takes the current contents list object itself, which is why a new list
			// follows rather than a cleared one.
			message.setContents(contents);

			messages.add(message);
			message = null;
			contents = new ArrayList<Content>();

		}  else if (name.equalsIgnoreCase("datingInformations")) {
			// Dating data is dropped when no user is open in the current dialog.
			if (user != null) {
				user.setDatingInformations(datingInformations);
			}	

			datingInformations = null;
		} 
		else if (name.equalsIgnoreCase("contents")) {
			contents.add(content);
			content = null;

		} else if (name.equalsIgnoreCase("otheruser")) {

			if (contents != null && contents.size() > 0) {
				// Only the first content is kept for the user; any further items collected inside
				// otheruser are discarded by the reset below.
				user.setContent(contents.get(0));
			}

			contents = new ArrayList<Content>();
		}

		buffer = null;
	}

}
