/*
 * Moves one album content to another album status and media type for a given user by sending four
 * integer arguments; the reply is read with SaxEmptyHandler and yields no result object.
 */
package com.m123.chat.android.library.http.profile.album;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

public class MoveContentAlbum extends LoggedRequest {


	private static final String HTTP_FUNCTION = "content/album/" + "move";


	private SaxEmptyHandler saxHandler = new SaxEmptyHandler() ;



	/**
	 * Parameter order differs from argument order: userId comes first here, but contentDataBaseId
	 * is added first, so callers must pass values by position with care.
	 */
	public MoveContentAlbum(String configurationId, String sessionIdentifier, int userId, int contentDataBaseId, int albumStatusId, int albumMediaTypeId) {
		super(HTTP_FUNCTION, sessionIdentifier, configurationId);
		addArguments("contentsDatabaseId", Integer.toString(contentDataBaseId));
		addArguments("userId", Integer.toString(userId));
		addArguments("albumStatusId", Integer.toString(albumStatusId));
		addArguments("albumMediaTypeId", Integer.toString(albumMediaTypeId));
	}


	@Override
	protected void beforeParsing(XMLReader xr) {
		xr.setContentHandler(saxHandler);
	}


	@Override
	protected SaxHandler getSaxHandler() {
		return saxHandler;
	}

	@Override
	protected void afterParsing() {
	}

}
