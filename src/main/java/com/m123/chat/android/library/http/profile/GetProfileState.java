package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxIntHandler;

import org.xml.sax.XMLReader;

/**
 * Get the state of a user profile.
 */
public class GetProfileState extends LoggedRequest {
	private final static String HTTP_FUNCTION = "profile/get/state";
	private int state;
	private SaxIntHandler saxHandler;

	/**
	 * Get the state of a user profile.
	 * 
	 * @param configurationId
	 *            The HTTP configuration
	 * @param sessionIdentifier
	 *            The sessionId
	 * @param userId
	 *            The ID of the user
	 */
	public GetProfileState(String configurationId, String sessionIdentifier,
			int userId) {
		// Profile id is sent explicitly, so any user's state can be asked, not only the session's.
		super(HTTP_FUNCTION, sessionIdentifier, configurationId);
		saxHandler = new SaxIntHandler();
		addArguments("profileId", Integer.toString(userId));
		addArguments("configurationId", configurationId);
	}

	@Override
	protected void afterParsing() {
		// state stays 0 until parsed, so 0 cannot be told apart from "not parsed" here.
		state = saxHandler.getValue();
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
	 * Get the state of the user.
	 * 
	 * @return the state of the user as returned by the server.
	 */
	public int getState() {
		return state;
	}
}
