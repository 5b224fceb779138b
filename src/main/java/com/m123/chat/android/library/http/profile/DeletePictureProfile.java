package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

/**
 * Delete the picture for a profile.
 */
public class DeletePictureProfile extends LoggedRequest {
	private static final String HTTP_FUNCTION = "profile/content/delete";
	private SaxEmptyHandler saxHandler;

	/**
	 * Delete the picture for a profile
	 * 
	 * @param httpConfigurationId
	 *            The HTTP configuration
	 * @param sessionIdentifier
	 *            The sessionId
	 */
	public DeletePictureProfile(String httpConfigurationId,
			String sessionIdentifier) {
		// Needs a live session; only the session's own picture is targeted, as no profile id is
		// sent.
		super(HTTP_FUNCTION, sessionIdentifier, httpConfigurationId);

		saxHandler = new SaxEmptyHandler();
	}

	/**
	 * The response carries no data, so nothing is read back.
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
