/*
 * Asks the server to delete one album content by its database id; the reply is read with
 * SaxEmptyHandler and nothing from it is kept.
 */
package com.m123.chat.android.library.http.profile.album;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

public class DeleteContentAlbum extends LoggedRequest {
	
	
	private static final String HTTP_FUNCTION = "content/album/" + "delete/contents";

	
	private SaxEmptyHandler saxHandler = new SaxEmptyHandler() ;
		


	public DeleteContentAlbum(String configurationId, String sessionIdentifier, int contentDatabaseId) {
		super(HTTP_FUNCTION, sessionIdentifier, configurationId);
		// The id is sent under the key contentsDatabaseId, the same key the move request uses.
		addArguments("contentsDatabaseId", Integer.toString(contentDatabaseId));
	}


	@Override
	protected void beforeParsing(XMLReader xr) {
		xr.setContentHandler(saxHandler);
	}


	@Override
	protected SaxHandler getSaxHandler() {
		return saxHandler;
	}

	/**
	 * No result is stored after parsing.
	 */
	@Override
	protected void afterParsing() {
	}

}
