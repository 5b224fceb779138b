package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxBooleanHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

/**
 * Check an email domain.
 * 
 */
public class IsEmailDomainValid extends Request {
	private final static String HTTP_FUNCTION = "isemaildomainvalid";
	private boolean domainValid;
	private SaxBooleanHandler saxHandler;

	/**
	 * Check an email domain.
	 * 
	 * @param httpConfigurationId
	 *            The HTTP configuration
	 * @param email
	 *            The email
	 */
	public IsEmailDomainValid(String httpConfigurationId, String email) {
		// Null first argument chooses the parent form without a session.
		super(null, HTTP_FUNCTION, httpConfigurationId);
		// Defaults to false, so an unparsed response reports an invalid domain.
		domainValid = false;
		saxHandler = new SaxBooleanHandler();
		addArguments("email", email);
	}

	@Override
	protected void afterParsing() {
		domainValid = saxHandler.isValue();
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
	 * Indicate whether the domain is valid.
	 * 
	 * @return true if the domain is valid.
	 */
	public boolean isDomainValid() {
		return domainValid;
	}
}
