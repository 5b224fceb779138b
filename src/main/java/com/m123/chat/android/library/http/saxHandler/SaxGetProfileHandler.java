/*
 * Builds one User from a profile response as a SAX parser streams it through startElement and
 * endElement. The tags user, contentsAlbums, datingInformations and contents each create a fresh
 * object when they open. Every other tag opens a text buffer, and on close the inherited setters
 * copy that text into the innermost open object. Albums with their contents, loose contents and
 * interests collect in lists that are attached to the user when the user tag closes, so read
 * getUser only after parsing ends.
 */
package com.m123.chat.android.library.http.saxHandler;

import com.m123.chat.android.library.bean.Album;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.DatingInformations;
import com.m123.chat.android.library.bean.User;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxGetProfileHandler extends SaxHandler{
	private User user;
	private boolean showPrivateAlbums = false;
	private Content content;
	/**
	 * Contents found outside any album; only the first one becomes the user's content.
	 */
	private ArrayList<Content> contents = new ArrayList<Content>();
	private DatingInformations datingInformations;
	/**
	 * Contents of the album being read; nulled when an album closes and recreated when the next
	 * one opens.
	 */
	private ArrayList<Content> albumContents = new ArrayList<Content>();
	private List<Album> albums = new ArrayList<Album>();
	private Album album = null;
	private ArrayList<String> interests = new ArrayList<String>();
	
	public User getUser() {
		return user;
	}

	public boolean isShowPrivateAlbums() {
		return showPrivateAlbums;
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException{
		// Container tags leave buffer null, as the previous endElement left it, so whitespace
		// between their children is not collected.
		if(localName.equalsIgnoreCase(TAG_USER)){
			user = new User();
		}else if(localName.equalsIgnoreCase(TAG_ALBUMS_CONTENTS)){
			album = new Album();
			if(albumContents==null)
				albumContents = new ArrayList<Content>();
		}
		else if(localName.equalsIgnoreCase(TAG_USER_DATING_INFORMATIONS)){
			datingInformations = new DatingInformations();
		}else if(localName.equalsIgnoreCase(TAG_CONTENTS)){
			content = new Content();
			if(contents==null)
				contents = new ArrayList<Content>();
		}else{
			buffer = new StringBuffer(); // we need to know when we are in a tag
		}
	}
	
	@Override
	public void endElement(String namespaceURI, String name, String qName) throws SAXException {
		// Runs first so an errorCode tag is read before buffer is cleared at the end of this
		// method.
		super.endElement(namespaceURI, name, qName);
		
		// Each closing interests tag adds one decoded string, so repeated tags build the list in
		// document order.
		if (interests!=null && name.equalsIgnoreCase(TAG_INTERESTS))
			interests.add(getString(buffer));
		
		// A closing tag goes to the innermost open object: the user takes none while a dating
		// block is open, and an album none while one of its contents is open, so their sex, id
		// or type tags stay apart.
		if (datingInformations!=null)
			setDatingAttributes(datingInformations,name);
		
		if (user!=null && datingInformations==null)
			setUserAttributes(user,name);
		
		if(album!=null && content==null)
			setAlbumAttributes(album,name);
		
		if(content!=null)
			setContentAttributes(content,name);
		
		if(name.equalsIgnoreCase(TAG_SHOW_PRIVATE_ALBUMS))
			showPrivateAlbums = getBool(buffer);
		
		else if(name.equalsIgnoreCase(TAG_CONTENTS))
		{
			// A content that closes while an album is open belongs to that album.
			if(album!=null)
				albumContents.add(content);
			else
				contents.add(content);
			content = null;
		}
		else if(name.equalsIgnoreCase(TAG_ALBUMS_CONTENTS)){
			album.setContents(albumContents);
			albums.add(album);
			album = null;
			albumContents = null;
		}
		else if(name.equalsIgnoreCase(TAG_USER_DATING_INFORMATIONS)){
			user.setDatingInformations(datingInformations);
			datingInformations = null;
		}else if(name.equalsIgnoreCase(TAG_USER)){
			user.setAlbums(albums);
			user.setInterests(interests);
			if(contents!=null && contents.size()>0){
				user.setContent(contents.get(0));
				contents = null;
			}
		}
		buffer=null;
	}
}
