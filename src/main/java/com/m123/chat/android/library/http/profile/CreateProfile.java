/*
 * Sends a new account's registration data to the server and keeps the pseudo and password that the
 * response returns. The constructor picks one of two endpoints and adds every form field.
 * beforeParsing installs the SaxPseudoAndPwdHandler as the XML content handler, and afterParsing
 * then copies its values into the fields the getters return.
 */
package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxPseudoAndPwdHandler;

import java.util.Date;

import org.xml.sax.XMLReader;

/**
 * Create a new profile.
 */

public class CreateProfile extends Request {
	private static final String HTTP_FUNCTION = "profile/create";
	/**
	 * Used instead of HTTP_FUNCTION when the constructor is called with has_facebook_id set to
	 * true.
	 */
	private static final String HTTP_FUNCTION_FROM_SNS = "profile/create/facebook";
	private SaxPseudoAndPwdHandler saxHandler;
	private String pseudo;
	/**
	 * Filled only from the server's response. The constructor's password parameter shadows this
	 * field, so the field stays null until afterParsing runs.
	 */
	private String password;

	public CreateProfile(String httpConfigurationId, String login, String password, String email, int sex,
			Date dateOfBirth, String country, String city, boolean opt_in, int lookingForGender,
			int schattingsFormType, int datingRelationType, boolean has_facebook_id) {
		super(has_facebook_id ? HTTP_FUNCTION_FROM_SNS : HTTP_FUNCTION, httpConfigurationId);
		saxHandler = new SaxPseudoAndPwdHandler();
		// The configuration id also goes to super; it is added here again as an explicit request
		// argument.
		addArguments("configurationId", httpConfigurationId);
		addArguments("login", login);
		addArguments("password", password);
		addArguments("email", email);
		addArguments("sex", Integer.toString(sex));
		addArguments("birthdate", Constants.HTTP_DATE_FORMATER.format(dateOfBirth));
		addArguments("country", country);
		// The city argument is sent under the "department" key.
		addArguments("department", city);
		// Always true for account creation, whatever the caller passes.
		addArguments("withFiltering", Boolean.toString(true));
		addArguments("optin", Boolean.toString(opt_in));
		addArguments("datingSex", Integer.toString(lookingForGender));
		addArguments("serviceType", Integer.toString(schattingsFormType));
		addArguments("datingType", Integer.toString(datingRelationType));
	}

	@Override
	protected void afterParsing() {
		// Both values come from the parsed response, so they may differ from the login and
		// password that were sent.
		pseudo = saxHandler.getPseudo();
		password = saxHandler.getPassword();
	}

	public String getPseudo() {
		return pseudo;
	}

	public String getPassword() {
		return password;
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
