package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

/**
 * Delete the profile for the current user on the chat.
 */
public class DeleteProfile extends LoggedRequest {

	private final static String HTTP_FUNCTION = "profile/delete";
	private SaxEmptyHandler saxHandler;

	/**
	 * Delete the profile for the current user on the chat.
	 * 
	 * @param configurationId
	 *            The HTTP configuration
	 * @param sessionIdentifier
	 *            The sessionId
	 */
	public DeleteProfile(String configurationId, String sessionIdentifier) {
		// No profile id is sent, so the session decides which profile is deleted.
		super(HTTP_FUNCTION, sessionIdentifier, configurationId);
		saxHandler = new SaxEmptyHandler();
	}

	/**
	 * Success is judged by the parent; the empty handler yields no value.
	 */
	@Override
	protected void afterParsing() {

	}

	@Override
	protected void beforeParsing(XMLReader xr) {
		xr.setContentHandler(saxHandler);
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return saxHandler;
	}
}
