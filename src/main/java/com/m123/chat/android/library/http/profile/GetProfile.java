/*
 * Fetches one user's profile by numeric id within a logged session and turns the XML response into
 * a User. Three flags choose whether albums, interests and the block list come back. The handler
 * installed in beforeParsing builds the User, and afterParsing copies it into this request.
 */
package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxGetProfileHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

/**
 * Retrieve a profile from its ID.
 */
public class GetProfile extends LoggedRequest {
	private static final String HTTP_FUNCTION = "profile/get";
	private SaxGetProfileHandler saxHandler;
	private User user;

	public GetProfile(String httpConfigurationId, String sessionIdentifier,
			int userId, boolean retrieveContentsAlbums,
			boolean retrieveInterests, boolean retrieveBlackList) {
		super(HTTP_FUNCTION, sessionIdentifier, httpConfigurationId);
		saxHandler = new SaxGetProfileHandler();
		addArguments("profileId", Integer.toString(userId));
		addArguments("retrieveContentsAlbums", Boolean.toString(retrieveContentsAlbums));
		addArguments("retrieveInterests", Boolean.toString(retrieveInterests));
		// The retrieveBlackList flag is sent under the "retrieveBlocked" key.
		addArguments("retrieveBlocked", Boolean.toString(retrieveBlackList));
	}

	@Override
	protected void afterParsing() {
		user = saxHandler.getUser();
		// The response may not yield a user. In that case getUser returns null and the
		// private-album flag is not applied.
		if (user!=null) {
			user.setShowPrivateAlbum(saxHandler.isShowPrivateAlbums());
		}
	}

	@Override
	protected void beforeParsing(XMLReader xr) {
		xr.setContentHandler(saxHandler);
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return saxHandler;
	}

	public User getUser() {
		return user;
	}
}
