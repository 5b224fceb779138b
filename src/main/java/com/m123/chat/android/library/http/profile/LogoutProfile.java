package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

/**
 * Log out from the chat for the current user.
 */
public class LogoutProfile extends LoggedRequest {
	private final static String HTTP_FUNCTION = "logout";
	private SaxEmptyHandler saxHandler;

	/**
	 * Log out from the chat for the current user.
	 * 
	 * @param configurationId
	 *            The HTTP configuration
	 * @param sessionIdentifier
	 *            The sessionId
	 */
	public LogoutProfile(String configurationId, String sessionIdentifier) {
		// Logs out the session named by sessionIdentifier.
		super(HTTP_FUNCTION, sessionIdentifier, configurationId);

		// No payload is expected in the reply.
		saxHandler = new SaxEmptyHandler();
	}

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
