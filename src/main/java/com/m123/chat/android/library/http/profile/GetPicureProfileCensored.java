package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxBooleanHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

/**
 * Get the censored of a profile picture.
 */
public class GetPicureProfileCensored extends LoggedRequest {
	private static final String HTTP_FUNCTION = "isprofilepicturecensored";
	private boolean censored;
	private SaxBooleanHandler saxHandler;

	/**
	 * Get the censored of a profile picture.
	 * 
	 * @param httpConfigurationId
	 *            The HTTP configuration
	 * @param sessionIdentifier
	 *            The sessionId
	 */
	public GetPicureProfileCensored(String httpConfigurationId,
			String sessionIdentifier) {
		// The session decides whose picture is checked; no profile id is sent.
		super(HTTP_FUNCTION, sessionIdentifier, httpConfigurationId);

		saxHandler = new SaxBooleanHandler();
	}

	@Override
	protected void afterParsing() {
		// Stays false until a response is parsed.
		censored = saxHandler.isValue();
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
	 * indicates if the picture is censored.
	 * 
	 * @return true if the picture is censored.
	 */
	public boolean getCensored() {
		return censored;
	}
}
