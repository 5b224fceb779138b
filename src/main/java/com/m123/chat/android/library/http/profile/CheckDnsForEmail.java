package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxBooleanHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

/**
 * Check the domain of an email.
 */
public class CheckDnsForEmail extends Request {
	private final static String HTTP_FUNCTION = "checkdnsforemail";
	private boolean dnsValid;
	private SaxBooleanHandler saxHandler;

	/**
	 * Check the domain of an email.
	 * 
	 * @param httpConfigurationId
	 *            The HTTP configuration
	 * @param email
	 *            The email
	 */
	public CheckDnsForEmail(String httpConfigurationId, String email) {
		// The first argument is null here, which selects the three-argument parent form without a
		// session.
		super(null, HTTP_FUNCTION, httpConfigurationId);
		// Starts false so a response that never reaches afterParsing reads as an invalid domain.
		dnsValid = false;
		saxHandler = new SaxBooleanHandler();
		addArguments("email", email);
	}

	@Override
	protected void afterParsing() {
		// Overwrites the false default with the parsed boolean.
		dnsValid = saxHandler.isValue();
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
	 * Indique si le domaine de l'email est conforme.
	 * 
	 * @return true s'il l'est.
	 */
	public boolean isDnsValid() {
		return dnsValid;
	}
}
