package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

/**
 * Send an email with confirmation the activation of an account
 */
public class SendEmailActivation extends Request {
	private final static String HTTP_FUNCTION = "profile/emailactivation/send";
	private SaxEmptyHandler saxHandler;

	/**
	 * Send an email with confirmation the activation of an account
	 * 
	 * @param httpConfigurationId
	 *            The HTTP configuration
	 * @param accountId
	 *            The ID of the user
	 * @param country
	 *            The country
	 */
	public SendEmailActivation(String httpConfigurationId, int accountId,
			String country) {
		// Sent before login, so no session is passed.
		super(HTTP_FUNCTION, httpConfigurationId);
		saxHandler = new SaxEmptyHandler();
		addArguments("configurationId", httpConfigurationId);
		// accountId is sent as the server's "profileId".
		addArguments("profileId", Integer.toString(accountId));
		addArguments("country", country);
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
