package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxPseudoAndPwdHandler;

import org.xml.sax.XMLReader;

/**
 * Retrieve the pseudo and password from an email.
 */
public class GetProfileIdentifiers extends Request {
	private static final String HTTP_FUNCTION = "profile/identifiers/get";
	private SaxPseudoAndPwdHandler saxHandler;
	private String pseudo;
	private String password;

	/**
	 * Retrieve the pseudo and password from an email.
	 * 
	 * @param configurationId
	 *            The HTTP configuration
	 * @param email
	 *            The email
	 */
	public GetProfileIdentifiers(String configurationId, String email) {
		// Profile-free request: no session, so it works before login.
		super(HTTP_FUNCTION, configurationId);
		saxHandler = new SaxPseudoAndPwdHandler();
		addArguments("email", email);
		// The configuration id is both passed to the parent and sent as an explicit argument.
		addArguments("configurationId", configurationId);
	}

	@Override
	protected void afterParsing() {
		// Both stay null until a response has been parsed.
		pseudo = saxHandler.getPseudo();
		password = saxHandler.getPassword();
	}

	@Override
	protected void beforeParsing(XMLReader xr) {
		xr.setContentHandler(saxHandler);
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return saxHandler;
	}

	public String getPseudo() {
		return pseudo;
	}

	public String getPassword() {
		return password;
	}
}
