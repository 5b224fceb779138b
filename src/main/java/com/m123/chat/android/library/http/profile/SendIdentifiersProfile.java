/*
 * Asks the server to send a user's identifiers to the given email, without a session. The request
 * carries the email, the configuration id and a code from the device's default locale, and the
 * response is parsed with a handler that keeps no data.
 */
package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import java.util.Locale;

import org.xml.sax.XMLReader;

/**
 * Send the identifiers of the user.
 */

public class SendIdentifiersProfile extends Request {
	private final static String HTTP_FUNCTION = "profile/identifiers";
	private SaxEmptyHandler saxHandler;

	/**
	 * Send the identifiers of the user.
	 * 
	 * @param httpConfigurationId
	 *            The HTTP configuration
	 * @param email
	 *            The email
	 */
	public SendIdentifiersProfile(String httpConfigurationId, String email) {
		super(HTTP_FUNCTION, httpConfigurationId);
		saxHandler = new SaxEmptyHandler();
		addArguments("email", email);
		addArguments("configurationId", httpConfigurationId);
		Locale locale = Locale.getDefault();
		// getISO3Country returns the three-letter country code of the default locale, e.g. "FRA"
		// for Locale.FRANCE. That country code is sent under the "language" key.
		addArguments("language", locale.getISO3Country());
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
